import java.util.Hashtable;
import java.util.Vector;

/**
 * Single shared history. The stack holds folders and indices holds, for each of them, the position
 * of the shown child. The two always grow and shrink together, so the top index is where current
 * sits inside the top folder.
 */
public final class NavigationHistory {
	private static NavigationHistory instance = null;
	private ContentItem current = null;
	private Vector stack = null;
	private Vector indices = null;
	
	/* every content item of the loaded folders */
	private Vector entries = null;
	/* id -> icon pairs of the loaded entries */
	private Hashtable urls = null;
	
	/*
	 * @return true if the history stack holds any folder
	 */
	public final boolean hasHistory()
	{
		if ((stack == null) || (stack.isEmpty()))
			return false;
		else
			return true;
	}
	
	/*
	 * @return the full navigation history as a vector of ContentItem 
	 * implementations.
	 */
	public final Vector getStack()
	{
		return stack;
	}
	
	private NavigationHistory()
	{
		// reset runs before any use so that stack, indices, entries and urls are never null after
		// construction.
		reset();
	}
	
	/*
	 * @return the only NavigationHistory instance
	 */
	public static NavigationHistory getInstance()
	{
		// Created on first call; later calls return the same object.
		if (null == instance)
			instance = new NavigationHistory();
		
		return instance;
	}
	
	/*
	 * Initializes history to the specified folder item
	 * @param folder the content item to start with
	 * @return true if no error occurred
	 */
	public final boolean push(FolderItem folder)
	{
		try
		{
			// Discards all earlier history, entries and urls, so a successful push always leaves a
			// history of depth one.
			reset();
			stack.addElement(folder);
			indices.addElement(new Integer(0));
			// If this or addEntry throws, false is returned but the earlier reset has already
			// cleared everything.
			current = folder.getChild(0);
			// Passing true records the folder itself as well as every descendant.
			addEntry(folder, true);
			
			return true;
		}
		catch (Exception e){ return false; }
	}
	
	/*
	 * Adds an item to the entries. If the item is a folder, its contents
	 * are added as well.
	 * @param item the content item to start with
	 * @param addChildren whether the item itself is added; children of a
	 * folder are always added.
	 */
	public final void addEntry(ContentItem item, boolean addChildren)
	{
		if (addChildren) {
			entries.addElement(item);
			
			// Icons starting with "/" are never stored as urls. For a repeated id the
			// later item's icon wins.
			if (item.icon != null && !item.icon.startsWith("/")) {
				if (urls.containsKey(item.id)) urls.remove(item.id);
				urls.put(item.id, item.icon);
			}
		}
		
		// Recurses through nested folders, so the depth follows the folder nesting. Every item
		// must have a non-null type.
		if (item.type.equals(ContentItem.TYPE_FOLDER)) {
			for (int i = 0; i < ((FolderItem)item).getChildCount(); i++) {
				addEntry(((FolderItem)item).getChild(i), true);
			}
		}
	}
	
	/*
	 * @return the loaded entries.
	 */
	public final Vector getEntries() {
		return entries;
	}
	
	/*
	 * @return hashtable of id - icon pairs.
	 */
	public final Hashtable getUrls() {
		return urls;
	}
	
	/*
	 * Removes an item from the entries. If the item is a folder, its
	 * contents are removed as well.
	 * @param item the content item to start with
	 */
	public final void removeEntry(ContentItem item) {
		
		// Children are removed first, depth first, then the item itself by its id.
		if (item.type.equals(ContentItem.TYPE_FOLDER)) {
			for (int i = 0; i < ((FolderItem)item).getChildCount(); i++) {
				
				removeEntry(((FolderItem)item).getChild(i));
			}
		}
		
		// Only the first entry with this id goes, so duplicate ids leave later copies in
		// place.
		removeEntryById(item.id);
	}
	
	/*
	 * Checks if an entry with the given id exists.
	 * @param key the key string to look for.
	 * @return whether entry exists or not.
	 */
	public final boolean containsEntry(String key) {
		
		int count = entries.size();
		for (int i = 0; i < count; i++) {
			ContentItem item = (ContentItem)entries.elementAt(i);
			
			if (item.id.equals(key)) return true;
		}
		return false;
	}
	
	/*
	 * Removes the first entry with the given id; if there is none,
	 * removes the id from the urls.
	 * @param id the id string to remove.
	 */
	private void removeEntryById(String id) {
		int count = entries.size();
		int i;
		for (i = 0; i < count; i++) {
			ContentItem item = (ContentItem)entries.elementAt(i);
			
			if (item.id.equals(id)) break;
		}
		// urls loses the id only when no entry carried it.
		if (i < count) {
			entries.removeElementAt(i);
			return;
		}
		
		if (urls.containsKey(id)) urls.remove(id);
	}
	
	private void reset()
	{
		stack = null;
		indices = null;
		entries = null;
		urls = null;
		stack = new Vector();
		indices = new Vector();
		entries = new Vector();
		urls = new Hashtable();
		current = null;
	}
	
	public final int getTopCount()
	{
		// lastElement throws on an empty stack, so this null check covers only a null folder
		// pushed on top.
		FolderItem folder = (FolderItem)stack.lastElement();
		if (null == folder)
			return 0;
		else
			return folder.getChildCount();
	}
	
	/*
	 * @return index of current element in current folder
	 */
	public final int getTopIndex()
	{
		return ((Integer)indices.lastElement()).intValue();
	}
	
	/**
	 * Unlike push, keeps the existing history and adds one level. current is assigned before the
	 * null test, so a null first child leaves current null while the stack stays unchanged.
	 */
	public final boolean pushIfNotEmpty(FolderItem folder)
	{
		if (folder.getChildCount() > 0) {
			current = folder.getChild(0);
			if (null == current) {
				return false;
			}
			
			stack.addElement(folder);
			indices.addElement(new Integer(0));
			
			return true;
		} else {
			return false;
		}
	}
	
	/*
	 * @return the folder on top of the history
	 */
	public final FolderItem peekTop()
	{
		return (FolderItem)stack.lastElement();
	}
	
	/*
	 * @return the history bottom item
	 */
	public final FolderItem peekBottom()
	{
		return (FolderItem)stack.firstElement();
	}
	
	public final boolean pop()
	{
		// The bottom folder is never popped; the stack keeps at least one element.
		if (!canGoBack())
			return false;
		
		int i;
		// After popping, current is the folder just left, which lets the caller reselect it in the
		// new top folder, whose index is unchanged.
		current = (ContentItem)stack.lastElement();
		i = stack.size() - 1;
		stack.removeElementAt(i);
		
		i = indices.size() - 1;
		indices.removeElementAt(i);
		
		return true;
	}
	
	/*
	 * @return true if previous elements exist in the navigation history, false
	 * otherwise
	 */
	public final boolean canGoBack()
	{
		if (1 < stack.size())
			return true;
		else
			return false;
	}
	
	/*
	 * Keeps track of the next item pointer in the navigation history
	 * @return true if next element is defined, false otherwise
	 */
	public final boolean goNext()
	{
		Integer mIndex = (Integer)indices.lastElement();
		FolderItem top = (FolderItem)stack.lastElement();
		// Example: with 5 children, index 3 moves to 4; at index 4 it returns false, with no
		// wrap-around. The Integer is replaced because it cannot be changed in place.
		if (mIndex.intValue() < top.getChildCount() - 1)
		{
			int i = indices.size() - 1;
			indices.removeElementAt(i);
			indices.addElement(new Integer(mIndex.intValue()+1));
			
			current = top.getChild(mIndex.intValue()+1);
			return true;
		}
		else
			return false;
	}
	
	/*
	 * Keeps track of the previous item pointer in the navigation history
	 * @return true if previous element is defined, false otherwise
	 */
	public final boolean goPrevious()
	{
		Integer mIndex = (Integer)indices.lastElement();
		FolderItem top = (FolderItem)stack.lastElement();
		
		// Stops at index 0 without wrapping.
		if (mIndex.intValue() > 0)
		{
			int i = indices.size() - 1;
			indices.removeElementAt(i);
			indices.addElement(new Integer(mIndex.intValue()-1));
			
			current = top.getChild(mIndex.intValue()-1);
			return true;
		}
		else
			return false;
	}
	
	/*
	 * @return current content item
	 */
	public final ContentItem getCurrent()
	{
		return current;
	}
	
}
