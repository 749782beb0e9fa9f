/*
 * Covers search, the ticker with its ad and upgrade offer, the look the index supplies for the
 * next start, and recommending the application to a number. Unlike the other test classes the
 * catalog is not served before each test: each test serves it as it stands to get the upgrade
 * page, edits it first to force the upgrade, serves it lowered through connectWithoutUpgrade, or
 * never serves it. Text is entered by setting the string of the MIDlet's TextBox and sending its
 * ok command through the emulator's display access, while digits are typed as key presses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** J7 search, J8 ticker, ad and upgrade, J9 the server-supplied look, J11 recommend. */
public class PortalTest {
    private Catalog catalog;

    @Before
    public void serve() throws Exception {
        Phone.wipeStores();
        // Not served yet; each test chooses how.
        catalog = new Catalog();
    }

    @After
    public void stop() {
        // Catalog.stop does nothing when nothing was served.
        catalog.stop();
    }

    private Object connectWithoutUpgrade(Phone phone) throws Exception {
        // The version must be lowered before serve, or the first answer would already offer the
        // upgrade.
        catalog.withoutUpgrade().serve();
        return NetworkTest.connect(phone);
    }

    private static void typeQuery(Phone phone, Object search, String text) throws Exception {
        phone.game(Canvas.FIRE);
        TextBox box = (TextBox) phone.waitFor("SearchCanvas$SearchTextBox", 5000);
        box.setString(text);
        // Sends the box's own ok command as if the user pressed OK, which hands the text back to
        // the search form.
        MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().commandAction((Command) Phone.get(box, "okCommand"), box);
        phone.waitUntil("search form again", 5000, () -> phone.screen() == search);
    }

    /** Options > Search on the search form. */
    private static void search(Phone phone) throws Exception {
        // The left soft key opens the options, Down moves to the second entry, and the left soft
        // key again selects it.
        phone.press(Phone.LEFT_SOFT);
        phone.game(Canvas.DOWN);
        phone.press(Phone.LEFT_SOFT);
    }

    @Test
    public void searchSendsTextAndCategoryAndListsMatchesOrSaysNone() throws Exception {
        Phone phone = Phone.start();
        Object home = connectWithoutUpgrade(phone);
        // Four Right presses select the fifth top folder, Search.
        for (int i = 0; i < 4; i++) {
            phone.game(Canvas.RIGHT);
        }
        phone.game(Canvas.FIRE);
        Object search = phone.waitFor("SearchCanvas", 5000);
        assertEquals("Find a title:", Phone.get(Phone.get(search, "dataSource"), "subtitle"));
        assertEquals("Pictures,Tones", String.join(",", (String[]) Phone.get(search, "items")));

        // empty text sends nothing
        search(phone);
        // With no text the search does nothing and the form stays.
        assertEquals(search, phone.screen());

        typeQuery(phone, search, "TUNE");
        // Two Down presses move the cursor to the second category, Tones, and Fire checks it.
        phone.game(Canvas.DOWN);
        phone.game(Canvas.DOWN);
        assertEquals(1, Phone.get(search, "cursorIndex"));
        phone.game(Canvas.FIRE);
        assertEquals(1, Phone.get(search, "checkedIndex"));
        search(phone);
        // The results appear as a folder with id find holding one match.
        phone.waitUntil("results list", 10000, () -> phone.screen() == home && "find".equals(Phone.get(NetworkTest.folder(home), "id")));
        assertEquals(1, Phone.call(Phone.get(home, "history"), "getTopCount"));
        assertEquals("Sunset Tune", Phone.get(Phone.call(Phone.get(home, "history"), "getCurrent"), "name"));

        // Back returns to the form; a query nothing matches says so
        phone.press(Phone.RIGHT_SOFT);
        Object again = phone.waitFor("SearchCanvas", 5000);
        typeQuery(phone, again, "zzz");
        search(phone);
        Object none = phone.waitFor("TextPageCanvas", 10000);
        assertEquals("No results found for your search", Phone.get(none, "text"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitUntil("search form", 5000, () -> phone.screen() == again);

        // Back on the form returns home and forgets the query
        phone.press(Phone.RIGHT_SOFT);
        phone.waitUntil("home", 5000, () -> phone.screen() == home);
        // Leaving the form clears the stored query.
        assertNull(Phone.get(phone.midlet.getClass(), "searchQuery"));
    }

    @Test
    public void theTickerRunsTheAdShowsAndTheUpgradeIsOffered() throws Exception {
        // Served unchanged, so the catalog offers a newer version; restart keeps the ad in file
        // RMS for the next start.
        catalog.serve();
        Phone phone = Phone.restart();
        Object home = NetworkTest.home(phone);
        phone.game(Canvas.FIRE);
        // State 4 is the upgrade page on the home canvas.
        phone.waitUntil("upgrade page", 15000, () -> phone.screen() == home && Integer.valueOf(4).equals(Phone.get(home, "state")));
        assertEquals("http://localhost:8765/files/gallery.jad", Phone.get(phone.midlet.getClass(), "upgradeUrl"));

        // Back goes on to home, where the ticker runs in its colours
        phone.press(Phone.RIGHT_SOFT);
        phone.waitUntil("marquee", 5000, () -> Integer.valueOf(0).equals(Phone.get(home, "state"))
                && "New wallpapers every week on PLUS".equals(Phone.get(home, "marqueeText")));
        // The colours are RGB ints: 0x990033 for the background and 0xFFFFFF for the text.
        assertEquals(10027059, Phone.get(home, "marqueeBgColor"));
        assertEquals(16777215, Phone.get(home, "marqueeTextColor"));

        // the ad and its image are kept; the first request of the next start names it
        Class<?> app = phone.midlet.getClass();
        phone.waitUntil("ad with its image", 5000, () -> Phone.get(app, "adImage") != null
                && "spring".equals(Phone.get(Phone.get(app, "adItem"), "id")));
        phone.exit();

        Phone next = Phone.restart();
        Object home2 = NetworkTest.home(next);
        Class<?> app2 = next.midlet.getClass();
        // The ad image is loaded from the store at start, before any request.
        assertTrue((Boolean) Phone.get(app2, "imageLoaded"));
        next.game(Canvas.FIRE);
        // The first request of this start names the stored ad.
        next.waitUntil("AD_ID sent", 10000, () -> catalog.server.received.contains("AD_ID=spring"));

        // Upgrade opens the URL and ends the MIDlet
        next.waitUntil("upgrade page", 10000, () -> next.screen() == home2 && Integer.valueOf(4).equals(Phone.get(home2, "state")));
        // Left soft on the upgrade page is Upgrade.
        next.press(Phone.LEFT_SOFT);
        next.waitUntil("MIDlet ended", 5000, () -> MIDletBridge.getCurrentMIDlet() != next.midlet);
    }

    @Test
    public void aForcedUpgradeExitsOnBack() throws Exception {
        // With forced set, Back on the upgrade page ends the MIDlet instead of going on to home.
        catalog.edit("ticker.xml", "forced=\"n\"", "forced=\"y\"");
        catalog.serve();
        Phone phone = Phone.start();
        Object home = NetworkTest.home(phone);
        phone.game(Canvas.FIRE);
        phone.waitUntil("upgrade page", 15000, () -> phone.screen() == home && Integer.valueOf(4).equals(Phone.get(home, "state")));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitUntil("MIDlet ended", 5000, () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
    }

    @Test
    public void theIndexSplashBlockSuppliesTheLookOfTheNextStart() throws Exception {
        // File RMS, so what the index supplies here is used by the next start.
        Phone phone = Phone.restart();
        connectWithoutUpgrade(phone);
        Object store = Phone.call(phone.type("StoreManager"), "getMetadataStore");
        phone.waitUntil("splash, sound, header, tile and styles stored", 10000, () -> Phone.call(store, "getSplashImage") != null
                && Phone.call(store, "getSplashSound") != null && Phone.call(store, "getHeaderImage") != null
                && Phone.call(store, "getBackgroundImage") != null && Phone.call(store, "getStyles") != null);
        phone.exit();

        Phone next = Phone.restart();
        Object splash = next.waitFor("SplashCanvas", 5000);
        // The stored splash image is 150 wide, the header 24 high, and the styles give 0x660033
        // for font colour 8.
        assertEquals(150, ((Image) Phone.get(splash, "image")).getWidth());
        NetworkTest.home(next);
        assertEquals(24, ((Image) Phone.get(next.midlet, "headerImage")).getHeight());
        Object styles = Phone.get(next.midlet.getClass(), "styles");
        assertEquals(0x660033, Phone.call(styles, "getFontColor", 8));
    }

    private static void dial(Phone phone, String digits) throws Exception {
        for (char c : digits.toCharArray()) {
            // Each char is passed as a key code; MIDP digit key codes equal the char codes of 0 to
            // 9.
            phone.press(c);
        }
    }

    @Test
    public void recommendTypesANumberAndSendsIt() throws Exception {
        Phone phone = Phone.start();
        Object home = connectWithoutUpgrade(phone);
        phone.option("Recommend");
        Object form = phone.waitFor("RecommendCanvas", 5000);
        // Back with no number returns home
        phone.press(Phone.RIGHT_SOFT);
        phone.waitUntil("home", 5000, () -> phone.screen() == home);

        phone.option("Recommend");
        form = phone.waitFor("RecommendCanvas", 5000);
        // Thirteen digits are typed but only twelve are kept; Right soft then deletes the last
        // one.
        dial(phone, "5551234567890");
        assertEquals("555123456789", Phone.get(form, "phoneNumber"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("55512345678", Phone.get(form, "phoneNumber"));
        // Left soft sends the number; the server receives it with the phone's mobile id.
        phone.press(Phone.LEFT_SOFT);
        Object done = phone.waitFor("TextPageCanvas", 10000);
        assertEquals("Your friend will shortly receive instructions to download this application.", Phone.get(done, "text"));
        String midpid = (String) Phone.call(Phone.call(phone.type("StoreManager"), "getMetadataStore"), "getMobileId");
        assertTrue(catalog.server.received.contains("R,55512345678 from " + midpid));
    }

    @Test
    public void recommendInLiteModeFallsIntoTheGprsPage() throws Exception {
        Phone phone = Phone.start();
        NetworkTest.home(phone);
        // Right soft declines the welcome prompt, so the app stays offline; no catalog is served
        // in this test.
        phone.press(Phone.RIGHT_SOFT);
        phone.option("Recommend");
        phone.waitFor("RecommendCanvas", 5000);
        dial(phone, "555");
        phone.press(Phone.LEFT_SOFT);
        Object page = phone.waitFor("TextPageCanvas", 10000);
        // Sending a recommendation without a connection leads to the GPRS page.
        assertTrue(((String) Phone.get(page, "text")).startsWith("You need to subscribe to GPRS service"));
    }
}
