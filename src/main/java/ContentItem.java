import java.util.Vector;

public abstract class ContentItem {

	/**
	 * These constants are plain static fields, not final, so any code can reassign them.
	 */
	public static String TYPE_ONE = "1";

	public static String TYPE_TWO = "2";

	public static String  TYPE_THREE = "3";
	
	public static String  TYPE_F = "F";
	
	public static String  TYPE_I = "I";

	public String title;

	public String icon;

	
	public String link;

	public String subtitle;

	public String description;
	
	public String hint;
	
	public String label;
	
	/**
	 * setItems can replace this with null, so readers of items should not assume it is set.
	 */
	public Vector items = new Vector();
	
	public String extra;  

	public ContentItem(String title, String link, String subtitle, String description, String icon,String lab) {
		this.title = title;
		this.icon = icon;
		this.link = link;
		this.subtitle = subtitle;
		this.description = description;
		this.extra = null;
		this.label = lab;
	}
	public final void setItems(Vector items) {
		try {
			this.items = items;
		}catch (Exception ee) {
			ee.printStackTrace();
		}
	}
}
