/**
 * A content item of type ContentItem.TYPE_TWO.
 *
 */
public final class ListItem extends ContentItem
{
	/*
	 * Creates a content item of type ContentItem.TYPE_TWO.
	 * @param title the name of the item, used for display
	 * @param link the link of the entry
	 */
	
	public ListItem(String title, String link, String alias, String description)
	{
		// Stores no fifth value; the item type is always TYPE_LIST.
		super(title, link, alias, description, ContentItem.TYPE_TWO, null);
	}
	
	public final boolean hasChildren()
	{
		// A null or empty child list both count as having no children.
		if ((items == null) || (items.size() <= 0))
			return false;
		else
			return true;
	}
	
}
