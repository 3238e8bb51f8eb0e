/*
 * Html.TagHandler that renders the tags the framework passes on. hr becomes a drawn rule; ul, ol
 * and dd open nested lists; li becomes a bulleted or numbered item; code becomes monospace text.
 * handleTag receives opening and closing events in document order and keeps stacks of open list
 * tags, enclosing list numbering and item start offsets, so a closing li is styled by the
 * innermost open list.
 */
package app.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.TypefaceSpan;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.XMLReader;

public class SpanCache implements Html.TagHandler {
    /**
     * Text offset where the closing li began; -1 before any li.
     */
    private int listStart = -1;
    /** Text offsets where the open li items began, innermost last. */
    private List<Integer> listStarts = new ArrayList();
    private int orderedIndex = 0;
    /** The numbering of each enclosing list, kept while an inner list is open. */
    private List<Integer> orderedIndexes = new ArrayList();
    /**
     * Open ul, ol and dd tags, innermost last; a closing li reads the last entry.
     */
    private List<String> tagStack = new ArrayList();

    /**
     * Draws a 1 px high line from y 9 to 10 across the stored width; the bounds keep a height of
     * 0.
     */
    public class HrDrawable extends ShapeDrawable {
        private Paint paint;
        private int width;

        public HrDrawable(int color, int width) {
            super(new RectShape());
            this.width = width;
            Paint paint = new Paint();
            this.paint = paint;
            paint.setColor(color);
            setWidth(width);
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawRect(new Rect(0, 9, this.width, 10), this.paint);
        }

        /**
         * Widths above 20 lose 20 px: 300 becomes 280, while 15 stays 15.
         */
        public void setWidth(int width) {
            if (width > 20) {
                width -= 20;
            }
            this.width = width;
            setBounds(0, 0, width, 0);
        }
    }

    /**
     * Reserves width px on the line through getSize and draws its HrDrawable there. Created with
     * 0, the rule takes no room until setWidth is called; setWidth(300) reserves 300 px and draws
     * a 280 px line.
     */
    public class WidthSpan extends DynamicDrawableSpan {
        HrDrawable drawable;
        private int width;

        public WidthSpan(int color, int width) {
            super(0);
            this.drawable = new HrDrawable(color, width);
            this.width = width;
        }

        @Override
        public Drawable getDrawable() {
            return this.drawable;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fontMetricsInt) {
            return this.width;
        }

        public void setWidth(int width) {
            this.width = width;
            this.drawable.setWidth(width);
        }
    }

    /**
     * Returns the last span of the given kind whose flags are exactly SPAN_MARK_MARK, scanning the
     * getSpans array from the end; returns null when there is none.
     */
    private Object findLastSpan(Editable editable, Class kind) {
        Object[] spans = editable.getSpans(0, editable.length(), kind);
        if (spans.length == 0) {
            return null;
        }
        for (int length = spans.length; length > 0; length--) {
            if (editable.getSpanFlags(spans[length - 1]) == Spanned.SPAN_MARK_MARK) {
                return spans[length - 1];
            }
        }
        return null;
    }

    /**
     * Opening records where the item's text begins. Closing pops that offset, ends the item with a
     * newline and styles it by the innermost open list: a 15 px bullet gap under ul, a number
     * prefix plus 15 px of margin per open list level under ol, and nothing more under dd. An li
     * outside any list makes the tagStack lookup throw IndexOutOfBoundsException.
     */
    private void handleListItem(Editable editable, boolean opening) {
        if (opening) {
            this.listStarts.add(editable.length());
            return;
        }
        this.listStart = this.listStarts.remove(this.listStarts.size() - 1);
        editable.append("\n");
        String tag = this.tagStack.get(this.tagStack.size() - 1);
        if (tag.equals("ul")) {
            BulletSpan bulletSpan = new BulletSpan(15);
            editable.setSpan(bulletSpan, this.listStart, editable.length(), 0);
        } else if (tag.equals("ol")) {
            // For the second item this inserts "2. " at the item start and pushes the item text
            // right, so the margin span set next covers the prefix too.
            editable.insert(this.listStart, (this.orderedIndex + 1) + ". ");
            LeadingMarginSpan.Standard standard = new LeadingMarginSpan.Standard(this.tagStack.size() * 15);
            editable.setSpan(standard, this.listStart, editable.length(), 0);
            this.orderedIndex++;
        }
    }

    private void addHorizontalRule(Editable editable) {
        String newline = "\n";
        editable.append(newline);
        // The object replacement character carries the span; the newlines before and after give
        // the rule its own line.
        editable.append("\ufffc");
        WidthSpan widthSpan = new WidthSpan(Color.BLACK, 0);
        int length = editable.length();
        editable.setSpan(widthSpan, length - 1, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        editable.append(newline);
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable editable, XMLReader xmlReader) {
        // hr and code match in any letter case, the list tags only in lower case; a closing hr
        // does nothing.
        if (tag.equalsIgnoreCase("hr") && opening) {
            addHorizontalRule(editable);
        } else if (tag.equals("ul") || tag.equals("ol") || tag.equals("dd")) {
            if (opening) {
                editable.append("\n");
                this.tagStack.add(tag);
                this.orderedIndexes.add(this.orderedIndex);
            } else {
                // Removes the last occurrence of this tag, which need not be the last entry.
                this.tagStack.remove(this.tagStack.lastIndexOf(tag));
            }
            // Numbering starts at 1 in a new list and goes on in the enclosing list once it closes.
            this.orderedIndex = opening ? 0 : this.orderedIndexes.remove(this.orderedIndexes.size() - 1);
        } else if (tag.equals("li")) {
            handleListItem(editable, opening);
        } else if (tag.equalsIgnoreCase("code")) {
            if (opening) {
                // Zero-length marker span; its start is read back when the tag closes.
                TypefaceSpan typefaceSpan = new TypefaceSpan("monospace");
                int length = editable.length();
                editable.setSpan(typefaceSpan, length, length, Spanned.SPAN_MARK_MARK);
                return;
            }
            // Reads where the open marker started, removes that marker and covers the text from
            // there to the end with a regular monospace span.
            int spanStart = editable.getSpanStart(findLastSpan(editable, TypefaceSpan.class));
            editable.removeSpan(findLastSpan(editable, TypefaceSpan.class));
            TypefaceSpan closingSpan = new TypefaceSpan("monospace");
            editable.setSpan(closingSpan, spanStart, editable.length(), 0);
        }
    }
}
