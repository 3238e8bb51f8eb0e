/*
 * Provides a trace method that takes a message and does nothing with it.
 */
package app.item.format;

import java.util.HashMap;

public class TextUtil {
	
	static {
		new HashMap<String,String>();
	}
	
	public static void trace(String msg)
	{
	}
	
}
