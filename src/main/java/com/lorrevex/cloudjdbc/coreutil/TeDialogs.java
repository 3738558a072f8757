/*
 * Swing dialogs for license entry and informational messages. collectUserKeys fills a user/license
 * form from stored properties and returns what the user confirms. Each show* method logs its own
 * name through hackLog and then displays a JOptionPane whose HTML text is built from fixed strings
 * and the given values. Each dialog has a null owner and blocks the calling thread until
 * dismissed, and no state is kept between calls.
 */
package com.lorrevex.cloudjdbc.coreutil;

import com.lorrevex.cloudjdbc.iface.LorreVexProperties;
import com.lorrevex.cloudjdbc.iface.ifaceInstantiator;
import com.lorrevex.cloudjdbc.logging.hackLog;
import com.lorrevex.cloudjdbc.util.ConnectionBean;

import java.awt.GridLayout;
import java.sql.SQLException;
import java.util.LinkedHashMap;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class TeDialogs { 

    /**
     * Keys of the map returned by collectUserKeys; both are public and not final.
     */
    static public String TEKEY_USER = "user";
    static public String TEKEY_LICENSE = "license"; 

    /**
     * Fills the fields from the stored "user" and "license" properties, and both fields start
     * empty if LorreVexProperties throws SQLException. On OK it returns the field text untrimmed,
     * in user-then-license order because of the LinkedHashMap. Cancel or closing the window gives
     * a result other than OK_OPTION, and then null is returned.
     */
    static public LinkedHashMap<String,String> collectUserKeys() { 

        hackLog.write("TeDialogs.collectUserKeys");

        String user = "";
        String license = "";

        try { 
           LorreVexProperties tep = new LorreVexProperties();
           user = tep.getProperty("user");
           license = tep.getProperty("license");
        } catch (SQLException e) { 
           user = "";
           license = "";
        }

        LinkedHashMap<String,String> userInfo = new LinkedHashMap<String,String>(); 

        JTextField userField = new JTextField(15);
        JTextField licenseField = new JTextField(15);
        userField.setText(user);
        licenseField.setText(license);

        JLabel welcome = new JLabel ("Provide Your Fusion DB Connect License Key", SwingConstants.CENTER);
    
        JPanel titlePanel = new JPanel();
        // A single-column grid stacks the title above the form panel.
        titlePanel.setLayout(new GridLayout(0,1));
        titlePanel.add(welcome);

        JPanel myPanel = new JPanel();
        // Three rows by two columns: the user row, a spacer row of two empty labels, then the
        // license row.
        myPanel.setLayout(new GridLayout(3,2));

        myPanel.add(new JLabel("User Name:")); 
        myPanel.add(userField);

        myPanel.add(new JLabel("")); 
        myPanel.add(new JLabel("")); 

        myPanel.add(new JLabel("License Id:")); 
        myPanel.add(licenseField);

        titlePanel.add(myPanel);

        int result = JOptionPane.showConfirmDialog(null, titlePanel, 
        "Fusion DB Connect", JOptionPane.OK_CANCEL_OPTION);

        if (result == JOptionPane.OK_OPTION) { 
          userInfo.put(TEKEY_USER, userField.getText());      
          userInfo.put(TEKEY_LICENSE, licenseField.getText());      
        } else { 
          return null;
        }
        return userInfo;
    }

    /**
     * Only tells the user that a restart is needed; nothing is restarted here.
     */
    static public void requestReboot() {  

         hackLog.write("TeDialogs.requestReboot");

         JLabel mesage = new JLabel("<html><font size=\"4\">Your license is registered. Please restart SQL*Developer to continue.</html>");
     
         JPanel titlePanel = new JPanel();
         titlePanel.add(mesage);
         JOptionPane.showMessageDialog(null, titlePanel, "Fusion DB Connect", JOptionPane.INFORMATION_MESSAGE);
    }

   /**
    * The utility version comes from the host of cb, and with a null cb the label shows "<null>".
    * The lookup runs before any dialog is built, so if it throws, no dialog appears.
    */
   static public void showVersion(ConnectionBean cb) throws SQLException { 

         hackLog.write("TeDialogs.showVersion");

         String ver = "<null>";
         if (cb!=null) { 
            ver = new ifaceInstantiator().makeLorreVexUtil(cb.getHost()).getVersion();
         }
         JLabel mesage = new JLabel("<html><font size=\"4\"><Strong>Driver Version</strong>&nbsp;&nbsp;&nbsp;6.6</font><br/><br/><font size=\"4\"><Strong>Utility Version</strong>&nbsp;&nbsp;" + ver + "</font></html>");
     
         JPanel titlePanel = new JPanel();
         titlePanel.add(mesage);
         JOptionPane.showMessageDialog(null, titlePanel, "Fusion DB Connect", JOptionPane.INFORMATION_MESSAGE);
    }

   static public void showLicense(ConnectionBean cb) throws SQLException { 

         hackLog.write("TeDialogs.showLicense");

         // User and license are concatenated as returned, so a null value appears as the text
         // "null".
         JLabel mesage = new JLabel("<html><font size=\"4\"><Strong>User Name</strong>&nbsp;&nbsp;&nbsp;" + ifaceInstantiator.getUser() + "</font><br/><br/><font size=\"4\"><Strong>License Id</strong>&nbsp;&nbsp;&nbsp;&nbsp;" + ifaceInstantiator.getLicense() + "</font></html>");
     
         JPanel titlePanel = new JPanel();
         titlePanel.add(mesage);
         JOptionPane.showMessageDialog(null, titlePanel, "Fusion DB Connect", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Shows a fixed HTML page of command words with one-line descriptions, followed by how-to
     * notes; its content is the same on every call.
     */
    static public void showCommandReference(ConnectionBean cb) throws SQLException { 
         hackLog.write("TeDialogs.showCommandReference");

         JLabel mesage = new JLabel("<html>\n" + 
"<font size=\\\"4\\\"><Strong>Command Reference</strong></font><br/>\n" + 
"<br/>\n" + 
"<font size=\\\"3\\\">&nbsp;&nbsp;&nbsp;&nbsp;<Strong>SHOW VERSION</strong>&nbsp;&nbsp;&nbsp;&nbsp;</font>\n" + 
"<font size=\\\"3\\\">Show the Fusion DB Conenction driver versions</font>\n" + 
"<br/><br/>\n" + 
"<font size=\\\"3\\\">&nbsp;&nbsp;&nbsp;&nbsp;<Strong>SHOW LICENSE</strong>&nbsp;&nbsp;&nbsp;&nbsp;</font>\n" + 
"<font size=\\\"3\\\">Display your active registered license</font>\n" + 
"<br/><br/>\n" + 
"<font size=\\\"3\\\">&nbsp;&nbsp;&nbsp;&nbsp;<Strong>REGISTER</strong>&nbsp;&nbsp;&nbsp;&nbsp;</font>\n" + 
"<font size=\\\"3\\\">Register your license</font>\n" + 
"<br/><br/>\n" + 
"<font size=\\\"3\\\">&nbsp;&nbsp;&nbsp;&nbsp;<Strong>FDBC HELP</strong>&nbsp;&nbsp;&nbsp;&nbsp;</font>\n" + 
"<font size=\\\"3\\\">How you got here.  Shortcut FUSION HELP</font>\n" + 
"<br/><br/><br/>\n" + 
"<font size=\\\"4\\\"><Strong>How To's</strong></font><br/>\n" + 
"<br/>\n" + 
"<font size=\\\"3\\\">&nbsp;&nbsp;&nbsp;&nbsp;<Strong>MANAGE YOUR SUBSCRIPTION</strong>&nbsp;&nbsp;&nbsp;&nbsp;</font>\n" + 
"<font size=\\\"3\\\">Go to https://www.product-site.example and click on the \"Log In\" in the menu</font>\n" + 
"<br/><br/>\n" + 
"<font size=\\\"3\\\">&nbsp;&nbsp;&nbsp;&nbsp;<Strong>MANAGE YOUR PAYMENTS</strong>&nbsp;&nbsp;&nbsp;&nbsp;</font>\n" + 
"<font size=\\\"3\\\">Go to https://www.product-site.example and click on the Strip icon in the menu</font>\n" + 
"</html>");

         JPanel titlePanel = new JPanel();
         titlePanel.add(mesage);
         JOptionPane.showMessageDialog(null, titlePanel, "Fusion DB Connect", JOptionPane.INFORMATION_MESSAGE);
    }

   /**
    * Writes every frame of the current stack to hackLog as class.method(line) before any dialog,
    * so the call site is logged even when nothing is shown. The dialog appears only if messageIn
    * passes isValid, and HTML inside messageIn is rendered as markup.
    */
   static public void showError(String messageIn) throws SQLException { 

         hackLog.write("TeDialogs.showError");
        
         final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
         for (StackTraceElement st:stackTrace){
             hackLog.write(st.getClassName()+"."+st.getMethodName()+"("+st.getLineNumber()+")");
         }
         if (StringUtil.isValid(messageIn)==true) { 
            JLabel mesage = new JLabel("<html><font size=\"4\">" + messageIn + "</font></html>");
            JPanel titlePanel = new JPanel();
            titlePanel.add(mesage);
            JOptionPane.showMessageDialog(null, titlePanel, "Fusion DB Connect", JOptionPane.ERROR_MESSAGE);
         }
    }

   /**
    * Same as showError but without the stack dump, and with a warning icon.
    */
   static public void showWarning(String messageIn) throws SQLException { 

         hackLog.write("TeDialogs.showWarning");
        
         if (StringUtil.isValid(messageIn)==true) { 
            JLabel mesage = new JLabel("<html><font size=\"4\">" + messageIn + "</font></html>");
            JPanel titlePanel = new JPanel();
            titlePanel.add(mesage);
            JOptionPane.showMessageDialog(null, titlePanel, "Fusion DB Connect", JOptionPane.WARNING_MESSAGE);
         }
    }

   /**
    * Same pattern again, with an information icon.
    */
   static public void showMessage(String messageIn) throws SQLException { 

         hackLog.write("TeDialogs.showMessage");
        
         if (StringUtil.isValid(messageIn)==true) { 
            JLabel mesage = new JLabel("<html><font size=\"4\">" + messageIn + "</font></html>");
            JPanel titlePanel = new JPanel();
            titlePanel.add(mesage);
            JOptionPane.showMessageDialog(null, titlePanel, "Fusion DB Connect", JOptionPane.INFORMATION_MESSAGE);
         }
    }

}
