/*
 * Builds display text and HTML for an item and its category, choosing content by Destination. The
 * append methods write timing, details, title and news text into a caller's Appendable and return
 * whether they wrote anything; the get...Text methods wrap them in a fresh StringBuilder.
 * buildHtml chains timing, details, title, news text, links, description and map output into one
 * HTML fragment, and buildListHtml joins several of those. A Translator supplies localized
 * strings, time and coordinate formatting and place names, while the static date formats and URL
 * templates are shared by all instances.
 */
package app.item.format;

import alpha.core.model.Category;
import alpha.core.model.Item;

import app.feed.FeedUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ItemFormatter {
	
	/**
	 * Supplies every localized or locale-dependent string the formatter writes; getText takes a
	 * key plus optional arguments, as in the published, expired and ending texts used by
	 * appendTiming.
	 */
	public interface Translator {
		
		/**
		 * Get a localized text. 
		 * @return the text
		 */
		String getText(String key, Object... args);
		/**
		 * format time. 
		 * @return the text
		 */
		String formatTime(long ms);
		/**
		 * format coordinates. 
		 * @return the text
		 */
		String formatCoordinates(double lat, double lng);
		
		/**
		 * Name of the item's location.
		 * @return the name
		 */
		String getLocationName(Item item);
		
		 
	}
	
	/**
	 * Non-static inner class, so each Link needs an enclosing ItemFormatter instance.
	 */
	public class Link {
		
		public Link(String url,String label,long expires,long w,long h)
		{
			this.url=url;
			this.label=label;
		}
		/**
		 * The complete url of the link.
		 */
		public String url;
		public String label;
	}
	
	/**
	 * URL templates filled with String.format: the map link takes latitude then longitude, the
	 * track and area templates take one encoded path, and the marker template takes four values,
	 * which buildLinks and buildHtml fill with latitude and longitude twice, once for the centre
	 * and once for the marker.
	 */
	public static String mapLinkFormat="http://maps.google.com/maps?q=%1$s,%2$s";
	public static String staticMapTrackFormat="http://maps.googleapis.com/maps/api/staticmap?size=600x400&path=color:orange|enc:%1$s";
	public static String staticMapAreaFormat="http://maps.googleapis.com/maps/api/staticmap?size=600x400&path=color:orange|fillcolor:0xAA000033|enc:%1$s";
	public static String staticMapMarkerFormat="http://maps.googleapis.com/maps/api/staticmap?size=600x400&center=%1$s,%2$s&zoom=9&markers=color:blue|%3$s,%4$s";
	/**
	 * Shared formats for appendTiming: time of day in the default locale, and full date and
	 * date-time in French.
	 */
	public static DateFormat timeFormat=SimpleDateFormat.getTimeInstance(SimpleDateFormat.LONG);
	public static DateFormat dateFormat=SimpleDateFormat.getDateInstance(SimpleDateFormat.FULL,Locale.FRENCH);
	public static DateFormat dateTimeFormat=SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.FULL, SimpleDateFormat.MEDIUM,Locale.FRENCH);
	
	static {
		SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT);
	}
	
	/**
	 * Checks if two calendars represent the same day ignoring time.
	 * @param cal1  the first calendar, not altered, not null
	 * @param cal2  the second calendar, not altered, not null
	 * @return true if they represent the same day
	 * @throws IllegalArgumentException if either calendar is <code>null</code>
	 */
	private static boolean isSameDay(Calendar cal1, Calendar cal2) {
	    if (cal1 == null || cal2 == null) {
	        throw new IllegalArgumentException("The dates must not be null");
	    }
	    // Era, year and day of year together identify one calendar day, since day of year alone
	    // repeats every year.
	    return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
	                      cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
	                      cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
	}

	/**
	 * Checks if two dates are on the same day ignoring time.
	 * @param date1  the first date, not altered, not null
	 * @param date2  the second date, not altered, not null
	 * @return true if they represent the same day
	 * @throws IllegalArgumentException if either date is <code>null</code>
	 */
	private static boolean isSameDate(Date date1, Date date2) {
	    if (date1 == null || date2 == null) {
	        throw new IllegalArgumentException("The dates must not be null");
	    }
	    // Both dates are read through default-time-zone calendars, so the day boundary is local
	    // midnight.
	    Calendar cal1 = Calendar.getInstance();
	    cal1.setTime(date1);
	    Calendar cal2 = Calendar.getInstance();
	    cal2.setTime(date2);
	    return isSameDay(cal1, cal2);
	}
	
	
	/**
	 * Compares against the current moment; appendTiming uses it to show only the time for events
	 * happening today.
	 */
	private static boolean isToday(Date date) {
	    return isSameDate(date, Calendar.getInstance().getTime());
	}

	/**
	 * Where the output will be shown; the append methods and buildHtml branch on a few of these,
	 * e.g. share suppresses timing and the item link, while notification and widget add
	 * coordinates or a place name.
	 */
	public enum Destination {
		notification,category,list,news,fav,detail,share,email,map,widget
	}


	
	/**
	 * Writes a location line of address, region and country separated by commas, and returns
	 * whether anything was written. For news, an existing newsText replaces all of it. The address
	 * is written here only when the item also has a title, because appendTitle shows the address
	 * in place of an empty title.
	 */
	public boolean appendDetails(Category node,Item item,ItemFormatter.Destination dest,Appendable b,Translator t) throws IOException
	{
		
		char[] title=item.getTitle();
		char[] postal=item.getAddress();
		boolean addressInDetails=!FeedUtils.isEmptyChars(title) && !FeedUtils.isEmptyChars(postal);
		boolean appended=false;
		if (dest==ItemFormatter.Destination.news) {
			
			if (item.newsText!=null) {
				b.append(item.newsText);
				return true;
			}
			
		}
		
		String seperator="";
		
		if (addressInDetails) {
			b.append(new String(postal));
			seperator=", ";
			appended=true;
		}
			
		// Region and country come from the category the node maps this item to, and are skipped
		// when the node hides locations.
		if (node!=null) {
			Category details = node.getCategory(item);
			
			if (details!=null && !node.hideLocation) {
				
				if (details.region!=null) {
					b.append(seperator).append(new String(details.region));
					seperator=", ";
					
					appended=true;
				}
				
				// The separator is not updated after the country, which is therefore always the
				// last part.
				if (details.country!=null) {
					b.append(seperator).append(FeedUtils.countryNameOf(details.country));
					appended=true;
				}
			}
		}
		
		Destination geodest=(dest==ItemFormatter.Destination.notification || dest==ItemFormatter.Destination.widget)?dest:null;
		if (geodest!=null) {
			
			// Coordinates are only added as a suffix to existing location text; a latitude or
			// longitude of exactly 0.0 counts as no position.
			if (appended && item.latitude!=0.0 && item.longitude!=0.0) {
				
				b.append(" - ").append(t.formatCoordinates(item.latitude, item.longitude));
			} 

		}
		// Fallback when no address, region or country was written: latitude 48.85 and longitude
		// 2.35 give the latitude label, 48.85, a bar, the longitude label and 2.35.
		if (!appended) {
			if (item.latitude!=0.0 && item.longitude!=0.0) {
				b.append(t.getText("android.core.latitude")).append(" ").append(Double.toString(item.latitude));
				b.append(" | ").append(t.getText("android.core.longitude")).append(" ").append(Double.toString(item.longitude));
				appended=true;
			} 
		}
		
		return appended;
	}

	
	/**
	 * Writes one timing line and returns true, or returns false for share and notification or when
	 * the item has no event, update or end time. Node must be non-null: its ignoreToday flags are
	 * read for every destination, and getItem is called unless the destination is news.
	 */
	public boolean appendTiming(Category Node,Item item,ItemFormatter.Destination dest,Appendable b,Translator t) throws IOException
	{
		
		boolean expired=true;
		boolean hasEventTime=item.eventTime!=0;
		boolean hasLastMod=item.updateDate!=0;
		boolean hasEndTime=item.endTime!=0;
		// An item no longer found in its node keeps expired true; otherwise it expires once its
		// end time, held in seconds, has passed.
		if (dest==Destination.news?true:Node.getItem(item.id)!=null) {
			expired=(item.endTime>0 && item.endTime<System.currentTimeMillis()/1000);	
		}
		
		// event time first, then last modification, then end time
		long timems=(hasEventTime?item.eventTime:(hasLastMod?item.updateDate:item.endTime))*1000L;
		// a time of day is given unless the time falls exactly on a day boundary
		boolean hasTime=!(timems/86400000*86400000==timems);
		// The day-boundary check works on UTC epoch days, while isToday uses the default time
		// zone; e.g. 1700000000 seconds gives 1700000000000 ms, which leaves 80000000 after
		// division by 86400000, so hasTime is true.
		boolean todayEvent=isToday(new Date(timems)) && !Node.ignoreToday&& !Node.ignoreTodayTime;
		
		// This return follows the computations but precedes any append, so share and notification
		// output never gets a timing line.
		if (dest==Destination.share || dest==Destination.notification) return false; 
		
		// Items for which isMySearch is true are never labelled expired here and fall through to
		// their time.
		if (expired && !item.isMySearch()) {
			b.append(t.getText("android.core.expired"));
		} else {
			
			if (hasEventTime) {
					
					// The three branches cover every case: a timed event today shows only the
					// time, an event on a day boundary shows the full date, and a timed event on
					// another day shows date and time.
					if (todayEvent && hasTime){
						b.append(timeFormat.format(new Date(timems)));
					} else if (!hasTime){
						b.append(dateFormat.format(new Date(timems)));
					} else if (!todayEvent && hasTime){
						b.append(dateTimeFormat.format(new Date(timems)));
					}

				
			} else if (hasLastMod) {

				if (item.author!=null) {
					b.append(t.getText("android.core.published_by",t.formatTime(timems),item.author));
				} else {
					b.append(t.getText("android.core.published",t.formatTime(timems)));
				}
				
			} else if (hasEndTime) {

				// Here timems came from endTime, so it is compared in milliseconds; an end time
				// still ahead shows the ending text with an empty argument.
				expired=timems<System.currentTimeMillis();
				b.append(expired?t.getText("android.core.expired"):t.getText("android.core.ending",""));
			} else {
				return false;
			}
			
		}
		
		
		
		
		return true;
		
	}
	
	

	/**
	 * Appends the item's newsText unchanged and reports whether it existed; destination, node and
	 * translator are not consulted.
	 */
	public boolean appendNewsText(Destination dest,Category node,Item item,StringBuilder result,Translator t)
	{
		
		if (item.newsText!=null) {
			result.append(item.newsText);
			return true;
		}
		return false;
		
	}
	
	/**
	 * Writes the title, or the address when the title is empty, and returns whether something was
	 * written; an empty but non-null address still counts. For widget and notification with
	 * coordinates, a non-blank location name is added in parentheses and the method returns true
	 * even if nothing else was written.
	 */
	public boolean appendTitle(Category node,Item item,Destination dest,Appendable b,Translator t) throws IOException
	{
		char[] title=item.getTitle();
		char[] postal=item.getAddress();
		boolean appended=false;
		
		if (!FeedUtils.isEmptyChars(title)) {
			b.append(new String(title));
			appended=true;
		} else if (postal==null){
			// nothing to show
		} else {
			b.append(new String(postal));
			appended=true;
		}
				
		Destination geodest=(dest==Destination.widget || dest==Destination.notification)?dest:null;
		if (geodest!=null) {
			
			if (item.latitude!=0.0 && item.longitude!=0.0) {
				String name = t.getLocationName(item);
				
				if (!FeedUtils.isBlank(name)) {
					b.append(" (").append(name).append(")");
					return true;
				}
			} 

		}
		return appended;
		
	}
	
	/**
	 * Runs appendDetails on a new StringBuilder and returns it, dropping the boolean result;
	 * getTimingText and getTitleText work the same way.
	 */
	public Appendable getDetailsText(Category node,Item item,Destination dest,Translator t) throws IOException 
	{
		StringBuilder b=new StringBuilder();
		appendDetails(node,item,dest,b,t);
		return b;
		
	}
	
	public Appendable getTimingText(Category node,Item item,Destination dest,Translator t) throws IOException 
	{
		StringBuilder b=new StringBuilder();
		appendTiming(node,item,dest,b,t);
		return b;
		
	}
	
	public Appendable getNewsText(Destination dest,Category node,Item item,Translator t)
	{
		StringBuilder result=new StringBuilder();
		
		appendNewsText(dest,node,item,result,t);
		
		return result;
	}
	


	
	/**
	 * Collects links from the item's links string, then an optional street view image, then a
	 * static map when isStaticMapEnabled allows it.
	 */
	public List<Link> buildLinks(Category node,Item item,Destination dest,Translator t,boolean streetView)
	{
		List<Link> result=new ArrayList<Link>();
		long now=System.currentTimeMillis();
		
		if (item.links!=null) {
			// Escaped slashes are turned back into slashes before the comma split; each entry
			// reads url|label|lifetime in seconds|width|height, with only the url required.
			String[] links=item.links.replaceAll("\\\\/", "/").split(",");
			for (String linkStr: Arrays.asList(links)) {
				String[] elms=linkStr.split("\\|");
				// A missing lifetime defaults to 31536000 seconds (365 days); e.g. "u|l|60"
				// expires 60000 ms from now. A non-numeric lifetime, width or height throws
				// NumberFormatException.
				long expires=(now+(elms.length>2?Long.parseLong(elms[2]):365*24*60L*60L)*1000L);
				long w=elms.length>3?Long.parseLong(elms[3]):0;
				long h=elms.length>4?Long.parseLong(elms[4]):0;
				result.add(new Link(elms[0],elms.length>1?elms[1]:"",expires,w,h));
			}
			
		}
		// The street view link needs the caller's flag, both coordinates non-zero, and an item
		// that isMapEligible accepts.
		boolean linkStreetView=streetView && item.latitude!=0.0 && item.longitude!=0.0 && isMapEligible(item,dest);
		if (linkStreetView) result.add(new Link(String.format(Locale.US,
				"http://maps.googleapis.com/maps/api/streetview?size=900x400&key=YOUR_API_KEY&location=%f,%f&heading=0&sensor=true",
				item.latitude,item.longitude),"StreetView",now+365L*24*60*60*1000,900,400));
		
		// Track wins over area and area over a single marker; isStaticMapEnabled returns false
		// here, so this block runs only when a subclass overrides it.
		if (isStaticMapEnabled(item, dest)) {
			if (item.track!=null) {
				result.add(new Link(String.format(staticMapTrackFormat,item.track),null,now+365L*24*60*60*1000,600,400));
			} else if (item.area!=null) {
				result.add(new Link(String.format(staticMapAreaFormat,item.area),null,now+365L*24*60*60*1000,600,400));
			} else if (item.latitude!=0 && item.longitude!=0) {
				result.add(new Link(String.format(staticMapMarkerFormat,
						item.latitude,item.longitude,	item.latitude,item.longitude),
						null,now+365L*24*60*60*1000,600,400));
				
			}
		}
		return result;
	}
	
	public Appendable getTitleText(Category node,Item item,Destination dest,Translator t) throws IOException 
	{
		StringBuilder b=new StringBuilder();
		appendTitle(node,item,dest,b,t);
		return b;
		
	}


	protected boolean isStaticMapEnabled(Item item,Destination dest) {
		
		return false;
	}
	
	
	/**
	 * Prefers the item's own url, falling back to the url of the category the node maps the item
	 * to; returns null when neither is set.
	 */
	public String getItemUrl(Category Node,Item item) {
		
		String aurl=item==null?null:item.url;
		if (aurl==null && Node!=null) {
			Category Details=Node.getCategory(item);
			if (Details!=null) 
				aurl=Details.url;
		}
		return aurl;
	}


	/**
	 * Accepts only items with no track and no area whose bound is absent or has differing first
	 * and third values and differing second and fourth values; e.g. {1, 2, 1, 5} is rejected. The
	 * destination is not consulted.
	 */
	protected boolean isMapEligible(Item item,Destination d) {
		
		double[] b=item.getBound();
		return  		
							item.track==null &&
							item.area==null &&
				(b==null || (b[0]!=b[2] && b[1]!=b[3]));
	}


	/**
	 * Builds one item's HTML in a fixed order: timing, details, the bold title linked to the item
	 * URL unless sharing, news text, an email image, the description and a map part.
	 */
	public CharSequence buildHtml(Destination dest,Category Node,Item item,Translator t,boolean streetView) throws IOException
	{
		StringBuilder result=new StringBuilder();
		
		String aurl=getItemUrl(Node,item);
		
		boolean linkIt=(dest!=Destination.share) && !FeedUtils.isBlank(aurl);
	
		StringBuilder text=new StringBuilder();
		boolean hasTiming=appendTiming(Node,item,dest,text,t);
		result.append(escapeHtml(text));
		if (hasTiming) result.append("<br>");
		// The shared buffer is cleared before each append call so earlier text is not escaped and
		// written twice.
		text.setLength(0);
		boolean hasDetails=appendDetails(Node,item,dest,text,t);
		result.append(escapeHtml(text));
		if (hasDetails) result.append("<br>");
			if (linkIt)result.append("<a href='").append(escapeHtml(aurl)).append("'>");
		result.append("<b>");
		text.setLength(0);
		appendTitle(Node,item,dest,text,t);
		result.append(escapeHtml(text));
		result.append("</b><br>");
		if (linkIt)result.append("</a>");
		
			
		if (appendNewsText(dest,Node,item,result,t)) result.append("<br>");

		
		// Links are always built for the share destination, whatever dest is.
		List<Link> links=buildLinks(Node,item,Destination.share,t,streetView);
		
		// Only email output shows an image, taken from the first link and wrapped in the item link
		// when there is one.
		if (dest==Destination.email && links.size()>0) {
			if (linkIt)result.append("<a href='").append(escapeHtml(aurl)).append("'>");
			result.append("<img src='").append(escapeHtml(links.get(0).url)).append("'>");
			result.append("</img>");
			if (linkIt)result.append("</a>");
			result.append("<br>");
		} 
		
		if (!FeedUtils.isBlank(item.description)) {
			
			result.append(item.description).append("<br>");
		}

		
		// For email, a track or area gives a map image; otherwise non-zero coordinates give a
		// marker image in email or, elsewhere, a plain-text map link, or the item URL when the
		// title is already linked.
		if (isMapEligible(item,dest)) {
			
			if (dest==Destination.email && item.track!=null) {
				String slink=String.format(staticMapAreaFormat,item.track); 
				result.append("<a href=\"").append(escapeHtml(slink))
				.append("\"><img src=\"").append(escapeHtml(String.format(staticMapTrackFormat,item.track)))
				.append("\"/></a>");
				
			} else if (dest==Destination.email && item.area!=null) {
				String slink=String.format(staticMapAreaFormat,item.area); 
				result.append("<a href=\"").append(escapeHtml(slink))
				.append("\"><img src=\"").append(escapeHtml(String.format(staticMapAreaFormat,item.area)))
				.append("\"/></a>");
							
			} else if (item.latitude!=0 && item.longitude!=0) {
				
				if (dest==Destination.email) {
					result.append("<img src=\"")
					.append(String.format(staticMapMarkerFormat,
							 item.latitude,item.longitude,
							 item.latitude,item.longitude))
					.append("\"/>");
					
				} else {
					result.append("<br>").append(escapeHtml(!linkIt?String.format(mapLinkFormat,item.latitude,item.longitude):aurl));
				}
			} 
			
			
			result.append("<br>");
		}
		return result;
	}
	


	/**
	 * Replaces the five characters significant in HTML text and attributes with entities; e.g. a<b
	 * & 'c' becomes a&lt;b &amp; &#39;c&#39;.
	 */
	private static String escapeHtml(CharSequence s) {
		StringBuilder out=new StringBuilder(s.length());
		for (int i=0;i<s.length();i++) {
			char c=s.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Concatenates buildHtml output for each non-null item, with a centred rule before every entry
	 * except the first written, and for share adds a localized footer naming the app.
	 */
	public CharSequence buildListHtml(Destination dest,Category Node,List<Item> items,Translator t,boolean streetView) throws IOException
	{
		StringBuilder result=new StringBuilder();
		
		for (Item item: items) {
			if (item!=null) {
				if (result.length()>0) result.append("<hr align=center width=50%>");
				result.append(buildHtml(dest,Node,item,t,streetView));
				result.append("<br>");
			}
			
		}
		
		if (dest==Destination.share) {
			result.append("<br>").append(t.getText("android.core.shareevent.footer", t.getText("app_name"),t.getText("app_name_package")));
		}
		
		return result;
	}
}
