/*
 * Connects a Server by invoking IdentifyCurrentUser on ClientApplication and falls back to the
 * login dialog when that fails. connect tries the stored credentials first unless
 * setShowLoginAlways is on. doConnect shows the dialog once, and doConnectContinues repeats
 * doConnect while continueLogin stays true. On success the returned record replaces currentUser
 * and the server is saved to the current thread.
 */
package ifs.fnd.ap;

/**
 * A simple class that does basic handling of connecting to the Application Server with the possibility of 
 * handling bad credentials by showing a login dialog.
 */
public class FndServerConnection
{
   public Server srv = new Server();
   public Record currentUser = new Record();
   private boolean continueLogin = false;
   private boolean alwaysShowLogin = false;
   /**
    * Cleared by doConnect, so a failure other than bad credentials opens the dialog only until it
    * has been shown once; after that such failures are rethrown.
    */
   private boolean firstTimeLogin = true;
   private FndLoginDialog login = new FndLoginDialog(); 
   
   public FndServerConnection()
   {
      login.setBounds(100, 100, 260, 180);
   }
   
   public synchronized boolean connect() throws APException
   {
       try {
           if (alwaysShowLogin) {
               return doConnect();
           }
           
           currentUser = srv.invoke("ClientApplication", "IdentifyCurrentUser", currentUser);
           // saveToThread is the call that FndClientAccessHandler's error message names, so
           // handlers running on this thread can reach srv.
           srv.saveToThread();
           return true;
       } catch (APException ex) {
           if (ex.getErrorType() == ErrorType.BAD_CREDENTIALS) {
               if (continueLogin) {
                   return doConnectContinues();
               } else {
                   return doConnect();   
               }
           }
           if (continueLogin) {
               return doConnectContinues();
           }
           if (firstTimeLogin) {
               return doConnect();
           } else {
               throw ex;
           }
       } 
   }

   public String getConnectionString()
   {
      return srv.getConnectionString();
   }
   
   public void setConnectionString(String cs)
   {
      srv.setConnectionString(cs);
      login.setConnectionString(cs);
   }
   
   public void setCredentials(String identification, String password)
   {
      srv.setCredentials(identification, password);
      login.setCredentials(identification, password);
   }
   
   public void setShowLoginContinuously(boolean enable)
   {
      continueLogin = enable;
   }

   public void setShowLoginAlways(boolean enable)
   {
       alwaysShowLogin = enable;
   }

   private synchronized boolean doConnectContinues() throws APException
   {
       boolean connected = false;
       continueLogin = true;
       // doConnect clears continueLogin when it returns normally, after success or Cancel; when
       // its invoke throws, the flag stays true, so the message is printed and the dialog is shown
       // again.
       while (continueLogin) {
           try {
               connected = doConnect();
           } catch (APException ex) {
               showMessage(ex.toString());
           }
       }
       // The flag is also the setShowLoginContinuously setting, which stays for later connects.
       continueLogin = true;
       return connected;
   }
   
   private synchronized boolean doConnect() throws APException
   {
      firstTimeLogin = false;
      if (showLoginDialog()) {
            currentUser = srv.invoke("ClientApplication", "IdentifyCurrentUser", currentUser);
            srv.saveToThread();
          continueLogin = false;
          return true;
      }
      continueLogin = false;
      return false;
   }
   
   public synchronized void disconnect()
   {
      srv.disconnect();
   }
   
   protected boolean showLoginDialog()
   {
      login.OK = false;
      login.setVisible(true);
      // setVisible(true) on the modal dialog returns only once it is hidden, and its values are
      // copied into srv even after Cancel.
      srv.setConnectionString(login.getConnectString());
      srv.setCredentials(login.getIdentification(), login.getPassword());
      return login.OK;
   }
   
   protected void showMessage(String msg)
   {
      System.out.println(msg);
   }
   
}
