/**
 * Utility class for device-specific information about keys and layout.
 *
 */
public final class Layout
{
	/**
	 * Holds only static key codes and is never instantiated.
	 */
	private Layout(){}
	
	/** the default key code for the star button */
	public static int starKeyCode = '*';
	/** the default key code for the pound button */
	public static int poundKeyCode = '#';
	/** the default key code for a button that is not set */
	public static int unsetKeyCode = 0;
	
	public static int labelStringWidth = '2';
	
}
