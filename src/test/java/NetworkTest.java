/*
 * Drives the MIDlet against the served catalog through connecting, folder and item browsing,
 * refreshing, reloading the index in the background, expiring folders and a server that is down.
 * The static helpers home, connect and folder are shared with the other test classes: connect
 * answers the welcome prompt with Fire and waits until the home canvas is in state 0 with the
 * index's home entry on top of its history, and folder reads that top entry. Tests that use
 * Phone.restart keep file RMS between starts, so stores are wiped before each test; several tests
 * edit catalog files while the server runs so that the next request sees the change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** J2 connect and load, J4 browse, J5 item page, J10 update check, J14 cancel, J15 server errors. */
public class NetworkTest {
    /**
     * A new copy per test, so edits made by one test never reach another.
     */
    private Catalog catalog;

    @Before
    public void serve() throws Exception {
        Phone.wipeStores();
        // withoutUpgrade runs before serve, so no upgrade page interrupts the steps.
        catalog = new Catalog().withoutUpgrade().serve();
    }

    @After
    public void stop() {
        catalog.stop();
    }

    static Object home(Phone phone) throws Exception {
        // 15 s allows for the splash before the home canvas appears.
        return phone.waitFor("GalleryCanvas", 15000);
    }

    /** Yes on the welcome prompt; returns the home canvas once the catalog is shown. */
    static Object connect(Phone phone) throws Exception {
        Object home = home(phone);
        phone.game(Canvas.FIRE);
        // Requiring the home canvas itself as the current screen rules out a text page shown over
        // it.
        phone.waitUntil("home built from the server's index", 15000,
                () -> phone.screen() == home && Integer.valueOf(0).equals(Phone.get(home, "state"))
                        && "home".equals(Phone.get(Phone.call(Phone.get(home, "history"), "peekTop"), "id")));
        return home;
    }

    @Test
    public void yesLoadsTheCatalogWithIconsAndTheNextStartShowsItAtOnce() throws Exception {
        Phone phone = Phone.restart();
        Object home = connect(phone);
        Object history = Phone.get(home, "history");
        // The stored index has five top entries; a later test adds one and expects six.
        assertEquals(5, Phone.call(history, "getTopCount"));
        Object icons = Phone.call(phone.type("StoreManager"), "getIconDb");
        // Icons arrive after the index, so they are polled; icon-search is checked only once
        // icon-pictures is there.
        phone.waitUntil("folder icons stored", 5000, () -> (Boolean) Phone.call(icons, "contains", "icon-pictures"));
        assertTrue((Boolean) Phone.call(icons, "contains", "icon-search"));
        phone.exit();

        Phone again = Phone.restart();
        Object home2 = home(again);
        // The second start shows the stored index without any Fire or request.
        again.waitUntil("stored index shown", 5000, () -> Integer.valueOf(0).equals(Phone.get(home2, "state")));
        assertEquals(5, Phone.call(Phone.get(home2, "history"), "getTopCount"));
    }

    @Test
    public void aRefreshWhoseLastIconIsMissingEndsThereAndLaterIconsLeaveTheFolderShown() throws Exception {
        Phone phone = Phone.start();
        Object home = connect(phone);
        // A higher update time makes the refresh load the index again; the appended folder names
        // an icon that ends the refresh on the no-longer-available page the test expects.
        catalog.edit("index.xml", "<updtime val=\"1\"/>", "<updtime val=\"2\"/>");
        catalog.edit("index.xml", "</root>", "<folder id=\"gone\" name=\"Gone\" description=\"No icon\" icon=\"icon-gone\" layout=\"G\"/></root>");
        phone.option("Refresh");
        Object page = phone.waitFor("TextPageCanvas", 10000);
        assertEquals("The requested content is no longer available.", Phone.get(page, "text"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitUntil("home", 5000, () -> phone.screen() == home);

        // The first folder is still reachable after that failed refresh.
        phone.game(Canvas.FIRE);
        phone.waitUntil("Pictures", 10000, () -> phone.screen() == home && "pictures".equals(Phone.get(folder(home), "id")));
        Object icons = Phone.call(phone.type("StoreManager"), "getIconDb");
        phone.waitUntil("item icons stored", 5000, () -> (Boolean) Phone.call(icons, "contains", "icon-wallpaper"));
        // Gives late icon answers time to arrive; they must change neither the screen nor the open
        // folder.
        Thread.sleep(500);
        assertEquals(home, phone.screen());
        assertEquals("pictures", Phone.get(folder(home), "id"));
    }

    @Test
    public void withTheServerDownYesGivesTheApnPage() throws Exception {
        // Stopped before the MIDlet starts, so Yes cannot reach the server and the APN help page
        // appears.
        catalog.stop();
        Phone phone = Phone.start();
        home(phone);
        phone.game(Canvas.FIRE);
        Object page = phone.waitFor("TextPageCanvas", 15000);
        assertTrue(((String) Phone.get(page, "text")).startsWith("Unable to connect to server.\n\nLikely cause:\nThe right APN"));
    }

    static Object folder(Object home) throws Exception {
        // The open folder is the top of the home canvas's history.
        return Phone.call(Phone.get(home, "history"), "peekTop");
    }

    @Test
    public void foldersOpenInGridAndListLayoutsBackReturnsAndRefreshRefetches() throws Exception {
        Phone phone = Phone.start();
        Object home = connect(phone);
        Object history = Phone.get(home, "history");
        phone.game(Canvas.FIRE);
        // layoutMode is static on the canvas class; G is the grid layout Pictures asks for.
        phone.waitUntil("Pictures in a grid", 10000, () -> phone.screen() == home
                && "pictures".equals(Phone.get(folder(home), "id")) && "G".equals(Phone.get(home.getClass(), "layoutMode")));
        // Pictures holds three entries.
        assertEquals(3, Phone.call(history, "getTopCount"));
        // The fetched folder is kept in the menu store.
        assertTrue((Boolean) Phone.call(Phone.call(phone.type("StoreManager"), "getMenuDb"), "contains", "pictures"));
        // the icons of a folder opened later are asked for by their path
        Object icons = Phone.call(phone.type("StoreManager"), "getIconDb");
        phone.waitUntil("item icons stored", 5000, () -> (Boolean) Phone.call(icons, "contains", "icon-wallpaper"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitUntil("home", 5000, () -> Integer.valueOf(0).equals(Phone.get(home, "state")));

        // One Right from Pictures selects Tones, whose DGLRR layout is the list.
        phone.game(Canvas.RIGHT);
        phone.game(Canvas.FIRE);
        phone.waitUntil("Tones in a list", 10000, () -> phone.screen() == home
                && "tones".equals(Phone.get(folder(home), "id")) && "DGLRR".equals(Phone.get(home.getClass(), "layoutMode")));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitUntil("home", 5000, () -> Integer.valueOf(0).equals(Phone.get(home, "state")));

        // More holds its folders in the index; Extras inside it is fetched
        phone.game(Canvas.RIGHT);
        // Two more Right presses reach More, the fourth top folder.
        phone.game(Canvas.RIGHT);
        phone.game(Canvas.FIRE);
        phone.waitUntil("More", 5000, () -> "more".equals(Phone.get(folder(home), "id")));
        // More opens without a request because its folders sit in the index; it and Extras each
        // show three entries.
        assertEquals(3, Phone.call(history, "getTopCount"));
        phone.game(Canvas.FIRE);
        phone.waitUntil("Extras", 10000, () -> phone.screen() == home && "extras".equals(Phone.get(folder(home), "id")));
        assertEquals(3, Phone.call(history, "getTopCount"));

        // Options > Refresh in a folder asks the server again
        catalog.edit("folders/extras.xml", "</items>", "<item id=\"late\" title=\"Late\" description=\"New\" icon=\"icon-more\"/></items>");
        phone.option("Refresh");
        phone.waitUntil("Extras refetched", 10000, () -> phone.screen() == home
                && Integer.valueOf(4).equals(Phone.call(Phone.get(home, "history"), "getTopCount")));
    }

    @Test
    public void anItemPageShowsTextLinksAndThumbnailAndMovesToItsSiblings() throws Exception {
        Phone phone = Phone.start();
        Object home = connect(phone);
        phone.game(Canvas.FIRE);
        phone.waitUntil("Pictures", 10000, () -> phone.screen() == home && "pictures".equals(Phone.get(folder(home), "id")));
        phone.game(Canvas.FIRE);
        Object page = phone.waitFor("ContentCanvas", 10000);
        phone.waitUntil("page laid out with its thumbnail", 10000, () -> phone.screen() == page
                && (Boolean) Phone.get(page, "ready") && ((java.util.Hashtable<?, ?>) Phone.get(page, "imageCache")).containsKey("thumb-sunset"));
        Object item = Phone.get(page, "page");
        assertEquals("Sunset", Phone.get(item, "name"));
        // The Sunset page has nine items, text and links.
        assertEquals(9, ((java.util.Vector<?>) Phone.get(item, "items")).size());
        Object stores = phone.type("StoreManager");
        // The content store keys an item as item~folder, and the preview store keys a thumbnail as
        // thumb^item~folder.
        assertTrue((Boolean) Phone.call(Phone.call(stores, "getContentDb"), "contains", "sunset~pictures"));
        assertTrue((Boolean) Phone.call(Phone.call(stores, "getPreviewDb"), "contains", "thumb-sunset^sunset~pictures"));

        // One Down selects the fourth item, the View picture link.
        phone.game(Canvas.DOWN);
        Object link = ((java.util.Vector<?>) Phone.get(item, "items")).elementAt(3);
        assertEquals(1, Phone.get(link, "selected"));
        assertEquals("View picture", Phone.get(link, "text"));

        // Right and Left move between sibling items, each with its own page.
        phone.game(Canvas.RIGHT);
        phone.waitUntil("the next sibling's page", 10000, () -> "ContentCanvas".equals(phone.screenName())
                && "Forest".equals(Phone.get(Phone.get(phone.screen(), "page"), "name")) && (Boolean) Phone.get(phone.screen(), "ready"));
        phone.game(Canvas.LEFT);
        phone.waitUntil("back to the first page", 10000, () -> "ContentCanvas".equals(phone.screenName())
                && "Sunset".equals(Phone.get(Phone.get(phone.screen(), "page"), "name")));
    }

    @Test
    public void aChangedUpdateTimeReloadsTheIndexInTheBackground() throws Exception {
        Phone phone = Phone.restart();
        connect(phone);
        phone.exit();

        // Edited while no MIDlet runs, so the stored index is still the old one at the next start.
        catalog.edit("index.xml", "<updtime val=\"1\"/>", "<updtime val=\"2\"/>");
        catalog.edit("index.xml", "</root>", "<folder id=\"fresh\" name=\"Fresh\" description=\"New\" icon=\"icon-more\" layout=\"G\"/></root>");
        Phone second = Phone.restart();
        Object home = home(second);
        second.waitUntil("stored index", 5000, () -> Integer.valueOf(0).equals(Phone.get(home, "state")));
        // The stored index with five entries is shown first.
        assertEquals(5, Phone.call(Phone.get(home, "history"), "getTopCount"));
        // the first answered request makes the app ask "-3", then "-2"
        second.game(Canvas.FIRE);
        Object store = Phone.call(second.type("StoreManager"), "getMetadataStore");
        // The checksum follows the update time, so 2 shows the new index was stored.
        second.waitUntil("new index stored", 10000, () -> "2".equals(Phone.call(store, "getChecksum")));
        second.press(Phone.RIGHT_SOFT);
        second.exit();

        Phone third = Phone.restart();
        Object home3 = home(third);
        // The third start shows the stored new index with the added sixth folder.
        third.waitUntil("new index shown", 5000, () -> Integer.valueOf(6).equals(Phone.call(Phone.get(home3, "history"), "getTopCount")));
    }

    @Test
    public void anExpiredFolderIsFetchedAgain() throws Exception {
        Phone phone = Phone.start();
        Object home = connect(phone);
        // An expiry time in epoch milliseconds 3 s ahead, which the folder returns as its rank.
        long soon = System.currentTimeMillis() + 3000;
        catalog.edit("folders/pictures.xml", "exp=\"-1\"", "exp=\"" + soon + "\"");
        phone.game(Canvas.FIRE);
        phone.waitUntil("Pictures", 10000, () -> phone.screen() == home && "pictures".equals(Phone.get(folder(home), "id")));
        assertEquals(soon, Phone.call(folder(home), "getRank"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitUntil("home", 5000, () -> Integer.valueOf(0).equals(Phone.get(home, "state")));

        // Restoring -1 in the file lets the next fetch be told apart by its rank.
        catalog.edit("folders/pictures.xml", "exp=\"" + soon + "\"", "exp=\"-1\"");
        // Sleeps past the expiry plus 500 ms; Math.max keeps the sleep from going negative if the
        // time has already passed.
        Thread.sleep(Math.max(0, soon - System.currentTimeMillis()) + 500);
        phone.game(Canvas.FIRE);
        // A rank of -1 can only come from a fresh fetch, so the expired folder was asked for
        // again.
        phone.waitUntil("Pictures fetched again", 10000, () -> phone.screen() == home
                && "pictures".equals(Phone.get(folder(home), "id")) && Long.valueOf(-1).equals(Phone.call(folder(home), "getRank")));
    }
}
