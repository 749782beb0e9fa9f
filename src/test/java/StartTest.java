import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** J1 start, J3 lite mode, J13 about and exit: the MIDlet as MicroEmulator runs it. */
public class StartTest {

    @Test
    public void startGoesLiteOpensABundledFolderShowsAboutAndExits() throws Exception {
        Phone phone = Phone.start();
        // J1: splash first, then the welcome/GPRS prompt since nothing is cached
        phone.waitFor("SplashCanvas", 5000);
        Object home = phone.waitFor("GalleryCanvas", 15000);
        // State 2 with a Yes/No menu is the welcome prompt.
        assertEquals(2, Phone.get(home, "state"));
        assertEquals("Yes, No", Phone.names((Vector<?>) Phone.get(home, "menuItems")));

        // J3: No goes lite and builds home from the bundled /tree.xml
        phone.press(Phone.RIGHT_SOFT);
        phone.waitUntil("lite home", 5000, () -> Integer.valueOf(0).equals(Phone.get(home, "state")));
        Object history = Phone.get(home, "history");
        assertEquals(3, Phone.call(history, "getTopCount"));
        assertEquals("Open, Get GPRS version, Recommend, Settings, About, Exit",
                Phone.names((Vector<?>) Phone.get(home, "menuItems")));

        // Fire opens the first bundled folder from /music.xml
        phone.game(Canvas.FIRE);
        phone.waitUntil("folder view", 5000, () -> Integer.valueOf(1).equals(Phone.get(home, "state")));
        assertEquals("/music", Phone.get(Phone.call(history, "peekTop"), "id"));
        assertEquals(3, Phone.call(history, "getTopCount"));
        assertEquals("Summer Tune", Phone.get(Phone.call(history, "getCurrent"), "name"));

        // Back, then Options > About shows the rights page
        phone.press(Phone.RIGHT_SOFT);
        phone.waitUntil("home again", 5000, () -> Integer.valueOf(0).equals(Phone.get(home, "state")));
        phone.press(Phone.LEFT_SOFT);
        // Four DOWN from "Open" reach "About", index 4 in the menu.
        for (int i = 0; i < 4; i++) {
            phone.game(Canvas.DOWN);
        }
        phone.game(Canvas.FIRE);
        phone.waitUntil("rights page", 5000, () -> Integer.valueOf(3).equals(Phone.get(home, "state")));
        // a ticker text that arrives meanwhile keeps the page and waits for home
        Phone.call(phone.midlet, "parseItemKey", "16777215~0~60~Fresh news", true);
        Thread.sleep(500);
        assertEquals(3, Phone.get(home, "state"));
        phone.press(Phone.RIGHT_SOFT);
        // Back returns home at once, and only then does the queued ticker appear.
        assertEquals(0, Phone.get(home, "state"));
        phone.waitUntil("ticker on home", 2000, () -> "Fresh news".equals(Phone.get(home, "marqueeText")));

        // J13: Options > Exit ends the MIDlet
        phone.exit();
        // After exit the bridge no longer holds this midlet.
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
