import java.util.Vector;

/**
 * A folder that also keeps its own list of key-value pairs, separate from the folder's children,
 * plus an expanded or collapsed flag.
 */
public final class KeyValueList extends FolderItem {
	private Vector pairs;		// vector of Key-value pairs.
	private boolean expanded;	// is item expanded or collapsed.
	
	/*
	 * Creates a folder item holding key-value pairs.
	 * @param id the id of the folder item
	 * @param name the item's name
	 * @param subtitle the subtitle of the item
	 * @param icon the iconset id
	 * @param layout the layout of the item
	 */
	public KeyValueList(String id, String name, String subtitle, String icon, String layout)
	{
		super(id, name, icon, ContentItem.TYPE_SEARCH, layout);
		this.subtitle = subtitle;
		pairs = new Vector();
		expanded = false;
	}

	/*
	 * Adds a new key-value pair.
	 * @param key the string name of value type
	 * @param value the string value
	 */
	public final void addItem(String key, String value)
	{
		KeyValue item = new KeyValue(key, value);
		pairs.addElement(item);
	}
	
	/*
	 * @return the key-value pairs item count
	 */
	public final int getItemCount()
	{
		return pairs.size();
	}
	
	/*
	 * Determines if the element is expanded or collapsed.
	 * @param expanded the value to set.
	 */
	public final void setExpanded(boolean expanded){
		this.expanded = expanded;
	}
	
	/*
	 * @return whether the element is expanded or collapsed.
	 */
	public final boolean isExpanded()
	{
		return expanded;
	}
	
	/*
	 * @return Value of Key/Value item.
	 */
	public final String getValue(int index) {
		// Only an index at or past the end returns null; a negative index reaches elementAt.
		if (index >= pairs.size()) {
			return null;
		}
		KeyValue item = (KeyValue)pairs.elementAt(index);
		return item.value;
	}
	
	/*
	 * @return Key name of Key/Value item.
	 */
	public final String getKey(int index) {
		// Same bounds rule as getValue.
		if (index >= pairs.size()) {
			return null;
		}
		KeyValue item = (KeyValue)pairs.elementAt(index);
		return item.key;
	}
	
}
