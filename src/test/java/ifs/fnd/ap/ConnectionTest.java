/*
 * Drives the connection layer end to end: Server, IfsClientGatewayProxy, FndServerConnection and
 * the login dialog run against the gateway at url() and against a JDK HttpServer started once for
 * the class. The web server records each request path, plus any Authorization header, in hits,
 * which tests clear before a call and then compare as a list or tally with count. The helper web
 * builds gateway URLs on it, deadUrl gives a port with no listener, and person starts a thread
 * that answers login dialogs. The tests that set system properties or the access handler's
 * thread-local undo that in finally blocks.
 */
package ifs.fnd.ap;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import ifs.fnd.base.capability.ApplicationCapability;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The connection layer as a caller runs it, against the stand-in and a small web server of this
 * test whose first path segment picks the reply: "e403" answers 403 with the Error-Message
 * "boom e403", "hop3" redirects to "hop2", ..., "hop1" to the stand-in, "auth" answers 200 only
 * to a request carrying Authorization.
 */
class ConnectionTest extends StandInSupport {
    /**
     * Created once in startWeb on a port the OS picks; web(String) reads that port back from it.
     */
    static HttpServer web;
    /**
     * A synchronized list because HttpServer handlers add to it on their own threads while the
     * test reads it.
     */
    static final List<String> hits = Collections.synchronizedList(new ArrayList<>());

    @BeforeAll
    static void startWeb() throws IOException {
        // Port 0 lets the OS choose a free port, so no fixed port can clash; a backlog of 0 means
        // the system default.
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", ex -> {
            // HttpExchange is AutoCloseable, so the exchange is closed after each reply, ending
            // the response.
            try (ex) {
                // The body is read to the end before replying, even though its content is ignored.
                ex.getRequestBody().readAllBytes();
                String path = ex.getRequestURI().getPath();
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                // An entry looks like "/auth/gw/I/O" or, when the client sent credentials, that
                // path followed by a space and the header value.
                hits.add(path + (auth == null ? "" : " " + auth));
                // A path such as "/hop3/gw/I/O" splits into "", "hop3", "gw", ..., so index 1 is
                // the first segment, which picks the reply.
                String app = path.split("/")[1];
                if (app.startsWith("hop")) {
                    int n = Integer.parseInt(app.substring(3));
                    // hop3 answers 302 to hop2's URL, hop2 answers 301 to hop1's, and hop1 answers
                    // 302 to url() + "/fndext/clientgateway"; so hop3 costs three redirects and
                    // hop4 four, and even numbers use 301, odd ones 302.
                    reply(ex, n % 2 == 0 ? 301 : 302, "Location", n > 1 ? web("hop" + (n - 1)) + "/I/O" : url() + "/fndext/clientgateway");
                }
                else if (app.equals("auth"))
                    reply(ex, auth == null ? 401 : 200, "Response-Header-Length", "0");
                else
                    reply(ex, Integer.parseInt(app.substring(1)), "Error-Message", Base64.getEncoder().encodeToString(("boom " + app).getBytes(UTF_8)));
            }
        });
        web.start();
    }

    @AfterAll
    static void stopWeb() {
        web.stop(0);
    }

    static void reply(HttpExchange ex, int status, String header, String value) throws IOException {
        ex.getResponseHeaders().set(header, value);
        // A length of -1 tells HttpServer there is no response body, so only the status and the
        // one header are sent.
        ex.sendResponseHeaders(status, -1);
    }

    static String web(String app) {
        return "http://127.0.0.1:" + web.getAddress().getPort() + "/" + app + "/gw";
    }

    /** A 127.0.0.1 address that nothing listens on. */
    static String deadUrl() throws IOException {
        // Binding port 0 picks a free port, and closing the socket before the URL is used leaves
        // nothing listening there, so connecting is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            return "http://127.0.0.1:" + s.getLocalPort();
        }
    }

    /** Asks the server who the caller is; the stand-in also sends the record's NOTE back. */
    static Object identify(Server srv) throws APException {
        Record rec = new Record();
        rec.add("NOTE", "x=1");
        // The echoed NOTE checks that the request body reached the server and the reply was parsed
        // back into a Record.
        Record back = srv.invoke("ClientApplication", "IdentifyCurrentUser", rec);
        assertEquals("x=1", back.findValue("NOTE"));
        return back.findValue("IDENTITY");
    }

    static long count(String prefix) {
        // Streaming a synchronized list is not atomic by itself, so the lock keeps handler threads
        // from adding entries during the count.
        synchronized (hits) {
            return hits.stream().filter(h -> h.startsWith(prefix)).count();
        }
    }

    @Test
    void credentials() throws Exception {
        // the stand-in answers the first request 401; the retry carries Basic credentials
        assertEquals(USER, identify(server()));
        Server bad = server();
        bad.setCredentials(USER, "wrong");
        // A wrong password must surface as ErrorType.BAD_CREDENTIALS, not as a general
        // communication error.
        assertEquals(ErrorType.BAD_CREDENTIALS, assertThrows(APException.class, () -> identify(bad)).getErrorType());

        // With preemptive authentication the first request already carries the Basic header, so
        // the auth path, which answers 401 without one, is hit once.
        IfsClientGatewayProxy proxy = new IfsClientGatewayProxy();
        proxy.setCredentials(USER, PASSWORD);
        proxy.setPreemptiveAuthentication(true);
        proxy.setGatewayURL(web("auth"));
        // Cleared right before the call so hits holds only this proxy's requests.
        hits.clear();
        proxy.invoke("I", "O", new byte[0], new byte[0], new Bytedata(), new Bytedata());
        // Basic credentials are Base64 of "user:password" in UTF-8, here the USER and PASSWORD
        // pair.
        String basic = "/auth/gw/I/O Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes(UTF_8));
        assertEquals(List.of(basic), hits);

        // the deprecated overload with login and password sends them after the 401
        IfsClientGatewayProxy old = new IfsClientGatewayProxy();
        old.setGatewayURL(web("auth"));
        hits.clear();
        old.invoke("I", "O", USER, PASSWORD, new byte[0], new byte[0], new Bytedata(), new Bytedata());
        // Without preemptive sending the first request goes bare and gets 401, then the retry
        // carries the header: exactly two hits, in that order.
        assertEquals(List.of("/auth/gw/I/O", basic), hits);
    }

    /**
     * Answers each showing of a login dialog as a person would: types the next answer and presses
     * Ok, or presses Cancel when none is left. Counts the showings in shown.
     */
    static Thread person(Deque<String[]> answers, AtomicInteger shown) {
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    // Polls every 50 ms for a showing FndLoginDialog.
                    Thread.sleep(50);
                    FndLoginDialog d = showing();
                    if (d != null) {
                        // poll returns null once the deque is empty, which chooses Cancel below;
                        // shown counts every showing, answered or not.
                        String[] a = answers.poll();
                        shown.incrementAndGet();
                        // Field changes and the click run on the event dispatch thread as Swing
                        // requires; invokeAndWait blocks this thread until they are done.
                        SwingUtilities.invokeAndWait(() -> {
                            if (a != null) {
                                d.setCredentials(a[0], a[1]);
                                d.setConnectionString(a[2]);
                            }
                            press(d.getContentPane(), a != null ? "Ok" : "Cancel");
                        });
                        // Waits for the dialog to close so one showing is not answered twice.
                        while (d.isShowing())
                            Thread.sleep(10);
                    }
                }
            }
            catch (Exception e) {
                // interrupted: the test is over
            }
        });
        // A daemon thread cannot keep the JVM alive if a test ends without interrupting it.
        t.setDaemon(true);
        t.start();
        return t;
    }

    static FndLoginDialog showing() {
        // Window.getWindows returns every window the application created, hidden ones too, hence
        // the isShowing check.
        for (Window w : Window.getWindows())
            if (w instanceof FndLoginDialog && w.isShowing())
                return (FndLoginDialog)w;
        return null;
    }

    static void press(Container c, String text) {
        // Looks only at the direct children of c, not inside nested containers, and clicks each
        // match.
        for (Component child : c.getComponents())
            if (child instanceof AbstractButton && text.equals(((AbstractButton)child).getText()))
                ((AbstractButton)child).doClick();
    }

    @Test
    void serverConnectionAndLoginDialog() throws Exception {
        Deque<String[]> answers = new ArrayDeque<>();
        // One queued answer with USER, PASSWORD and url(); a second showing finds the deque empty
        // and cancels.
        answers.add(new String[] {USER, PASSWORD, url()});
        AtomicInteger shown = new AtomicInteger();
        Thread person = person(answers, shown);
        try {
            FndServerConnection good = new FndServerConnection();
            good.setConnectionString(url());
            good.setCredentials(USER, PASSWORD);
            assertTrue(good.connect());
            assertEquals(USER, good.currentUser.findValue("IDENTITY"));
            // connect() leaves its Server in FndClientAccessHandler's thread-local, which the
            // finally block removes again.
            assertSame(good.srv, FndClientAccessHandler.threadLocal.get());
            // Correct credentials on the first try must not open the dialog.
            assertEquals(0, shown.get());

            // bad credentials: the dialog opens, and what is typed there is used for the next try
            FndServerConnection conn = new FndServerConnection();
            // e401 always answers 401, so these credentials fail and only the dialog's answer,
            // which points at url(), can succeed.
            conn.setConnectionString(web("e401"));
            conn.setCredentials("bob", "wrong");
            assertTrue(conn.connect());
            assertEquals(USER, conn.currentUser.findValue("IDENTITY"));
            assertEquals(1, shown.get());

            FndServerConnection cancel = new FndServerConnection();
            cancel.setConnectionString(web("e401"));
            // No credentials and no answer left: the dialog is cancelled, connect returns false,
            // and the count reaches 2.
            assertFalse(cancel.connect());
            assertEquals(2, shown.get());
        }
        finally {
            person.interrupt();
            // Keeps the Server stored by connect from leaking into later tests on this thread.
            FndClientAccessHandler.threadLocal.remove();
        }
    }

    @Test
    void loginDialogMainShowsTheFields() throws Exception {
        // The loop below waits up to 100 × 50 ms, 5 s, for the dialog shown by main to appear.
        FndLoginDialog.main(new String[0]);
        FndLoginDialog d = null;
        for (int i = 0; i < 100 && d == null; i++) {
            Thread.sleep(50);
            d = showing();
        }
        assertNotNull(d);
        try {
            Container pane = d.getContentPane();
            // Child bounds are relative to the content pane, so a rectangle of the pane's size at
            // 0,0 must contain each one, meaning no field is cut off.
            for (Component c : pane.getComponents())
                assertTrue(new Rectangle(pane.getSize()).contains(c.getBounds()), pane.getSize() + " " + c);
        }
        finally {
            // Disposed on the event thread even when the check fails, so the window does not
            // outlive the test.
            SwingUtilities.invokeAndWait(d::dispose);
        }
    }

    @Test
    void connectionStringsFailoverAndRetries() throws Exception {
        Server srv = server();
        // Semicolon-separated list whose first entry refuses connections, so the call must move on
        // to url().
        srv.setConnectionString(deadUrl() + ";" + url());
        assertEquals(USER, identify(srv));
        // the negotiation call, which has no retries, moved on too
        assertTrue(srv.negotiatedCapabilities.contains(ApplicationCapability.LPTEXT));

        // the byte path (FndClientAccessHandler's) retries retryCount times, other errors not at all
        Server retrying = new Server(RetryStrategy.AUTO, 2);
        hits.clear();
        retrying.setConnectionString(web("e500"));
        assertEquals(ErrorType.COMM_EX, assertThrows(APException.class,
            () -> retrying.invoke("I", "O", new byte[0], BodyType.BUF, null, null)).getErrorType());
        assertEquals(3, count("/e500/gw/I/O"));
        retrying.setConnectionString(web("e418"));
        assertEquals(ErrorType.UNKNOWN_EX, assertThrows(APException.class,
            () -> retrying.invoke("I", "O", new byte[0], BodyType.BUF, null, null)).getErrorType());
        // hits is not cleared between the two calls; the distinct path prefixes keep the counts
        // apart.
        assertEquals(1, count("/e418/gw/I/O"));

        // A Server with no connection string fails with this exact message.
        assertEquals("Missing connection string", assertThrows(APException.class, () -> identify(new Server())).getMessage());
    }

    @Test
    void callRoutingAndFailedNegotiation() throws Exception {
        Server srv = new Server();
        srv.setCredentials(USER, PASSWORD);
        srv.getCallRouter().getRoutings().addRoute("ClientApplication", url());
        // Only the interface ClientApplication is routed, to url(); srv itself has no connection
        // string.
        srv.getCallRouter().setEnabled(true);
        // the negotiation call names no interface, so it finds no route and no connection string:
        // it fails, and the call goes through without LPTEXT
        assertEquals(USER, identify(srv));
        assertTrue(srv.negotiatedCapabilities.isEmpty());
        srv.getCallRouter().setEnabled(false);
        // With routing off the same call has no address at all and fails like a Server without a
        // connection string.
        assertEquals("Missing connection string", assertThrows(APException.class, () -> identify(srv)).getMessage());
    }

    @Test
    void httpReplies() throws Exception {
        Server srv = server();
        srv.setConnectionString(web("hop3"));
        // hop3 takes three redirects and succeeds while hop4 takes four and fails, so three
        // redirects are allowed and four are not.
        assertEquals(USER, identify(srv));
        srv.setConnectionString(web("hop4"));
        APException e = assertThrows(APException.class, () -> identify(srv));
        assertEquals("Too many server redirects.", e.getMessage());
        assertEquals(ErrorType.COMM_EX, e.getErrorType());

        srv.setConnectionString(web("e403"));
        // A 403 maps to SECURITY_EX, whereas 404 and 500 below map to COMM_EX.
        assertEquals(ErrorType.SECURITY_EX, assertThrows(APException.class, () -> identify(srv)).getErrorType());
        for (String code : new String[] {"e404", "e500"}) {
            srv.setConnectionString(web(code));
            e = assertThrows(APException.class, () -> identify(srv));
            assertEquals(ErrorType.COMM_EX, e.getErrorType());
            // The message ends with the decoded Error-Message header, so the client Base64-decodes
            // that header into the exception text.
            assertTrue(e.getMessage().endsWith("boom " + code), e.getMessage());
        }
    }

    @Test
    void compressionAndCapabilities(@TempDir Path dir) throws Exception {
        // Cleared right after server(), so only that Server sees the setting; useCompression
        // reports it as off.
        System.setProperty("ifs.fnd.ap.compression", "false");
        Server srv;
        try {
            srv = server();
        }
        finally {
            System.clearProperty("ifs.fnd.ap.compression");
        }
        assertFalse(srv.useCompression());
        assertEquals(USER, identify(srv));
        // Turning compression on afterwards must still give a working call.
        srv.setUseCompression(true);
        assertEquals(USER, identify(srv));

        // LPTEXT is negotiated once, on the first call, and the bodies then carry length prefixes
        Server lp = server();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        lp.setDebugOut(log);
        // Debug output goes to log so the negotiation messages can be counted.
        lp.setDebugMode(true);
        assertEquals(USER, identify(lp));
        assertEquals(USER, identify(lp));
        // split with limit -1 keeps trailing empty parts, so parts minus one equals the
        // occurrences: one negotiation over two calls.
        assertEquals(1, log.toString().split("negotiate client capabilities", -1).length - 1);
        assertTrue(lp.negotiatedCapabilities.contains(ApplicationCapability.LPTEXT));
        // x=1 has three characters, so its length-prefixed form is #3:x=1.
        assertTrue(new String(lp.getLastRequestBody(), UTF_8).contains("#3:x=1"));

        System.setProperty("ifs.fnd.ap.dumprawdata", "true");
        System.setProperty("ifs.fnd.ap.dumprawdata.dir", dir.toString());
        try {
            Server dump = server();
            // Cleared before the call yet dumping still happens, which shows the setting is taken
            // when the Server is created.
            System.clearProperty("ifs.fnd.ap.dumprawdata");
            assertEquals(USER, identify(dump));
        }
        finally {
            System.clearProperty("ifs.fnd.ap.dumprawdata");
            System.clearProperty("ifs.fnd.ap.dumprawdata.dir");
        }
        // The dump directory gets one file per part, e.g. request_header and response_body.
        assertTrue(Files.readString(dir.resolve("request_header")).contains("FND_CONTEXT"));
        assertTrue(Files.readString(dir.resolve("response_body")).contains(USER));
    }
}
