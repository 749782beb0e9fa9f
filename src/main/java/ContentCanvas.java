/*
 * Shows a full-screen content page: a wait animation first, then the page text and its items drawn
 * top to bottom, with key handling that scrolls, moves a selection and opens the chosen item. A
 * 300 ms timer repaints the wait screen; on its second run onLoaded wraps the page text, sets up
 * the viewport and builds the confirmation screens, then ready is set and the timer cancels
 * itself. paint draws and also records state: it sets each item's visible flag and contentBottomY,
 * which keyPressed, refreshActions and the lookup helpers then read. Selection is kept in each
 * MenuItem's selected flag, and actionList holds the soft-key options rebuilt by refreshActions.
 */
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Content page showing the page text followed by text, link and image items
 * in page order.
 */
public final class ContentCanvas extends Canvas implements CommandListener {

    // line spacing, grown to fit the item font
    private int lineHeight = 12;

    // item alignment/font settings 'memory' variables

    public static Font textFont;
    /**
     * Shared by paint and the static style helpers: applyTextStyle or applyAlignment writes them
     * and the following drawString calls read them, so they only hold meaning inside one paint
     * pass.
     */
    public static int textAlign, textX;

    /**
     * Drives the wait animation; the task sets it to null after cancelling so the cancel runs
     * once.
     */
    private Timer timer = null;
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Its name is the wrapped page text and its items are the MenuItems drawn below it.
     */
    private ContentItem page;
    private GalleryMidlet midlet;
    /**
     * Set by onLoaded; the back key only triggers a command once this is true.
     */
    private boolean loaded = false;
    /**
     * Recomputed in paint and refreshActions: true when some item is visible and some item is
     * selected.
     */
    private boolean canOpen = false;
    /**
     * Shared navigation singleton, read for the left/right arrows and moved by the left/right
     * keys.
     */
    NavigationHistory history = null;
    /**
     * Starts equal to viewportTop; DOWN lowers it by lineHeight and UP raises it only while it is
     * below viewportTop, so content never sits lower than its starting position.
     */
    private int scrollOffset; // offset of content from topY

    /**
     * Written at the end of every paint as the y just below the last item; DOWN only scrolls while
     * this is past the viewport bottom.
     */
    private int contentBottomY; // offset of bottom line of content
    private int viewportHeight; // height of viewport
    private int viewportTop; // top of viewport

    /**
     * Running y cursor for one paint pass; every line advances it whether or not it is drawn, so
     * positions stay consistent while scrolling.
     */
    private int drawY;
    private Vector currentLines; // store current wrap
    /**
     * End offsets into page.name from wrapText; line i runs from entry i-1 (or 0) to entry i.
     */
    private Vector lineBreaks; // store initial page wrap

    /**
     * False until onLoaded finishes; until then paint shows only the wait screen and keyPressed
     * ignores every key.
     */
    private boolean ready;
    /**
     * Starts at 1 so the task sees 2, and lays out the page, on its second run.
     */
    private int tick = 1;
    /**
     * Soft-key options, rebuilt by refreshActions and indexed by activateItem and the option list.
     */
    private Vector actionList;
    /**
     * These three are static but assigned through this in the constructor, so the latest canvas
     * sets them for every instance.
     */
    private static int headerHeight;
    public static int viewWidth;
    /**
     * Screen height less the header and the soft-key line; the viewport is derived from it.
     */
    private static int viewBottom;

    /**
     * Confirmation screens built in onLoaded; commandAction tells them apart by reference.
     */
    private TextPageCanvas browserAlert;
    private TextPageCanvas smsAlert;

    /**
     * Maps an item's imageKey to its decoded image; paint skips an image whose key is absent.
     */
    public Hashtable imageCache = null;
    /**
     * Static flag, reset to false by each new canvas.
     */
    public static boolean pendingDownload;

    /**
     * Copies screen size, starts the wait timer and derives the static layout sizes; the page
     * itself is laid out later by onLoaded from the timer thread.
     */
    ContentCanvas(GalleryMidlet midlet, ContentItem page) {
        this.midlet = midlet;
        this.page = page;
        setFullScreenMode(true);

        // figure available screen space
        canvasWidth = GalleryMidlet.screenWidth;
        canvasHeight = GalleryMidlet.screenHeight;
        lineBreaks = null;
        currentLines = null;
        history = NavigationHistory.getInstance();
        this.pendingDownload = false;
        actionList = new Vector();
        ready = false;

        /**
         * Animates the wait screen; on the second tick the page is laid out,
         * after which the timer stops.
         */
        TimerTask timerTask = new TimerTask() {
            // Assigned in the instance initializer below, so the task holds the enclosing canvas.
            private final ContentCanvas canvas;

            // Checks the tick before incrementing it: run one sees 1, run two sees 2 and lays out,
            // so layout happens about 300 ms after construction.
            public final void run() {
                if (ContentCanvas.getTick(canvas) == 2) {
                    canvas.onLoaded();
                }
                ContentCanvas.nextTick(canvas);

                // ready only turns true inside onLoaded, so the timer stops on the same run that
                // lays out the page.
                if (ContentCanvas.isReady(canvas)) {
                    repaint();
                    // The null check keeps a later run from cancelling a timer that is already
                    // gone.
                    if (null != ContentCanvas.getTimer(ContentCanvas.this)) {
                        ContentCanvas.getTimer(ContentCanvas.this).cancel();
                        ContentCanvas.setTimer(ContentCanvas.this, null);
                    }
                }

                // Repaints on every run so the dots of the wait screen advance.
                repaint();
            }

            {
                canvas = ContentCanvas.this;
            }
        };

        // create timer with timerTask for the wait animation
        timer = new Timer();
        // First run is immediate, then every 300 ms.
        timer.schedule(timerTask, 0, 300);
        // Example: screen 320 high, logo 40, soft-key font 16 gives viewBottom 320 - (40 + 16) =
        // 264.
        this.headerHeight = GalleryCanvas.logoHeight;

        this.viewWidth = canvasWidth;
        this.viewBottom = canvasHeight
            - (headerHeight + GalleryCanvas.softKeyFont.getHeight());

        // make room for the item font
        if (this.lineHeight < GalleryMidlet.styles.getFont(7).getHeight()) {
            this.lineHeight = GalleryMidlet.styles.getFont(7).getHeight() + 1;
        }

        // Created last; cacheImage checks for null in case an image arrives earlier.
        imageCache = new Hashtable();

    }

    // cache asynchronously arrived image data in hashtable

    public final void cacheImage(byte[] raw, String key) {

        // Decodes the bytes and stores the image under key, replacing any earlier image with the
        // same key; a decode failure is dropped, leaving the key absent so paint skips that image.
        // Repaints only when this canvas is on screen.
        try {
            Image img = null;
            img = Image.createImage(raw, 0, raw.length);
            if (null != this.imageCache) {
                this.imageCache.put(key, img);
                if (isShown()) {
                    repaint();
                }
            }
        } catch (Exception e) {

        }

    }

    /**
     * Called by the timer to lay out the page.
     */

    public final void onLoaded() {
        // wrap text for line breaks
        this.lineBreaks = new Vector();
        // Wrapping uses the view width less 30 and font 8, the same font paint uses for the page
        // text.
        this.currentLines = new Vector();

        this.lineBreaks = GalleryXmlParser.wrapText(page.name, viewWidth - 30,
            GalleryMidlet.styles.getFont(8));

        // scroll affects

        viewportTop = headerHeight + lineHeight / 2;
        // Example: header 40 and lineHeight 16 give viewportTop 48; with viewBottom 264 the
        // visible band is 248 pixels high.
        viewportHeight = viewBottom - lineHeight;
        scrollOffset = viewportTop; // reset scroll affects

        loaded = true;
        canOpen = false;
        // Runs before ready is set, so its repaint still shows the wait screen.
        refreshActions();
        browserAlert = new TextPageCanvas(midlet, "PLUS must exit for download to proceed.",
            3, null, this);
        smsAlert = new TextPageCanvas(midlet, "PLUS will now send a SMS", 3,
            null, this);
        // Set last, so the timer and keyPressed only see a fully built page.
        ready = true;

    }

    /**
     * Draw order matters: background, page text, items, arrows and soft-key labels, then the
     * header area is repainted last over anything that scrolled into it. Any exception ends the
     * frame where it is.
     */
    public final void paint(Graphics g) {

        try {

            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, canvasWidth, canvasHeight);

            // default text position
            textX = 6;
            // Before layout only the wait screen is drawn; while the option list is open it
            // replaces the page.
            if (!this.ready) {
                drawLoading(g);
                return;
            } else if (ListRenderer.isInitialized()) {

                // The list gets the canvas height minus one list row and the soft-key font line.
                ListRenderer.drawMenu(g, actionList, canvasWidth, canvasHeight
                    - ListRenderer.itemHeight
                    - GalleryMidlet.styles.getFont(9).getHeight());
                return;
            }
            if (null != midlet.canvasImage) {
                g.drawImage(midlet.canvasImage, 0, GalleryMidlet.canvasImageY,
                    Graphics.TOP | Graphics.LEFT);
            }
            if (null != midlet.headerImage) {
                g.drawImage(midlet.headerImage, 0, 0,
                    Graphics.TOP | Graphics.LEFT);
            }

            // Content starts at scrollOffset, which moves up as the user scrolls down.
            drawY = this.scrollOffset;
            g.setColor(GalleryMidlet.styles.getFontColor(8));

            g.setFont(GalleryMidlet.styles.getFont(8));

            String str = "";

            // Draw the wrapped page text ('<br/>' prefix is stripped)

            try {

                // Lines outside the band are skipped but still advance drawY.
                for (int i = 0; i < this.lineBreaks.size(); i++) {

                    str = page.name;
                    int start, end;
                    if (i == 0) {
                        start = 0;
                        end = ((Integer) lineBreaks.elementAt(i)).intValue();
                    } else {
                        start = ((Integer) lineBreaks.elementAt(i - 1))
                            .intValue();
                        end = ((Integer) lineBreaks.elementAt(i)).intValue();
                    }

                    // A line is drawn only when its top lies in [viewportTop, viewportTop +
                    // viewportHeight).
                    if (drawY >= this.viewportTop
                        && drawY < (this.viewportTop + this.viewportHeight)) {

                        try {
                            // draw line
                            if (str.substring(start, end).startsWith("<br/>")) {
                                // A "<br/>" prefix is 5 characters, so drawing starts after it;
                                // lines are centred at (viewWidth + 10) / 2.
                                g.drawString(str.substring(start + 5, end),
                                    (viewWidth + 10) / 2, drawY,
                                    Graphics.HCENTER | Graphics.TOP);

                            } else if (str.substring(start, end).charAt(
                                (end - start) - 1) != '\n'
                                && str.substring(start, end).charAt(
                                    (end - start) - 1) != '\r') {
                                g.drawString(str.substring(start, end),
                                    (viewWidth + 10) / 2, drawY,
                                    Graphics.HCENTER | Graphics.TOP);

                            } else {
                                // A line ending in newline or carriage return is drawn without
                                // that last character; an empty segment throws in charAt and the
                                // inner catch skips it.
                                g.drawString(str.substring(start, end - 1),
                                    (viewWidth + 10) / 2, drawY,
                                    Graphics.HCENTER | Graphics.TOP);

                            }
                        } catch (Exception e) {
                        }
                    }
                    drawY += lineHeight;
                }
            } catch (Exception e) {

            }

            // Draw space under the page text
            drawY += lineHeight;

            int size = page.items.size();

            for (int i = 0; i < size; i++) {
                MenuItem item = (MenuItem) page.items.elementAt(i);
                // Cleared every pass; only actionable items that fit wholly in the band set it
                // again below, so selection can only land on on-screen links.
                item.visible = 0;
                // Type 0 without both target and media type is plain text.
                if (item.type == 0
                    && item.isActionable() != 1) {
                    try {
                        // Draw plain text item
                        currentLines = item.lines;
                        String helpText = item.text;

                        // textFont from applyTextStyle replaces this font before any line is
                        // drawn.
                        g.setFont(GalleryMidlet.styles.getFont(7));
                        applyTextStyle(item);

                        g.setFont(textFont);

                        g.setColor(GalleryMidlet.styles.getFontColor(7));

                        for (int line = 0; line < currentLines.size(); line++) {

                            int start, end;
                            if (line == 0) {
                                start = 0;
                                end = ((Integer) currentLines.elementAt(line))
                                    .intValue();
                            } else {
                                start = ((Integer) currentLines
                                    .elementAt(line - 1)).intValue();
                                end = ((Integer) currentLines.elementAt(line))
                                    .intValue();
                            }
                            if (drawY >= this.viewportTop
                                && drawY < (this.viewportTop + this.viewportHeight)) {

                                if (helpText.substring(start, end).startsWith(
                                    "<br/>")) {
                                    g.drawString(helpText
                                        .substring(start + 5, end), textX,
                                        drawY, textAlign | Graphics.TOP);

                                } else if (helpText.substring(start, end)
                                    .charAt((end - start) - 1) != '\n'
                                    && helpText.substring(start, end).charAt(
                                        (end - start) - 1) != '\r') {

                                    g.drawString(helpText.substring(start, end),
                                        textX, drawY, textAlign | Graphics.TOP);
                                } else {

                                    g.drawString(helpText.substring(start,
                                        end - 1), textX, drawY, textAlign
                                        | Graphics.TOP);
                                }

                            }
                            drawY += lineHeight;
                        }
                        // One blank line follows each text item.
                        drawY += lineHeight;
                    } catch (Exception e) {

                    }
                } else if (item.type == 0
                    && item.isActionable() == 1) {
                    try {
                        // Draw actionable text item
                        currentLines = item.lines;
                        String helpText = item.text;

                        applyTextStyle(item);
                        // Left-aligned links are indented 5 more, from 6 to 11, to sit inside the
                        // box.
                        if (item.alignment == 0) {
                            textX += 5;
                        }
                        try {
                            g.setFont(textFont);
                        } catch (Exception e) {
                        }

                        // determine if partial item is out of displaying frame

                        int topY = drawY - 1;
                        // Box height is lines times font height plus one; 2 lines of a 15-pixel
                        // font give 31.
                        int height = (currentLines.size() * g.getFont()
                            .getHeight())
                            + 1;

                        // Visible only when topY is below viewportTop and the box fits above the
                        // band bottom; a link partly out of the band is not drawn at all.
                        if (!(topY > (this.viewportTop + this.viewportHeight
                            - height) || topY <= this.viewportTop)) {
                            item.visible = 1;

                            g.setColor(GalleryMidlet.styles.getLayoutPaddingY());
                            // A selected link gets a filled box and the second layout colour for
                            // its text; others get an outline and the item font colour.
                            if (item.selected == 1) {
                                // selected item gets a filled background
                                g.fillRoundRect(7,
                                    topY, this.viewWidth
                                        - 12
                                        - 2,
                                    height + 2, 6,
                                    6);
                                g.setColor(GalleryMidlet.styles.getLayoutWidth());
                            } else {
                                // unselected item gets an outline only
                                g.drawRoundRect(6, topY
                                    - 1, this.viewWidth
                                    - 12
                                    - 1, height + 3, 6, 6);

                                g.setColor(GalleryMidlet.styles.getFontColor(7));
                            }

                            for (int line = 0; line < currentLines.size(); line++) {

                                int start, end;
                                if (line == 0) {
                                    start = 0;
                                    end = ((Integer) currentLines.elementAt(line))
                                        .intValue();
                                } else {
                                    start = ((Integer) currentLines
                                        .elementAt(line - 1)).intValue();
                                    end = ((Integer) currentLines
                                        .elementAt(line)).intValue();
                                }
                                if (drawY >= this.viewportTop
                                    && drawY < (this.viewportTop + this.viewportHeight)) {
                                    try {
                                        if (helpText.substring(start, end)
                                            .startsWith("<br/>")) {
                                            g.drawString(helpText.substring(
                                                start + 5, end), textX, drawY,
                                                textAlign | Graphics.TOP);

                                        } else if (helpText.substring(start,
                                            end).charAt((end - start) - 1) != '\n'
                                            && helpText.substring(start, end)
                                                .charAt((end - start) - 1) != '\r') {

                                            g.drawString(helpText.substring(
                                                start, end), textX, drawY,
                                                textAlign | Graphics.TOP);
                                        } else {

                                            g.drawString(helpText.substring(
                                                start, end - 1), textX, drawY,
                                                textAlign | Graphics.TOP);
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                                drawY += lineHeight;
                            }
                            // With the two steps after it a visible link advances lines *
                            // lineHeight + 4, while a hidden one advances lineHeight + 4; with
                            // lineHeight 16 a 3-line link takes 52 or 20 pixels.
                            drawY -= lineHeight;
                        }
                        drawY += lineHeight;
                        drawY += 4;
                        g.setFont(textFont);
                        g.setColor(GalleryMidlet.styles.getFontColor(7));
                    } catch (Exception e) {

                    }
                } else {
                    // Any type other than 0 is drawn as an image.
                    try {
                        applyAlignment(item.alignment);

                    } catch (Exception e) {
                    }
                    try {

                        Image image = null;
                        if (null != imageCache) {
                            image = (Image) imageCache.get(item.imageKey);
                        }
                        // Images are placed at canvasWidth / 2 with HCENTER; one not yet cached
                        // takes no height until cacheImage adds it and repaints.
                        if (null != image) {
                            g.drawImage(image, canvasWidth / 2, drawY, Graphics.TOP
                                | Graphics.HCENTER);
                            drawY += image.getHeight() + 2;
                        }

                    } catch (Exception e) {
                    }
                }
            }

            // History arrows are drawn only outside cache mode.
            if (!GalleryMidlet.loadedFromCache) {
                drawScrollBar(g);
            }

            // Y just below the last item, which DOWN compares with the viewport bottom.
            this.contentBottomY = drawY;
            // Track length is viewportHeight less 3 at each end. Example: band 248 and content
            // span 500 give 248 * 242 / 500 = 120; scrolled by 32 the top is 32 * 242 / 500 = 15.
            int scrollBarHeight = ((viewportHeight)
                * (viewportHeight - 3 - 3) / (this.contentBottomY - this.scrollOffset));
            int scrollBarTop = ((this.viewportTop - this.scrollOffset) * (viewportHeight
                - 3 - 3) / (this.contentBottomY - this.scrollOffset));

            g.setColor(GalleryMidlet.styles.getLayoutPaddingX());

            // The up arrow shows once the content has scrolled so the bar top is non-zero.
            if (scrollBarTop != 0)
                g.fillTriangle(GalleryMidlet.midX, GalleryMidlet.rowBase, GalleryMidlet.topY,
                    GalleryMidlet.rowTop, GalleryMidlet.bottomY, GalleryMidlet.rowTopCopy);

            // The down arrow shows while the bar's bottom is above the track's bottom, meaning
            // more content lies below.
            if ((scrollBarTop + this.viewportTop + 3
                + scrollBarHeight) < (this.viewportTop + viewportHeight - 3)) {

                g.fillTriangle(GalleryMidlet.midXCopy, GalleryMidlet.lastRow, GalleryMidlet.topYCopy,
                    GalleryMidlet.lastRowTop, GalleryMidlet.bottomYCopy, GalleryMidlet.lastRowTopCopy);
            }

            // Recomputed from the visible flags this pass has just set.
            if (hasHighlighted() && hasSelected()) {
                canOpen = true;
            } else {
                canOpen = false;
            }

            if (!hasHighlighted()) {
                // if there are no highlighted vars, nothing should be selected,
                // otherwise interaction is thrown off
                clearSelection();
            }

            // Left soft key reads Options in cache mode and Open when a visible link is selected.
            if (GalleryMidlet.loadedFromCache) {
                g.setColor(GalleryMidlet.styles.getFontColor(9));
                g.setFont(GalleryCanvas.softKeyFont);
                g.drawString("Options", 2, canvasHeight
                    - GalleryCanvas.softKeyFont.getHeight(), Graphics.TOP
                    | Graphics.LEFT);
            } else if (canOpen) {
                g.setColor(GalleryMidlet.styles.getFontColor(9));
                g.setFont(GalleryCanvas.softKeyFont);
                g.drawString("Open", 2, canvasHeight
                    - GalleryCanvas.softKeyFont.getHeight(), Graphics.TOP
                    | Graphics.LEFT);
            } else {
                // Otherwise the options are cleared, so the star key has nothing to act on.
                this.actionList.removeAllElements();
            }

            g.setColor(GalleryMidlet.styles.getFontColor(9));
            g.setFont(GalleryCanvas.softKeyFont);
            g.drawString("Back", canvasWidth - 2, canvasHeight
                - GalleryCanvas.softKeyFont.getHeight(), Graphics.TOP
                | Graphics.RIGHT);

            // Clears and redraws the header strip so content scrolled above the band, such as
            // images, which are not limited to it, is covered.
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, canvasWidth, GalleryCanvas.logoHeight);
            if (null != midlet.headerImage) {
                g.drawImage(midlet.headerImage, 0, 0, Graphics.TOP
                    | Graphics.LEFT);

            }
        } catch (Exception e) {

        }
    }

    // alignment and font of a text item; unknown alignments go left
    private static void applyTextStyle(MenuItem item) {
        // Right alignment anchors at viewWidth with RIGHT, centre at viewWidth / 2 with HCENTER;
        // any other value goes to x 6 with LEFT.
        try {
            switch (item.alignment) {
            case 1:
                textX = viewWidth / 2;
                textAlign = Graphics.HCENTER;
                break;
            case 2:
                textX = viewWidth;
                textAlign = Graphics.RIGHT;
                break;
            case 0:
            default:
                textX = 6;
                textAlign = Graphics.LEFT;
            }
            textFont = item.getFont();

        } catch (Exception e) {
            // A font lookup failure falls back to font 7.
            textFont = GalleryMidlet.styles.getFont(7);
        }
    }

    // alignment of an image item; unknown alignments are centered
    private static void applyAlignment(int alignment) throws Exception {
        // Unlike text, values other than 0 and 2 centre.
        switch (alignment) {
        case 0:
            textX = 6;
            textAlign = Graphics.LEFT;
            break;
        case 2:
            textX = viewWidth;
            textAlign = Graphics.RIGHT;
            break;
        case 1:
        default:
            textX = viewWidth / 2;
            textAlign = Graphics.HCENTER;
        }
    }

    /**
     * Draws the left/right history arrows beside the top of the viewport, sized by GalleryMidlet's
     * item width and height.
     */
    private void drawScrollBar(Graphics g) {
        int textHeight = g.getFont().getHeight();
        int triQuarterTextHeight = g.getFont().getHeight() / 2;

        // draw left/right history arrows
        int cXloc = 0;
        int scrollBarWidth = GalleryMidlet.itemWidth;
        int scrollBarHeight = GalleryMidlet.itemHeight;
        int scrollBarRight = (canvasWidth - 1);
        g.setColor(GalleryMidlet.styles.getLayoutPaddingX());

        // Left arrow when the history is not at its first entry.
        if (history.getTopIndex() != 0) {
            // top left
            g.fillTriangle(cXloc, viewportTop + scrollBarHeight / 2, cXloc
                + scrollBarWidth, viewportTop, cXloc + scrollBarWidth,
                viewportTop + scrollBarHeight);

        }
        // Right arrow when the history is not at its last entry.
        if ((history.getTopIndex() + 1) != history.getTopCount()) {
            // top right
            g.fillTriangle(scrollBarRight, viewportTop + scrollBarHeight / 2,
                scrollBarRight - scrollBarWidth, viewportTop, scrollBarRight
                    - scrollBarWidth, viewportTop + scrollBarHeight);
        }
        // Restores the item font colour for later drawing.
        g.setColor(GalleryMidlet.styles.getFontColor(7));
    }

    /**
     * Draws the animated wait screen shown until the page is laid out -- must
     * be used in synch with timer scheduled task.
     */
    private void drawLoading(Graphics g) {
        // Dots grow with the tick: tick % 3 of 0, 1 and 2 give one, two and three dots.
        int height = getHeight();
        StringBuffer wait = new StringBuffer("Please wait");
        StringBuffer waitWidth = new StringBuffer("Please wait");
        for (int i = 0; i < 3; i++) {
            if (i <= (tick % 3)) {
                wait.append(i <= (tick % 3) ? "." : " ");
            }
            // The three-dot width is used for the left edge, so the text grows rightward without
            // shifting.
            waitWidth.append(".");
        }

        if (null != midlet.canvasImage) {
            g.drawImage(midlet.canvasImage, 0, GalleryMidlet.canvasImageY,
                Graphics.TOP | Graphics.LEFT);
        }
        if (null != midlet.headerImage) {
            g.drawImage(midlet.headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        }
        g.setColor(GalleryMidlet.styles.getFontColor(6));
        g.setFont(GalleryMidlet.styles.getFont(6));
        // Fixed at y 51, centred; the dotted line sits one font height plus 3 below.
        g.drawString("Opening", 0 + canvasWidth / 2,
            51, Graphics.HCENTER
                | Graphics.TOP);
        g.drawString(wait.toString(), canvasWidth / 2 - g.getFont().stringWidth(
            waitWidth.toString()) / 2, 51 + g.getFont().getHeight() + 3, Graphics.TOP
            | Graphics.LEFT);

    }

    /**
     * While the option list is open it receives keys; otherwise star and fire open, pound or the
     * unset key goes back, left/right walk history, and up/down move the selection or scroll.
     */
    public final void keyPressed(int kc) {
        // while loading do not allow fuctionality
        if (!ready) {
            return;
        }

        if (ListRenderer.isInitialized()) {
            // nudge through open list commands when displayed
            if (kc == Layout.starKeyCode
                || getGameAction(kc) == FIRE) {
                // Star or fire activates the highlighted list entry and closes the list.
                activateItem(ListRenderer.getSelected());
                ListRenderer.reset();
            } else if (kc == Layout.poundKeyCode || kc == Layout.unsetKeyCode) {
                ListRenderer.reset();
            } else if (getGameAction(kc) == UP) {
                ListRenderer.selectPrevious(actionList);
            } else if (getGameAction(kc) == DOWN) {
                ListRenderer.selectNext(actionList);
            }
        } else if (kc == Layout.starKeyCode && actionList.size() > 0) {
            // In cache mode star opens the option list; otherwise it activates the first option
            // when a visible item is selected.
            if (GalleryMidlet.loadedFromCache) {
                ListRenderer.init();
            } else if (canOpen && hasHighlighted() && hasSelected()) {
                int index = findSelectedIndex();
                index = 0;
                activateItem(index);
            }
        } else if (kc == Layout.poundKeyCode || kc == Layout.unsetKeyCode) {
            clearSelection();

            // Back acts only after layout, and selection is cleared first so the next page starts
            // clean.
            if (loaded) {
                commandAction(midlet.backCommand, this);
            }
        } else if (getGameAction(kc) == FIRE) {
            // open the selected item
            if (hasSelected() && hasHighlighted() && canOpen) {
                int index = findSelectedIndex();
                index = 0;
                activateItem(index);
            }
        } else if (getGameAction(kc) == LEFT) {
            // History Previous
            if (GalleryMidlet.loadedFromCache) {
                // In GalleryMidlet.loadedFromCache mode, history traversal is
                // disabled

                return;
            } else if (this.history.goPrevious()) {
                // History has moved; the midlet reopens the now current entry through its home
                // screen.
                midlet.commandAction(midlet.openCommand, midlet.homeScreen);
                clearSelection();

            }
        } else if (getGameAction(kc) == RIGHT) {
            // History Next
            if (GalleryMidlet.loadedFromCache) {
                // In GalleryMidlet.loadedFromCache mode, history traversal is
                // disabled

                return;
            } else if (this.history.goNext()) {
                midlet.commandAction(midlet.openCommand, midlet.homeScreen);
                clearSelection();
            }
        } else if (getGameAction(kc) == DOWN) {
            // Selection/view via down key
            int index = findNextHighlighted();

            // No visible link after the selection: scroll content up one line if it extends past
            // the viewport bottom.
            if (index == -1) {
                // at bottom of list of highlight-able items
                if (this.contentBottomY > this.viewportTop
                    + this.viewportHeight) {
                    // if any scrolling is possible
                    this.scrollOffset -= lineHeight;
                }
            } else {
                // selection area reached
                clearSelection();
                // Clearing first keeps at most one item selected.
                MenuItem item = (MenuItem) page.items.elementAt(index);
                item.selected = 1;
            }
        } else if (getGameAction(kc) == UP) {
            // Selection/view via up key
            int index = findPrevHighlighted();
            // No visible link before the selection: scroll down one line if content has been
            // scrolled.
            if (index == -1) {
                // at top of list of highlightable items
                if (this.scrollOffset < this.viewportTop) {
                    // if scrolling is possible
                    this.scrollOffset += lineHeight;
                }
            } else {
                // selection area reached
                clearSelection();
                MenuItem item = (MenuItem) page.items.elementAt(index);
                item.selected = 1;
            }
        }
        // Runs after every handled key so the options and screen match the new selection.
        refreshActions();
    }

    /**
     * Clears the selection flag of every item.
     */
    private void clearSelection() {
        int size = page.items.size();
        for (int i = 0; i < size; i++) {
            ((MenuItem) page.items.elementAt(i)).selected = 0;
        }
    }

    /**
     * Looks for any currently 'highlighted' (fully visible when rendered)
     * actionable items.
     * 
     * @return true when there is at least one highlighted item
     */
    private boolean hasHighlighted() {
        // Reads visible flags from the last paint, so the answer reflects what was last drawn.
        int size = page.items.size();

        for (int i = 0; i < size; i++) {
            MenuItem item = (MenuItem) page.items.elementAt(i);
            if (item.visible == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks for any currently 'selected' actionable items.
     * 
     * @return true when there is at least one selected item
     */
    private boolean hasSelected() {
        int size = page.items.size();

        for (int i = 0; i < size; i++) {
            MenuItem item = (MenuItem) page.items.elementAt(i);
            if (item.selected == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds index of the currently selected actionable item.
     * 
     * @return index of selected item, -1 when no item is selected
     */

    private int findSelectedIndex() {

        int size = page.items.size();

        for (int i = 0; i < size; i++) {
            MenuItem item = (MenuItem) page.items.elementAt(i);
            if (item.selected == 1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds index of the next highlighted actionable item.
     * 
     * @return index of next highlighted item, -1 when there is no highlighted
     *         item
     */

    private int findNextHighlighted() {
        // rotate to currently highlighted item
        int size = page.items.size();
        // With nothing selected currentIndex stays -1, so the first visible item is returned.
        int currentIndex = -1;

        for (int i = 0; i < size; i++) {
            MenuItem item = (MenuItem) page.items.elementAt(i);
            if (item.selected == 1) {
                currentIndex = i;
                break;
            }
        }

        for (int i = 0; i < size; i++) {
            MenuItem item = (MenuItem) page.items.elementAt(i);
            if (item.visible == 1
                && item.selected != 1 && i > currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds index of the previous highlighted actionable item.
     * 
     * @return index of previous highlighted item, -1 when there is no
     *         highlighted item
     */
    private int findPrevHighlighted() {

        int size = page.items.size();
        // With nothing selected the last visible item is returned, mirroring DOWN's first pick.
        int currentIndex = -1;
        for (int i = 0; i < size; i++) {
            MenuItem item = (MenuItem) page.items.elementAt(i);
            if (item.selected == 1) {
                currentIndex = i;
                break;
            }
        }
        // if nothing is selected, take the last highlightable item
        if (currentIndex == -1) {
            for (int i = size - 1; i >= 0; i--) {
                MenuItem item = (MenuItem) page.items.elementAt(i);
                if (item.visible == 1) {
                    return i;
                }
            }
        }

        for (int i = size - 1; i >= 0; i--) {
            MenuItem item = (MenuItem) page.items.elementAt(i);
            if (item.visible == 1
                && item.selected != 1 && i < currentIndex) {
                return i;
            }
        }

        return -1;
    }

    /**
     * The index is into actionList; an out-of-range index or other failure is dropped. The open
     * option goes back through commandAction, others to the midlet.
     */
    private void activateItem(int index) {
        try {
            NameSize selected = (NameSize) actionList.elementAt(index);
            if (selected == midlet.openItem) {
                commandAction(midlet.openCommand, this);
            } else {
                midlet.dispatchItem(selected, this);
            }
        } catch (Exception e) {

        }
    }

    // ////////////////////////////////////////////////////////////////////////////
    // Command response handling
    // ////////////////////////////////////////////////////////////////////////////

    /**
     * Handles back/open on this page and ok/cancel on the browser and SMS
     * confirmation screens. Opening an item acts on its media type.
     */
    public final void commandAction(Command cmd, Displayable d) {
        // Every exception is dropped, for example elementAt(-1) when open is issued with nothing
        // selected.
        try {
            if (d == this) {

                if (cmd == midlet.backCommand) {

                    // After homeLater, a page whose history top has one child and whose current
                    // entry is a single item steps back once more.
                    midlet.homeLater();
                    if (this.history.peekTop().getChildCount() == 1 
                            && this.history.getCurrent().type == ContentItem.TYPE_ITEM) {
                        midlet.commandAction(midlet.backCommand, this);
                    }
                } else if (cmd == midlet.openCommand) {
                    MenuItem item = (MenuItem) page.items.elementAt(this.findSelectedIndex());

                    // Media types are matched by prefix after trimming, so "image/png" takes the
                    // image branch.
                    if (item.mediaType.trim().startsWith("image")) {

                        midlet.openCachedDetail();

                    } else if (item.mediaType.trim().startsWith("audio")) {
                        midlet.openCachedDetail();
                    } else if (item.mediaType.trim().startsWith("video")) {
                        midlet.openCachedDetail();
                    } else if (item.mediaType.trim().startsWith("call")) {
                        String target = null;

                        target = item.target;
                        try {
                            ((MIDlet) midlet).platformRequest("tel:" + target);
                        } catch (ConnectionNotFoundException e) {

                        } catch (Exception e) {

                        }
                    } else if (item.mediaType.trim().startsWith("browser")) {

                        // Browser and SMS actions first show a confirmation; its ok command reads
                        // the still-selected item.
                        Display.getDisplay(midlet).setCurrent(browserAlert);

                    } else if (item.mediaType.trim().startsWith("sms")) {

                        Display.getDisplay(midlet).setCurrent(smsAlert);

                    }

                }

                // Refreshes options and repaints after any command on this page.
                this.refreshActions();

            } else if (d == browserAlert) {
                if (cmd == midlet.okCommand) {
                    String target = null;

                    MenuItem item = (MenuItem) page.items.elementAt(this.findSelectedIndex());
                    target = item.target;
                    // The selected item's target is handed to the midlet as a URL.
                    midlet.openUrl(target);
                } else if (cmd == midlet.cancelCommand) {

                    // Cancel returns to this page with the selection unchanged.
                    Display.getDisplay(midlet).setCurrent((Displayable) this);

                }

            } else if (d == smsAlert) {
                if (cmd == midlet.okCommand) {
                    String target = null;

                    MenuItem item = (MenuItem) page.items.elementAt(this.findSelectedIndex());
                    target = item.target;

                    // Sends with this page's id and the selected item's target.
                    midlet.sendSms(page.id, target);

                } else if (cmd == midlet.cancelCommand) {
                    Display.getDisplay(midlet).setCurrent(this);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Cache mode with a selection gives open plus either the GPRS or refresh-all item (lite mode
     * picks GPRS); selection alone gives open; cache mode alone gives only the GPRS or refresh-all
     * item; otherwise the list is empty.
     */
    private void refreshActions() {

        if (hasHighlighted() && hasSelected()) {
            canOpen = true;
        } else {
            canOpen = false;
        }
        actionList.removeAllElements();

        if (canOpen && GalleryMidlet.loadedFromCache) {
            GalleryMidlet.insertSorted(actionList, midlet.openItem);
            if (GalleryMidlet.liteMode) {
                GalleryMidlet.insertSorted(actionList, midlet.getGprsItem);
            } else {
                GalleryMidlet.insertSorted(actionList, midlet.refreshAllItem);
            }
        } else if (canOpen) {
            GalleryMidlet.insertSorted(actionList, midlet.openItem);
        } else if (GalleryMidlet.loadedFromCache) {
            if (GalleryMidlet.liteMode) {
                GalleryMidlet.insertSorted(actionList, midlet.getGprsItem);
            } else {
                GalleryMidlet.insertSorted(actionList, midlet.refreshAllItem);
            }
        }

        // must trigger repaint event otherwise visual is stale
        repaint();
    }

    /**
     * Accessors used by the timer task to reach this canvas's state.
     */
    static int getTick(ContentCanvas canvas) {
        return canvas.tick;
    }

    static int nextTick(ContentCanvas canvas) {
        // Returns the value before incrementing.
        return canvas.tick++;
    }

    static boolean isReady(ContentCanvas canvas) {
        return canvas.ready;
    }

    static Timer getTimer(ContentCanvas canvas) {
        return canvas.timer;
    }

    static Timer setTimer(ContentCanvas canvas, Timer timer) {
        return canvas.timer = timer;
    }

}
