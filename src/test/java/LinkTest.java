/*
 * Drives the gallery MIDlet through the links of an item page and the actions of folders and
 * settings, checking where each link leads: a media preview canvas, a platform request whose URL
 * arrives as an emulator message, a confirmation text page, or an SMS recorded in the SENT list of
 * the emulator's SMS connection class. Each test starts with wiped stores and a catalog served
 * with the lowered version, so no upgrade page appears between steps. The helpers sunset, page and
 * openLink reach the MIDlet's screens and fields by reflection, and most checks poll because
 * screens and stores change on other threads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** J6 link actions of an item page (preview, call, browser, SMS) and of folders, J12 settings. */
public class LinkTest {
    /**
     * Holds the text of each emulator message raised since the last clear; a Vector, whose methods
     * are synchronized, because the listener and the test thread both touch it.
     */
    private static final Vector<String> requests = new Vector<String>();

    static {
        // Registered once when the class loads, so it outlives single tests; only the text is
        // kept, and for a platform request it carries the URL after the fixed prefix that
        // platformRequest strips.
        Message.addListener((level, title, text, error) -> requests.add(text));
    }

    /**
     * A new copy per test, stopped after it so port 8765 is free for the next test.
     */
    private Catalog catalog;

    @Before
    public void serve() throws Exception {
        // Clears file RMS left by tests that use Phone.restart, so Phone.start here begins as on a
        // new phone.
        Phone.wipeStores();
        // Messages and sent SMS from earlier tests would otherwise satisfy this test's waits at
        // once.
        requests.clear();
        org.microemu.cldc.sms.Connection.SENT.clear();
        // withoutUpgrade edits ticker.xml before serve, so the server only ever hands out the
        // lowered version.
        catalog = new Catalog().withoutUpgrade().serve();
    }

    @After
    public void stop() {
        // Catalog.stop does nothing once the server is gone, so a test that stopped it itself does
        // not fail here.
        catalog.stop();
    }

    /** Opens Pictures > Sunset and waits for its page with the thumbnail. */
    private static Object sunset(Phone phone) throws Exception {
        // Fire on the home canvas opens the first top folder, expected to be Pictures, and the
        // second Fire opens its first item, Sunset.
        Object home = NetworkTest.connect(phone);
        phone.game(Canvas.FIRE);
        // Reading fields can throw while they are still null; waitUntil counts that as not yet, so
        // the chain needs no null checks.
        phone.waitUntil("Pictures", 10000, () -> phone.screen() == home && "pictures".equals(Phone.get(NetworkTest.folder(home), "id")));
        phone.game(Canvas.FIRE);
        return page(phone);
    }

    private static Object page(Phone phone) throws Exception {
        // The page counts as shown only when ready is set and imageCache holds at least one image,
        // which is the thumbnail arriving after the text.
        phone.waitUntil("item page", 10000, () -> "ContentCanvas".equals(phone.screenName()) && (Boolean) Phone.get(phone.screen(), "ready")
                && ((java.util.Hashtable<?, ?>) Phone.get(phone.screen(), "imageCache")).size() > 0);
        return phone.screen();
    }

    /** Moves the selection down to the link with that text and opens it (Fire). */
    private static void openLink(Phone phone, String text) throws Exception {
        // Read once; the loop below sees selection changes through the same item objects.
        Vector<?> items = (Vector<?>) Phone.get(Phone.get(phone.screen(), "page"), "items");
        // At most 12 Down presses; on each pass the wanted link must be both selected and visible,
        // since Fire acts on the selection, and both flags are ints set to 1.
        for (int i = 0; i < 12; i++) {
            for (Object item : items) {
                if (text.equals(Phone.get(item, "text")) && Integer.valueOf(1).equals(Phone.get(item, "selected"))
                        && Integer.valueOf(1).equals(Phone.get(item, "visible"))) {
                    phone.game(Canvas.FIRE);
                    return;
                }
            }
            phone.game(Canvas.DOWN);
        }
        throw new AssertionError("no link " + text);
    }

    private static String platformRequest(Phone phone) throws Exception {
        // Waits up to 5 s for any message and returns the newest with the prefix removed, e.g.
        // "MIDlet requests that the device handle the following URL: tel:5551234" gives
        // "tel:5551234".
        phone.waitUntil("a platform request", 5000, () -> !requests.isEmpty());
        return requests.lastElement().replace("MIDlet requests that the device handle the following URL: ", "");
    }

    @Test
    public void imageLinkPreviewsAndComesFromTheStoreTheSecondTime() throws Exception {
        Phone phone = Phone.start();
        Object page = sunset(phone);
        // which entry a link or thumbnail is, and which one is chosen
        assertEquals(1, Phone.call(phone.midlet, "findItemType", "thumb-sunset"));
        assertEquals(0, Phone.call(phone.midlet, "findItemType", "sunset"));
        assertEquals(-1, Phone.call(phone.midlet, "findItemType", "nothing"));
        // No link has been opened yet, so there is no default; after View picture it becomes 3,
        // the index of that link in the page's items.
        assertEquals(-1, Phone.call(phone.midlet, "findDefaultItem"));

        openLink(phone, "View picture");
        assertEquals(3, Phone.call(phone.midlet, "findDefaultItem"));
        Object preview = phone.waitFor("MediaPreviewCanvas", 10000);
        // 120 is the width the preview image has once loaded.
        assertEquals(120, ((Image) Phone.get(preview, "previewImage")).getWidth());
        phone.press(Phone.RIGHT_SOFT);
        phone.waitUntil("page again", 5000, () -> phone.screen() == page);

        // the hidden preview's timer lets go of the screen within a tick, as it does for a user
        phone.waitUntil("preview closed", 2000, () -> Phone.get(preview, "progressTimer") == null);
        // With the server gone, the second preview can only come from stored data; the check for a
        // different MediaPreviewCanvas object proves a new preview was built rather than the old
        // one shown again.
        catalog.stop();
        openLink(phone, "View picture");
        phone.waitUntil("preview from the store", 5000, () -> "MediaPreviewCanvas".equals(phone.screenName()) && phone.screen() != preview);
    }

    @Test
    public void audioLinkPlaysToTheEndOrStopsOnFireAndBadDataCannotPreview() throws Exception {
        Phone phone = Phone.start();
        Object page = sunset(phone);
        openLink(phone, "Play tune");
        Object player = phone.waitFor("MediaPreviewCanvas", 10000);
        phone.waitUntil("playing", 5000, () -> Phone.get(player, "player") != null);
        assertFalse((Boolean) Phone.get(player, "playbackFailed"));
        // No key is pressed, so returning to the page is caused by the end of the media.
        phone.waitUntil("end of media returns to the page", 10000, () -> phone.screen() == page);

        openLink(phone, "Play tune");
        // Passing the earlier preview keeps the dismissed object from being taken for the new one.
        Object again = phone.waitUntil2("MediaPreviewCanvas", player);
        phone.waitUntil("playing", 5000, () -> Phone.get(again, "player") != null);
        // Fire while playing stops playback and returns to the page.
        phone.game(Canvas.FIRE);
        phone.waitUntil("Fire stopped it", 2000, () -> phone.screen() == page);

        openLink(phone, "Play damaged tune");
        Object broken = phone.waitUntil2("MediaPreviewCanvas", again);
        // Damaged data sets playbackFailed instead of playing; Right soft then dismisses the
        // preview.
        phone.waitUntil("Unable to preview", 5000, () -> (Boolean) Phone.get(broken, "playbackFailed"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitUntil("page again", 5000, () -> phone.screen() == page);

        // on Forest, a video cannot be previewed either, and a download with no type says so
        phone.game(Canvas.RIGHT);
        // Right on an item page moves to the next sibling item, Forest.
        phone.waitUntil("Forest", 10000, () -> "Forest".equals(Phone.get(Phone.get(phone.screen(), "page"), "name")));
        Object forest = page(phone);
        openLink(phone, "Play clip");
        Object clip = phone.waitUntil2("MediaPreviewCanvas", broken);
        phone.waitUntil("Unable to preview", 5000, () -> (Boolean) Phone.get(clip, "playbackFailed"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitUntil("Forest again", 5000, () -> phone.screen() == forest);
        openLink(phone, "Play untyped tune");
        // A download with no type ends on this error page and not on a preview.
        Object error = phone.waitFor("TextPageCanvas", 10000);
        assertEquals("Errors encountered while downloading data. Please wait for some time and try again.", Phone.get(error, "text"));
    }

    @Test
    public void callBrowserAndSmsLinks() throws Exception {
        Phone phone = Phone.start();
        Object page = sunset(phone);
        openLink(phone, "Call the shop");
        // The call link goes straight to a platform request with no confirmation page.
        assertEquals("tel:5551234", platformRequest(phone));

        openLink(phone, "Open in browser");
        Object confirm = phone.waitFor("TextPageCanvas", 5000);
        // The browser link first asks for confirmation; Right soft cancels and returns to the same
        // page object.
        assertEquals("PLUS must exit for download to proceed.", Phone.get(confirm, "text"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitUntil("Cancel returns", 5000, () -> phone.screen() == page);

        openLink(phone, "Order by SMS");
        Object sms = phone.waitFor("TextPageCanvas", 5000);
        assertEquals("PLUS will now send a SMS", Phone.get(sms, "text"));
        phone.press(Phone.LEFT_SOFT);
        // SENT records each message as address|text, here the item's number and code.
        phone.waitUntil("SMS sent", 5000, () -> org.microemu.cldc.sms.Connection.SENT.contains("sms://5550000|SUNSET"));
        phone.waitUntil("page again", 5000, () -> phone.screen() == page);
        // OPEN falls back to 0 once the SMS connection is closed after sending.
        phone.waitUntil("its connection closed", 2000, () -> org.microemu.cldc.sms.Connection.OPEN == 0);
        Object store = Phone.call(phone.type("StoreManager"), "getMetadataStore");
        // The sent item's id is kept in the metadata store until the server acknowledges it.
        assertEquals("sunset", Phone.call(store, "getSentNumbers"));

        // the next request reports the list, and its answer clears it
        phone.game(Canvas.RIGHT);
        // Right moves to Forest; the request for that page must carry list=sunset, as the server's
        // received record shows.
        phone.waitUntil("list reported", 10000, () -> catalog.server.received.contains("list=sunset"));
        phone.waitUntil("list cleared", 5000, () -> Phone.call(store, "getSentNumbers") == null);

        // Ok on the browser page hands the URL over and ends the MIDlet
        Object forest = page(phone);
        // Left goes back to Sunset; waiting for a screen other than forest rules out the page that
        // was just left.
        phone.game(Canvas.LEFT);
        phone.waitUntil("Sunset again", 10000, () -> phone.screen() != forest && "ContentCanvas".equals(phone.screenName())
                && (Boolean) Phone.get(phone.screen(), "ready"));
        openLink(phone, "Open in browser");
        phone.waitFor("TextPageCanvas", 5000);
        phone.press(Phone.LEFT_SOFT);
        // Left soft on the confirmation hands the file's URL to the device.
        assertEquals("http://localhost:8765/files/sunset.png", platformRequest(phone));
        phone.waitUntil("MIDlet ended", 5000, () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
    }

    @Test
    public void foldersWithSmsOrCallActions() throws Exception {
        Phone phone = Phone.start();
        Object home = NetworkTest.connect(phone);
        // Three Right presses from the first top folder select the fourth, More.
        for (int i = 0; i < 3; i++) {
            phone.game(Canvas.RIGHT);
        }
        phone.game(Canvas.FIRE);
        phone.waitUntil("More", 5000, () -> "more".equals(Phone.get(NetworkTest.folder(home), "id")));
        // The entry after the first one in More has a call action and gives this tel: request.
        phone.game(Canvas.DOWN);
        phone.game(Canvas.FIRE);
        assertEquals("tel:5550100", platformRequest(phone));

        phone.game(Canvas.DOWN);
        // The next entry has an SMS action with the same confirmation as an item link, and after
        // sending the screen returns to home.
        phone.game(Canvas.FIRE);
        Object sms = phone.waitFor("TextPageCanvas", 5000);
        assertEquals("PLUS will now send a SMS", Phone.get(sms, "text"));
        phone.press(Phone.LEFT_SOFT);
        phone.waitUntil("SMS sent", 5000, () -> org.microemu.cldc.sms.Connection.SENT.contains("sms://5550001|JOIN"));
        phone.waitUntil("home", 5000, () -> phone.screen() == home);
    }

    @Test
    public void settingsToggleAndAreKeptAndSoundOffSilencesTheSplash() throws Exception {
        // File RMS, so the splash sound stored on this run is found by the next start.
        Phone phone = Phone.restart();
        NetworkTest.connect(phone);
        Object store = Phone.call(phone.type("StoreManager"), "getMetadataStore");
        phone.waitUntil("splash sound stored", 10000, () -> Phone.call(store, "getSplashSound") != null);
        // Exit ends the MIDlet so the next restart reads the stored data afresh.
        phone.exit();

        Phone sounding = Phone.restart();
        Object splash = sounding.waitFor("SplashCanvas", 5000);
        // A non-null player shows the stored splash sound is playing.
        sounding.waitUntil("splash sound plays", 3000, () -> Phone.get(splash, "player") != null);
        Object home2 = NetworkTest.home(sounding);
        // State 0 is the home state, the same one connect waits for.
        sounding.waitUntil("home", 5000, () -> Integer.valueOf(0).equals(Phone.get(home2, "state")));
        sounding.option("Settings");
        Object settings = sounding.waitFor("SettingsCanvas", 5000);
        // Both settings start at 1.
        assertEquals("[1, 1]", java.util.Arrays.toString((int[]) Phone.get(settings, "values")));
        // Fire on the first row and the left soft key on the second leave both values at 0, as the
        // stored 0:0 below shows; Up returns the selection to the first row.
        sounding.game(Canvas.FIRE);
        sounding.game(Canvas.DOWN);
        sounding.press(Phone.LEFT_SOFT);
        sounding.game(Canvas.UP);
        assertEquals(0, Phone.get(settings, "selected"));
        // Right soft leaves the settings and stores them.
        sounding.press(Phone.RIGHT_SOFT);
        sounding.waitUntil("home", 5000, () -> sounding.screen() == home2);
        // The store keeps the values as first:second.
        assertEquals("0:0", Phone.call(Phone.call(sounding.type("StoreManager"), "getMetadataStore"), "getSettings"));
        sounding.exit();

        Phone silent = Phone.restart();
        Object quiet = silent.waitFor("SplashCanvas", 5000);
        // playSounds is read from the stored settings before home appears.
        assertFalse((Boolean) Phone.get(silent.midlet.getClass(), "playSounds"));
        NetworkTest.home(silent);
        // The splash of a silent start never creates a player.
        assertNull(Phone.get(quiet, "player"));
        silent.option("Settings");
        Object kept = silent.waitFor("SettingsCanvas", 5000);
        // The values set on the earlier run are kept across starts.
        assertEquals("[0, 0]", java.util.Arrays.toString((int[]) Phone.get(kept, "values")));
    }
}
