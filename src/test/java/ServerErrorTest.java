/*
 * Checks how the MIDlet behaves when a request is cancelled or the server answers with an error, a
 * redirect, an alert view or a body that breaks off. Each test starts a fresh phone against the
 * catalog server started in serve. A test may swap that server for its own HttpServer on the same
 * port, so that every request gets one scripted answer. stop shuts down whichever servers are
 * running after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** J14 cancel a request, J15 the server's 404, 302, 503 and ALERT answers. */
public class ServerErrorTest {
    /**
     * Started fresh before each test without an upgrade offer; a test may stop it and later serve
     * it again.
     */
    private Catalog catalog;
    /**
     * Set only once a test replaces the catalog; stop skips it while it is null.
     */
    private HttpServer own;

    @Before
    public void serve() throws Exception {
        catalog = new Catalog().withoutUpgrade().serve();
    }

    @After
    public void stop() {
        catalog.stop();
        if (own != null) {
            // A delay of 0 stops at once, without waiting for open exchanges.
            own.stop(0);
        }
    }

    /** Replaces the stand-in by a handler of the test's own, answering every request alike. */
    private void answerAll(int status, String body, long delay) throws Exception {
        // Each request waits delay milliseconds, then gets the status and body, sent with its
        // exact byte length; an interrupted sleep just answers early.
        answerAll(exchange -> {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
            }
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        });
    }

    private void answerAll(HttpHandler handler) throws Exception {
        // The catalog must give up the port first, or binding Catalog.PORT again fails.
        catalog.stop();
        // A backlog of 0 leaves the queue length to the system default.
        own = HttpServer.create(new InetSocketAddress("127.0.0.1", Catalog.PORT), 0);
        own.createContext("/", handler);
        own.start();
    }

    private static Object openExtras(Phone phone) throws Exception {
        Object home = NetworkTest.connect(phone);
        // From home, three steps right and two selects lead to the Extras folder, which the wait
        // below confirms by its id.
        phone.game(Canvas.RIGHT);
        phone.game(Canvas.RIGHT);
        phone.game(Canvas.RIGHT);
        phone.game(Canvas.FIRE);
        phone.game(Canvas.FIRE);
        phone.waitUntil("Extras", 10000, () -> phone.screen() == home && "extras".equals(Phone.get(NetworkTest.folder(home), "id")));
        return home;
    }

    @Test
    public void cancelOnTheLoadingScreenDropsTheRequestAndReturns() throws Exception {
        Phone phone = Phone.start();
        Object home = NetworkTest.connect(phone);
        // Answered only after 4 seconds, so the loading screen stays up long enough to be
        // cancelled.
        answerAll(200, "<items exp=\"-1\"><item id=\"a\" title=\"A\" description=\"d\" icon=\"i\"/></items>", 4000);
        phone.game(Canvas.FIRE);
        phone.waitFor("LoadingCanvas", 5000);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitUntil("home back", 3000, () -> phone.screen() == home);
        // Cancel clears the MIDlet's loadingScreen field.
        assertNull(Phone.get(phone.midlet, "loadingScreen"));
        // Waits past the delayed answer's arrival; home and its folder id must be unchanged, so
        // the late answer was dropped.
        Thread.sleep(5000);
        assertEquals(home, phone.screen());
        assertEquals("home", Phone.get(NetworkTest.folder(home), "id"));
    }

    @Test
    public void missingRedirectedAndAlertEntriesGiveTheirPages() throws Exception {
        Phone phone = Phone.start();
        Object home = openExtras(phone);

        // 404: Old Page
        phone.game(Canvas.DOWN);
        // Cursor moves are relative: each block returns to Extras with the cursor where it was
        // left, which the UP in the next block relies on.
        phone.game(Canvas.DOWN);
        phone.game(Canvas.FIRE);
        Object page = phone.waitFor("TextPageCanvas", 10000);
        assertEquals("The requested content is no longer available.", Phone.get(page, "text"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitUntil("Extras again", 5000, () -> phone.screen() == home);

        // 302: Get the Game
        phone.game(Canvas.UP);
        phone.game(Canvas.FIRE);
        page = phone.waitFor("TextPageCanvas", 10000);
        assertEquals("PLUS must exit for download to proceed.", Phone.get(page, "text"));
        // The 302 target is held in pendingUrl while the page asks the user to exit.
        assertEquals("http://localhost:8765/files/game.jad", Phone.get(phone.midlet, "pendingUrl"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitUntil("Extras again", 5000, () -> phone.screen() == home);

        // ALERT view: Notice, whose selectable line asks "P,promo"
        phone.game(Canvas.UP);
        phone.game(Canvas.FIRE);
        Object alert = phone.waitFor("TextPageCanvas", 10000);
        // DOWN then moves from the first of these two lines to the second before Fire.
        assertEquals(2, ((Vector<?>) Phone.get(alert, "items")).size());
        phone.game(Canvas.DOWN);
        phone.game(Canvas.FIRE);
        phone.waitUntil("the promo alert", 10000, () -> phone.screen() != alert && "TextPageCanvas".equals(phone.screenName())
                && "Today only: the Pictures folder is free.".equals(Phone.get(((Vector<?>) Phone.get(phone.screen(), "items")).elementAt(0), "text")));
    }

    @Test
    public void a503AnswerShowsItsBodyAsAnAlert() throws Exception {
        Phone phone = Phone.start();
        NetworkTest.connect(phone);
        String notice = "Down for maintenance. Select this notice to read when the service will be back again.";
        String more = "We are moving the catalog to new machines, so folders, item pages, search and downloads will not "
                + "answer for a while. Your stored folders stay on the phone and open as before. Thank you for waiting.";
        // Three p lines make the page tall enough to scroll, and the first carries an alert
        // action.
        answerAll(503, "<alert><p action=\"promo\" action_type=\"alert\">" + notice + "</p><p>" + more + "</p><p>" + more + "</p></alert>", 0);
        phone.game(Canvas.FIRE);
        phone.waitUntil("maintenance page", 10000, () -> "TextPageCanvas".equals(phone.screenName())
                && notice.equals(Phone.get(((Vector<?>) Phone.get(phone.screen(), "items")).elementAt(0), "text")));
        // its first line, at the top of the page, is shown as selectable
        Object page = phone.screen();
        Object line = ((Vector<?>) Phone.get(page, "items")).elementAt(0);
        // visible reads 1 while the line is on screen as a selectable link.
        phone.waitUntil("selectable first line", 2000, () -> Integer.valueOf(1).equals(Phone.get(line, "visible")));
        // scrolled past, it still takes all its lines, so the page keeps its height
        int height = (Integer) Phone.get(page, "endY") - (Integer) Phone.get(page, "cursorY");
        for (int i = 0; i < 4; i++) {
            phone.game(Canvas.DOWN);
        }
        phone.waitUntil("notice scrolled away", 2000, () -> Integer.valueOf(0).equals(Phone.get(line, "visible")));
        // The height is unchanged after four steps down with the line hidden, so a line off screen
        // still counts in the layout.
        assertEquals(height, (int) (Integer) Phone.get(page, "endY") - (Integer) Phone.get(page, "cursorY"));
    }

    @Test
    public void anAlertAnswerCutShortLeavesTheNextAnswerAlone() throws Exception {
        Phone phone = Phone.start();
        Object home = NetworkTest.connect(phone);
        answerAll(exchange -> {
            // the body breaks off: the connection drops before its last chunk
            exchange.getResponseHeaders().set("X-2GO-VIEW", "ALERT");
            // A length of 0 makes HttpServer send the body chunked, so the client is reading a
            // body with no known end when the handler throws.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<alert>".getBytes("UTF-8"));
            exchange.getResponseBody().flush();
            throw new IOException("cut short");
        });
        phone.game(Canvas.FIRE);
        Object page = phone.waitFor("TextPageCanvas", 10000);
        // The broken answer shows the connection error page.
        assertEquals("Unable to connect to the server. Please wait for some time and try again.", Phone.get(page, "text"));
        // With the own server down and the catalog back on the port, the next request gets a
        // normal answer.
        own.stop(0);
        own = null;
        catalog.serve();
        phone.press(Phone.RIGHT_SOFT);
        phone.waitUntil("home", 5000, () -> phone.screen() == home);
        phone.game(Canvas.FIRE);
        // Fire on home now opens Pictures, so the cut-short alert left nothing that changes how
        // the next answer is read.
        phone.waitUntil("Pictures", 10000, () -> phone.screen() == home && "pictures".equals(Phone.get(NetworkTest.folder(home), "id")));
    }
}
