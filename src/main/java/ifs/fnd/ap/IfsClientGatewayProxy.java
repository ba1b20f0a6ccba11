package ifs.fnd.ap;

import ifs.fnd.base.capability.ApplicationCapability;
import ifs.fnd.base.capability.ApplicationCapabilityUtil;
import ifs.fnd.capability.CapabilitySet;
import ifs.fnd.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * This class takes care of the communication with an IFS
 * Application Server using the clientgateway.
 *
 * Internal class for the access provider layer it takes
 * bytes in the form an interface call wrapped in adaptor
 * specific bytes and gives bytes 'back' subject to the
 * same protocol.
 *
 * Throws exceptions where relevant but does otherwise
 * not do parsing of the 'inner' data.
 *
 */


final class IfsClientGatewayProxy
{
   /**
    * Default application name.
    */
   private static final String DEFAULT_APP_PATH = "fndext";
   /**
    * Default gateway name.
    */
   private static final String DEFAULT_GTW_PATH = "clientgateway";
   /**
    * Maximum number of redirects allowed, 'we have a forwarding problem' if this is reached.
    */
   private static final int MAX_REDIRECTS_ALLOWED = 3;
   /**
    * System property. Allows toggling of compression
    * for the communication.
    */
   private static final String COMPR_PROP   = "ifs.fnd.ap.compression";
   /**
    * System property. Determines if raw message data is saved
    * to the file system. This can be useful for debugging
    * purposes.
    */
   private static final String DATA_DUMP_PROP  = "ifs.fnd.ap.dumprawdata";
   /**
    * System property. Used to direct where the raw data is
    * saved. This can be useful for debugging
    * purposes.
    */
   private static final String DATA_DUMP_DIR_PROP  = "ifs.fnd.ap.dumprawdata.dir";
   //==========================================================
   // Non public objects
   //==========================================================
   /**
    * Application Server gateway URI (host and application name).
    */
   private URI gatewayUri;
   /**
    * Map to keep track of recently used URLs.
    */
   private HashMap<URI, URI> redirectCache = new HashMap<URI, URI>();
   /**
    * Use data compression (gzip).
    */
   private boolean compression        = true;
   /**
    * Should raw message data be dumped to the file system.
    */
   private boolean dumpRawData        = Boolean.getBoolean(DATA_DUMP_PROP);

   /**
    * Created on the first setCredentials call, so it stays null until then, and every later call
    * on this instance shares it.
    */
   private BasicAuthentication authentication;
   /**
    * Default security configuration is preemptive authentication off.
    */
   private boolean usePreemptiveAuthentication = false;

   /**
    * Carries the capability set as hex in both directions. A request only sends it when the set is
    * non-empty.
    */
   private final String IFS_CAPABILITIES_HEADER = "X-Ifs-Capabilities";

   //==========================================================
   // Construction
   //==========================================================

   private static final String GZIP_ENCODING = "gzip";
   private static final String XGZIP_ENCODING = "x-gzip";

   /**
    * Holds the credentials for the HTTP Basic Authorization header. It is only used when a request
    * has doAuth set.
    */
   private static class BasicAuthentication
   {
      private String username;
      private String password;

      BasicAuthentication()
      {
      }

      String getAuthString() throws IOException
      {
         // Both parts must be set. Otherwise no header value is produced and null is returned.
         if (username != null && password != null)
         {
            // Encodes "username:password" as ISO-8859-1, so characters outside Latin-1 are
            // replaced and do not reach the server as typed.
            final byte b[] = (username + ":" + password).getBytes("ISO-8859-1");

            final ByteArrayInputStream bin = new ByteArrayInputStream(b);
            final ByteArrayOutputStream bout = new ByteArrayOutputStream();

            new Base64().encode(bin, bout, false);
            // The result has the form "Basic " followed by the Base64 text of the pair.
            final String header = "Basic " + new String(bout.toByteArray(), "ISO-8859-1");
            return header;
         }
         return null;

      }

      public void setUsername(final String username)
      {
         this.username = username;
      }

      public void setPassword(final String password)
      {
         this.password = password;
      }
   }

   /*
    * Helper class used for managing the data we're
    * sending/receiving as well as connection properties.
    */
   private static class InvocationContext
   {
      /**
       * A fresh context is made for each public invoke call. The same object is then reused
       * through the 401 retry and every redirect, so its fields, such as redirectCount and doAuth,
       * carry across those recursive calls.
       */
      private URI gatewayUri;  // Connection information

      private HttpURLConnection conn;

      /**
       * Counts redirects for this call only. It is never reset while the call is retried.
       */
      private int redirectCount     = 0; // Handling redirects between invocations.
      private int responseCode      = 0; // This is the return code returned from a http server.
      // We use this to determine how to handle a response.
      // status codes are defined in the interface for HttpURLConnection.

      private String interfaceName;
      private String operationName;

      private byte[] requestHeader;
      private byte[] requestBody;

      private Bytedata responseHeader;
      private Bytedata responseBody;

      private boolean doAuth;

      private CapabilitySet<ApplicationCapability> capabilities;
   }

   /**
    * Basic constructor. Reads the compression setting
    * from the system properties if present.
    */
   public IfsClientGatewayProxy()
   {
      // Only an explicitly set property overrides the default of true. Boolean.getBoolean is true
      // only for "true" in any case, so a value such as "yes" turns compression off.
      if (System.getProperty(COMPR_PROP) != null)
         compression = Boolean.getBoolean(COMPR_PROP);
   }

   /**
    * Disconnect this instance from the server.
    * A disconnect happens very quickly as each
    * invoke will just make http connects individually
    * to the http server.
    *
    * In reality this method only removes the cookies for
    * the gateway and clears the redirect table.
    * ('forgets' previous redirections)
    */
   public void disconnect()
   {
      if (gatewayUri != null)
      {
         // Removes only the cookies stored under the configured gateway URI.
         final List<HttpCookie> cookies = COOKIE_MANAGER.getCookieStore().get(gatewayUri);
         for (HttpCookie c: cookies)
            COOKIE_MANAGER.getCookieStore().remove(gatewayUri, c);
         redirectCache.clear();
      }

   }

   private HttpURLConnection getConnection(final URI uri) throws APException, IOException
   {
      final String proto = uri.getScheme();

      // Only http and https are accepted. Any failure here ends up as a COMM_EX APException in
      // invokeHttp.
      if ("http".compareTo(proto) != 0 && "https".compareTo(proto) != 0)
         throw new APException("Invalid protocol '" + proto + "' in gateway url '" + uri.toString() + "'");

      // The cast holds because only http and https schemes get this far.
      return (HttpURLConnection)uri.toURL().openConnection();
   }

   /**
    * One cookie manager is shared by all instances. It is installed as the JVM-wide default
    * handler, so gateway session cookies are sent on later connections until disconnect removes
    * them.
    */
   private static final CookieManager COOKIE_MANAGER = new CookieManager();

   static
   {
      CookieManager.setDefault(COOKIE_MANAGER);
   }

   /**
    * Save username and password for later connections.
    */
   public synchronized void setCredentials(final String username, final String password)
   {
      // Synchronized so that two callers cannot each create a separate BasicAuthentication.
      if (authentication == null)
         authentication = new BasicAuthentication();

      authentication.setUsername(username);
      authentication.setPassword(password);
   }

   /**
    * Sets location for gateway. This will also ensure a valid gateway URI is set.
    *
    *
    * @param url URL describing Client Gateway host.
    */
   public void setGatewayURL(final String url) throws APException
   {
      gatewayUri = prepareGatewayUri(url);
   }

   /**
    * @deprecated Use {@link #setGatewayURL}
    */
   @Deprecated
   public void setConnectionString(final String cs) throws APException
   {
      setGatewayURL(cs);
   }

   /**
    * Invoke an server method via call to clientgateway.
    *
    * @deprecated Use {@link #invoke(String, String, byte[], byte[], Bytedata, Bytedata)}
    */
   @Deprecated
   public void invoke(final String interfaceName, final String operationName,
                      final String login, final String password,
                      final byte[] requestHeader, final byte[] requestBody,
                      final Bytedata responseHeader, final Bytedata responseBody) throws APException
   {
      // stash the username/password for later connections
      setCredentials(login, password);

      // The deprecated path never sets doAuth. Credentials are therefore sent only after a 401
      // reply, whatever the preemptive setting is.
      final InvocationContext ctx = new InvocationContext();
      ctx.gatewayUri = gatewayUri;
      ctx.interfaceName = interfaceName;
      ctx.operationName = operationName;
      ctx.requestHeader = requestHeader;
      ctx.requestBody = requestBody;
      ctx.responseHeader = responseHeader;
      ctx.responseBody = responseBody;
      ctx.capabilities = CapabilitySet.noneOf(ApplicationCapability.class);

      invoke(ctx);
   }

   /*
    * Helper method to avoid repetitive code.
    *
    */
   private static URI prepareGatewayUri(final String urlString) throws APException
   {
      try
      {
         // Keeps only the scheme, host and port. The first two path segments become the
         // application and gateway names, and defaults fill any that are missing. Query, user info
         // and deeper segments are dropped.
         final URI uri = new URI(urlString);

         final String path = uri.getPath();
         final Pattern p = Pattern.compile("/");
         // With limit 0, trailing empty strings are removed, and the leading "/" gives an empty
         // first element. For example, "/a/b/c" splits into ["", "a", "b", "c"], and "/a/" splits
         // into ["", "a"].
         final String[] pathSplit = p.split(path, 0);

         final String appName = pathSplit.length < 2 ? DEFAULT_APP_PATH : pathSplit[1];
         final String gtwName = pathSplit.length < 3 ? DEFAULT_GTW_PATH : pathSplit[2];

         final String gtwPath = "/" + appName + "/" + gtwName;

         return new URI(uri.getPort() < 0 ? uri.getScheme() + "://" + uri.getHost() + gtwPath
                        : uri.getScheme() + "://" + uri.getHost() + ":" + uri.getPort() + gtwPath);
      }
      catch (final URISyntaxException ex)
      {
         throw new APException("Invalid uri for gateway: " + urlString, ErrorType.COMM_EX);
      }
   }


   /*
    * Helper method to calculate the URI to use
    * for the call. DO NOT use this if you're
    * not really sure what you're doing.
    */
   private static URI prepareRequestUri(final InvocationContext ctx) throws URISyntaxException
   {
      final StringBuilder sb = new StringBuilder(ctx.gatewayUri.toString());

      if (ctx.interfaceName != null && ctx.interfaceName.length() > 0)
         sb.append("/").append(ctx.interfaceName).append("/").append(ctx.operationName);
      return new URI(sb.toString());
   }

   /*
    * A Helper method to deflate requestheader an requestbody.
    * @Return the deflated data bytes.
    */
   private static byte[] getGZippedBytes(final byte[] ... arrays) throws IOException
   {
      // Header and body are written into one gzip stream, so the receiver has to decompress before
      // splitting at Request-Header-Length.
      final ByteArrayOutputStream bout = new ByteArrayOutputStream();
      final GZIPOutputStream gzout =  new GZIPOutputStream(bout);

      for (final byte[] b : arrays)
         gzout.write(b);

      gzout.flush();
      gzout.close(); // closing finishes the gzip data
      return bout.toByteArray();
   }

   /**
    * Retrieves the hostname for the client currently executing
    * this code. Will not throw any exceptions if hostname cannot be obtained.
    *
    * @return The current hosts name or null if no hosts name could be obtained.
    */
   private String getHostName()
   {
      String hostName = null;

      // try to use java InetAddress
      try
      {
         // Falls back to the COMPUTERNAME and then the HOSTNAME environment variables. The result
         // stays null if none of them gives a name.
         hostName = InetAddress.getLocalHost().getHostName();
      }
      catch (final UnknownHostException e)
      {
      }

      //fallbacks
      hostName = hostName == null ? System.getenv("COMPUTERNAME") : hostName;
      hostName = hostName == null ? System.getenv("HOSTNAME") : hostName;

      return hostName;
   }

   /**
    * Grabs the name of the currently running
    * main method.
    */
   private String getProgram()
   {
      String program = null;

      try
      {
         // On the main thread this names the class whose main method was started. On any other
         // thread it names the class at the bottom of that thread's stack.
         final StackTraceElement[] stack =  Thread.currentThread().getStackTrace();
         // The bottom element is the entry point of the current thread.
         final StackTraceElement main = stack[stack.length - 1];
         program = main.getClassName();
      }
      catch (final Exception e)
      {
      }

      return program == null ? "IFS Java Access Provider" : program;
   }


   /**
    * Sends a method call to the server through the client gateway.
    *
    * @param interfaceName This is the name of the interface we call the operation in.
    * @param operationName This is the name of the operation we are calling at the endpoint.
    * @param requestHeader Header information to forward to the endpoint defining method details.
    * @param requestBody The actual data for the call. The data is whatever the endpoint can understand.
    * @param responseHeader A structure for holding the response header.
    * @param responseBody A structure for holding the response data. (Format of data is dependent on adaptor identifier)
    */
   public void invoke(final String interfaceName, final String operationName,
                      final byte[] requestHeader, final byte[] requestBody,
                      final Bytedata responseHeader, final Bytedata responseBody) throws APException
   {
      // An empty capability set means no capabilities header is sent and nothing is negotiated.
      invoke(interfaceName, operationName, requestHeader, requestBody, responseHeader, responseBody, CapabilitySet.noneOf(ApplicationCapability.class));
   }

   /**
    * Overloaded method which accept capabilities
    * @param interfaceName This is the name of the interface we call the operation in.
    * @param operationName This is the name of the operation we are calling at the endpoint.
    * @param requestHeader Header information to forward to the endpoint defining method details.
    * @param requestBody The actual data for the call. The data is whatever the endpoint can understand.
    * @param responseHeader A structure for holding the response header.
    * @param responseBody A structure for holding the response data. (Format of data is dependent on adaptor identifier)
    * @param capabilities CapabilitySet with Client Capabilities.
    */
   public void invoke(final String interfaceName, final String operationName,
                      final byte[] requestHeader, final byte[] requestBody,
                      final Bytedata responseHeader, final Bytedata responseBody, final CapabilitySet<ApplicationCapability> capabilities) throws APException
   {
      final InvocationContext ic = new InvocationContext();
      ic.interfaceName = interfaceName;
      ic.operationName = operationName;
      ic.requestHeader = requestHeader;
      ic.requestBody = requestBody;
      ic.responseHeader = responseHeader;
      ic.responseBody = responseBody;
      // With preemptive authentication the first request already carries Authorization. Otherwise
      // credentials are added only after the server answers 401.
      ic.doAuth = usePreemptiveAuthentication;
      ic.capabilities = capabilities;

      invoke(ic); // Pass the actual work on to the 'next' invoke.
   }

   /**
    * Helper method for making calls to endpoints through the client
    * gateway.
    *
    */
   private void invoke(final InvocationContext ctx) throws APException
   {
      // Swaps in a redirect target recorded earlier for this gateway URI, which saves a round trip
      // through the redirect. A null URI matches nothing, because entries are only stored under
      // URIs already used for a request.
      if (redirectCache.containsKey(ctx.gatewayUri)) // speedup for many calls using redirection.
         ctx.gatewayUri = redirectCache.get(ctx.gatewayUri);


      // Do the work
      invokeHttp(ctx);

      // Check what happened
      try
      {
         // The status is read only after the request body has been written and closed in
         // invokeHttp.
         ctx.responseCode = ctx.conn.getResponseCode();
      }
      catch (final IOException ex)
      {
         throw new APException(ex.getMessage(), ErrorType.COMM_EX, ex);
      }

      if (ctx.responseCode == HttpURLConnection.HTTP_OK)
      {
         // Handled by yours truly.
         handleHttpOk(ctx);
      }
      else if (ctx.responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
               ctx.responseCode == HttpURLConnection.HTTP_MOVED_TEMP)
      {
         // Handled by the redirect
         handleHttpRedirect(ctx);
      }
      else if (ctx.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
      {
         handleHttpUnAuth(ctx);
      }
      else
      {
         // We got errors
         handleHttpOther(ctx);
      }
   }

   /**
    * Handle Unauthorized reponse.
    * Redo request with authentication if we did not do one to begin with..
    */
   private void handleHttpUnAuth(final InvocationContext ctx) throws APException
   {
      // Credentials are retried at most once per call. A 401 that arrives after credentials were
      // sent goes to handleHttpOther, which throws BAD_CREDENTIALS.
      if (ctx.doAuth)
         handleHttpOther(ctx);
      else // We did not try to authenticate, try again.
      {
         // The retry reuses this context, so the redirect count and any redirected URI are kept.
         ctx.doAuth = true;
         invoke(ctx);
      }
   }


   /*
    * Helper method used to make http invocations to the
    * server component one orders.
    *
    */
   private void invokeHttp(final InvocationContext ctx) throws APException
   {
      if (dumpRawData)
      {
         writeData(ctx.requestHeader, "request_header");
         writeData(ctx.requestBody, "request_body");
         // ctx.capabilities must not be null here or further down.
         writeData(ctx.capabilities.toByteArray(), "capability_header");
      }

      try
      {
         // The public invoke variants leave gatewayUri unset, so the configured gateway is used.
         if (ctx.gatewayUri == null)
            ctx.gatewayUri = gatewayUri;

         final URI uri = prepareRequestUri(ctx);

         ctx.conn = getConnection(uri);

         // Redirects are not followed automatically. A 301 or 302 must reach handleHttpRedirect,
         // which re-derives the gateway path and enforces the redirect limit.
         ctx.conn.setInstanceFollowRedirects(false);
         ctx.conn.setRequestMethod("POST");
         ctx.conn.setDoInput(true);
         ctx.conn.setDoOutput(true);
         ctx.conn.setRequestProperty("Content-Type", "application/octet-stream");
         // Always the uncompressed header length, which the receiver uses to split the byte
         // stream. For example, a 40-byte header with a 200-byte body sends 40, whether or not the
         // stream is gzipped.
         ctx.conn.setRequestProperty("Request-Header-Length", Integer.toString(ctx.requestHeader.length));
         if (ctx.doAuth)
            ctx.conn.setRequestProperty("Authorization", authentication.getAuthString());

         // Set only when non-empty. The value is the hex encoding of the capability set.
         if (!ctx.capabilities.isEmpty())
            ctx.conn.setRequestProperty(IFS_CAPABILITIES_HEADER, ApplicationCapabilityUtil.toHexString(ctx.capabilities));

         final String os_user = System.getProperty("user.name", "UNKNOWN");
         final String userDomain = System.getenv("USERDOMAIN");
         if (userDomain != null)
            ctx.conn.setRequestProperty("Os-User", userDomain + "\\" + os_user);
         else
            ctx.conn.setRequestProperty("Os-User", os_user);

         ctx.conn.setRequestProperty("Machine",getHostName());
         ctx.conn.setRequestProperty("Program",getProgram());

         // Should we use compression?
         if (compression)
         {
            final byte[] bytes = getGZippedBytes(ctx.requestHeader, ctx.requestBody);

            ctx.conn.setRequestProperty("Accept-Encoding", "gzip, x-gzip");
            ctx.conn.setRequestProperty("Content-Encoding", "gzip");
            // This is the length of the compressed bytes, not header plus body. The uncompressed
            // branch below sends header length plus body length instead.
            ctx.conn.setRequestProperty("Content-Length", Integer.toString(bytes.length));

            // Every request property must be set before connect, because headers cannot be changed
            // once the connection is open.
            ctx.conn.connect();
            ctx.conn.getOutputStream().write(bytes);
         }
         else
         {
            ctx.conn.setRequestProperty("Content-Length", Integer.toString(ctx.requestHeader.length + ctx.requestBody.length));

            ctx.conn.connect();
            ctx.conn.getOutputStream().write(ctx.requestHeader);
            ctx.conn.getOutputStream().write(ctx.requestBody);
         }

         // Closing the output stream completes the request. The response is read later, through
         // getResponseCode in invoke.
         ctx.conn.getOutputStream().flush();
         ctx.conn.getOutputStream().close();
      }
      catch (final Exception ex)
      {
         // Any failure, including a bad scheme, a URI syntax error or an I/O error, is reported as
         // COMM_EX.
         throw new APException("Unable to connect to '" + ctx.gatewayUri + "'. " + ex.getMessage(), ErrorType.COMM_EX, ex);
      }
   }


   /* Helper method for handling server requests resulting
    * in HTTP status code 200 (OK)
    *
    *
    */
   private void handleHttpOk(final InvocationContext ctx) throws APException
   {
      InputStream in = null;

      try
      {
         // With NEGOTIATE, the caller's own set object is replaced by what the server returns,
         // minus NEGOTIATE. If the server sends no capabilities header, the set is left empty.
         if (ctx.capabilities.contains(ApplicationCapability.NEGOTIATE))
         {
            final String serverCS = ctx.conn.getHeaderField(IFS_CAPABILITIES_HEADER);
            ctx.capabilities.clear();

            if (serverCS != null)
            {
               final CapabilitySet<ApplicationCapability> commonCapabilites = ApplicationCapabilityUtil.fromHexString(serverCS);
               ctx.capabilities.addAll(commonCapabilites);
               ctx.capabilities.remove(ApplicationCapability.NEGOTIATE);
            }
         }

         // We 'need' this many bytes for the header.
         int responseHeaderLength = -1;
         // The response stream is header bytes followed by body bytes. This value marks the
         // boundary.
         String s = ctx.conn.getHeaderField("Response-Header-Length");

         if (s == null)
            throw new APException("Missing 'Response-Header-Length' in response");
         else
            responseHeaderLength = Integer.parseInt(s); // Fine this should be length..

         in = ctx.conn.getInputStream();

         boolean compressedInput = false;

         // Do we have compressed data?
         s = ctx.conn.getHeaderField("Content-Encoding");
         // Decompression is driven by the response header, independent of the local compression
         // setting. Both names are matched case-insensitively.
         if (GZIP_ENCODING.equalsIgnoreCase(s) || XGZIP_ENCODING.equalsIgnoreCase(s)) // did we get compressed data?
         {
            compressedInput = true;
            in = new GZIPInputStream(in);
         }

         final ByteArrayOutputStream bout = new ByteArrayOutputStream();
         final byte[] buf = new byte[1024];

         for (int c = -1; (c = in.read(buf, 0, 1024)) != -1; bout.write(buf, 0, c));

         // data holds the whole decompressed payload. For example, with 500 bytes and a header
         // length of 120, the header gets bytes 0 to 119 and the body gets the remaining 380. A
         // header length larger than data.length makes arraycopy throw.
         final byte[] data = bout.toByteArray();

         // The stream is already at end, so this mainly closes it.
         consumeData(in);

         // Also closes the raw connection stream under the gzip wrapper.
         if (compressedInput)
            ctx.conn.getInputStream().close(); // Make sure connection is closed.


         // Here we do the juggling to put the thinks where the user wants them.
         ctx.responseHeader.setData(new byte[responseHeaderLength]);
         System.arraycopy(data, 0, ctx.responseHeader.getData(), 0, ctx.responseHeader.getSize());

         ctx.responseBody.setData(new byte[data.length - responseHeaderLength]);
         System.arraycopy(data, ctx.responseHeader.getSize(), ctx.responseBody.getData(), 0, ctx.responseBody.getSize());

         if (dumpRawData)
         {
            writeData(ctx.responseHeader.getData(), "response_header");
            writeData(ctx.responseBody.getData(), "response_body");
         }

      }
      catch (final IOException ex)
      {
         throw new APException("Unable to connect to '" + ctx.gatewayUri + "'. " + ex.getMessage(), ErrorType.COMM_EX, ex);
      }
      finally
      {
         try
         {
            // Here we fight the battle against connection leaks and not letting people
            // wait for client side control of connection release.
            if (in != null)
               in.close();
         }
         catch (final IOException e)
         {
         }
      }
   }

   /* Other server responses (invalide status codes but different from 200 (OK).
    *
    * <pre>
    *
    * HTTP_NOT_FOUND 404
    * HTTP_BAD_METHOD 405
    * HTTP_INTERNAL_ERROR 500
    *
    * </pre>
    *
    */
   private void handleHttpOther(final InvocationContext ctx) throws APException
   {
      // Error-Message is Base64 of UTF-8 text. Without it, the HTTP reason phrase is used.
      String errMsg = ctx.conn.getHeaderField("Error-Message");
      ByteArrayInputStream  bin = null;
      ByteArrayOutputStream bout = null;

      try
      {
         if (errMsg != null)
         {
            bin = new ByteArrayInputStream(errMsg.getBytes());
            bout = new ByteArrayOutputStream();

            new Base64().decode(bin, bout);
            bout.flush();

            errMsg = new String(bout.toByteArray(), "UTF-8");
         }
         else
         {
            errMsg = ctx.conn.getResponseMessage();
         }
         // getErrorStream can return null when there is no error body, and consumeData ignores
         // null.
         consumeData(ctx.conn.getErrorStream()); // If we don't get input we get 'nice' errors in the Java console.
      }
      catch (final IOException ex)
      {
         // If decoding or draining fails, the message collected so far is still reported, as
         // COMM_EX.
         throw new APException("Unable to connect to '" + ctx.gatewayUri + "' - " + errMsg, ErrorType.COMM_EX);
      }
      finally
      {
         try
         {
            if (bin != null)
               bin.close();
            if (bout != null)
               bout.close();
         }
         catch (final IOException ex)
         {
         }
      }

      // Every branch throws, so this method never returns normally.
      switch (ctx.responseCode)
      {

         case HttpURLConnection.HTTP_INTERNAL_ERROR:
         {
            throw new APException(errMsg, ErrorType.COMM_EX);
         }
         case HttpURLConnection.HTTP_NOT_FOUND:
         case HttpURLConnection.HTTP_BAD_METHOD:
         {
            throw new APException("Unable to connect to '" + ctx.gatewayUri + "' - " + errMsg, ErrorType.COMM_EX);
         }
         // This code is reached only after a 401 on a request that already carried credentials.
         // X-Exception text replaces the generic message when present.
         case HttpURLConnection.HTTP_UNAUTHORIZED:
         {
            final String xException = ctx.conn.getHeaderField("X-Exception");
            if (xException == null)
            {
               final String error = "You have entered an invalid username and/or password, or you do not have authorization to perform the requested action. \n\nHint: Passwords are case sensitive.";
               throw new APException(error, ErrorType.BAD_CREDENTIALS);
            }
            throw new APException(xException, ErrorType.BAD_CREDENTIALS);
         }
         case HttpURLConnection.HTTP_FORBIDDEN:
         {
            throw new APException("You don't have enough privileges to invoke" +
                                  "this method. Please contact your system administrator", ErrorType.SECURITY_EX);
         }
         // Defaults to UNKNOWN.
         default:
         {
            throw new APException(errMsg, ErrorType.UNKNOWN_EX);
         }
      }
   }


   /**
    * Helper method for handling redirects send back to us from
    * the server.
    *
    */
   private void handleHttpRedirect(final InvocationContext ctx) throws APException
   {
      // A call follows at most three redirects. The fourth one throws.
      ctx.redirectCount++;
      // Make sure we don't 'kill' the execution if we have problem with redirections.
      if (ctx.redirectCount > MAX_REDIRECTS_ALLOWED)
         throw new APException("Too many server redirects.", ErrorType.COMM_EX);

      // Location usually includes the interface and operation path. prepareGatewayUri cuts it back
      // to the application and gateway path, and prepareRequestUri appends the interface and
      // operation again. The redirect is cached only when the scheme changes, for example http to
      // https. Same-scheme redirects are followed again on every call.
      final String newLocation = ctx.conn.getHeaderField("Location");

      // The message in the location field is now the location URL
      final URI newGatewayUri = prepareGatewayUri(newLocation);

      // speedup for the future..
      if (ctx.gatewayUri.getScheme().compareTo(newGatewayUri.getScheme()) != 0)
         redirectCache.put(ctx.gatewayUri, newGatewayUri);

      ctx.gatewayUri = newGatewayUri; // make the conversion easy for recursive call in invoke.
      invoke(ctx);
   }


   private static void consumeData(final InputStream in) throws IOException
   {
      if (in != null)
      {
         final byte[] buf = new byte[1024];
         // Reads to end of stream before closing so that the connection is not left with unread
         // data.
         for (int c = -1; (c = in.read(buf, 0, buf.length)) != -1;);
         in.close(); // Be very, very sure we close this...
      }
   }

   /**
    * Toggle the compression of the communication with Client Gateway.
    */
   public void setUseCompression(final boolean on)
   {
      compression = on;
   }

   /**
    * Get compression status for current instance.
    */
   public boolean useCompression()
   {
      return compression;
   }

   //==========================================================
   // Testing and debugging
   //==========================================================

   /*
    * Optional raw data dump to the system to enable inspection
    * of of contents passed to and from the server.
    *
    *
    */
   private void writeData(final byte[] data, final String filename)
   {
      try
      {

         // Writes into the directory named by the dump-dir property, or the working directory if
         // it is not set. The file names are fixed, so each call overwrites the previous dump.
         // Failures are only printed.
         try (final FileOutputStream out = new FileOutputStream(new File(System.getProperty(DATA_DUMP_DIR_PROP, System.getProperty("user.dir")), filename)))
         {
            out.write(data);
            out.flush();
         }
      }
      catch (final IOException ex)
      {
         System.err.println("I/O error dumping data to file: " + filename);
         ex.printStackTrace(System.err);
      }
   }

   /**
    * Toggle the use of preemptive authentication.
    */
   public void setPreemptiveAuthentication(final boolean bool)
   {
      usePreemptiveAuthentication = bool;
   }

   /**
    * Report if we're using preemptive authentication.
    */
   public boolean getPreemptiveAuthentication()
   {
      return usePreemptiveAuthentication;
   }
}
