/*
 * Drives the running MIDlet's own classes by name through the Phone helpers to pin down rules that
 * sit below the screens. One phone is started for the whole class and every test shares it, so
 * anything one test changes in the shared MIDlet stays for the tests that run after it. The tests
 * cover how style XML lands in numbered slots, how the record store cache indexes, overwrites and
 * frees entries, what the metadata store keeps across a rebuild, and how ticker, search, SMS and
 * settings strings are parsed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under start and lite mode: style slots, the record store cache, metadata slots. */
public class RulesTest {
    /**
     * Started once in startPhone and shared by every test; JUnit gives no order among the tests,
     * so none may count on another's changes.
     */
    private static Phone phone;

    @BeforeClass
    public static void startPhone() throws Exception {
        // Waits up to 15 seconds for the home canvas, so the MIDlet has finished starting before
        // any test reaches into its classes.
        phone = Phone.start();
        phone.waitFor("GalleryCanvas", 15000);
    }

    @Test
    public void styleElementsLandInTheSlotsTheScreensRead() throws Exception {
        // A fresh style object, filled only by the parse below; each getter reads a colour back by
        // slot number.
        Object styles = phone.make("StyleSettings", phone.midlet);
        String xml = "<styles>"
                + "<menu font_face='0' font_style='0' font_size='0' font_color='000011' sel_color='000022' back_color='000033'/>"
                + "<grid font_face='0' font_style='0' font_size='0' font_color='000044' border_color='000055'"
                + " sel_grid_bg_color='000066' sel_grid_text_color='000077'/>"
                + "<searchtxtbox font_face='0' font_style='0' font_size='0' font_color='000088' back_color='000099' border_color='0000AA'/>"
                + "<searchlist font_face='0' font_style='0' font_size='0' font_color='0000BB' sel_color='0000CC' fill_color='0000DD'/>"
                + "<contentpage navigation_arrow_color='0000EE' link_selection_color='0000FF' link_text_color='000100'/>"
                + "<listU font_face='0' font_style='0' font_size='0' font_color='000101' sel_color='000102'/>"
                + "<scrollbar scroll_color='zz' bar_color='000103' scroll_arrow_color='000104'/>"
                + "<contentdata font_face='0' font_style='1' font_size='0' font_color='nothex'/>"
                + "</styles>";
        // parseStyles is called on the class, not on an instance, with the stream and the object
        // to fill.
        Phone.call(phone.type("GalleryXmlParser"), "parseStyles", new ByteArrayInputStream(xml.getBytes()), styles);

        // The menu element feeds slot 4: font_color to the font colour, sel_color to the
        // background and back_color to the outline, so 000011 reads back as 0x11.
        assertEquals(0x11, Phone.call(styles, "getFontColor", 4));
        assertEquals(0x22, Phone.call(styles, "getBackgroundColor", 4));
        assertEquals(0x33, Phone.call(styles, "getOutlineColor", 4));
        // The grid element feeds slot 3, with border_color going to the highlight and the two
        // selected-cell colours to outline and background.
        assertEquals(0x44, Phone.call(styles, "getFontColor", 3));
        assertEquals(0x55, Phone.call(styles, "getHighlightColor", 3));
        assertEquals(0x66, Phone.call(styles, "getOutlineColor", 3));
        assertEquals(0x77, Phone.call(styles, "getBackgroundColor", 3));
        // searchtxtbox feeds slot 11 and searchlist slot 13; their font colours are not checked
        // here.
        assertEquals(0x99, Phone.call(styles, "getOutlineColor", 11));
        assertEquals(0xAA, Phone.call(styles, "getHighlightColor", 11));
        assertEquals(0xCC, Phone.call(styles, "getBackgroundColor", 13));
        assertEquals(0xDD, Phone.call(styles, "getBorderColor", 13));
        // contentpage colours land in the layout getters, which take no slot: 0000EE reads back as
        // padding X of 238.
        assertEquals(0xEE, Phone.call(styles, "getLayoutPaddingX"));
        assertEquals(0xFF, Phone.call(styles, "getLayoutPaddingY"));
        assertEquals(0x100, Phone.call(styles, "getLayoutWidth"));
        assertEquals(0x102, Phone.call(styles, "getBackgroundColor", 1));
        // a colour that is not hex keeps the slot's font and colour unset
        assertEquals(0, Phone.call(styles, "getFontColor", 7));
    }

    @Test
    public void recordStoreCacheIndexesKeysReusesFreedRecordsAndMatchesWholeKeys() throws Exception {
        // Opened with a store name and a size limit; the small cache below uses a limit of 10 to
        // force a refusal.
        Object cache = phone.make("RecordStoreCache", "rulestest", 50000);
        byte[] a = "aaa".getBytes();
        // put takes the key, a tag string, the data and its length, and returns true once stored.
        assertEquals(true, Phone.call(cache, "put", "ab", "t", a, a.length));
        assertEquals(true, Phone.call(cache, "put", "cab", "t", "ccc".getBytes(), 3));
        // A null tag and a '~' inside the key are both accepted.
        assertEquals(true, Phone.call(cache, "put", "x~y", null, "xx".getBytes(), 2));
        // keys lists the entries in the order they were put.
        assertEquals("[ab, cab, x~y]", Phone.call(cache, "keys").toString());
        assertArrayEquals(a, (byte[]) Phone.call(cache, "get", "ab"));
        // a key holding a comma is found after the first entry as well
        assertEquals(true, Phone.call(cache, "put", "-4,F,z", "t", "zz".getBytes(), 2));
        assertArrayEquals("zz".getBytes(), (byte[]) Phone.call(cache, "get", "-4,F,z"));
        // Removed again so it does not show in the key lists checked below.
        Phone.call(cache, "remove", "-4,F,z");
        // b is the tail of both ab and cab, so these show that a lookup matches only a whole key,
        // never part of one.
        assertFalse((Boolean) Phone.call(cache, "contains", "b"));
        assertNull(Phone.call(cache, "get", "b"));

        // an update keeps the entry in place and overwrites its data
        Phone.call(cache, "put", "cab", "u", "new".getBytes(), 3);
        // Still three keys in the same order, so the update did not add a second cab entry.
        assertEquals("[ab, cab, x~y]", Phone.call(cache, "keys").toString());
        assertArrayEquals("new".getBytes(), (byte[]) Phone.call(cache, "get", "cab"));

        // removing frees the record, and the next put takes it again
        assertTrue((Boolean) Phone.call(cache, "remove", "ab"));
        assertFalse((Boolean) Phone.call(cache, "contains", "ab"));
        assertTrue((Boolean) Phone.call(cache, "contains", "cab"));
        // A second remove of the same key finds nothing and returns false.
        assertFalse((Boolean) Phone.call(cache, "remove", "ab"));
        Phone.call(cache, "put", "d", "t", "dd".getBytes(), 2);
        // The removed key is gone from the list and d joins at its end.
        assertEquals("[cab, x~y, d]", Phone.call(cache, "keys").toString());
        assertArrayEquals("dd".getBytes(), (byte[]) Phone.call(cache, "get", "d"));

        // a put past the size limit is refused
        Object small = phone.make("RecordStoreCache", "rulestest2", 10);
        // 64 bytes against a limit of 10: put answers false rather than throwing.
        assertEquals(false, Phone.call(small, "put", "k", "t", new byte[64], 64));
    }

    @Test
    public void metadataSlotsKeepTheirOwnValuesAndRebuildKeepsOnlyIdAndMode() throws Exception {
        Object store = phone.make("MetadataStore");
        // Reset first, so the values read next are the store's starting ones: an id ending in lite
        // and settings 1:1.
        Phone.call(store, "reset");
        String id = (String) Phone.call(store, "getMobileId");
        assertTrue(id.endsWith("lite"));
        assertEquals("1:1", Phone.call(store, "getSettings"));

        // Each setter fills its own slot; reading them all back after the whole batch shows that
        // no setter overwrites another.
        Phone.call(store, "setConfig", "<ticker/>");
        Phone.call(store, "setItemKey", "1~2~3~text");
        Phone.call(store, "setSplashImage", "splash.png", "img".getBytes());
        Phone.call(store, "setSplashSound", "tune.mid", "mid".getBytes());
        Phone.call(store, "setSentNumbers", "a,b");
        Phone.call(store, "setLiteMode", true);
        assertEquals("<ticker/>", Phone.call(store, "getConfig"));
        assertEquals("1~2~3~text", Phone.call(store, "getItemKey"));
        assertEquals("splash.png", Phone.call(store, "getSplashImageUrl"));
        assertArrayEquals("img".getBytes(), (byte[]) Phone.call(store, "getSplashImage"));
        assertEquals("tune.mid", Phone.call(store, "getSplashSoundUrl"));
        assertArrayEquals("mid".getBytes(), (byte[]) Phone.call(store, "getSplashSound"));
        assertEquals("a,b", Phone.call(store, "getSentNumbers"));
        // The cast passes null as one argument rather than as an empty vararg array.
        Phone.call(store, "setSentNumbers", (Object) null);
        assertNull(Phone.call(store, "getSentNumbers"));

        // rebuild clears everything but the mobile id and the lite flag: config and both splash
        // fields read back null.
        Phone.call(store, "rebuild");
        assertEquals(id, Phone.call(store, "getMobileId"));
        assertEquals(true, Phone.call(store, "isLiteMode"));
        assertNull(Phone.call(store, "getConfig"));
        assertNull(Phone.call(store, "getSplashImage"));
        assertNull(Phone.call(store, "getSplashImageUrl"));
    }

    /**
     * Wraps an XML string as a reader, using the platform's default charset both ways.
     */
    private static java.io.InputStreamReader reader(String xml) {
        return new java.io.InputStreamReader(new ByteArrayInputStream(xml.getBytes()));
    }

    @Test
    public void tickerStringCarriesTheUpgradeOnlyWhenOfferedAndParseItemKeyReadsIt() throws Exception {
        Class<?> parser = phone.type("GalleryXmlParser");
        String ticker = "<ticker><fgcolor>1</fgcolor><bgcolor>2</bgcolor><interval>5</interval><text>hi</text>";
        // readTickerText joins fgcolor, bgcolor, interval and text with '~' in that order, giving
        // 1~2~5~hi.
        assertEquals("1~2~5~hi", Phone.call(parser, "readTickerText", reader(ticker + "</ticker>")));
        String offered = (String) Phone.call(parser, "readTickerText",
                reader(ticker + "<newversion url='http://u/x.jad' version='9' forced='y'/></ticker>"));
        // A newversion element appends one more '~' field holding url, version and forced, joined
        // by '|'.
        assertEquals("1~2~5~hi~http://u/x.jad|9|y", offered);

        Class<?> app = phone.midlet.getClass();
        Object home = Phone.get(phone.midlet, "homeScreen");
        // parseItemKey splits that field back out: url to upgradeUrl, version to secondaryUrl,
        // forced to upgradeMandatory; home goes to state 4, the third field (5) becomes
        // cacheExpiry and the whole string is stored as the item key.
        Phone.call(phone.midlet, "parseItemKey", offered, false);
        assertEquals("http://u/x.jad", Phone.get(app, "upgradeUrl"));
        assertEquals("9", Phone.get(app, "secondaryUrl"));
        assertEquals("y", Phone.get(app, "upgradeMandatory"));
        assertEquals(4, Phone.get(home, "state"));
        assertEquals(5L, Phone.get(app, "cacheExpiry"));
        assertEquals(offered, Phone.call(Phone.call(phone.type("StoreManager"), "getMetadataStore"), "getItemKey"));

        // without the upgrade part the marquee is queued, to be built on home; a cached key never
        // sets the expiry
        java.lang.reflect.Field secondary = app.getField("secondaryUrl");
        // Resets the static field filled by the previous call before the plain ticker is parsed.
        secondary.set(null, null);
        Phone.call(phone.midlet, "parseItemKey", "7~8~15~news", false);
        Thread.sleep(300);
        assertEquals("news", Phone.get(home, "pendingMarqueeText"));
        // The state stays 4 from the earlier call; without an upgrade field the text waits in
        // pendingMarqueeText, and the interval 15 still becomes the expiry.
        assertEquals(4, Phone.get(home, "state"));
        assertEquals(15L, Phone.get(app, "cacheExpiry"));
        // With true as the second argument the expiry reads 0 afterwards, not the 15 the text
        // carries.
        Phone.call(phone.midlet, "parseItemKey", "7~8~15~news", true);
        assertEquals(0L, Phone.get(app, "cacheExpiry"));
        // fewer than three '~' change nothing
        Phone.call(phone.midlet, "parseItemKey", "7~8", false);
        // Only two fields, so the expiry keeps the 0 left by the call above.
        assertEquals(0L, Phone.get(app, "cacheExpiry"));
    }

    @Test
    public void aSearchActionBecomesAKeyValueFolderOfItsPairs() throws Exception {
        // getInstance takes the MIDlet and returns a parser object; parseRootFolder and parseItem
        // are instance calls, unlike parseStyles.
        Object parser = Phone.call(phone.type("GalleryXmlParser"), "getInstance", phone.midlet);
        Object root = Phone.call(parser, "parseRootFolder", reader("<root id='r' name='R'>"
                + "<folder id='s' name='Search' description='Find:' icon='i' action='search*Pictures:pictures|Tones:tones'/>"
                + "<folder id='f' name='F' description='d' icon='i'/></root>"));
        // The search folder is the first child, ahead of the plain folder, in XML order.
        assertEquals(2, Phone.call(root, "getChildCount"));
        Object search = Phone.call(root, "getChild", 0);
        // An action starting with search* makes a KeyValueList of type 3 instead of a folder of
        // type 1; the description becomes its subtitle.
        assertEquals("KeyValueList", search.getClass().getName());
        assertEquals("3", Phone.get(search, "type"));
        assertEquals("Find:", Phone.get(search, "subtitle"));
        // The text after '*' splits on '|' into pairs and each pair on ':' into key and value, so
        // Pictures:pictures|Tones:tones gives two entries.
        assertEquals(2, Phone.call(search, "getItemCount"));
        assertEquals("Tones", Phone.call(search, "getKey", 1));
        assertEquals("tones", Phone.call(search, "getValue", 1));
        assertEquals("1", Phone.get(Phone.call(root, "getChild", 1), "type"));
    }

    @Test
    public void anSmsActionIsPackedNumberFirstAndSentAsTextToThatNumber() throws Exception {
        Object parser = Phone.call(phone.type("GalleryXmlParser"), "getInstance", phone.midlet);
        Object item = Phone.call(parser, "parseItem", new ByteArrayInputStream(
                "<item id='i' title='T'><p action='sms:5551@HELLO'>Send</p></item>".getBytes()));
        // A p element inside an item becomes a link in the item's items vector.
        Object link = ((java.util.Vector<?>) Phone.get(item, "items")).elementAt(0);
        // The sms: action 5551@HELLO is stored as the number, ':', then the message.
        assertEquals("5551:HELLO", Phone.get(link, "target"));
        assertEquals("sms", Phone.get(link, "mediaType"));

        Object store = Phone.call(phone.type("StoreManager"), "getMetadataStore");
        // Seeds one earlier entry, so the check below shows that the new one is appended after a
        // comma.
        Phone.call(store, "setSentNumbers", "earlier");
        // sendSms takes a name and the packed target; the name, not the number, is what lands in
        // the sent list.
        Phone.call(phone.midlet, "sendSms", "page", "5551:HELLO");
        long end = System.currentTimeMillis() + 5000;
        // Polls every 50 ms for at most 5 seconds; on a timeout the assertions below fail as a
        // plain mismatch.
        while (!"earlier,page".equals(Phone.call(store, "getSentNumbers")) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // SENT records each address the emulator's SMS connection was asked for; the message
        // follows the number after '|'.
        assertTrue(org.microemu.cldc.sms.Connection.SENT.contains("sms://5551|HELLO"));
        assertEquals("earlier,page", Phone.call(store, "getSentNumbers"));
    }

    @Test
    public void theSettingsStringDecidesTheSoundFlagAndFallsBackToAllOn() throws Exception {
        Class<?> app = phone.midlet.getClass();
        // The first field is the sound flag: 0:1 turns sounds off and 1:0 turns them on.
        Phone.call(app, "parseSettings", "0:1");
        assertEquals(false, Phone.get(app, "playSounds"));
        Phone.call(app, "parseSettings", "1:0");
        assertEquals(true, Phone.get(app, "playSounds"));
        // A second field that is not a digit, or a null string, falls back to sounds on.
        Phone.call(app, "parseSettings", "0:x");
        assertEquals(true, Phone.get(app, "playSounds"));
        Phone.call(app, "parseSettings", (Object) null);
        assertEquals(true, Phone.get(app, "playSounds"));

        Object store = Phone.call(phone.type("StoreManager"), "getMetadataStore");
        Phone.call(store, "setSettings", "0:1");
        // A new canvas is built after each setSettings, and its values follow the stored string:
        // 0:1 gives [0, 1].
        assertEquals("[0, 1]", java.util.Arrays.toString((int[]) Phone.get(phone.make("SettingsCanvas", phone.midlet), "values")));
        Phone.call(store, "setSettings", "junk");
        // An unparsable string gives [1, 1], the same as the reset default 1:1.
        assertEquals("[1, 1]", java.util.Arrays.toString((int[]) Phone.get(phone.make("SettingsCanvas", phone.midlet), "values")));
    }
}
