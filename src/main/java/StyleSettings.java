/*
 * Holds the fonts and colours of numbered style slots 1 to 13 plus three layout values, all
 * supplied by GalleryXmlParser as hexadecimal strings. loadStyles picks the style bytes and feeds
 * them to the parser, which calls the setters; screens such as SearchCanvas then read them through
 * the getters. Every string goes through parseHex, which returns -1 on bad input; the colour and
 * font setters then keep the previous value, while the layout setters store the -1. Getters return
 * 0 for slots without a field, and getFont substitutes a fallback font rather than return null.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;

final class StyleSettings {
   GalleryMidlet midlet;
   Font fontSlot1 = null;
   Font fontSlot2 = null;
   Font fontSlot3 = null;
   Font fontSlot4 = null;
   Font fontSlot9 = null;
   Font fontSlot7 = null;
   Font fontSlot8 = null;
   Font fontSlot11 = null;
   Font fontSlot5 = null;
   Font fontSlot6 = null;
   Font fontSlot10 = null;
   Font fontSlot12 = null;
   Font fontSlot13 = null;

   /**
    * Each colour field belongs to one style id; only some ids have an outline, background,
    * highlight or border colour.
    */
   int fontColor4;
   int outlineColor4;
   int backgroundColor4;

   int fontColor9;

   int fontColor3;
   int highlightColor3;
   int fontColor11;
   int outlineColor11;
   int highlightColor11;
   int fontColor13;
   int backgroundColor13;
   int borderColor13;
   int fontColor7;
   int fontColor8;
   int fontColor5;
   int fontColor6;
   int fontColor12;
   int layoutPaddingX;
   int layoutPaddingY;
   int layoutWidth;
   int backgroundColor1;
   int fontColor1;
   int fontColor2;
   int backgroundColor3;
   int outlineColor3;

   /**
    * These three defaults remain until style data overrides them; all other colours start at 0.
    */
   StyleSettings(GalleryMidlet midlet) {
      this.midlet = midlet;
      this.backgroundColor1 = 9662683;
      this.outlineColor11 = 16777215;
      this.backgroundColor4 = 0;
   }

   /**
    * Getters return defaults or fallbacks until this has run. Any failure leaves the values set so
    * far and closes the stream if one was opened.
    */
   public final void loadStyles() {
      InputStream stream = null;

      try {
         MetadataStore store = StoreManager.getMetadataStore();
         byte[] styles = store.getStyles();
         // Style bytes in the metadata store take precedence over the bundled /cs.xml.
         if(styles == null) {
            stream = this.getClass().getResourceAsStream("/cs.xml");
         } else {
            stream = new ByteArrayInputStream(styles, 0, styles.length);
         }

         GalleryXmlParser.getInstance(this.midlet);
         GalleryXmlParser.parseStyles(stream, this);
         stream.close();
      } catch (Exception e) {
         // A parse error skips the close above, so the stream is closed here.
         try { stream.close(); } catch (Exception ex) {}
      }
   }

   /**
    * A font is stored only together with a valid colour: a value of "1A" stores the font and
    * colour 26, while "zz" parses to -1 and leaves the slot unchanged.
    */
   final void setFont(int fontSlot, int face, int style, int size, String value) {
      Font font = null;
      int color = -1;

      try {
         font = Font.getFont(face, style, size);
         color = parseHex(value);
      } catch (Exception e) {
         ;
      }

      if(font != null && color != -1) {
         switch(fontSlot) {
         case 1:
            this.fontSlot1 = font;
            this.fontColor1 = color;
            break;
         case 2:
            this.fontSlot2 = font;
            this.fontColor2 = color;
            break;
         case 3:
            this.fontSlot3 = font;
            this.fontColor3 = color;
            break;
         case 4:
            this.fontSlot4 = font;
            this.fontColor4 = color;
            break;
         case 5:
            this.fontSlot5 = font;
            this.fontColor5 = color;
            break;
         case 6:
            this.fontSlot6 = font;
            this.fontColor6 = color;
            break;
         case 7:
            this.fontSlot7 = font;
            this.fontColor7 = color;
            break;
         case 8:
            this.fontSlot8 = font;
            this.fontColor8 = color;
            break;
         case 9:
            this.fontSlot9 = font;
            this.fontColor9 = color;
            break;
         // Slot 10 and unknown slots are accepted but not stored.
         case 10:
         default:
            break;
         case 11:
            this.fontSlot11 = font;
            this.fontColor11 = color;
            break;
         case 12:
            this.fontSlot12 = font;
            this.fontColor12 = color;
            break;
         case 13:
            this.fontSlot13 = font;
            this.fontColor13 = color;
         }

      }
   }

   /**
    * Only ids 3, 4 and 11 keep an outline colour; others are ignored.
    */
   final void setOutlineColor(int styleId, String styleDetails) {
      int color;
      if((color = parseHex(styleDetails)) != -1) {
         switch(styleId) {
         case 3:
            this.outlineColor3 = color;
            break;
         case 4:
            this.outlineColor4 = color;
            break;
         case 11:
            this.outlineColor11 = color;
            break;
         default:
         }
      }
   }

   final void setBackgroundColor(int styleId, String styleDetails) {
      int color;
      if((color = parseHex(styleDetails)) != -1) {
         switch(styleId) {
         case 1:
            this.backgroundColor1 = color;
            break;
         case 3:
            this.backgroundColor3 = color;
            break;
         case 4:
            this.backgroundColor4 = color;
            break;
         case 13:
            this.backgroundColor13 = color;
            break;
         default:
         }
      }
   }

   final void setHighlightColor(int styleId, String styleDetails) {
      int color;
      if((color = parseHex(styleDetails)) != -1) {
         switch(styleId) {
         case 3:
            this.highlightColor3 = color;
            break;
         case 11:
            this.highlightColor11 = color;
            break;
         default:
         }
      }
   }

   /**
    * Only id 13 keeps a border colour.
    */
   final void setBorderColor(int styleId, String styleDetails) {
      int color;
      if((color = parseHex(styleDetails)) != -1) {
         switch(styleId) {
         case 13:
            this.borderColor13 = color;
         default:
         }
      }
   }

   /**
    * Ids without a stored colour, including 10, return 0.
    */
   final int getFontColor(int styleId) {
      int value = 0;
      switch(styleId) {
      case 1:
         value = this.fontColor1;
         break;
      case 2:
         value = this.fontColor2;
         break;
      case 3:
         value = this.fontColor3;
         break;
      case 4:
         value = this.fontColor4;
         break;
      case 5:
         value = this.fontColor5;
         break;
      case 6:
         value = this.fontColor6;
         break;
      case 7:
         value = this.fontColor7;
         break;
      case 8:
         value = this.fontColor8;
         break;
      case 9:
         value = this.fontColor9;
         break;
      case 10:
      default:
         break;
      case 11:
         value = this.fontColor11;
         break;
      case 12:
         value = this.fontColor12;
         break;
      case 13:
         value = this.fontColor13;
      }

      return value;
   }

   final int getOutlineColor(int styleId) {
      int color = 0;
      switch(styleId) {
      case 3:
         color = this.outlineColor3;
         break;
      case 4:
         color = this.outlineColor4;
         break;
      case 11:
         color = this.outlineColor11;
         break;
      default:
         break;
      }
      return color;
   }

   final int getBackgroundColor(int styleId) {
      int color = 0;
      switch(styleId) {
      case 1:
         color = this.backgroundColor1;
         break;
      case 3:
         color = this.backgroundColor3;
         break;
      case 4:
         color = this.backgroundColor4;
         break;
      case 13:
         color = this.backgroundColor13;
         break;
      default:
         break;
      }
      return color;
   }

   final int getHighlightColor(int styleId) {
      int color = 0;
      switch(styleId) {
      case 3:
         color = this.highlightColor3;
         break;
      case 11:
         color = this.highlightColor11;
         break;
      default:
         break;
      }
      return color;
   }

   final int getBorderColor(int styleId) {
      int color = 0;
      switch(styleId) {
      case 13:
         color = this.borderColor13;
      default:
         return color;
      }
   }

   /**
    * Parses and discards the value; these entries have no field to store.
    */
   final void skipCaption(String styleDetails) {
      parseHex(styleDetails);
   }

   final void skipLabel(String styleDetails) {
      parseHex(styleDetails);
   }

   final void skipHint(String styleDetails) {
      parseHex(styleDetails);
   }

   final void skipTitle(String styleDetails) {
      parseHex(styleDetails);
   }

   /**
    * fontSlot10 is not filled by setFont; any empty or unknown slot gets Font.getFont(0, 0, 0), so
    * callers never receive null.
    */
   final Font getFont(int fontSlot) {
      Font font = null;
      switch(fontSlot) {
      case 1:
         font = this.fontSlot1;
         break;
      case 2:
         font = this.fontSlot2;
         break;
      case 3:
         font = this.fontSlot3;
         break;
      case 4:
         font = this.fontSlot4;
         break;
      case 5:
         font = this.fontSlot5;
         break;
      case 6:
         font = this.fontSlot6;
         break;
      case 7:
         font = this.fontSlot7;
         break;
      case 8:
         font = this.fontSlot8;
         break;
      case 9:
         font = this.fontSlot9;
         break;
      case 10:
         font = this.fontSlot10;
         break;
      case 11:
         font = this.fontSlot11;
         break;
      case 12:
         font = this.fontSlot12;
         break;
      case 13:
         font = this.fontSlot13;
      }

      if(font == null) {
         font = Font.getFont(0, 0, 0);
      }

      return font;
   }

   public final int getLayoutPaddingX() {
      return this.layoutPaddingX;
   }

   /**
    * An invalid value is stored as -1, not ignored.
    */
   public final void setLayoutPaddingX(String styleDetails) {
      this.layoutPaddingX = parseHex(styleDetails);
   }

   public final int getLayoutPaddingY() {
      return this.layoutPaddingY;
   }

   public final void setLayoutPaddingY(String styleDetails) {
      this.layoutPaddingY = parseHex(styleDetails);
   }

   public final int getLayoutWidth() {
      return this.layoutWidth;
   }

   public final void setLayoutWidth(String styleDetails) {
      this.layoutWidth = parseHex(styleDetails);
   }

   // Parses a hexadecimal value; returns -1 if it is invalid.
   private static int parseHex(String text) {
      int result = 0;

      try {
         int length;
         // Strings over 16 characters are rejected; an int holds eight hex digits, so longer
         // accepted strings keep only the bits of their last eight digits.
         if((length = text.length()) > 16) {
            throw new NumberFormatException();
         }

         for(int index = 0; index < length; ++index) {
            // Each digit shifts in four bits: "1A" gives 1, then (1 << 4) | 10 = 26. An empty
            // string returns 0, and a null text throws inside the try and returns -1.
            result <<= 4;
            int digit;
            if((digit = Character.digit(text.charAt(index), 16)) < 0) {
               throw new NumberFormatException();
            }

            result |= digit;
         }
      } catch (Exception e) {
         result = -1;
      }

      return result;
   }
}
