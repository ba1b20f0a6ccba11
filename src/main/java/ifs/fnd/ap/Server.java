package ifs.fnd.ap;

import ifs.fnd.base.capability.ApplicationCapability;
import ifs.fnd.buffer.Buffer;
import ifs.fnd.buffer.BufferFormatter;
import ifs.fnd.buffer.BufferIterator;
import ifs.fnd.buffer.Item;
import ifs.fnd.buffer.StandardBuffer;
import ifs.fnd.buffer.StandardBufferFormatter;
import ifs.fnd.capability.CapabilitySet;
import ifs.fnd.service.FndException;
import ifs.fnd.service.IfsConstants;
import ifs.fnd.util.ObjectHolder;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * A Server executes a set of commands on an IFS/APPS server. A session is maintained so that subsequent invoke()
 * calls can operate on the same state maintained in the session object(s).
 */
public class Server {
    private static final String CONNECTION_STRING_PROP = "ifs.fnd.ap.connectionstring";
    private static final String DEBUG_PROP = "ifs.fnd.ap.debug";
    private static final String LOG_SOURCE = "AP.Server";

    private static final Date DATE = new Date();
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss.SSS", Locale.US);

    /**
     * Enabled only when the system property ifs.fnd.ap.debug equals "true", ignoring case.
     */
    protected boolean debugMode = Boolean.getBoolean(DEBUG_PROP);

    private PrintStream out;
    private ArrayList<ManualDecisionListener> listeners;
    private Trace trace;
    private CallRouter callrouter;
    private RequestContext defaultContext;
    private String language;
    private Locale locale;
    private ManualDecisionCollection decisions;
    private String[] messages;
    private RetryStrategy retryStrategy;
    private int retryCount;  //number of retries after a communication failure
    private boolean interactiveMode;
    private boolean sqlTrace;
    private String clientId;
    private boolean clientStatistics;
    private boolean clientTracing;
    protected Statistics stats;
    private IfsClientGatewayProxy proxy;
    private String lastRequestHeader;
    private String lastResponseHeader;
    private String connectionString;
    private String identification;
    private String password;
    private String runAsIdentity;
    private BodyType bodyType;
    private byte[] lastRequestBody;
    private byte[] lastResponseBody;
    private boolean capabilitiesNegotiated;

    /**
     * Constructor for Server
     */
    public Server() {
        this(RetryStrategy.AUTO);
    }

    /**
     * Constructor for Server
     */
    public Server(RetryStrategy retryStrategy) {
        // By default, a communication failure is retried twice on the raw byte path.
        this(retryStrategy, 2);
    }

    /**
     * Constructor for Server
     */
    public Server(RetryStrategy retryStrategy, int retryCount) {
        this.retryStrategy = retryStrategy;
        this.retryCount = retryCount;

        out = System.out;
        defaultContext = new RequestContext();
        interactiveMode = true;
        sqlTrace = false;
        trace = new Trace();
        callrouter = new CallRouter();
        messages = new String[0];
        stats = new Statistics();
        // Read once at construction. setConnectionString overrides it later.
        connectionString = System.getProperty(CONNECTION_STRING_PROP);
        proxy = new IfsClientGatewayProxy();
        capabilitiesNegotiated = false;
    }

    /**
     *   Populate request header from the request context
     *
     *   @param rc request context
     */
    private String getHeader(RequestContext rc, BodyType bodyType) throws APException, FndException {
        if (debugMode) {
            log("Formatting request header");
        }

        Buffer headerBuffer = new StandardBuffer();
        Buffer fndContextBuffer = new StandardBuffer();
        headerBuffer.addItem("FND_CONTEXT", fndContextBuffer);

        if (runAsIdentity != null) {
            fndContextBuffer.addItem("RUN_AS", runAsIdentity);
        }
        // Defaults to "ALL" unless the system property ifs.fnd.ap.serialization_mode is set.
        fndContextBuffer.addItem("SERIALIZATION_MODE", System.getProperty("ifs.fnd.ap.serialization_mode", "ALL"));
        fndContextBuffer.addItem("DOMAIN", rc.getDomain());
        // Always added, even when no language has been set.
        fndContextBuffer.addItem("LANGUAGE", language);
        if (locale != null) {
            // Sent as language and country joined by '-'. For example, Locale.US gives "en-US".
            fndContextBuffer.addItem("LOCALE", locale.getLanguage() + "-" + locale.getCountry());
        }
        fndContextBuffer.addItem("INTERACTIVE_MODE", interactiveMode ? "TRUE" : "FALSE");
        fndContextBuffer.addItem("SQL_TRACE", sqlTrace ? "TRUE" : "FALSE");
        // The statistics and tracing flags are sent only together with a client id.
        if (clientId != null) {
            fndContextBuffer.addItem("CLIENT_ID", clientId);
            fndContextBuffer.addItem("CLIENT_STATISTICS", (clientStatistics ? "TRUE" : "FALSE"));
            fndContextBuffer.addItem("CLIENT_TRACING", (clientTracing ? "TRUE" : "FALSE"));
        }
        if (decisions != null) {
            fndContextBuffer.addItem(decisions.formatToItem());
        }
        if (rc.getRequestId() != null) {
            fndContextBuffer.addItem("REQUEST_ID", rc.getRequestId());
        }
        if (trace.getEnabled()) {
            Buffer debugBuffer = new StandardBuffer();
            if (trace.getCategory(TraceCategory.CALL_SEQUENCE)) {
                debugBuffer.addItem("CALL_SEQUENCE", "TRUE");
            }
            if (trace.getCategory(TraceCategory.DB_ACCESS)) {
                debugBuffer.addItem("DB_ACCESS", "TRUE");
            }
            if (trace.getCategory(TraceCategory.STUB_ARGUMENTS)) {
                debugBuffer.addItem("STUB_ARGUMENTS", "TRUE");
            }
            if (trace.getCategory(TraceCategory.SKELETON_ARGUMENTS)) {
                debugBuffer.addItem("SKELETON_ARGUMENTS", "TRUE");
            }
            if (trace.getCategory(TraceCategory.APPLICATION_CODE)) {
                debugBuffer.addItem("APPLICATION_CODE", "TRUE");
            }
            // An empty OUTPUT item is sent. The reply's FND_CONTEXT/DEBUG/OUTPUT is read back into
            // the trace in parseAnyHeader.
            debugBuffer.addItem(new Item("OUTPUT"));
            fndContextBuffer.addItem("DEBUG", debugBuffer);
        }
        if (bodyType != null) {
            // BODY_TYPE is added only when the caller gives one. The Buffer path always passes
            // BUF.
            headerBuffer.addItem("BODY_TYPE", bodyType);
        }

        // Context parameters are appended after FND_CONTEXT and BODY_TYPE.
        headerBuffer.addItem(rc.getContextParameters().formatToItem());
        String header = new StandardBufferFormatter().format(headerBuffer);

        // The formatted header is kept only in debug mode, and any earlier copy is cleared
        // otherwise.
        if (debugMode) {
            lastRequestHeader = header;
        }
        else {
            lastRequestHeader = null;
        }

        if (debugMode) {
            log("Done formatting request header");
        }
        return header;
    }

    /**
     * Abort any ongoing calls and disconnect from the server.
     */
    public synchronized void disconnect() {
        proxy.disconnect();
    }

    /**
     * Returns the actual connection string to use as target in a method
     * invocation. If no connection string is given and the call router is
     * enabled, the routings are searched for a match on the interface name,
     * otherwise the given connection string is returned.
     *
     * @param interfaceName the target object @ the server
     * @param connectionString the default connection string
     * @return The connection string to use
     *
     */
    private String findActualConnectionString(String interfaceName, String connectionString) {
        String result = connectionString;

        // An explicitly passed connection string always bypasses the call router.
        if (connectionString == null) {
            if (callrouter.isEnabled()) {
                Iterator<CallRoute> itr = callrouter.getRoutings().iterator();
                while (itr.hasNext()) {
                    CallRoute cr = itr.next();
                    if (cr.getInterfaceName().equals(interfaceName)) {
                        result = cr.getConnectionString();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the current stream for debug output.
     *
     * @return the current stream for debug output.
     */
    public OutputStream getDebugOut() {
        return out;
    }

    /**
     * Returns the default request context.
     */
    public RequestContext getDefaultRequestContext() {
        return defaultContext;
    }

    /**
     * Gets the callRouter.
     * @return Returns a CallRouter
     */
    public CallRouter getCallRouter() {
        return callrouter;
    }

    /**
     * Returns locale used in the request context
     *
     * @return Locale if set, else null
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * Returns the last request body.
     *
     * @return Last request body
     */
    public byte[] getLastRequestBody() {
        return lastRequestBody;
    }

    /**
     * Returns the last request header represented as a string.
     *
     * @return Last request header
     */
    public String getLastRequestHeader() {
        return lastRequestHeader;
    }

    /**
     * Returns the last response body.
     *
     * @return Last response body
     */
    public byte[] getLastResponseBody() {
        return lastResponseBody;
    }

    /**
     * Returns the last response header represented as a string.
     *
     * @return Last header response
     */
    public String getLastResponseHeader() {
        return lastResponseHeader;
    }

    /**
     * Returns messages returned from APPS or messges added by application server.
     *
     * @return array of messages
     */
    public String[] getMessages() {
        return messages;
    }

    /**
     * Returns all messages returned from APPS or messges added by application server. Separator for each message is a line separator.
     *
     * @return string with all messages separated by line separator
     */
    public String getAllMessages() {
        return getAllMessages(IfsConstants.LINE_SEPARATOR);
    }

    /**
     * Returns all messages returned from APPS or messges added by application server. User has to specify message separator
     *
     * @param separator A literal string used as a message separator
     * @return A string with all messages
     */
    public String getAllMessages(String separator) {
        StringBuilder result = new StringBuilder();
        // The separator follows every message, including the last. For example, ["a","b"] with ",
        // " gives "a, b, ", and no messages give "".
        for (int i = 0; i < messages.length; i++) {
            result.append(messages[i]);
            result.append(separator);
        }
        return result.toString();
    }

    /*
     * BODY_TYPE returned from the last package/domain invocation
     *
     * @return BodyType (can be null)
     */
    public BodyType getBodyType() {
        return bodyType;
    }

    /*
     * Retry strategy set for the command
     *
     * @return RetryStrategy
     */
    public RetryStrategy getRetryStrategy() {
        return retryStrategy;
    }

    /**
     * Returns a Statistics object with statistical data
     */
    public Statistics getStatistics() {
        return stats;
    }

    /**
     * Returns a Trace object with trace settings
     */
    public Trace getTrace() {
        return trace;
    }

    /**
     * Determines if debug output is turned on.
     *
     * @return true if debug mode
     */
    public boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Determines if the server is in interactive or noninteractive mode.
     *
     * @return true if interactive mode
     */
    public boolean isInteractiveMode() {
        return interactiveMode;
    }

    /**
     * Indicates if SQL tracing is turned on.
     *
     * @return state of SQL tracing
     */
    public boolean sqlTrace() {
        return sqlTrace;
    }

    /**
     * Sets SQL Tracing on or off.
     *
     * @param enable tracing on (true) or off (false)
     */
    public void setSqlTrace(boolean enable) {
        sqlTrace = enable;
    }

    /**
     * Client id to be stored in FND_SESSION.
     *
     * @param clientId FND_SESSION client id
     */
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Sets client tracing in FND_LOG.
     *
     * @param flag If true client tracing is on.
     */
    public void setClientTracing(boolean flag) {
        clientTracing = flag;
    }

    /**
     * Sets client stats in FND_LOG.
     *
     * @param flag If true client stats is on.
     */
    public void setClientStatistics(boolean flag) {
        clientStatistics = flag;
    }

    /**
     * Client id stored in FND_SESSION.
     *
     * @return the set client id.
     */
    public String getClientId() {
        return clientId;
    }

    /**
     * Returns the state of the client tracing.
     *
     * @return true if client tracing is on.
     */
    public boolean isClientTracingOn() {
        return clientTracing;
    }

    /**
     * Returns the state of the client statistics.
     *
     * @return true if client statistics is on.
     */
    public boolean isClientStatisticsOn() {
        return clientStatistics;
    }

    /**
     * With compression you can reduce the amount of data transferred in a request
     * and in return saving bandwidth. However, this requires additional time.
     * Depending on the network bandwidth you have, it may
     * be preferable to turn the compression off in order to save time instead of
     * bandwidth.
     *
     * @param on true if compression should be used
     */
    public void setUseCompression(boolean on) {
        proxy.setUseCompression(on);
    }

    /**
     * This method returns the setting for compression as specified in setUseCompression()
     *
     * @return boolean true or false
     */
    public boolean useCompression() {
        return proxy.useCompression();
    }

    //=============================================================================
    //  Methods via Recordwrappers
    //  These are primarily used internally as convenience methods.
    //=============================================================================

    /**
    * Executes a PL/SQL block residing in the target, using
    * the current default connection string as target and the current
    * default context as context. If the target is omitted the
    * connection string set in this class is used.
    *
    * @return a Record containing output parameters
    *
    */
    public Record invoke(String interfaceName, String operationName, Record rec) throws APException {
        return invokeRecord(interfaceName, operationName, rec, null, null);
    }

    /**
    * Executes a PL/SQL block residing in the target, using
    * the current default connection string as target and the supplied
    * context as context. If the target is omitted the
    * connection string set in this class is used.
    *
    * @return a Record containing output parameters
    *
    */
    public Record invoke(String interfaceName, String operationName, Record rec, RequestContext requestContext) throws APException {
        return invokeRecord(interfaceName, operationName, rec, requestContext, null);
    }

    /**
    * Executes a PL/SQL block residing in the target, using
    * the specified connection string as target.
    *
    * @return a Record containing output parameters
    *
    */
    public Record invoke(String interfaceName, String operationName, Record rec, String connectionString) throws APException {
        return invokeRecord(interfaceName, operationName, rec, null, connectionString);
    }

    /**
    * Executes a PL/SQL block residing in the target, using
    * the specified connection string as target and the supplied
    * context as context.
    *
    * @return a Record containing output parameters
    *
    */
    public Record invoke(String interfaceName, String operationName, Record rec, RequestContext requestContext, String connectionString) throws APException {
        return invokeRecord(interfaceName, operationName, rec, requestContext, connectionString);
    }

    /**
     * Executes a PL/SQL block residing on the APPS server, using
     * the supplied request context and connection string.
     *
     * @return A Record containing output parameters
     *
     */
    private Record invokeRecord(String interfaceName, String operationName, Record rec, RequestContext requestContext, String connectionString) throws APException {
        if (debugMode) {
            log("Formatting input record to buffer");
        }

        Buffer requestBody = rec.formatToBuffer();
        if (debugMode) {
            log("Done formatting input record to buffer");
        }

        try {
            Buffer responseBody = invokeBuffer(interfaceName, operationName, requestBody, requestContext, connectionString);

            if (debugMode) {
                log("Parsing response buffer to record");
            }
            long start = System.currentTimeMillis();
            Record result = new Record();
            result.loadFromBuffer(responseBody, false, rec);
            stats.setLastInvokeRecParseTime(System.currentTimeMillis() - start);
            if (debugMode) {
                log("Done parsing response buffer to record");
            }
            return result;
        }
        catch (FndException e) {
            // Parse failures from the response are rethrown as APException with error type FND_EX.
            throw new APException(e.getMessage(), ErrorType.FND_EX, e);
        }
    }

    //=============================================================================
    //  Methods via Buffers
    //  These are all used eventually, regardless of syntax used.
    //=============================================================================

       /**
     * Executes a PL/SQL block residing on the APPS server, using
     * the default connection string as target and the current
     * default context as context.
     *
     * <b>If the ifs.fnd.ap.connectionstring property is set the value of this property will be used.</b>
     *
     * @return A buffer containing output parameters
     *
     */
    public Buffer invoke(String interfaceName, String operationName, Buffer requestBody) throws APException, FndException {
        return invokeBuffer(interfaceName, operationName, requestBody, null, null);
    }

    /**
     * Executes a PL/SQL block residing on the APPS server, using
     * the default connection string as target and the supplied
     * context as context.
     *
     * @return A buffer containing output parameters
     *
     */
    public Buffer invoke(String interfaceName, String operationName, Buffer requestBody, RequestContext requestContext) throws APException, FndException {
        return invokeBuffer(interfaceName, operationName, requestBody, requestContext, null);
    }

    /**
     * Executes a PL/SQL block residing in the target, using
     * the supplied connection string as target and the current
     * default context as context.
     *
     * @return A buffer containing output parameters
     *
     */
    public Buffer invoke(String interfaceName, String operationName, Buffer requestBody, String connectionString) throws APException, FndException {
        return invokeBuffer(interfaceName, operationName, requestBody, null, connectionString);
    }

    /**
     * Executes a PL/SQL block residing in the target, using
     * the supplied connection string as target and the supplied
     * context as context.
     *
     * @return A buffer containing output parameters
     *
     */
    public Buffer invoke(String interfaceName, String operationName, Buffer requestBody, RequestContext requestContext, String connectionString) throws APException, FndException {
        return invokeBuffer(interfaceName, operationName, requestBody, requestContext, connectionString);
    }

    /**
     * Executes a command taken from the a Buffer on the specified context
     */
     private Buffer invokeBufferWithCapabilities(String interfaceName, String operationName, Buffer requestBody, RequestContext requestContext, String connectionString, CapabilitySet<ApplicationCapability> capabilities ) throws APException, FndException {
        StandardBufferFormatter bf = new StandardBufferFormatter();
        // With LPTEXT negotiated, the formatter writes length-prefixed text. The same formatter
        // also parses the response.
        if (capabilities.contains(ApplicationCapability.LPTEXT)) {
            bf.setLengthPrefixSupported(true);
        }

        if (debugMode) {
            log("Formatting input buffer");
        }
        String requestBodyStr = bf.format(requestBody);

        if (debugMode) {
            log("Done formatting input buffer");
        }

        Buffer responseBody;
        try {
            // The Buffer path allows one retry on the same connection string. The public
            // byte-array invoke uses retryCount instead.
            byte [] responseBodyRaw = invokeRaw(interfaceName, operationName, requestBodyStr.getBytes("UTF-8"), BodyType.BUF, requestContext, connectionString, capabilities, 1);
            if (debugMode) {
                log("Parsing response to buffer");
            }

            responseBody = new StandardBuffer();

            // bodyType now holds the BODY_TYPE of this response, set in parseAnyHeader. For any
            // type other than BUF, an empty buffer is returned and the raw bytes are not parsed.
            if (bodyType == null || bodyType == BodyType.BUF){
                long start = System.currentTimeMillis();
                bf.parse(new String(responseBodyRaw, "UTF-8"), responseBody);
                stats.setLastInvokeBufParseTime(System.currentTimeMillis() - start);
            }
            else if (debugMode) {
                log("Response's body type does is not BUF");
            }
        }
        catch (IOException e) {
            // IOExceptions raised while encoding or decoding are rethrown as APException with
            // error type IO_EX.
            throw new APException(e.getMessage(), ErrorType.IO_EX, e);
        }
        if (debugMode) {
            log("Done parsing response to buffer");
        }
        return responseBody;
    }

    /**
     * Stays empty until a negotiation call completes without an exception.
     */
    CapabilitySet<ApplicationCapability> negotiatedCapabilities = CapabilitySet.noneOf(ApplicationCapability.class);

    /**
     *  Executes a command taken from the a Buffer on the specified context
     * */
    private Buffer invokeBuffer(String interfaceName, String operationName, Buffer requestBody,
            RequestContext requestContext, String connectionString) throws APException, FndException {

        // Capabilities are negotiated only once per Server, on the first call. Any failure is
        // swallowed, so negotiatedCapabilities stays empty and requests go out without LPTEXT. The
        // flag must still be false while negotiating, because invokeRaw uses it to return before
        // any response is read.
        if (capabilitiesNegotiated == false) {
            try {
                negotiatedCapabilities = negotiateTransportCapabilities(connectionString);
            } catch (Exception e) {
            }
            finally {
                // The flag is set in finally so that a failed negotiation is never tried again.
                // Every later call goes straight to the real invocation.
                capabilitiesNegotiated = true;
            }
        }

        if (debugMode) {
            log("Invoke buffer with capabilities");
        }
        return invokeBufferWithCapabilities(interfaceName, operationName, requestBody, requestContext, connectionString, negotiatedCapabilities);
    }

    /**
     * Executes a command taken from the a Buffer on context taken from the specified requestbody.
     *
     */
    public byte[] invoke(String interfaceName, String operationName, byte [] requestBody, BodyType bodyType, RequestContext requestContext, String connectionString) throws APException, FndException {

        if (capabilitiesNegotiated == false) {
            try {
                negotiatedCapabilities = negotiateTransportCapabilities(connectionString);
            } catch (Exception e) {
            }
            finally {
                capabilitiesNegotiated = true;
            }
        }

        if (debugMode) {
           log("invoke raw after negotiating capabilities");
        }

        return invokeRaw(interfaceName, operationName, requestBody, bodyType, requestContext, connectionString, negotiatedCapabilities, retryCount);
    }

        /**
         * Executes a command taken from the a Buffer on context taken from the specified requestbody.
         *
         */
        private synchronized byte[] invokeRaw(String interfaceName, String operationName,
                byte[] requestBody, BodyType bodyType, RequestContext requestContext, String connectionString, CapabilitySet<ApplicationCapability> capabilities, int triesLeft)
                throws APException, FndException {
            // Routing applies only when no connection string was passed. If several routes match
            // the interface name, the last match wins because the loop does not stop early. The
            // instance default is used only when neither gives a value.
            connectionString = findActualConnectionString(interfaceName, connectionString);

            if (connectionString == null) {
                connectionString = this.connectionString;
            }

            if (requestContext == null) {
                requestContext = defaultContext;
            }

            // Cleared before the connection string is checked, so a failed or rejected call leaves
            // no messages from an earlier call.
            messages = new String[0];
            if (connectionString == null || connectionString.length() == 0) {
                throw new APException("Missing connection string");
            }

            //Calling ifs server
            String realConnStr = null;
            // Only the text before the first ';' is called. The full string is kept so that the
            // remainder can be used for failover after a communication failure.
            int csSepIx = connectionString.indexOf(';');
            if (csSepIx != -1) {
                //Multi connection strings. Split into first and remainder
                realConnStr = connectionString.substring(0, csSepIx);
            }
            else {
                realConnStr = connectionString;
            }

            int ix = realConnStr.toLowerCase().indexOf("?workspace=");
            if (ix != -1) {
                requestContext.getContextParameters().setParam("WORKSPACE", realConnStr.substring(ix + 11));
                // The workspace suffix is removed before the URL is passed to the proxy.
                realConnStr = realConnStr.substring(0, ix);
            }

            if (debugMode) {
                // Only a reference to the caller's array is kept, in debug mode only.
                lastRequestBody = requestBody;
            }
            else {
                lastRequestBody = null;
            }

            try {

                //Logging is done within header
                //Format header (BUF)
                byte[] requestHeader = getHeader(requestContext, bodyType).getBytes("UTF-8");

                // Cleared only after the header has been built, so the decisions set by
                // setDecisions are sent in exactly one request.
                decisions = null;
                trace.setLastOutput("");

                Bytedata responseHeader = new Bytedata();
                Bytedata responseBody = new Bytedata();

                if (debugMode) {
                    log("Calling " + interfaceName + "." + operationName + " @ " + realConnStr);
                    if (requestContext != null) {
                        log("Request context; ", requestContext.toString());
                    }
                }

                try {
                    // Setup & invoke
                    proxy.setCredentials(identification, password);
                    proxy.setGatewayURL(realConnStr);
                    proxy.invoke(interfaceName, operationName, requestHeader, requestBody, responseHeader, responseBody, capabilities);
                    if (debugMode)
                        log("capabilities:" + capabilities.toString());

                    // during a capability negotiation no real call is made
                    if (!capabilitiesNegotiated) {
                        return new byte[0];
                    }
                } catch (APException ex) {
                    // Any other error type is rethrown at once without retrying or moving to
                    // another connection string.
                    if (ex.getErrorType() == ErrorType.COMM_EX) {
                        //Communication error. Try next connection string if any.
                        disconnect();

                        // Retries only communication failures. Each retry decrements triesLeft,
                        // including a move to the next connection string. For example, retryCount
                        // 2 with one string gives up to three attempts on the same URL. With "a;b"
                        // and triesLeft 0, "a" is tried, then "b" once.
                        if (triesLeft > 0 || csSepIx != -1) {
                            if (csSepIx != -1) {
                                // Drops the first entry of a ';'-separated list. "a;b;c" is
                                // retried as "b;c", which is split again on the next pass.
                                connectionString = connectionString.substring(csSepIx + 1);
                                if (debugMode) {
                                    log("Communication failure, re-trying with next connection string: " + connectionString);
                                }
                            }
                            else if (debugMode) {
                                log("Communication failure, re-trying");
                            }
                            triesLeft--;
                            return invokeRaw(interfaceName, operationName,
                                    requestBody, bodyType, requestContext,
                                    connectionString, capabilities, triesLeft);
                        }
                    }
                    throw ex;
                }

                if (debugMode) {
                    log("Done calling server operation");
                }

                if (debugMode) {
                    // Raw response copies are kept only in debug mode.
                    lastResponseHeader = new String(responseHeader.getData(), "UTF-8");
                    lastResponseBody = responseBody.getData();
                }

                if (debugMode) {
                    log("Parsing response header");
                }
                Buffer headerBuffer = new StandardBuffer();
                BufferFormatter bf = new StandardBufferFormatter();
                bf.parse(new String(responseHeader.getData(), "UTF-8"), headerBuffer);
                if (debugMode) {
                    log("Done parsing response header - reading header information");
                }

                ObjectHolder executeCount = new ObjectHolder(0L);
                ObjectHolder fetchCount = new ObjectHolder(0L);
                ObjectHolder externalCallCount = new ObjectHolder(0L);
                if (headerBuffer.getItem("STATUS").getString().equals("DONE")) {
                    if (debugMode) {
                        log("Call successful");
                    }

                    parseAnyHeader(headerBuffer, executeCount, fetchCount, externalCallCount);

                    parseDoneHeader(headerBuffer, requestContext);

                    // Byte totals count header plus body in each direction. For example, a
                    // 200-byte header and 1000-byte body count as 1200 bytes sent.
                    stats.addInvokeStats(((Long) executeCount.value).longValue(), ((Long) fetchCount.value).longValue(), ((Long) externalCallCount.value).longValue(), requestHeader.length + requestBody.length, responseHeader.getSize() + responseBody.getSize());
                    if (debugMode) {
                        log("Done reading header information");
                    }
                    return responseBody.getData();
                }
                else if (headerBuffer.getItem("STATUS").getString().equals("ERROR")) {
                    if (debugMode) {
                        log("Call not successful");
                    }

                    parseAnyHeader(headerBuffer, executeCount, fetchCount, externalCallCount);

                    ManualDecisionCollection decs = new ManualDecisionCollection();
                    parseErrorHeader(headerBuffer, decs);

                    stats.addInvokeStats(((Long) executeCount.value).longValue(), ((Long) fetchCount.value).longValue(), ((Long) externalCallCount.value).longValue(), (requestHeader.length + requestBody.length), (responseHeader.getSize() + responseBody.getSize()));

                    if (decs.size() > 0) {
                        // Return value 0 means listeners answered the decisions. They are sent
                        // with a repeated call that keeps the current triesLeft. Return value 1
                        // means no listener is registered and 2 that a decision was cancelled, so
                        // the caller has to handle the ManualDecisionException.
                        switch (fireManualDecisionsRequested(decs)) {
                            case 0:
                                setDecisions(decs);
                                //invoke again
                                return invokeRaw(interfaceName, operationName,
                                        requestBody, bodyType, requestContext,
                                        connectionString, capabilities, triesLeft);
                            case 1:
                                throw new ManualDecisionException("Manual decision needed", decs);
                            case 2:
                                throw new ManualDecisionException("Manual decision cancelled", decs);
                        }
                    }
                }
                else {
                    throw new APException("Unknown header status returned from server", ErrorType.EXCEPTION_EX);
                }
            }
            catch (IOException e) {
                throw new APException(e.toString(), ErrorType.IO_EX, e);
            }

            if (debugMode) {
                log("Done reading header information");
            }
            return requestBody;
        }

    //=============================================================================
    //  Methods via string parameters
    //=============================================================================

    /**
     * Executes a PL/SQL code, returns the result in a RecordCollection.
     *
     * @param stmt string representing the SQL command
     *
     * @return record collection
     *
     */
    public RecordCollection invokePLSQL(String stmt) throws APException {
        // Returns at most 100 rows and skips none.
        return invokePLSQL(stmt, null, 100, 0);
    }

    /**
     * Executes a PL/SQL code, returns the result in a RecordCollection.
     *
     * @param stmt string representing the SQL command
     * @param bindVariables a record containing bind variable
     *
     * @return the resulting record collection
     *
     */
    public RecordCollection invokePLSQL(String stmt,
            Record bindVariables) throws APException {
        return invokePLSQL(stmt, bindVariables, 100, 0);
    }

    /**
     * Executes a PL/SQL code, returns the result in a RecordCollection. Server will return only the specified number of rows
     * and skip a number of rows specified by <code>skipRows</code>.
     *
     * @param stmt string representing the SQL command
     * @param bindVariables a record containing bind variable
     * @param maxRows maximum number of rows to return when query is evalutated
     * @param skipRows number of rows to skip in the query result
     *
     * @return the resulting record collection
     *
     */
    public RecordCollection invokePLSQL(String stmt,
            Record bindVariables, long maxRows, long skipRows) throws APException {
        if (debugMode) {
            log("Invoking PL/SQL");
        }

        PlsqlSelectCommand cmd = new PlsqlSelectCommand(this, stmt);
        cmd.setMaxRows(maxRows);
        cmd.setSkipRows(skipRows);
        if (bindVariables != null) {
            // Bind variables are added attribute by attribute to the command's own bind-variable
            // record.
            RecordAttributeIterator atts = bindVariables.getAttributes().attributeIterator();
            RecordAttributeCollection cbvs = cmd.getBindVariables().getAttributes();
            while (atts.hasNext()) {
                cbvs.add(atts.nextAttribute());
            }
        }

        cmd.execute();
        if (debugMode) {
            log("Done invoking PL/SQL");
        }
        return cmd.getResult();
    }

    /**
     * Parse the Headers section of the result.
     */
    private void parseAnyHeader(Buffer headerBuffer, ObjectHolder executeCount,
            ObjectHolder fetchCount, ObjectHolder externalCallCount) {
        BufferIterator bufitr;
        int i;

        // Debug output is read only while tracing is enabled, even if the server sends it.
        if (trace.getEnabled()) {
            Item itm = headerBuffer.findItem("FND_CONTEXT/DEBUG/OUTPUT");
            if (itm != null) {
                trace.setLastOutput(itm.getString());
            }
        }

        Item itm = headerBuffer.findItem("FND_CONTEXT/USER_INFO");
        if (itm != null) {
            Buffer userInfoBuf = itm.getBuffer();
            // One slot per USER_INFO item. A null string becomes "", so the array never holds
            // nulls.
            messages = new String[userInfoBuf.countItems()];
            i = 0;
            bufitr = userInfoBuf.iterator();
            while (bufitr.hasNext()) {
                Item next = bufitr.next();
                if (next.getString() != null) {
                    messages[i++] = next.getString();
                }
                else {
                    messages[i++] = "";
                }
            }
        }

        // Reset to null when the response has no BODY_TYPE, so getBodyType always reflects the
        // last response only.
        itm = headerBuffer.findItem("BODY_TYPE");
        if (itm != null) {
            bodyType = BodyType.getInstance(itm.getString());
        }
        else {
            bodyType = null;
        }

        //Pick out counters
        itm = headerBuffer.findItem("FND_CONTEXT/COUNTERS");
        // Without a COUNTERS block, all three counters stay 0 for the statistics.
        if (itm != null) {
            Buffer counterBuffer = itm.getBuffer();
            if (counterBuffer != null) {
                executeCount.value = new Long(counterBuffer.findItem("SQL_STATEMENT").getString());
                fetchCount.value = new Long(counterBuffer.findItem("SQL_FETCH").getString());
                externalCallCount.value = new Long(counterBuffer.findItem("CORBA_CALL").getString());
            }
        }
    }

    /**
     * Parse the header for some done data.
     */
    private void parseDoneHeader(Buffer headerBuffer,
            RequestContext requestContext) throws APException, FndException {
        Item appContextItem = headerBuffer.findItem("APP_CONTEXT");

        // APP_CONTEXT is merged only when it is compound. It updates the request context in place,
        // which may be the default context, so later calls send the returned parameters.
        if (appContextItem != null && appContextItem.isCompound()) {
            requestContext.getContextParameters().parseItem(appContextItem);
        }

        Item fndContextItem = headerBuffer.getItem("FND_CONTEXT");

        if (fndContextItem != null) {
            Buffer fndContextBuffer = fndContextItem.getBuffer();
            Item itm = fndContextBuffer.findItem("DOMAIN");
            if (itm != null) {
                // The server may change the domain, and the next header carries the new value.
                requestContext.setDomain(itm.getString());
            }

            requestContext.getEvents().parse(fndContextBuffer.findItem("EVENTS"));
        }

    }

    /**
     * Parse the header for some error data.
     */
    private void parseErrorHeader(Buffer headerBuffer, ManualDecisionCollection decs) throws FndException, APException {
        String message = "";
        String category = "";
        String subtype = "";
        String extraInfo = "";

        Buffer errorBuffer = headerBuffer.findItem("ERROR").getBuffer();
        message = errorBuffer.getItem("MESSAGE").getString();
        category = errorBuffer.getItem("CATEGORY").getString();
        subtype = errorBuffer.getItem("NAME").getString();
        // EXTRAINFO is optional, and an empty string is used when it is missing.
        extraInfo = errorBuffer.findItem("EXTRAINFO") != null ? errorBuffer.findItem("EXTRAINFO").getString() : "";

        if (category != null) {
            if ("APP_ERROR".equals(category)) {
                throw new APException(message, subtype, ErrorType.APPLICATION_EX, headerBuffer);
            }
            else if ("VALIDATION_ERROR".equals(category)) {
                ValidationException ve = new ValidationException(message, extraInfo);
                ve.headerBuffer = headerBuffer;
                throw ve;
            }
            else if ("DATABASE_ERROR".equals(category)) {
                DatabaseException dbe = new DatabaseException(message, extraInfo);
                dbe.headerBuffer = headerBuffer;
                throw dbe;
            }
            if ("SECURITY".equals(category)) {
                throw new APException(message, subtype, ErrorType.SECURITY_EX, headerBuffer);
            }
            else if ("SYS_ERROR".equals(category)) {
                throw new APException(message, subtype, ErrorType.EXCEPTION_EX, headerBuffer);
            }
            else if ("DECISION".equals(category)) {
                // DECISION is the only category that returns normally. It fills decs from
                // FND_CONTEXT/DECISION so the caller can ask listeners. Every other category, and
                // a null category, throws with the header buffer attached.
                decs.parseItem(headerBuffer.findItem("FND_CONTEXT/DECISION"));
                return;
            }
            else {
                throw new APException(message, category, ErrorType.UNKNOWN_EX, headerBuffer);
            }
        }
        else {
            throw new APException(message, null, ErrorType.UNKNOWN_EX, headerBuffer);
        }
    }

    /**
     * Use the current server as the thread default. This might be needed in contexts where
     * callbacks are made.
     */
    public void saveToThread() {
        // Stores this Server in a thread-local, so it applies only to the current thread.
        FndClientAccessHandler.threadLocal.set(this);
    }

    /**
     * Sets the language.
     *
     * @param locale The language to set
     */
    public void setLocale(String locale) {
        // This String overload sets the LANGUAGE header entry, while the Locale overload sets
        // LOCALE.
        this.language = locale;
    }

    /**
     * Sets the Locale.
     *
     * @param locale The desired locale
     */
    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * Specifies credentials for HTTP authentication.
     * Used when gateway is configured to require validation of client credentials.
     *
     * @param identification User id
     * @param password User password
     */
    public void setCredentials(String identification, String password) {
        this.identification = identification;
        this.password = password;
        // Disconnects after storing the credentials, which aborts ongoing calls and drops the
        // current connection.
        disconnect();
    }

    /**
     * Set directory identity to run as. This is only allowed if a runAs role is
     * granted to the server caller.
     *
     * @param directoryId if null no runAs is done.
     */
    public void setRunAs(String directoryId) {
        runAsIdentity = directoryId;
    }

    /**
     * @param out the output stream for debug/trace output
     */
    public void setDebugOut(OutputStream out) {
        // Wrapped with auto-flush so each logged line is flushed.
        setDebugOut(new PrintStream(out, true));
    }

    /**
     * Sets the current stream used for debug output from the server.
     *
     * @param out the current stream for debug output.
     */
    public void setDebugOut(PrintStream out) {
        this.out = out;
    }

    /**
     * Turns debug output on or off.
     *
     * @param on state of debugMode
     */
    public void setDebugMode(boolean on) {
        debugMode = on;
    }

    /**
     * Set decisions to be used the next time the server is invoked.
     *
     * @param decisions the desired decisions
     */
    public void setDecisions(ManualDecisionCollection decisions) {
        this.decisions = decisions;
    }

    /**
     * Sets the default context.
     * @param ctx the context to set, if null it is ignored.
     */
    public void setDefaultRequestContext(RequestContext ctx) {
        // A null context is ignored, so the default context is never null.
        if (ctx != null) {
            defaultContext = ctx;
        }
    }

    /**
     * Returns the current default connection string. If the connection
     * string is not specified the system property ifs.fnd.ap.connectionstring
     * is checked
     *
     * @return the connectionstring to set
     */
    public String getConnectionString() {
        return connectionString;
    }

    /**
     * Sets the default connection string. If the connection
     * string is not specified the system property ifs.fnd.ap.connectionstring
     * is checked
     *
     * @param cs the connectionstring to set
     */
    public void setConnectionString(String cs) {
        connectionString = cs;
    }

    /**
     * Sets the interactive mode. The latter causes manual interaction
     * to take place by using ManualDecisionListeners.
     *
     * @param on false means non-interactive
     */
    public void setInteractiveMode(boolean on) {
        interactiveMode = on;
    }

    /**
     * Sets the strategy to use if a server call retry is required.
     * AUTO is the default.
     */
    public void setRetryStrategy(RetryStrategy retryStrategy) {
        this.retryStrategy = retryStrategy;
    }

    //=============================================================================
    //  Log utils
    //=============================================================================

    /**
     * Logs a message. Encodes log parameters tab-separated to current debug out.
     *
     * @param msg message
     */
    protected void log(String msg) {
        log(msg, "");
    }

    /**
     * Logs a message. Encodes log parameters tab-separated to current debug out.
     *
     * @param msg message 1
     * @param msg2 message 2, appended to message 1
     */
    protected void log(String msg, String msg2) {
        synchronized (SDF) {
            DATE.setTime(System.currentTimeMillis());
            out.print(SDF.format(DATE));
        }
        out.print('\t');
        out.print(LOG_SOURCE);
        out.print('\t');
        out.print(msg);
        out.println(msg2);
    }

    /**
     * Adds a ManualDecisionListener.
     * This will autmatically set the server in interactive mode.
     *
     * @param listener new listener to add.
     *
     */
    public synchronized void addManualDecisionListener(ManualDecisionListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<ManualDecisionListener>();
        }
        // A listener already present is not added twice. Adding one switches interactive mode on,
        // and removing it does not switch it off.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            setInteractiveMode(true);
        }
    }

    /**
     * Removes a ManualDecisionListener.
     *
     * @param listener to remove.
     *
     */
    public synchronized void removeManualDecisionListener(ManualDecisionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Fires a ManualDecisionRequested. If all decisions are answered then all listenerFires is
     * stopped. The form questions (potentially) are divided into groups of one or more ManualDecisions.
     * The listener can now choose to supply a default answer for a group of manual decisions.
     *
     *  @param decisions
     *
     * @return 1 if there are no listeners, 2 if a decision was answered with its cancel answer,
     * otherwise 0, that means a new request is sent.
     */
    private int fireManualDecisionsRequested(ManualDecisionCollection decisions) {
        // Return value 1 means there is no listener to ask, so the caller throws a
        // ManualDecisionException.
        if (listeners == null) {
            return 1;
        }
        ArrayList lListeners;
        synchronized (this) {
            // Iterates over a copy taken under the lock. Listeners added or removed during a
            // callback therefore do not affect this round.
            lListeners = (ArrayList)listeners.clone();
        }
        int size = lListeners.size();
        if (size == 0) {
            return 1;
        }

        // Listeners are asked in registration order until every decision is answered. Each
        // listener sees only the decisions that are still unanswered.
        for (int i = 0; i < size && !decisions.allAnswered(); i++) {
            ManualDecisionListener lstnr = (ManualDecisionListener)lListeners.get(i);

            //forall decisions
            Iterator itr = decisions.iterator();
            while (itr.hasNext()) {
                ManualDecision des = (ManualDecision)itr.next();
                if (!des.isAnswered()) {
                    lstnr.manualDecisionRequested(des);

                    // A cancel answer stops the whole round at once, and 2 is returned without
                    // consulting further listeners.
                    if (des.getAnswer() == des.getCancelAnswer()) {
                        return 2;
                    }

                    if (des.getAnswer() == ManualDecisionAnswer.YES_TO_ALL || des.getAnswer() == ManualDecisionAnswer.NO_TO_ALL) {
                        //Remove later decisions with the same id as the one answered
                        Iterator itr2 = decisions.iterator();

                        boolean passedCurrent = false;

                        // The answered decision's key is replaced with "*".
                        des.setDecisionKey("*");
                        while (itr2.hasNext()) {
                            ManualDecision des2 = (ManualDecision)itr2.next();
                            if (des2.getDecisionId() != null && des2.getDecisionId().equals(des.getDecisionId())) {
                                if (passedCurrent) {
                                    itr2.remove();
                                }
                            }
                            if (des2 == des) {
                                passedCurrent = true;
                            }
                        }
                        // The removals end itr, so a new one goes on after the answered decision.
                        itr = decisions.iterator();
                        while (itr.next() != des);
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Sends an empty call offering LPTEXT and NEGOTIATE, with no retries on the same connection
     * string. It returns the same set object that was passed to that call, so whatever the call
     * leaves in it is what later invocations use. A null connection string falls back to routing
     * and then the default, as for any call.
     */
    private CapabilitySet<ApplicationCapability> negotiateTransportCapabilities(String connectionString) throws APException, FndException {
        CapabilitySet<ApplicationCapability> capabilities = CapabilitySet.of(ApplicationCapability.LPTEXT, ApplicationCapability.NEGOTIATE);

        if (debugMode) {
            log("negotiate client capabilities with server:" + capabilities.toString());
        }
        invokeRaw("", "", new byte[0], BodyType.BUF, null, connectionString, capabilities, 0);
        if (debugMode) {
            log("common capabilities returned by server:" + capabilities.toString());
        }

        return capabilities;
    }
}
