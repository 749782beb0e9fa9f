import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 *  An item representing a link item, image, or text display item as part
 *  of a collection
 */
public final class MenuItem {

    /**
     * End offsets into text for each wrapped line; null until wrapText runs on non-empty text.
     */
    public Vector lines;
    public int type;
    // current item target
    public String target = null;
    public String mediaType = null;

    public int alignment = 0;
    // 0 for Bold, 1 for Plain, 2 for italic
    public int fontStyle = 1;

    // for text item
    public String text = null;

    // for image item
    public String imageKey = null;

    // set during rendering when the item is fully shown in the viewport
    // 0 is false, 1 is true
    public int visible = 0;

    // holds current selection state of the item
    // 0 is false, 1 is true

    public int selected = 0;

    public MenuItem(){
        
    }
    
    /**
     * Builds a text item; the text is set later. Null target or media type stay null, so the item
     * is not actionable.
     */
    public MenuItem(int type, String target, String mediaType, int alignment, int fontStyle) {
        this.type = type;
        this.alignment = alignment;
        this.fontStyle = fontStyle;

        if (null != target) {
            this.target = target;
        }

        if (null != mediaType) {
            this.mediaType = mediaType;
        }

        this.selected = 0;
        this.visible = 0;

    }

    /**
     * Builds an image item shown from the image cache under the given key.
     */
    public MenuItem(int type, String imageKey, String target, String mediaType, int alignment) {

        this.type = type;
        this.imageKey = imageKey;

        this.alignment = alignment;

        if (null != target) {
            this.target = target;
        }

        if (null != mediaType) {
            this.mediaType = mediaType;
        }
        this.selected = 0;
        this.visible = 0;

    }

    /**
     * 
     * 
     * @return 1 when the item has both a target and a media type, else 0
     */
    public final int isActionable() {
        int result = 0;
        // Both values are needed: the target says where to go, the media type says how to open it.
        if (null != this.target && null != this.mediaType) {
            result = 1;
        } else {
            result = 0;
        }
        return result;
    }

    public final Font getFont() {
        Font f = GalleryMidlet.styles.getFont(7);

        // Style 1 and any unknown value keep the plain item font.
        if (this.fontStyle == 0) {

            // bold adjustments

            f = Font.getFont(f.getFace(), Font.STYLE_BOLD, f.getSize());

        } else if (this.fontStyle == 2) {

            // italic adjustments

            f = Font.getFont(f.getFace(), Font.STYLE_ITALIC, f.getSize());

        }
        return f;

    }

    /**
     * Blank text leaves lines unchanged, so lines may stay null.
     */
    public final void wrapText() {

        try {
            if (null == this.text || this.text.trim().length() == 0) {
                return;
            }

            // wrap according to current screen dimensions
            this.lines = GalleryXmlParser.wrapText(text, GalleryMidlet.screenWidth
                - 15, getFont());

        } catch (Exception e) {
        }
    }

}
