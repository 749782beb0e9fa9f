/**
 * A content item of type ContentItem.TYPE_ITEM.
 *
 */
public final class ListItem extends ContentItem
{
	/*
	 * Creates a content item of type ContentItem.TYPE_ITEM.
	 * @param id the id of the entry
	 * @param name the name of the item, used for display
	 */
	
	public ListItem(String id, String name, String subtitle, String icon)
	{
		// Stores no layout; the item type is always TYPE_ITEM.
		super(id, name, subtitle, icon, ContentItem.TYPE_ITEM, null);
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
