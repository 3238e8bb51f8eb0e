/*
 * Passes SpanCache to Html.fromHtml as its tag handler and checks the spans it produces: a
 * BulletSpan for each list item, a SpanCache.WidthSpan for a horizontal rule, and a monospace
 * TypefaceSpan over code. The first test also checks that AppUtils.setSpannedText sizes the rule
 * to the width of the TextView that shows the text. The second test calls handleTag directly with
 * the open and close events Html delivers for nested lists. It checks that each inner list counts
 * from 1 and the outer count then goes on, and that an outer bullet still starts at its own item.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.alpha.core.AppUtils;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpanCacheTest {

    @Test
    public void descriptionWithListRuleAndCodeBecomesSpansSizedToTheView() {
        // The null argument is the image getter; SpanCache only receives the tags Html does not
        // handle itself.
        Spanned text = Html.fromHtml("<p>Intro</p><ul><li>one</li><li>two</li></ul><hr><code>x = 1</code>",
                null, new SpanCache());
        String plain = text.toString();

        BulletSpan[] bullets = text.getSpans(0, text.length(), BulletSpan.class);
        assertEquals(2, bullets.length);
        // The span may also cover the line breaks around the item, so the covered text is trimmed
        // before it is compared.
        assertEquals("one", plain.substring(text.getSpanStart(bullets[0]), text.getSpanEnd(bullets[0])).trim());

        SpanCache.WidthSpan[] rules = text.getSpans(0, text.length(), SpanCache.WidthSpan.class);
        assertEquals(1, rules.length);
        assertEquals('\ufffc', plain.charAt(text.getSpanStart(rules[0])));

        TypefaceSpan code = null;
        // Empty-range TypefaceSpans are skipped and the last non-empty one is kept; that one must
        // be the span over the code text.
        for (TypefaceSpan span : text.getSpans(0, text.length(), TypefaceSpan.class)) {
            if (text.getSpanEnd(span) > text.getSpanStart(span)) {
                code = span;
            }
        }
        assertEquals("monospace", code.getFamily());
        assertEquals("x = 1", plain.substring(text.getSpanStart(code), text.getSpanEnd(code)));

        // The screen sets the rule to the width of the text view it shows the description in.
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        // Laying the view out at 300 by 100 pixels gives it the width that setSpannedText reads.
        view.layout(0, 0, 300, 100);
        AppUtils.setSpannedText(view, text);
        assertEquals(View.VISIBLE, view.getVisibility());
        // getSize answers the view width, 300, while the rule's drawable is 280 wide, 20 pixels
        // narrower than the view.
        assertEquals(300, rules[0].getSize(null, text, 0, 0, null));
        assertEquals(280, rules[0].getDrawable().getBounds().width());
    }

    @Test
    public void nestedListKeepsTheOuterItemsStartAndNumber() {
        // The tags of <ol><li>a</li><li>b<ol><li>c</li></ol></li><li>d</li></ol>, as Html hands on li
        // before API 24.
        SpanCache cache = new SpanCache();
        // handleTag writes list markers and line breaks into this builder, and the test appends
        // the item text between the tag events.
        SpannableStringBuilder text = new SpannableStringBuilder();
        cache.handleTag(true, "ol", text, null);
        cache.handleTag(true, "li", text, null);
        text.append("a");
        cache.handleTag(false, "li", text, null);
        cache.handleTag(true, "li", text, null);
        text.append("b");
        cache.handleTag(true, "ol", text, null);
        cache.handleTag(true, "li", text, null);
        text.append("c");
        cache.handleTag(false, "li", text, null);
        cache.handleTag(false, "ol", text, null);
        cache.handleTag(false, "li", text, null);
        cache.handleTag(true, "li", text, null);
        text.append("d");
        cache.handleTag(false, "li", text, null);
        cache.handleTag(false, "ol", text, null);
        // Trace: the outer ol numbers a and b as 1 and 2, and the inner ol starts again at 1 for
        // c. Closing the inner list and the b item leaves an empty line, and d continues the outer
        // count as 3.
        assertEquals("\n1. a\n2. b\n1. c\n\n3. d\n", text.toString());

        // <ul><li>a<ul><li>b</li></ul></li></ul>: the outer bullet starts at a.
        SpannableStringBuilder bullets = new SpannableStringBuilder();
        // The same SpanCache instance is reused, so its list state must have been fully unwound
        // when the numbered list closed.
        cache.handleTag(true, "ul", bullets, null);
        cache.handleTag(true, "li", bullets, null);
        bullets.append("a");
        cache.handleTag(true, "ul", bullets, null);
        cache.handleTag(true, "li", bullets, null);
        bullets.append("b");
        cache.handleTag(false, "li", bullets, null);
        cache.handleTag(false, "ul", bullets, null);
        cache.handleTag(false, "li", bullets, null);
        cache.handleTag(false, "ul", bullets, null);
        BulletSpan[] spans = bullets.getSpans(0, bullets.length(), BulletSpan.class);
        assertEquals(2, spans.length);
        // The second bullet span runs from a through the nested item b and the line breaks after
        // it, so opening the inner list did not move the outer item's start.
        assertEquals("a\nb\n\n", bullets.subSequence(bullets.getSpanStart(spans[1]), bullets.getSpanEnd(spans[1])).toString());
    }
}
