/*
 * Modal Swing dialog that collects a user name, password and connection string for a caller to
 * read once it closes. Callers may prefill fields with setConnectionString and setCredentials,
 * then call setVisible(true), which blocks because the dialog is modal, then check OK and read the
 * getters. Only the Ok button sets OK, so the caller must clear it before each showing, as
 * FndServerConnection.showLoginDialog does.
 */
package ifs.fnd.ap;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Dialog box for getting user credentials (logging on).
 *
 */
public class FndLoginDialog extends JDialog
{
   /**
    * Result flag read after the dialog closes; nothing here sets it back to false, so a second
    * showing keeps true from an earlier Ok unless the caller clears it.
    */
   public boolean OK = false;
   
   private JLabel lbUserName;

   private JTextField txtIdentification;
   private JLabel lbPassword;
   private JPasswordField txtPassword;
   private JLabel lbConnectTo;
   private JButton jButtonCancel;
   private JButton jButtonOk;
   private JTextField txtConnectStr;
   
   public FndLoginDialog()
   {
      // A new hidden JFrame is the owner, and true makes the dialog modal so that callers block in
      // setVisible(true).
      super(new JFrame(), true);
      initComponents();
      setTitle("Login - IFS Applications");
   }

   
   /**
    * Sets the connection string shown in this dialog.
    * @param cs connection string.
    */
   public void setConnectionString(String cs)
   {
      // A null argument leaves the current text in place rather than clearing it.
      if (cs != null) {
          txtConnectStr.setText(cs);
      }
   }
   
   /**
    * Sets the credentials shown in this dialog.
    * @param identification the identification
    * @param password the password.
    */
   public void setCredentials(String identification, String password)
   {
      if (identification != null) {
         txtIdentification.setText(identification);
      }
      if (password != null) {
         txtPassword.setText(password);
      }
   }

   /**
    * Retrieves the currently typed identification.
    */
   public String getIdentification()
   {
      // Whitespace around the user name is trimmed, while the password is returned exactly as
      // typed.
      return txtIdentification.getText().trim();
   }

   /**
    * Retrieves the currently typed password.
    */
   public String getPassword()
   {
      return new String(txtPassword.getPassword());
   }

   /**
    * Returns the connection string.
    */
   public String getConnectString()
   {
       return txtConnectStr.getText();
   }
   
   
   /** This method is called from within the constructor to
    * initialize the form.
    */
   private void initComponents()
   {
      lbUserName = new JLabel();
      txtIdentification = new JTextField();
      lbPassword = new JLabel();
      txtPassword = new JPasswordField();
      lbConnectTo = new JLabel();
      jButtonCancel = new JButton();
      jButtonOk = new JButton();
      txtConnectStr = new JTextField();

      // With no layout manager each component is placed by its own setBounds call, in rows at y
      // 10, 40 and 70 with fields running from x 100 to 230.
      getContentPane().setLayout(null);

      setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
      lbUserName.setText("User Name:");
      getContentPane().add(lbUserName);
      lbUserName.setBounds(10, 10, 80, 20);

      getContentPane().add(txtIdentification);
      txtIdentification.setBounds(100, 10, 130, 20);

      lbPassword.setText("Password:");
      getContentPane().add(lbPassword);
      lbPassword.setBounds(10, 40, 80, 20);

      getContentPane().add(txtPassword);
      txtPassword.setBounds(100, 40, 130, 20);

      lbConnectTo.setText("Connect To:");
      getContentPane().add(lbConnectTo);
      lbConnectTo.setBounds(10, 70, 70, 20);

      jButtonCancel.setText("Cancel");
      jButtonCancel.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            jButtonCancelActionPerformed(evt);
         }
      });

      getContentPane().add(jButtonCancel);
      // Cancel spans x 150 to 230, matching the right edge of the fields, and Ok spans 60 to 140,
      // leaving a 10 pixel gap.
      jButtonCancel.setBounds(150, 110, 80, 23);

      jButtonOk.setText("Ok");
      jButtonOk.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            jButtonOkActionPerformed(evt);
         }
      });

      getContentPane().add(jButtonOk);
      jButtonOk.setBounds(60, 110, 80, 23);

      getContentPane().add(txtConnectStr);
      txtConnectStr.setBounds(100, 70, 130, 20);

      pack();
   }
   
   private void jButtonOkActionPerformed(ActionEvent evt)
   {
      // OK is set before hiding, so a caller blocked in setVisible(true) sees true as soon as
      // control returns; Cancel and closing the window leave it unchanged.
      OK = true;
      setVisible(false);
   }
   
   private void jButtonCancelActionPerformed(ActionEvent evt)
   {
      setVisible(false);
   }
   
   private void txtUserNameKeyPressed(KeyEvent evt)
   {
   }
   
   /**
   * @param args the command line arguments
   */
   public static void main(String args[])
   {
     // Demo entry point that builds and shows the dialog on the event dispatch thread, at the 260
     // by 180 size FndServerConnection also uses.
     EventQueue.invokeLater(new Runnable()
     {
       public void run()
       {
          FndLoginDialog dialog = new FndLoginDialog();
          dialog.setBounds(100, 100, 260, 180);
          dialog.setVisible(true);
       }
     });
   }

}
