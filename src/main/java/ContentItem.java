/*
 * Holds the fields shared by gallery entries (id, type code, display text, icon, action, layout
 * and a vector of nested items) for subclasses to extend; the constants name codes stored in type.
 */
import java.util.Vector;

public abstract class ContentItem {

	public static String TYPE_FOLDER = "1";

	public static String TYPE_ITEM = "2";

	public static String  TYPE_SEARCH = "3";
	
	public static String  TYPE_F = "F";
	
	public static String  TYPE_I = "I";

	public String id;

	public String type;

	
	public String name;

	public String subtitle;

	public String icon;
	
	public String action;
	
	public String layout;
	
	public Vector items = new Vector();
	
	public String parentId;

	public ContentItem(String id, String name, String subtitle, String icon, String type,String layout) {
		this.id = id;
		this.type = type;
		this.name = name;
		this.subtitle = subtitle;
		this.icon = icon;
		// parentId starts null, and the constructor leaves action unset.
		this.parentId = null;
		this.layout = layout;
	}
	public final void setItems(Vector items) {
		try {
			this.items = items;
		}catch (Exception ee) {
			ee.printStackTrace();
		}
	}
}
