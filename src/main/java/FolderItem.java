/*
 * Adds a separate child list and a rank to ContentItem. The public constructor sets the type to
 * TYPE_FOLDER, and the protected one lets a subclass pass its own type. children may be cleared to
 * null; the count and lookup treat that as empty, and the next addChild recreates the list.
 */
import java.util.Vector;

public class FolderItem extends ContentItem {

	private Vector children;

	/**
	 * Stays -1 until setRank is called.
	 */
	private long rank;

	public FolderItem(String id, String name, String subtitle, String icon, Vector children,String layout) {
		super(id, name, subtitle, icon, ContentItem.TYPE_FOLDER,layout);
		rank = -1;
		if (null == children) {
			this.children = new Vector();
		} else {
			this.children = children;
		}
	}
	
	protected FolderItem(String id, String name, String icon, String type,String layout) {
		super(id, name, null, icon,type,layout);	
		rank = -1;
		children = new Vector();
	}

	public final void clearChildren() {
		children = null;
	}
	
	public final boolean addChild(ContentItem item) {
		if (null == item) {
			return false;
		}
		if (null == children) {
			children = new Vector();
		}
		children.addElement(item);
		return true;
	}
	
	/**
	 * Returns null for an index at or past the end, or when children has been cleared.
	 */
	public final ContentItem getChild(int index) {
		if (null != children && index < children.size()) {
			return (ContentItem)children.elementAt(index);
		}
		return null;
	}
	
	public final int getChildCount() {
		if (null == children) {
			return 0;
		}
		else {
			return children.size();
		}
	}	
	
	public final void setRank(long rank){
		this.rank = rank;
	}
	
	public final long getRank(){
		return this.rank;
	}
	
}
