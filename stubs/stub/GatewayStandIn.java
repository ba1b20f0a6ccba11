/*
 * Stand-in for the application server's client gateway, not the real one. It speaks the
 * gateway protocol that ifs.fnd.ap.IfsClientGatewayProxy and ifs.fnd.ap.Server implement on
 * the client side, on 127.0.0.1 only, and does the work on an embedded H2 database (see
 * PlsqlEngine and demo.sql). It serves what the library calls: AccessPlsql.Invoke,
 * ClientApplication.IdentifyCurrentUser and the empty capability-negotiation call.
 *
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stub.GatewayStandIn
 *        -Dexec.args="--port 8080 --user alice --password secret"
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import ifs.fnd.ap.Record;
import ifs.fnd.ap.RecordAttribute;
import ifs.fnd.base.capability.ApplicationCapability;
import ifs.fnd.base.capability.ApplicationCapabilityUtil;
import ifs.fnd.buffer.*;
import ifs.fnd.capability.CapabilitySet;

import static ifs.fnd.base.capability.ApplicationCapability.LPTEXT;
import static ifs.fnd.base.capability.ApplicationCapability.NEGOTIATE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class GatewayStandIn {
    private static final AtomicInteger DATABASES = new AtomicInteger();
    private static final String CAPABILITIES = "X-Ifs-Capabilities";

    private final HttpServer http;
    private final PlsqlEngine engine;
    private final String user, password;

    private GatewayStandIn(HttpServer http, PlsqlEngine engine, String user, String password) {
        this.http = http;
        this.engine = engine;
        this.user = user;
        this.password = password;
    }

    /**
     * Starts a stand-in on 127.0.0.1 with a fresh demo database.
     *
     * @param port the port, 0 for a free one
     * @param user the user that Basic authentication asks for, null for no authentication
     */
    public static GatewayStandIn start(int port, String user, String password) throws IOException {
        PlsqlEngine engine;
        try {
            engine = new PlsqlEngine("gateway-stand-in-" + DATABASES.incrementAndGet());
        } catch (Exception e) {
            throw new IOException("Cannot open the stand-in's H2 database: " + e.getMessage(), e);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        GatewayStandIn gateway = new GatewayStandIn(http, engine, user, password);
        http.createContext("/", gateway::handle);
        http.start();
        return gateway;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        engine.close();
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2)
            options.put(args[i], args[i + 1]);
        if (args.length % 2 != 0 || !Set.of("--port", "--user", "--password").containsAll(options.keySet())) {
            System.err.println("usage: GatewayStandIn [--port N] [--user U --password P]");
            System.exit(2);
        }
        String user = options.get("--user");
        GatewayStandIn gateway = start(Integer.parseInt(options.getOrDefault("--port", "8080")), user, options.get("--password"));
        Runtime.getRuntime().addShutdownHook(new Thread(gateway::stop));
        System.out.println("Gateway stand-in (not the real application server) listening on http://127.0.0.1:"
            + gateway.getPort() + (user == null ? " without authentication" : " for user " + user));
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] raw = ex.getRequestBody().readAllBytes();
            String[] path = Arrays.stream(ex.getRequestURI().getPath().split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
            if (!"POST".equals(ex.getRequestMethod()) || path.length != 2 && path.length != 4) {
                fail(ex, path.length == 2 || path.length == 4 ? 405 : 404, "The gateway takes POST requests to /<app>/<gateway>[/<interface>/<operation>]");
                return;
            }
            String caller = caller(ex.getRequestHeaders().getFirst("Authorization"));
            if (user != null && caller == null) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"gateway stand-in\"");
                ex.sendResponseHeaders(401, -1);
                return;
            }
            String hex = ex.getRequestHeaders().getFirst(CAPABILITIES);
            CapabilitySet<ApplicationCapability> caps = hex == null ? CapabilitySet.noneOf(ApplicationCapability.class)
                : ApplicationCapabilityUtil.fromHexString(hex);
            if (caps.contains(NEGOTIATE)) // what both sides support: the stand-in supports LPTEXT
                ex.getResponseHeaders().set(CAPABILITIES, ApplicationCapabilityUtil.toHexString(
                    caps.contains(LPTEXT) ? CapabilitySet.of(LPTEXT) : CapabilitySet.noneOf(ApplicationCapability.class)));
            byte[] header = new byte[0], body = new byte[0];
            if (path.length == 4) {
                String encoding = ex.getRequestHeaders().getFirst("Content-Encoding");
                if ("gzip".equalsIgnoreCase(encoding) || "x-gzip".equalsIgnoreCase(encoding))
                    raw = new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes();
                String size = String.valueOf(ex.getRequestHeaders().getFirst("Request-Header-Length")).trim();
                int length = size.matches("\\d{1,9}") ? Integer.parseInt(size) : -1;
                if (length < 0 || length > raw.length) {
                    fail(ex, 400, "Missing or wrong Request-Header-Length");
                    return;
                }
                String[] reply = call(path[2], path[3], new String(raw, 0, length, StandardCharsets.UTF_8),
                    new String(raw, length, raw.length - length, StandardCharsets.UTF_8), caps.contains(LPTEXT), caller);
                header = reply[0].getBytes(StandardCharsets.UTF_8);
                body = reply[1].getBytes(StandardCharsets.UTF_8);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
            boolean gzip = accept != null && accept.toLowerCase().contains("gzip");
            if (gzip)
                ex.getResponseHeaders().set("Content-Encoding", "gzip");
            try (OutputStream sink = gzip ? new GZIPOutputStream(out) : out) {
                sink.write(header);
                sink.write(body);
            }
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.getResponseHeaders().set("Response-Header-Length", Integer.toString(header.length));
            ex.sendResponseHeaders(200, out.size() == 0 ? -1 : out.size());
            out.writeTo(ex.getResponseBody());
        } catch (RuntimeException | IOException e) {
            fail(ex, 500, "Gateway stand-in failure: " + e);
        } finally {
            ex.close();
        }
    }

    private static void fail(HttpExchange ex, int status, String message) throws IOException {
        if (ex.getResponseCode() != -1)
            return;
        ex.getResponseHeaders().set("Error-Message", Base64.getEncoder().encodeToString(message.getBytes(StandardCharsets.UTF_8)));
        ex.sendResponseHeaders(status, -1);
    }

    /** The user of a Basic Authorization header, or null; with a user set, only that user and password. */
    private String caller(String authorization) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6))
            return null;
        String pair;
        try {
            pair = new String(Base64.getMimeDecoder().decode(authorization.substring(6).trim()), StandardCharsets.ISO_8859_1);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = pair.indexOf(':');
        String name = colon < 0 ? pair : pair.substring(0, colon);
        if (user == null)
            return name;
        return user.equals(name) && colon >= 0 && Objects.equals(password, pair.substring(colon + 1)) ? name : null;
    }

    // ---------------------------------------------------------------- one gateway call

    /** Carries out interface.operation and returns the reply header and body texts. */
    private String[] call(String iface, String operation, String headerText, String bodyText, boolean lengthPrefix, String caller) {
        Buffer request = new StandardBuffer(), reply = new StandardBuffer(), fnd = new StandardBuffer();
        Buffer context = new StandardBuffer();
        PlsqlEngine.Call call = new PlsqlEngine.Call(context);
        StandardBufferFormatter bodyFormat = new StandardBufferFormatter();
        bodyFormat.setLengthPrefixSupported(lengthPrefix);
        String body = "";
        PlsqlEngine.Fault fault = null;
        try {
            try {
                new StandardBufferFormatter().parse(headerText, request);
            } catch (Exception e) {
                throw new PlsqlEngine.Fault(PlsqlEngine.SYS, "BAD_REQUEST", "Unreadable request header: " + e.getMessage(), null);
            }
            Item ctx = request.findItem("FND_CONTEXT");
            context = ctx != null && ctx.getBuffer() != null ? ctx.getBuffer() : context;
            call = new PlsqlEngine.Call(context);
            String runAs = string(context, "RUN_AS"), identity = runAs != null ? runAs : caller != null ? caller : "ANONYMOUS";
            String bodyType = string(request, "BODY_TYPE");
            call.trace.add(iface + "." + operation + " called by " + identity);
            if (bodyType != null && !bodyType.equalsIgnoreCase("BUF"))
                throw new PlsqlEngine.Fault(PlsqlEngine.SYS, "UNSUPPORTED_BODY_TYPE", "The stand-in reads BUF bodies only, not " + bodyType, null);
            Buffer in = new StandardBuffer();
            Record rec = new Record();
            try {
                bodyFormat.parse(bodyText, in);
                rec.loadFromBuffer(in);
            } catch (Exception e) {
                throw new PlsqlEngine.Fault(PlsqlEngine.SYS, "BAD_REQUEST", "Unreadable request body: " + e.getMessage(), null);
            }
            if (iface.equals("AccessPlsql") && operation.equals("Invoke"))
                engine.invoke(call, rec);
            else if (iface.equals("ClientApplication") && operation.equals("IdentifyCurrentUser"))
                rec.getAttributes().add(new RecordAttribute("IDENTITY", identity));
            else
                throw new PlsqlEngine.Fault(PlsqlEngine.SYS, "UNSUPPORTED_OPERATION",
                    "The gateway stand-in does not serve " + iface + "." + operation, null);
            rec.setQueried();
            Buffer out = rec.formatToBuffer();
            if (!"ALL".equals(string(context, "SERIALIZATION_MODE")))
                markUnchanged(in, out);
            body = bodyFormat.format(out);
        } catch (PlsqlEngine.Fault f) {
            fault = f;
        } catch (Exception e) {
            fault = new PlsqlEngine.Fault(PlsqlEngine.SYS, e.getClass().getSimpleName(), String.valueOf(e.getMessage()), null);
        }
        reply.addItem("STATUS", fault == null ? "DONE" : "ERROR");
        reply.addItem("BODY_TYPE", "BUF");
        Item appContext = request.findItem("APP_CONTEXT");
        if (appContext != null)
            reply.addItem(appContext);
        Item domain = context.findItem("DOMAIN");
        if (domain != null)
            fnd.addItem(domain);
        fnd.addItem("COUNTERS", buffer("SQL_STATEMENT", Long.toString(call.statements), "SQL_FETCH", Long.toString(call.fetches), "CORBA_CALL", "0"));
        Buffer info = new StandardBuffer();
        for (String message : fault == null ? call.info : List.<String>of())
            info.addItem("INFO", message);
        fnd.addItem("USER_INFO", info);
        if (context.findItem("DEBUG") != null)
            fnd.addItem("DEBUG", buffer("OUTPUT", String.join("\n", call.trace)));
        if (fault != null && fault.category.equals(PlsqlEngine.DECISION)) {
            Buffer decisions = new StandardBuffer();
            call.decisions.forEach(decisions::addItem);
            fnd.addItem("DECISION", decisions);
        }
        reply.addItem("FND_CONTEXT", fnd);
        if (fault != null) {
            Buffer error = buffer("MESSAGE", fault.getMessage(), "CATEGORY", fault.category, "NAME", fault.name);
            if (fault.extraInfo != null)
                error.addItem("EXTRAINFO", fault.extraInfo);
            reply.addItem("ERROR", error);
        }
        return new String[] {new StandardBufferFormatter().format(reply), body};
    }

    /** A buffer of simple items, from name and value pairs. */
    static Buffer buffer(String... namesAndValues) {
        Buffer buffer = new StandardBuffer();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2)
            buffer.addItem(namesAndValues[i], namesAndValues[i + 1]);
        return buffer;
    }

    private static String string(Buffer buffer, String name) {
        Item item = buffer.findItem(name);
        return item == null ? null : item.getString();
    }

    /**
     * Marks unchanged each simple value that comes back, in a record of the same identity, with
     * the type and value it was sent with, so the client takes it from its request.
     */
    private static void markUnchanged(Buffer sent, Buffer reply) {
        Map<String, Buffer> records = new HashMap<>();
        collect(sent, records);
        mark(reply, records);
    }

    private static void collect(Buffer buffer, Map<String, Buffer> records) {
        for (BufferIterator it = buffer.iterator(); it.hasNext();) {
            Item item = it.next();
            if (item.isCompound()) {
                if (item.getIdentity() != null)
                    records.put(item.getIdentity(), item.getBuffer());
                collect(item.getBuffer(), records);
            }
        }
    }

    private static void mark(Buffer buffer, Map<String, Buffer> records) {
        for (BufferIterator it = buffer.iterator(); it.hasNext();) {
            Item item = it.next();
            if (!item.isCompound())
                continue;
            Buffer sent = item.getIdentity() == null ? null : records.get(item.getIdentity());
            for (BufferIterator attrs = sent == null ? null : item.getBuffer().iterator(); attrs != null && attrs.hasNext();) {
                Item attr = attrs.next();
                for (BufferIterator old = sent.iterator(); !attr.isCompound() && attr.isValueSet() && old.hasNext();) {
                    Item o = old.next();
                    if (Objects.equals(o.getName(), attr.getName()) && !o.isCompound() && o.isValueSet()
                        && Objects.equals(o.getType(), attr.getType()) && Objects.equals(o.getString(), attr.getString()))
                        attr.setValueUnchanged();
                }
            }
            mark(item.getBuffer(), records);
        }
    }
}
