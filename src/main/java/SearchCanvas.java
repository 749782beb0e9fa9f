/*
 * Draws a full-screen search form with a prompt, an input box and a radio-style list of the data
 * source's keys, and turns key presses into focus, cursor and scroll changes. paint lays out the
 * form and stores layout results (visibleRows, listBottom, hasScrollbar, hasMoreItems,
 * scrollDelta) that the next keyPressed reads, so key handling depends on the preceding paint.
 * When the input box has focus, FIRE or most other keys open the nested SearchTextBox, whose Ok
 * command writes the text back through setSearchText into midlet.searchQuery, which paint reads.
 * The star key switches to a two-entry menu drawn by ListRenderer, whose second entry calls
 * midlet.searchRequest with the query and the value of the checked item. Scroll state lives in
 * static fields, so it is shared by every instance.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

final class SearchCanvas extends Canvas {
   /**
    * 0 shows the search form; 1 shows the options menu drawn by ListRenderer.
    */
   int mode = 0;
   private int lineHeight = 12;
   private int contentTop;
   private Vector lineOffsets;
   /**
    * Set by paint when the form does not fit below the input box; keyPressed uses it to scroll the
    * form instead of moving focus.
    */
   private static boolean hasScrollbar = false;
   /**
    * Vertical offset of the form; a negative value means the form has been scrolled up and paint
    * starts the text at this y.
    */
   private static int scrollY = 0;
   /**
    * Amount keyPressed subtracts from scrollY on DOWN; drawItems recomputes it on every paint.
    */
   private static int scrollDelta = 0;
   /**
    * y just below the input box, recorded by paint and used to scroll a single-item form.
    */
   private static int listBottom = 0;
   /**
    * True when the input box has focus, false when the list has it.
    */
   boolean textFocused = true;
   boolean hasMoreItems = false;
   int topImageHeight;
   int inputOffset;
   int inputHeight;
   int itemHeight;
   Font softkeyFont;
   int softkeyHeight;
   KeyValueList dataSource;
   SearchTextBox searchBox;
   /**
    * The item chosen with FIRE (the filled dot); its value is sent with the search.
    */
   int checkedIndex = 0;
   /**
    * The highlighted row, moved by UP and DOWN; firstVisibleIndex is the first row of the visible
    * window.
    */
   int cursorIndex = 0;
   int firstVisibleIndex = 0;
   static int contentWidth;
   public static int wrapWidth;
   /**
    * Rows that fit below the input box; paint computes it and drawItems may recompute it from its
    * own available height.
    */
   static int visibleRows;
   GalleryMidlet midlet;
   Display display;
   /**
    * Most recently built canvas; SearchTextBox returns the display to it.
    */
   static SearchCanvas instance = null;
   String[] items;
   String searchText;
   Font contentFont;
   Font inputFont;
   Font itemFont;
   static int backX;
   private Vector menuItems;

   /**
    * Reads fonts from midlet.styles, so style loading must already have run for styled fonts to
    * apply; otherwise StyleSettings returns its fallback font. Also copies every key of the source
    * into items once, so later changes to the source are not seen.
    */
   public SearchCanvas(KeyValueList source, GalleryMidlet midlet) {
      this.midlet = midlet;
      this.setFullScreenMode(true);
      this.dataSource = source;
      instance = this;
      this.display = Display.getDisplay(midlet);
      this.contentFont = midlet.styles.getFont(12);
      this.inputFont = midlet.styles.getFont(11);
      this.itemFont = midlet.styles.getFont(13);
      this.textFocused = true;
      this.menuItems = new Vector();
      this.menuItems.addElement(new NameSize("Edit", 0));
      this.menuItems.addElement(new NameSize("Search", 1));
      this.mode = 0;
      this.softkeyFont = midlet.styles.getFont(9);
      // Each height adds padding to its font height, e.g. an input font 14 pixels high gives
      // inputHeight 22.
      this.softkeyHeight = this.softkeyFont.getHeight() + 4;
      this.inputOffset = 4 + this.contentFont.getHeight();
      this.inputHeight = this.inputFont.getHeight() + 8;
      this.itemHeight = this.itemFont.getHeight() + 4;
      if(midlet.headerImage != null) {
         this.topImageHeight = midlet.headerImage.getHeight();
      } else {
         this.topImageHeight = 0;
      }

      this.searchBox = new SearchTextBox();
      int count = source.getItemCount();
      this.items = new String[count];

      for(int index = 0; index < count; ++index) {
         this.items[index] = source.getKey(index);
      }

      // With a 176-pixel screen, contentWidth is 172 and wrapWidth is 164, which leaves room for
      // the 4-pixel text indent.
      contentWidth = midlet.screenWidth - 4;
      wrapWidth = midlet.screenWidth - 4 - 8;
      this.contentTop = this.topImageHeight + 4;
      this.softkeyFont.substringWidth("Select", 0, "Select".length());
      // Right-aligns the "Back" label against the screen edge.
      backX = midlet.screenWidth - this.softkeyFont.substringWidth("Back", 0, "Back".length());
      this.softkeyFont.substringWidth("Edit", 0, "Edit".length());
      // Keeps lines at least one pixel taller than the content font, e.g. a 14-pixel font raises
      // lineHeight from 12 to 15.
      if(this.lineHeight < this.midlet.styles.getFont(12).getHeight()) {
         this.lineHeight = this.midlet.styles.getFont(12).getHeight() + 1;
      }

      this.scrollY = this.topImageHeight + 4;
   }

   /**
    * Mode 0 draws the whole form and, through drawItems, the list; mode 1 draws only the menu. Any
    * exception ends the paint early without a message.
    */
   public final synchronized void paint(Graphics g) {
      g.setColor(16777215);
      g.fillRect(0, 0, this.midlet.screenWidth, this.midlet.screenHeight);
      // Re-reads the query on every paint, so text returned from SearchTextBox appears on the next
      // repaint.
      if(null != this.midlet.searchQuery) {
         this.searchText = this.midlet.searchQuery;
      } else {
         this.searchText = new String("");
      }

      try {
         if(this.mode == 0) {
            this.listBottom = 0;
            this.hasScrollbar = false;
            if(this.midlet.canvasImage != null) {
               g.drawImage(this.midlet.canvasImage, 0, this.midlet.canvasImageY, Graphics.TOP | Graphics.LEFT);
            }

            if(this.midlet.headerImage != null) {
               g.drawImage(this.midlet.headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }

            // Clips the prompt to the band between the header image and the softkey bar.
            g.setClip(0, this.topImageHeight, ((Canvas)this).getWidth(), ((Canvas)this).getHeight() - this.softkeyHeight - this.topImageHeight);
            g.setColor(this.midlet.styles.getFontColor(12));
            g.setFont(this.contentFont);
            int textY = this.contentTop + 2;
            // Once scrolled, the form begins at the negative offset so the prompt moves off the
            // top.
            if(this.scrollY < 0) {
               textY = this.scrollY;
            }

            if(this.dataSource.subtitle != null) {
               int lineY = textY;

               try {
                  // each entry is the end offset of one wrapped line
                  this.lineOffsets = GalleryXmlParser.wrapText(this.dataSource.subtitle, wrapWidth, this.contentFont);
                  String prompt = this.dataSource.subtitle;

                  for(int line = 0; line < this.lineOffsets.size(); ++line) {
                     int lineStart;
                     int lineEnd;
                     if(line == 0) {
                        lineStart = 0;
                        lineEnd = ((Integer)this.lineOffsets.elementAt(line)).intValue();
                     } else {
                        lineStart = ((Integer)this.lineOffsets.elementAt(line - 1)).intValue();
                        lineEnd = ((Integer)this.lineOffsets.elementAt(line)).intValue();
                     }

                     // Only lines at or below scrollY are drawn; earlier lines still advance
                     // lineY.
                     if(lineY >= this.scrollY) {
                        // A line starting with "<br/>" is drawn without those five characters, and
                        // a trailing line feed (10) or carriage return (13) is dropped.
                        if(prompt.substring(lineStart, lineEnd).startsWith("<br/>")) {
                           g.drawString(prompt.substring(lineStart + 5, lineEnd), 4, lineY, Graphics.TOP | Graphics.LEFT);
                        } else if(prompt.substring(lineStart, lineEnd).charAt(lineEnd - lineStart - 1) != 10 && prompt.substring(lineStart, lineEnd).charAt(lineEnd - lineStart - 1) != 13) {
                           g.drawString(prompt.substring(lineStart, lineEnd), 4, lineY, Graphics.TOP | Graphics.LEFT);
                        } else {
                           g.drawString(prompt.substring(lineStart, lineEnd - 1), 4, lineY, Graphics.TOP | Graphics.LEFT);
                        }
                     }

                     // Lines are spaced lineHeight plus 2 pixels apart.
                     textY = lineY + (this.lineHeight + 2);
                     lineY = textY;
                  }
               } catch (Exception e) {
               }

               // Pulls textY back up to 2 pixels below the last line's top; with the last line at
               // 40 and a 12-pixel content font, boxY becomes 40 + 2 + 16 = 58.
               textY -= this.lineHeight;
            } else {
               g.drawString("Search for:", 2, textY, Graphics.TOP | Graphics.LEFT);
            }

            g.setColor(this.midlet.styles.getOutlineColor(11));
            int boxY = textY + this.inputOffset;
            g.fillRect(2, boxY, contentWidth - 2, this.inputHeight + 1);
            g.setColor(this.midlet.styles.getFontColor(11));
            g.drawRect(2, boxY, contentWidth, this.inputHeight);
            // The focus ring is drawn 2 pixels outside the box on every side.
            if(this.textFocused) {
               g.setColor(this.midlet.styles.getFontColor(7));
               g.drawRect(0, boxY - 2, contentWidth + 2, this.inputHeight + 4);
            }

            // Clips the query to the inside of the box, so long text is cut off instead of
            // overflowing.
            g.setClip(4, boxY + 4, contentWidth - 4, this.inputHeight + 2);
            g.setFont(this.inputFont);
            g.setColor(this.midlet.styles.getFontColor(11));
            g.drawString(this.searchText, 4, boxY + 4, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, ((Canvas)this).getWidth(), ((Canvas)this).getHeight() - this.softkeyHeight);
            // Space left under the box minus 8 pixels of padding and the softkey bar, in whole
            // rows: a 208-pixel screen, box bottom at 100, softkeys 16 and items 18 give
            // (208-100-8-16)/18 = 4.
            visibleRows = (this.midlet.screenHeight - (boxY + 4 + this.inputHeight + 2) - 8 - this.softkeyHeight) / this.itemHeight;
            // Scrolling is needed when at most one row fits but several items exist.
            if(visibleRows <= 1 && this.items.length > 1) {
               this.hasScrollbar = true;
            } else {
               this.hasScrollbar = false;
            }

            // A single item needs scrolling when the box bottom falls below the visible area.
            if(this.items != null && this.items.length == 1 && boxY + 4 + this.inputHeight + 2 > ((Canvas)this).getHeight() - this.softkeyHeight - this.scrollY) {
               this.hasScrollbar = true;
            }

            this.listBottom = boxY + 4 + this.inputHeight + 2;
            if(visibleRows < this.items.length) {
               this.hasMoreItems = true;
            } else {
               this.hasMoreItems = false;
            }

            g.setClip(0, 0, ((Canvas)this).getWidth(), ((Canvas)this).getHeight());
            g.setColor(this.midlet.styles.getFontColor(9));
            g.setFont(this.softkeyFont);
            g.drawString("Options", 1, this.midlet.screenHeight - GalleryCanvas.softKeyHeight, Graphics.TOP | Graphics.LEFT);
            g.drawString("Back", backX, this.midlet.screenHeight - GalleryCanvas.softKeyHeight, Graphics.TOP | Graphics.LEFT);
            // The up arrow appears only after the form has been scrolled.
            if(this.scrollY < 0) {
               g.fillTriangle(this.midlet.midX, this.midlet.rowBase, this.midlet.topY, this.midlet.rowTop, this.midlet.bottomY, this.midlet.rowTopCopy);
            }

            if(this.hasScrollbar && this.scrollY >= 0) {
               g.fillTriangle(this.midlet.midXCopy, this.midlet.lastRow, this.midlet.topYCopy, this.midlet.lastRowTop, this.midlet.bottomYCopy, this.midlet.lastRowTopCopy);
            }

            g.setClip(0, 0, ((Canvas)this).getWidth(), ((Canvas)this).getHeight() - this.softkeyHeight);
            // The list is drawn only for two or more items; with one item the search always uses
            // value 0.
            if(this.items.length > 1) {
               this.drawItems(g, 2, boxY + 4 + this.inputHeight + 2 - 2, this.midlet.screenWidth - 4, this.midlet.screenHeight - (boxY + 4 + this.inputHeight + 2));
            }
         } else {
            // The menu is drawn only once ListRenderer.init has run from the star key.
            if(ListRenderer.isInitialized()) {
               ListRenderer.drawMenu(g, this.menuItems, this.midlet.screenWidth, this.midlet.screenHeight - ListRenderer.itemHeight);
            }

         }
      } catch (Exception e) {
      }

   }

   /**
    * Either draws just a scroll indicator and sets scrollDelta, when the form must scroll first,
    * or lays out the visible rows with a circle per item, a highlighted cursor row and an optional
    * scrollbar.
    */
   private void drawItems(Graphics g, int x, int y, int width, int height) {
      // Height left below y after 8 pixels of padding and the softkey bar.
      int availableHeight = this.midlet.screenHeight - y - 8 - this.softkeyHeight;
      this.scrollDelta = 0;
      int rowHeight = 0;
      // Since hasScrollbar must be true here, the last test reduces to visibleRows != 1: this
      // branch runs when scrolling is needed, the form is not yet scrolled and more than one row
      // fits.
      if(this.hasScrollbar && this.scrollY >= 0 && (visibleRows != 1 || !this.hasScrollbar)) {
         g.setClip(x, y, width, height);
         g.fillTriangle(width / 2, height - 5, width / 2 + 4, height - 1, width / 2 + 4, height - 1);
         // Scroll needed so two rows plus padding fit: itemHeight 18 and availableHeight 20 give
         // 2*18+4-20 = 20.
         this.scrollDelta = 2 * this.itemHeight + 4 - availableHeight;
      } else {
         int extraSpace;
         // Spreads unused height over the rows: availableHeight 100, itemHeight 18 and 3 items
         // give visibleRows 5, extraSpace 2*18+10 = 46 and rowHeight 18+46/5 = 27.
         visibleRows = availableHeight / this.itemHeight;
         if(visibleRows > this.items.length) {
            extraSpace = (visibleRows - this.items.length) * this.itemHeight + availableHeight % this.itemHeight;
         } else {
            extraSpace = availableHeight % this.itemHeight;
         }

         // When no row fits, visibleRows is 0, the division throws and rowHeight stays 0.
         try {
            rowHeight = this.itemHeight + extraSpace / visibleRows;
         } catch (Exception e) {
         }

         // Caps stretched rows at one and a half item heights (27 for 18-pixel items).
         if(rowHeight > this.itemHeight + this.itemHeight / 2) {
            rowHeight = this.itemHeight + this.itemHeight / 2;
         }

         try {
            g.setColor(this.midlet.styles.getFontColor(7));
            g.setClip(x, y, width + 1, height + 1);
            // The outer frame marks the list as focused.
            if(!this.textFocused) {
               g.drawRect(x, y, width, height - this.softkeyHeight);
            }

            // With one row, the clip hides the bottom edge of the frame.
            if(visibleRows == 1) {
               g.setClip(x, y, width + 1, height - this.softkeyHeight - 2);
               g.drawRect(x + 2, y + 2, width - 4, height);
            } else {
               g.drawRect(x + 2, y + 2, width - 4, height - this.softkeyHeight - 4);
            }

            int rowX = x + 4;
            int rowY = y + 4;
            g.setFont(this.itemFont);
            g.setColor(this.midlet.styles.getFontColor(13));
            // When a scrollbar will be drawn, the row clip is narrowed by 5 pixels to keep text
            // off it.
            if(this.hasMoreItems) {
               g.setClip(x, y, width - 2 - 5, height - this.softkeyHeight - 4);
            } else {
               g.setClip(x, y, width - 2, height - 4);
            }

            // Draws only the window from firstVisibleIndex, limited by both visibleRows and the
            // item count.
            for(int index = this.firstVisibleIndex; index < this.firstVisibleIndex + visibleRows && index < this.items.length; ++index) {
               // The cursor row is filled and drawn in the inverted background colour.
               if(index == this.cursorIndex) {
                  g.setColor(this.midlet.styles.getBorderColor(13));
                  g.fillRect(rowX, rowY, width - 6 - 1, rowHeight);
                  g.setColor(this.midlet.styles.getBackgroundColor(13));
                  g.drawArc(rowX + 2, rowY + rowHeight / 2 - 4, 8, 8, 0, 360);
                  g.setColor(this.midlet.styles.getBackgroundColor(13));
                  g.drawString(this.items[index], rowX + 14, rowY + rowHeight / 2 - g.getFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
               } else {
                  g.setColor(this.midlet.styles.getFontColor(13));
                  g.drawArc(rowX + 2, rowY + rowHeight / 2 - 4, 8, 8, 0, 360);
                  g.drawString(this.items[index], rowX + 14, rowY + rowHeight / 2 - g.getFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
               }

               // The filled dot marks the checked item; on the cursor row it takes the inverted
               // colour.
               if(index == this.checkedIndex) {
                  if(index == this.cursorIndex) {
                     g.setColor(this.midlet.styles.getBackgroundColor(13));
                  }

                  g.fillArc(rowX + 4, rowY + rowHeight / 2 - 2, 5, 5, 0, 360);
               }

               rowY += rowHeight;
            }

            g.setClip(0, 0, this.midlet.screenWidth, this.midlet.screenHeight);
            // A single visible row also sets scrollDelta for the DOWN key.
            if(visibleRows == 1) {
               this.scrollDelta = 2 * this.itemHeight + 4 - availableHeight;
            }

            if(this.hasMoreItems) {
               drawScrollbar(g, this.cursorIndex, this.items.length, y + 4 - 1, this.midlet.screenWidth - 2, y + height - this.softkeyHeight - 4);
            }
         } catch (Exception e) {
         }
      }

   }

   /**
    * Thumb height is the track height divided by length: top 100, bottom 200 and length 5 give 20,
    * and curPos 2 puts the thumb at y 143 with height 19. A length of 0 throws and the catch
    * leaves the bar undrawn.
    */
   private static void drawScrollbar(Graphics g, int curPos, int length, int top, int right, int bottom) {
      try {
         int thumbHeight = (bottom - top) / length;
         g.setColor(GalleryMidlet.styles.getBorderColor(13));
         g.fillRect(right - 6, top + 3, 3, bottom - top - 3);
         g.setColor(GalleryMidlet.styles.getBackgroundColor(13));
         g.fillRect(right - 6, top + 3 + curPos * thumbHeight, 3, thumbHeight - 1);
         g.setColor(GalleryMidlet.styles.getLayoutPaddingX());
         g.fillRect(right - 6, top + 1, 3, 2);
         g.fillRect(right - 6, bottom - 1, 3, 2);
      } catch (Exception e) {
         ;
      }
   }

   /**
    * Stores the text in midlet.searchQuery as well, because paint replaces searchText with that
    * field.
    */
   public final void setSearchText(String text) {
      this.searchText = text;
      this.searchText.length();
      this.midlet.searchQuery = text;
   }

   /**
    * Every path ends with a repaint; exceptions are swallowed, so a failed key leaves the state as
    * far as it got.
    */
   public final synchronized void keyPressed(int keyCode) {
      try {
         if(this.mode == 0) {
            // Pound or the unset code resets scrolling, clears the query and leaves the screen.
            if(keyCode == Layout.poundKeyCode || keyCode == Layout.unsetKeyCode) {
               this.scrollY= topImageHeight + 2;
               this.hasScrollbar= false;
               midlet.searchQuery = null;
               midlet.showHomeAndClearSearch();
            } else if(keyCode == Layout.starKeyCode) {
               this.mode = 1;
               ListRenderer.init();
            } else if(this.getGameAction(keyCode) == UP) {
               if(this.cursorIndex > 0) {
                  --this.cursorIndex;
                  if(this.firstVisibleIndex > this.cursorIndex) {
                     --this.firstVisibleIndex;
                  }

                  this.textFocused = false;
               } else if(!this.textFocused) {
                  this.textFocused = true;
               } else if(this.textFocused && this.scrollY < 0) {
                  this.scrollY = this.topImageHeight + 2;
               }

               this.updateOptions();
            } else if(this.getGameAction(keyCode) == DOWN) {
               // With the box focused and scrolling needed, DOWN scrolls the form instead of
               // moving focus; for a single item it scrolls by how far listBottom exceeds the
               // visible height.
               if(this.textFocused && this.hasScrollbar) {
                  this.textFocused = true;
                  this.hasScrollbar = false;
                  this.scrollY -= this.scrollDelta;
                  if(this.items.length == 1) {
                     int visibleHeight = ((Canvas)this).getHeight() - this.softkeyHeight - this.scrollY;
                     int overflow = this.listBottom - visibleHeight;
                     this.scrollY -= overflow;
                  }
               } else if(!this.textFocused) {
                  this.textFocused = false;
                  if(this.cursorIndex < this.items.length - 1) {
                     ++this.cursorIndex;
                  }

                  // The window shifts by one when the cursor passes its last row.
                  if(this.cursorIndex >= this.firstVisibleIndex + visibleRows && this.firstVisibleIndex < this.items.length - 1) {
                     ++this.firstVisibleIndex;
                  }
               } else if(this.items.length > 1) {
                  this.textFocused = false;
               }

               this.updateOptions();
            } else if(this.getGameAction(keyCode) == FIRE) {
               if(this.textFocused) {
                  this.display.setCurrent(this.searchBox);
               } else {
                  this.checkedIndex = this.cursorIndex;
               }
            } else if(this.textFocused) {
               this.display.setCurrent(this.searchBox);
            }
         } else if(this.mode == 1) {
            int selected;
            // Star closes the menu and acts on the chosen entry: entry 0 edits the query or checks
            // the cursor row, entry 1 searches only when the query is not empty.
            if(keyCode == Layout.starKeyCode) {
               this.mode = 0;
               ListRenderer.reset();
               if((selected = ListRenderer.getSelected()) == 0) {
                  if(this.textFocused) {
                     this.display.setCurrent(this.searchBox);
                  } else {
                     this.checkedIndex = this.cursorIndex;
                  }
               } else if(selected == 1 && this.searchText.length() > 0) {
                  if(this.items.length == 1) {
                     // A single item is searched with value 0 regardless of checkedIndex.
                     this.midlet.searchRequest(this.searchText.toString(), this.dataSource.getValue(0));
                  } else {
                     this.midlet.searchRequest(this.searchText.toString(), this.dataSource.getValue(this.checkedIndex));
                  }
               }
            } else if(keyCode != Layout.poundKeyCode && keyCode != Layout.unsetKeyCode) {
               if(this.getGameAction(keyCode) == UP) {
                  ListRenderer.selectPrevious(this.menuItems);
               } else if(this.getGameAction(keyCode) == DOWN) {
                  ListRenderer.selectNext(this.menuItems);
               } else if(this.getGameAction(keyCode) == FIRE) {
                  this.mode = 0;
                  ListRenderer.reset();
                  if((selected = ListRenderer.getSelected()) == 0) {
                     if(this.textFocused) {
                        this.display.setCurrent(this.searchBox);
                     } else {
                        this.checkedIndex = this.cursorIndex;
                     }
                  } else if(selected == 1 && this.searchText.length() > 0) {
                     if(this.items.length == 1) {
                        this.midlet.searchRequest(this.searchText.toString(), this.dataSource.getValue(0));
                     } else {
                        this.midlet.searchRequest(this.searchText.toString(), this.dataSource.getValue(this.checkedIndex));
                     }
                  }
               }
            } else {
               // Pound or the unset code closes the menu without acting.
               this.mode = 0;
               ListRenderer.reset();
            }
         }

         ((Canvas)this).repaint();
      } catch (Exception e) {
         ;
      }

   }

   /**
    * The first menu label reads "Edit" when the box has focus and "Select" when the list has it;
    * while scrolling is pending with list focus, the label is left as it was.
    */
   private void updateOptions() {
      if(this.textFocused) {
         this.menuItems.setElementAt(new NameSize("Edit", 0), 0);
      } else if(!this.hasScrollbar) {
         this.menuItems.setElementAt(new NameSize("Select", 0), 0);
      }

   }

   /**
    * A text editor for the query, limited to 100 characters, whose Ok command sends the text to
    * the owning canvas and shows the static instance again.
    */
   final class SearchTextBox extends TextBox implements CommandListener {
      Command okCommand;
      private final SearchCanvas owner;

      SearchTextBox() {
         super("", "", 100, 0);
         this.owner = SearchCanvas.this;
         this.okCommand = new Command("Ok", 4, 1);
         this.addCommand(this.okCommand);
         this.setCommandListener(this);
      }

      public final void commandAction(Command command, Displayable displayable) {
         try {
            if(command == this.okCommand) {
               this.owner.setSearchText(this.getString());
               // Returns to the static instance, the most recently constructed canvas.
               this.owner.display.setCurrent(SearchCanvas.instance);
            }
         } catch (Exception e) {
            ;
         }

      }
   }
}
