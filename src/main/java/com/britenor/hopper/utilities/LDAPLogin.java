package com.britenor.hopper.utilities;

import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.JOptionPane;

/**
 * This class provides methods for verifying LDAP information.
 */
public class LDAPLogin
{
    private static final String PASSWORD_FILE_NAME = "._pam_emissions_setup.dat"; //All dot files are hidden in Unix and Linux.
    
    public static final String HELP_URL = "http://www.help-portal.example/reuser/applications/applicationsaccess.html";
    private File passwordFile;
    private Frame frame;  //JFrame that is used with GUI mode. If null, Standard/Console mode set.
    private static LDAPLogin ldapLogin;
    private Login login;
    private String applicationName;
    private String groupName;
    private String password;
    private String userName;
    
    /**
     * Constructor.
     * @param frame The parent frame for any dialogs. If this is the home frame, pass a null and this program runs in a terminal window.
     * @param applicationName The display name for this program. This simply is used for display purposes.
     * @param groupName Name of the linux group that this login must match.
     */
    private LDAPLogin(Frame frame, String applicationName, String groupName)
    {
        if (applicationName == null || !(applicationName.equals("PAM") || applicationName.equals("Emissions")))
            throw new IllegalArgumentException("Application name must be 'PAM' or 'Emissions'.\nInput value: " + applicationName);
        
        this.applicationName = applicationName;
        if (groupName == null || !(groupName.equals("pam") || groupName.equals("Emissions")))
            throw new IllegalArgumentException("Group name must be 'pam' or 'Emissions'.\nInput value: " + groupName);

        this.groupName = groupName; //Used to control who authenticates.
        this.frame = frame;
    }
    
    /**
     * Call this private method to perform all the checks to verify that the user
     * can run Hopper programs.
     * 
     * @return  True if everything is verified; False otherwise.
     */
    private boolean checkAccess()
    {
        userName = System.getProperty("user.name"); //Default User Name
        
        // If the user is not in LDAP, it will fail this test.
        // Does not verify group membership; we need login and password for that.
        if (!LDAPUtilities.isUserInLDAP(userName))
        {
            notInLDAPFailure();
            return false;
        }
        
        passwordFile = new File(System.getProperty("user.home"), PASSWORD_FILE_NAME); //Hidden file.
        
        if (isFileValidationSuccessful())
            return checkGroupMembership(groupName, userName);

        if (frame == null)
        {
            showMessage("Authentication Failure", "This program failed to authenticate you against Acme LDAP.\n"
                    + "Go to: " + HELP_URL + " for details.");
            return false;
        }
        
        if (!isDialogValidationSuccessful())  //Show dialog with GUI
            return false;
        return checkGroupMembership(groupName, userName);
    }
    
    /**
     * This private method checks the password and user account information against LDAP.
     * 
     * @return  True if everything is verified; False otherwise.
     */
    private boolean isDialogValidationSuccessful()
    {
        Login login = new Login(frame);
        login.setLogin(userName);
        login.setVisible(true);
        
        String[] loginInformation = login.getResults();
        if (loginInformation == null)
        {
            showMessage("No Login Information", "You did not enter login information.\nAccess denied.");
            return false;
        }
        
        userName = loginInformation[0];
        password = loginInformation[1];
        if (!LDAPUtilities.authenticate(userName, password))
        {
            showMessage("Failed Login", "Your user name and password did not authenticate.\nPlease try again or cancel");
            if (!isDialogValidationSuccessful())
                return false;
        }

        return true;
    }
    
    /**
     * Now that we know the user has authenticated, lets check if the user is a member of the desired group.
     * @param groupName The name of the group to check for membership in.
     * @param userName  The name of the user to test.
     * 
     * @return  True if the user is a member of 'group'. False otherwise.
     */
    private boolean checkGroupMembership(String groupName, String userName)
    {
        boolean isMemberOfGroup = false;
        try
        {
            isMemberOfGroup = LDAPUtilities.isMember(groupName, userName);
            if (!isMemberOfGroup)
            {
                groupAccessFailure(groupName);
                return false;
            }
         }
         catch (IOException e)
         {
            showMessage("I/O Error: Membership", e.toString());
            return false;
        }
        
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(passwordFile))) //Save password for later.
        {
            String encrypted = Encryption.encrypt(password);
            oos.writeObject(encrypted); //Encrypt the password so it can be passed without fear.
        }
        catch (IOException e)
        {
            showMessage("I/O Error: Write file", e.toString());
            return true;
        }
        
        if (System.getProperty("os.name").startsWith("Windows"))
        {
            // Clear the system, hidden and read-only attributes of the password file on Windows systems.
            try { Runtime.getRuntime().exec(new String[] { "attrib", "-s", "-h", "-r", passwordFile.getAbsolutePath() }); }
            catch (IOException e) { System.err.println(e); showMessage("I/O Error: Windows permission", e.toString()); }
        }
        
        return true;
    }

    private void notInLDAPFailure()
    {
        String message = "You need to get a Acme LDAP login and\n" +
                         "you need to get permissions to run " + applicationName + "\n" +
                         "application programs.";

        displayMessage("Not in LDAP", message);
    }
    
    /**
     * This method shows a message together with the help URL, on the console or in a dialog.
     * @param title The title of the message.
     * @param message The message to display.
     */
    private void displayMessage(String title, String message)
    {
        if (frame == null)
        {
            showMessage(title, message + "\n" + "Go to\n" + HELP_URL + "\nfor help.");
        }
        else
        {
            URLMessageDialog dialog = new URLMessageDialog(title, "<html>" + message.replaceAll("\n", "<br>") + "<br>Click on the following URL for detailed help information.</html>", HELP_URL + "   ", frame);
            HopperLib.positionDialog(dialog, frame);
            dialog.setVisible(true);
        }
    }
    
    /**
     * This private method tells the user that the login lacks the required group membership.
     * @param groupName Name of the group failing.
     */
    private void groupAccessFailure(String groupName)
    {
        String message = "Your login is not permitted access to this data.\nYou lack the group membership required.";
        
        displayMessage("Access Not Permitted", message);
    }
    
    /**
     * This private method shows the message passed in a message box.
     * @param message
     */
    private void showMessage(String title, String message)
    {
        if (frame == null)
        {
            System.err.println(title);
            System.err.println(message);
        }
        else
        {
            JOptionPane.showMessageDialog(frame, message, title, JOptionPane.INFORMATION_MESSAGE);
        }
    }
    
    /**
     * This is the public method used to validate the user can access Pam and Emissions data
     * using the correct LDAP information.
     * 
     * @param frame The parent frame for any dialogs. If this is the home frame, pass a null and this program runs in console mode.
     * @param applicationName The display name for this program. This simply is used for display purposes.
     * @param group Name of the linux group that this login must match.
     */
    public static void validateUser(Frame frame, String applicationName, String group)
    {
        ldapLogin = new LDAPLogin(frame, applicationName, group);
        
        if (!ldapLogin.checkAccess())  //If failure, we're done. Get out.
            System.exit(1);
    }
    
    /**
     * This method checks the saved file for a saved password. If the file
     * exists and we're able to access the file, this method is successful.
     * 
     * @return  True if we're able to successfully read the file and it holds something that looks like a password.
     */
    private boolean isFileValidationSuccessful()
    {
        if (!passwordFile.exists())
            return false;
        
        String inputPassword = null;
        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(passwordFile)))
        {
            try
            {
                inputPassword = (String) ois.readObject();
            }
            catch  (ClassNotFoundException cnfe)
            {
                cnfe.printStackTrace();
                return false;
            }
            inputPassword = Encryption.decrypt(inputPassword);
            if (inputPassword == null)
                return false;
            inputPassword = inputPassword.trim();
        }
        catch (IOException e)
        {
            showMessage("I/O Error", e.toString());
            return false;
        }
        password = inputPassword;
        
        return LDAPUtilities.authenticate(userName, inputPassword);
    }
    
    /**
     * Call this public method to get the user name associated with the
     * login information end by the user to this program.
     * 
     * @return The user name associated with the login information end by the user to this program, 
     * or null if the login information has not been yet verified or it fails verification.
     */
    public static String getUserName()
    {
        return ldapLogin == null ? null : ldapLogin.userName;
    }
    
    /**
     * Call this public method to get the password associated with the
     * login information end by the user to this program.
     * 
     * @return The password associated with the login information end by the user to this program, 
     * or null if the login information has not been yet verified or it fails verification.
     */
    public static String getPassword()
    {
        return ldapLogin == null ? null : ldapLogin.password;
    }
}
