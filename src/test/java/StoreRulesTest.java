/*
 * Checks two rules used by the network jobs on a phone put into lite mode once for the class: how
 * ContentFetcher percent-encodes a request string, and which records pruneList and purgeStaleData
 * drop from the content and menu stores.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules under the network jobs: how a request is encoded and which stored records are pruned. */
public class StoreRulesTest {
    private static Phone phone;

    @BeforeClass
    public static void startLite() throws Exception {
        phone = Phone.start();
        phone.waitFor("GalleryCanvas", 15000);
        // The right soft key answers the first home prompt before any test runs.
        phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void requestsAreSentPercentEncodedButForLettersAndDigits() throws Exception {
        // Only letters and digits pass; every other byte becomes % and two lowercase hex digits,
        // with é sent as its two UTF-8 bytes.
        assertEquals("%2d4%2cI%2ca%20b%7e%c3%a9%3b",
                Phone.call(phone.type("ContentFetcher"), "urlEncode", "-4,I,a b~\u00e9;"));
    }

    private Object store(String getter) throws Exception {
        return Phone.call(phone.type("StoreManager"), getter);
    }

    private void put(Object store, String key) throws Exception {
        Phone.call(store, "put", key, "t", "x".getBytes(), 1);
    }

    @Test
    public void pruningDropsRecordsOfItemsAndFoldersNoLongerListed() throws Exception {
        Object content = store("getContentDb");
        Object menu = store("getMenuDb");
        put(content, "kept~box");
        put(content, "dropped~box");
        put(content, "other~elsewhere");
        Vector<Object> children = new Vector<Object>();
        children.addElement(phone.make("ListItem", "kept", "Kept", null, null));
        // Content keys end in ~ and a folder id; for box, only kept~box matches a listed child,
        // and keys of other folders stay.
        Phone.call(phone.midlet, "pruneList", "box", children);
        assertEquals("[kept~box, other~elsewhere]", Phone.call(content, "keys").toString());

        // a stored folder that the tree no longer holds goes, with its items' records
        put(menu, "/music");
        put(menu, "elsewhere");
        // elsewhere is no stored tree folder, so it goes, taking other~elsewhere with it.
        Phone.call(phone.midlet, "purgeStaleData");
        assertEquals("[/music]", Phone.call(menu, "keys").toString());
        assertEquals("[kept~box]", Phone.call(content, "keys").toString());
    }
}
