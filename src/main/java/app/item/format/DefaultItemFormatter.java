/*
 * Subclass of ItemFormatter whose only override, appendTitle, delegates to the inherited version,
 * so it formats items exactly as its parent does.
 */
package app.item.format;

import alpha.core.model.Category;
import alpha.core.model.Item;

import java.io.IOException;

public class DefaultItemFormatter extends ItemFormatter {	
	@Override
	public boolean appendTitle(Category category,Item item,Destination destination,Appendable appendable,Translator translator) throws IOException
	{
		return super.appendTitle(category,item,destination,appendable,translator);
	}
	
}
