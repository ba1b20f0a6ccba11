/*
 * Drives ifs.fnd.ap calls over HTTP against the local gateway that StandInSupport starts once for
 * the class, logged in as alice, and checks both what the client sends and what it reads back.
 * Each test builds its own Server with server(), so debug mode, trace, listeners and statistics
 * stay within one test. The database behind the gateway is shared by all tests of the class, so a
 * row removed by one test is gone for the others. The helpers build a USER record with a NOTE,
 * parse header texts back into buffers, and wrap CUSTOMER_API.REMOVE__ in a PlsqlCommand bound to
 * one OBJID. A test that sets a system property or the thread's Server clears it in a finally
 * block.
 */
package ifs.fnd.ap;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import ifs.fnd.buffer.Buffer;
import ifs.fnd.buffer.Item;
import ifs.fnd.buffer.StandardBuffer;
import ifs.fnd.buffer.StandardBufferFormatter;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndQueryRecord;
import ifs.fnd.service.IfsConstants;
import ifs.fnd.service.ReauthenticationRequest;
import ifs.fnd.service.ReauthenticationResponse;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * Server calls end to end against the gateway stand-in: records, buffers and bytes, client
 * access handlers, request context, diagnostics, server errors and manual decisions.
 */
class ServerCallsTest extends StandInSupport {
    /**
     * The gateway answers this operation by sending the request record back with an IDENTITY
     * attribute added, which the tests compare with the user the call ran as.
     */
    static final String IFACE = "ClientApplication", IDENTIFY = "IdentifyCurrentUser";

    /** A client access handler as an application writes one: a view in, a view out. */
    static final class IdentityHandler extends FndClientAccessHandler {
        IdentityHandler() {
            super(IFACE);
        }

        void identify(FndAbstractRecord in, FndAbstractRecord out) throws Exception {
            // invoke takes the Server saved on the current thread; with none saved it throws
            // IllegalStateException, which clientAccessHandlerCallsThroughTheThreadsServer checks.
            invoke(IDENTIFY, in, out);
        }
    }

    /**
     * NOTE comes back as it was sent, so each test can tell which of its calls a reply belongs to.
     */
    static Record user(String note) {
        Record r = new Record("USER");
        r.add("NOTE", note);
        return r;
    }

    /**
     * Turns header text such as getLastRequestHeader() into a buffer, so that items can be found
     * by slash paths like FND_CONTEXT/RUN_AS.
     */
    static Buffer parse(String text) throws Exception {
        Buffer buf = new StandardBuffer();
        new StandardBufferFormatter().parse(text, buf);
        return buf;
    }

    /** Asserts the simple values at the given paths, as path, value pairs. */
    static void assertItems(Buffer buf, String... pathsAndValues) {
        // Expects an even count of arguments, because an odd count makes the last step read past
        // the array. A path that finds no item gives null from findItem, so the test fails with a
        // NullPointerException rather than an assertion message.
        for (int i = 0; i < pathsAndValues.length; i += 2)
            assertEquals(pathsAndValues[i + 1], buf.findItem(pathsAndValues[i]).getString(), pathsAndValues[i]);
    }

    /**
     * Builds the command without running it: the batch test adds such commands to a collection,
     * while remove() runs one at once. The decision key asked for it ends in the bound OBJID, for
     * example CUSTOMER_API.REMOVE__:1.
     */
    static PlsqlCommand removal(Server srv, String objid) {
        PlsqlCommand cmd = new PlsqlCommand(srv, "CUSTOMER_API.REMOVE__(NULL, :OBJID, '1', 'DO')");
        cmd.getBindVariables().add("OBJID", objid);
        return cmd;
    }

    static void remove(Server srv, String objid) throws APException {
        removal(srv, objid).execute();
    }

    /**
     * Runs a call of its own, so afterwards getLastRequestHeader() is the header of this query
     * rather than of any earlier call.
     */
    static List<Object> objids(Server srv) throws APException {
        List<Object> ids = new ArrayList<>();
        RecordCollection rows = srv.invokePLSQL("SELECT OBJID FROM CUSTOMER");
        for (int i = 0; i < rows.size(); i++)
            ids.add(rows.get(i).findValue("OBJID"));
        return ids;
    }

    @Test
    void invokesWithRecordBufferAndBytes() throws Exception {
        Server srv = server();
        Record rec = srv.invoke(IFACE, IDENTIFY, user("r"));
        assertEquals("alice", rec.findValue("IDENTITY"));
        assertEquals("r", rec.findValue("NOTE"));

        // The Buffer form gives back the raw reply buffer, so values are found under USER/DATA
        // instead of being read as record attributes.
        Buffer buf = srv.invoke(IFACE, IDENTIFY, user("b").formatToBuffer());
        assertItems(buf, "USER/DATA/IDENTITY", "alice", "USER/DATA/NOTE", "b");

        // The byte form takes the serialized buffer string and names its BodyType. After the call
        // BUF is also the Server's body type, which the last assertion checks.
        byte[] bytes = srv.invoke(IFACE, IDENTIFY, user("y").formatToBufferString().getBytes(UTF_8), BodyType.BUF, null, null);
        Record fromBytes = new Record();
        fromBytes.loadFromBufferString(new String(bytes, UTF_8));
        assertEquals("alice", fromBytes.findValue("IDENTITY"));
        assertEquals("y", fromBytes.findValue("NOTE"));
        assertSame(BodyType.BUF, srv.getBodyType());
    }

    @Test
    void otherSerializationModeFillsUnchangedValuesFromTheRequest() throws Exception {
        Server srv = server();
        // Set after server() was built and still in effect for the calls below. NOTE returns with
        // the type and value it was sent with, so the reply marks it unchanged.
        System.setProperty("ifs.fnd.ap.serialization_mode", "CHANGED");
        try {
            Record rec = srv.invoke(IFACE, IDENTIFY, user("same"));
            // Record form: the unchanged NOTE is filled in from the request record, so the caller
            // still sees "same".
            assertEquals("same", rec.findValue("NOTE"));
            assertEquals("alice", rec.findValue("IDENTITY"));

            Buffer buf = srv.invoke(IFACE, IDENTIFY, user("same").formatToBuffer());
            assertTrue(buf.findItem("USER/DATA/NOTE").isValueUnchanged());
            // Loading the marked buffer into a new Record fails, because there is no request
            // record to take the unchanged value from.
            APException e = assertThrows(APException.class, () -> new Record().loadFromBuffer(buf));
            assertSame(ErrorType.EXCEPTION_EX, e.getErrorType());
            assertEquals("Unable to find value for unchanged attribute value [missing source record].", e.getMessage());
        } finally {
            // Cleared so that the CHANGED mode does not carry over into other tests in the same
            // JVM.
            System.clearProperty("ifs.fnd.ap.serialization_mode");
        }
    }

    @Test
    void clientAccessHandlerCallsThroughTheThreadsServer() throws Exception {
        FndQueryRecord in = new FndQueryRecord("USER"), out = new FndQueryRecord("USER");
        in.getRecord().add("NOTE", "n");
        // Removes any Server that an earlier test left on this thread, so the first call below has
        // to fail.
        FndClientAccessHandler.threadLocal.remove();
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> new IdentityHandler().identify(in, out));
        assertTrue(e.getMessage().startsWith("No Server object found in current thread."));

        server().saveToThread();
        try {
            new IdentityHandler().identify(in, out);
        } finally {
            // Cleared in finally, so that a failing call does not leave this Server on the test
            // thread.
            FndClientAccessHandler.threadLocal.remove();
        }
        assertEquals("alice", out.getRecord().findValue("IDENTITY"));
        assertEquals("n", out.getRecord().findValue("NOTE"));
    }

    @Test
    void requestContextGoesInTheHeaderAndTheReplyLandsInIt() throws Exception {
        Server srv = server();
        RequestContext rc = new RequestContext("SALES");
        rc.getContextParameters().setParam("COMPANY", "10");
        rc.setRequestId("R-1");
        // Both setters are used: the header below shows the Locale as LOCALE en-US and the string
        // as LANGUAGE sv.
        srv.setLocale(Locale.US);
        srv.setLocale("sv");
        srv.setRunAs("bob");
        srv.setClientId("C-9");
        srv.setClientStatistics(true);
        srv.setInteractiveMode(false);
        srv.setSqlTrace(true);
        srv.setDebugMode(true);
        // The stand-in sends back the APP_CONTEXT and DOMAIN it got: the context is changed while
        // the call is under way (at the debug line logged after the header), so what it holds
        // afterwards comes from the reply.
        String sent = "Request context; domain: SALES" + System.lineSeparator();
        // Only flush is overridden, so the context is changed when the Server flushes its debug
        // stream, not on every write.
        ByteArrayOutputStream log = new ByteArrayOutputStream() {
            @Override
            public void flush() {
                if (toString(UTF_8).endsWith(sent)) {
                    rc.setDomain("LOCAL");
                    rc.getContextParameters().setParam("COMPANY", "local");
                }
            }
        };
        srv.setDebugOut(log);

        // The logged URL has no query string, yet the workspace parameter arrives as
        // APP_CONTEXT/WORKSPACE. IDENTITY is bob because RUN_AS takes precedence over the
        // logged-in user.
        Record rec = srv.invoke(IFACE, IDENTIFY, user("c"), rc, url() + "?workspace=WS1");
        assertEquals("bob", rec.findValue("IDENTITY"));
        assertTrue(log.toString(UTF_8).contains("Calling ClientApplication.IdentifyCurrentUser @ " + url() + System.lineSeparator()));
        assertItems(parse(srv.getLastRequestHeader()), "FND_CONTEXT/RUN_AS", "bob", "FND_CONTEXT/DOMAIN", "SALES",
            "FND_CONTEXT/LANGUAGE", "sv", "FND_CONTEXT/LOCALE", "en-US", "FND_CONTEXT/INTERACTIVE_MODE", "FALSE",
            "FND_CONTEXT/SQL_TRACE", "TRUE", "FND_CONTEXT/CLIENT_ID", "C-9", "FND_CONTEXT/CLIENT_STATISTICS", "TRUE",
            "FND_CONTEXT/CLIENT_TRACING", "FALSE", "FND_CONTEXT/REQUEST_ID", "R-1",
            "APP_CONTEXT/COMPANY", "10", "APP_CONTEXT/WORKSPACE", "WS1");
        // SALES and 10 are back although flush set LOCAL and local during the call, so the DOMAIN
        // and APP_CONTEXT of the reply were written into the context afterwards.
        assertEquals("SALES", rc.getDomain());
        assertEquals("10", rc.getContextParameters().getParam("COMPANY"));
        // WORKSPACE was never set on the context directly: it enters the context parameters from
        // the reply.
        assertEquals("WS1", rc.getContextParameters().getParam("WORKSPACE"));
    }

    @Test
    void debugTraceStatisticsAndMessages() throws Exception {
        Server srv = server();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        srv.setDebugMode(true);
        srv.setDebugOut(log);
        srv.getTrace().setEnabled(true);
        // Enabling the DB_ACCESS category sends DEBUG/DB_ACCESS TRUE in the header. Categories
        // that were never enabled, such as CALL_SEQUENCE, are left out entirely.
        srv.getTrace().setCategory(TraceCategory.DB_ACCESS, true);
        // Non-interactive, as in serverErrorsMapToExceptions. The decision test keeps the default
        // mode and gets a manual decision for the same kind of removal.
        srv.setInteractiveMode(false);
        remove(srv, "3");

        String header = srv.getLastRequestHeader();
        Buffer debug = parse(header).findItem("FND_CONTEXT/DEBUG").getBuffer();
        assertEquals("TRUE", debug.findItem("DB_ACCESS").getString());
        assertNull(debug.findItem("CALL_SEQUENCE"));
        assertTrue(log.toString(UTF_8).contains("\tAP.Server\tCalling AccessPlsql.Invoke @ " + url()));
        assertTrue(srv.getTrace().getLastOutput().startsWith("AccessPlsql.Invoke called by alice\n"));
        assertTrue(srv.getTrace().getLastOutput().contains("\nSQL: DELETE FROM \"CUSTOMER_TAB\""));

        Statistics st = srv.getStatistics();
        assertEquals(1, st.getInvokeCount());
        // Two executes and one fetch are the counters that the reply reported for this single
        // REMOVE__ call.
        assertEquals(2, st.getLastInvokeDbExecuteCount());
        assertEquals(1, st.getLastInvokeDbFetchCount());
        // Bytes sent are counted as the UTF-8 length of the request header plus the length of the
        // body as last sent.
        assertEquals(header.getBytes(UTF_8).length + srv.getLastRequestBody().length, st.getLastInvokeBytesSent());
        long received = srv.getLastResponseHeader().getBytes(UTF_8).length + srv.getLastResponseBody().length;
        assertEquals(received, st.getLastInvokeBytesReceived());
        assertSame(Performance.OK, st.getLastInvokePerfEval());
        String message = "CUSTOMER_API.REMOVE__: removed the CUSTOMER_TAB row with OBJID 3";
        assertArrayEquals(new String[] {message}, srv.getMessages());
        // getAllMessages ends each message with IfsConstants.LINE_SEPARATOR, including the last
        // one.
        assertEquals(message + IfsConstants.LINE_SEPARATOR, srv.getAllMessages());

        srv.invoke(IFACE, IDENTIFY, user("s"));
        assertEquals(2, st.getInvokeCount());
        // getBytesReceived is the total over both calls: the first call's count plus the second
        // call's.
        assertEquals(received + st.getLastInvokeBytesReceived(), st.getBytesReceived());
        assertSame(Performance.EXCELLENT, st.getLastInvokePerfEval());
        // Messages belong to the last call only, so the identify call leaves none.
        assertEquals(0, srv.getMessages().length);
    }

    @Test
    void serverErrorsMapToExceptions() throws Exception {
        Server srv = server();
        srv.setInteractiveMode(false);
        // OBJID 99 matches no row, which gives an application error with subtype RECORD_REMOVED
        // and no EXTRAINFO in the error header.
        APException app = assertThrows(APException.class, () -> remove(srv, "99"));
        assertSame(ErrorType.APPLICATION_EX, app.getErrorType());
        assertEquals("RECORD_REMOVED", app.getSubtype());
        assertNull(app.getHeaderBuffer().findItem("ERROR/EXTRAINFO"));

        // An unbound :NAME gives a ValidationException whose extra info names the variable.
        ValidationException ve = assertThrows(ValidationException.class, () -> srv.invokePLSQL("SELECT * FROM CUSTOMER WHERE NAME = :NAME"));
        assertEquals("NAME", ve.getExtraInfo());
        // For an unknown view the extra info is the failing statement itself.
        DatabaseException de = assertThrows(DatabaseException.class, () -> srv.invokePLSQL("SELECT * FROM NO_SUCH_VIEW"));
        assertEquals("SELECT * FROM NO_SUCH_VIEW", de.getExtraInfo());
        APException sys = assertThrows(APException.class, () -> srv.invoke(IFACE, "NoSuchOperation", user("x")));
        assertSame(ErrorType.EXCEPTION_EX, sys.getErrorType());
        assertEquals("UNSUPPORTED_OPERATION", sys.getSubtype());
    }

    @Test
    void manualDecisionsAreAnsweredAndSentOnce() throws Exception {
        Server srv = server();
        srv.setDebugMode(true);
        srv.setDebugOut(OutputStream.nullOutputStream());
        // With no listener the decision goes unanswered, and the call fails carrying the decision
        // that was asked.
        ManualDecisionException none = assertThrows(ManualDecisionException.class, () -> remove(srv, "1"));
        ManualDecision asked = none.getDecisions().iterator().next();
        assertSame(ManualDecisionQuestionType.YES_NO, asked.getQuestionType());
        assertEquals("CUSTOMER_API.REMOVE__:1", asked.getDecisionKey());
        assertFalse(asked.isAnswered());

        List<ManualDecision> seen = new ArrayList<>();
        // Kept in an array so that the lambda always reads the current answer, which the test
        // changes between rounds.
        ManualDecisionAnswer[] answer = {ManualDecisionAnswer.CANCEL};
        srv.addManualDecisionListener(d -> {
            seen.add(d);
            d.setAnswer(answer[0]);
        });
        // the cancel answer ends the round: no second request, and the call fails
        assertThrows(ManualDecisionException.class, () -> remove(srv, "1"));
        assertEquals(1, seen.size());
        // Two invokes, the first failing call and this one: CANCEL sends no second request.
        assertEquals(2, srv.getStatistics().getInvokeCount());

        answer[0] = ManualDecisionAnswer.NO_TO_ALL;
        // NO_TO_ALL also ends the call, but as an APException whose message reports that answer.
        APException refused = assertThrows(APException.class, () -> remove(srv, "1"));
        assertTrue(refused.getMessage().endsWith("was answered NOTOALL"), refused.getMessage());

        answer[0] = ManualDecisionAnswer.YES;
        // YES resends the call with the answer. The listener is asked once per round, so three
        // rounds give three entries in seen.
        remove(srv, "1");
        assertEquals(3, seen.size());
        Item sentAnswer = parse(srv.getLastRequestHeader()).findItem("FND_CONTEXT/DECISION").getBuffer().getItem(0);
        // The sent item is named by the decision id, then ^, then the decision key.
        assertEquals(seen.get(2).getDecisionId() + "^CUSTOMER_API.REMOVE__:1", sentAnswer.getName());
        assertItems(sentAnswer.getBuffer(), "ANSWER", "YES");

        // one YES_TO_ALL answers both removals of a batch: the second decision is not asked
        answer[0] = ManualDecisionAnswer.YES_TO_ALL;
        // Adds a second removable row, whose OBJID is read back because the test cannot know it in
        // advance.
        new PlsqlCommand(srv, "INSERT INTO CUSTOMER_TAB (CUSTOMER_ID, NAME) VALUES ('C004', 'Delta')").execute();
        String added = (String)srv.invokePLSQL("SELECT OBJID FROM CUSTOMER WHERE CUSTOMER_ID = 'C004'").get(0).findValue("OBJID");
        PlsqlCommandCollection batch = new PlsqlCommandCollection(srv);
        batch.add(removal(srv, "2"));
        batch.add(removal(srv, added));
        batch.execute();
        // Only one more entry for the whole batch: the YES_TO_ALL answer, with key *, covers both
        // removals.
        assertEquals(4, seen.size());
        assertEquals("*", seen.get(3).getDecisionKey());
        Buffer sent = parse(srv.getLastRequestHeader()).findItem("FND_CONTEXT/DECISION").getBuffer();
        assertEquals(1, sent.countItems());
        List<Object> left = objids(srv);
        // The query after the batch carries no DECISION item, so an answer is sent with one round
        // only.
        assertNull(parse(srv.getLastRequestHeader()).findItem("FND_CONTEXT/DECISION"));
        assertFalse(left.contains("1") || left.contains("2") || left.contains(added), left.toString());
    }

    @Test
    void manualDecisionFormatsAndParsesItsItem() throws Exception {
        ManualDecision d = new ManualDecision(ManualDecisionQuestionType.REAUTHENTICATE, ManualDecisionAnswer.CONTINUE,
            ManualDecisionAnswer.CANCEL, ManualDecisionAnswer.REAUTHENTICATE, "Sign in again", "Approve", "id^7");
        d.setReauthenticationRequest(new ReauthenticationRequest("bob"));
        d.setReauthenticationResponse(new ReauthenticationResponse("bob", "pw"));
        ManualDecisionCollection decisions = new ManualDecisionCollection();
        decisions.add(d);
        Buffer header = new StandardBuffer();
        // formatToItem gives an item named DECISION, which is how parseItem finds it again below.
        header.addItem(decisions.formatToItem());

        ManualDecisionCollection back = new ManualDecisionCollection();
        // Goes through text and back, so the check covers formatting and parsing, not just copying
        // the object.
        back.parseItem(parse(new StandardBufferFormatter().format(header)).findItem("DECISION"));
        ManualDecision p = back.iterator().next();
        // Equal toString output shows that question type, the answers and the texts survive the
        // round trip. The identity and password asserts below cover the reauthentication parts.
        assertEquals(d.toString(), p.toString());
        assertEquals("id^7", p.getDecisionId());
        assertEquals("bob", p.getReauthenticationRequest().getIdentity());
        assertEquals("bob", p.getReauthenticationResponse().getIdentity());
        assertEquals("pw", p.getReauthenticationResponse().getPassword());
    }
}
