/*
 * Tests LDAPUtilities' lookups, password binds and posixGroup checks, and LDAPLogin's sign-in,
 * against an in-memory directory started once for the class by StandInDirectory. Sign-in takes the
 * user from user.name and a saved, encrypted password from a file in user.home. The tests
 * therefore point both properties at a temporary home and restore them after each test. Calls that
 * end the JVM with System.exit run in a child JVM through Child, and the dialog path is driven
 * through Gui.
 */
package com.britenor.hopper.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.britenor.hopper.stubs.StandInDirectory;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/**
 * Sign-in against the stand-in directory (stubs/), which these tests start.
 */
class LDAPLoginTest
{
    /**
     * Saved-password file in user.home, holding the password as a serialized String that
     * Encryption encrypted; signInAs writes the same form.
     */
    private static final String PASSWORD_FILE_NAME = "._pam_emissions_setup.dat";
    private static InMemoryDirectoryServer directory;
    /**
     * The JVM's real values, kept so that restoreUser can put them back after tests that change
     * them.
     */
    private final String userName = System.getProperty("user.name");
    private final String userHome = System.getProperty("user.home");
    @TempDir
    Path home;

    @BeforeAll
    static void startDirectory() throws Exception
    {
        directory = StandInDirectory.start();
    }

    @AfterAll
    static void stopDirectory()
    {
        // true also closes the connections still open to the directory.
        directory.shutDown(true);
    }

    @AfterEach
    void restoreUser()
    {
        System.setProperty("user.name", userName);
        System.setProperty("user.home", userHome);
    }

    @Test
    void findsKnownUsersOnly()
    {
        assertTrue(LDAPUtilities.isUserInLDAP("alice"));
        assertFalse(LDAPUtilities.isUserInLDAP("mallory"));
        // "*" is passed as a filter argument, so JNDI escapes it and it matches only a uid
        // literally equal to "*", not every entry.
        assertFalse(LDAPUtilities.isUserInLDAP("*"));
    }

    @Test
    void authenticatesTheRightPasswordOnly()
    {
        assertTrue(LDAPUtilities.authenticate("alice", "alice-pass"));
        // A wrong password and an unknown user both give false rather than an exception.
        assertFalse(LDAPUtilities.authenticate("alice", "bob-pass"));
        assertFalse(LDAPUtilities.authenticate("alice", ""));
        assertFalse(LDAPUtilities.authenticate("mallory", "alice-pass"));
    }

    @Test
    void checksGroupMembership() throws Exception
    {
        assertTrue(LDAPUtilities.isMember("pam", "alice"));
        assertTrue(LDAPUtilities.isMember("Emissions", "bob"));
        // bob is a member of Emissions but not of pam; carol is not listed in pam either.
        assertFalse(LDAPUtilities.isMember("pam", "bob"));
        assertFalse(LDAPUtilities.isMember("pam", "carol"));

        // With the directory down, isMember throws IOException where isUserInLDAP would give
        // false; startListening in finally brings it back for later tests.
        directory.shutDown(true);
        try
        {
            assertThrows(IOException.class, () -> LDAPUtilities.isMember("pam", "alice"));
        }
        finally
        {
            directory.startListening();
        }
    }

    @Test
    void consoleModeSignsInWithTheSavedPassword() throws Exception
    {
        signInAs("alice", "alice-pass");
        // A null frame means no dialog: the saved password is decrypted, bound and checked against
        // group pam.
        LDAPLogin.validateUser(null, "PAM", "pam");
        assertEquals("alice", LDAPLogin.getUserName());
        assertEquals("alice-pass", LDAPLogin.getPassword());
    }

    @Test
    void guiModeSignsInThroughTheLoginDialogAndSavesThePassword() throws Exception
    {
        System.setProperty("user.name", "bob");
        System.setProperty("user.home", home.toString());
        // With a frame, validateUser blocks on the Login dialog, so it runs in the background;
        // only the password is typed, and the user comes from user.name.
        FutureTask<Void> validation = Gui.inBackground(() -> { LDAPLogin.validateUser(new JFrame(), "Emissions", "Emissions"); return null; });

        Window login = Gui.window("Login");
        SwingUtilities.invokeAndWait(() -> Gui.find(login, JPasswordField.class, f -> true).setText("bob-pass"));
        Gui.click(login, "Login");
        validation.get(10, TimeUnit.SECONDS);
        assertEquals("bob", LDAPLogin.getUserName());

        // A dialog sign-in saves the password in the home as an encrypted String.
        try (ObjectInputStream saved = new ObjectInputStream(new FileInputStream(home.resolve(PASSWORD_FILE_NAME).toFile())))
        {
            assertEquals("bob-pass", Encryption.decrypt((String) saved.readObject()));
        }
        // A later console sign-in then succeeds from that saved file alone.
        LDAPLogin.validateUser(null, "Emissions", "Emissions");
        assertEquals("bob-pass", LDAPLogin.getPassword());
    }

    @Test
    void loginDialogRefusesAnEmptyPassword() throws Exception
    {
        Login login = new Login(new JFrame());
        SwingUtilities.invokeLater(() -> login.setVisible(true));
        Gui.window("Login");
        SwingUtilities.invokeAndWait(() -> Gui.find(login, JTextField.class, f -> true).setText("alice"));
        Gui.click(login, "Login");

        // A missing password brings up a message box; after OK the Login dialog stays open and
        // getResults is still null.
        Window message = Gui.window("Message");
        assertEquals("You must enter a login and a password.", Gui.find(message, JOptionPane.class, p -> true).getMessage());
        Gui.click(message, "OK");
        assertTrue(login.isShowing());
        assertNull(login.getResults());
        SwingUtilities.invokeAndWait(login::dispose);
    }

    @Test
    void userOutsideTheGroupExitsWithStatusOne() throws Exception
    {
        signInAs("carol", "carol-pass");
        // carol's password is right, but carol is not in group pam, so validateUser exits with
        // status 1; the child gets the user and home as -D options.
        Child.Result result = Child.run(Map.of(), List.of("-Duser.name=carol", "-Duser.home=" + home), "validateUser");
        assertEquals(1, result.status());
        assertTrue(result.errors().contains("Access Not Permitted"), result.errors());
    }

    @Test
    void savedObjectOfAnUnknownClassIsNoSignIn() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream saved = new ObjectOutputStream(bytes))
        {
            saved.writeObject(new Saved());
        }
        // ISO-8859-1 maps each byte to one char and back, so swapping "$Saved" for the equally
        // long "$Other" changes only the class name and leaves the stream intact; no class by that
        // name exists.
        String stream = bytes.toString(StandardCharsets.ISO_8859_1).replace("$Saved", "$Other");
        Files.write(home.resolve(PASSWORD_FILE_NAME), stream.getBytes(StandardCharsets.ISO_8859_1));
        // The saved object cannot be read back, and validateUser treats that as a failed sign-in:
        // status 1 and "Authentication Failure".
        Child.Result result = Child.run(Map.of(), List.of("-Duser.name=alice", "-Duser.home=" + home), "validateUser");
        assertEquals(1, result.status());
        assertTrue(result.errors().contains("Authentication Failure"), result.errors());
    }

    /**
     * Exists only to be serialized; its class name is rewritten in the stream.
     */
    static class Saved implements Serializable { }

    /**
     * Sets the JVM's user and saves the user's password in the temporary home as LDAPLogin saves it.
     */
    private void signInAs(String user, String password) throws IOException
    {
        System.setProperty("user.name", user);
        System.setProperty("user.home", home.toString());
        try (ObjectOutputStream saved = new ObjectOutputStream(new FileOutputStream(new File(home.toFile(), PASSWORD_FILE_NAME))))
        {
            saved.writeObject(Encryption.encrypt(password));
        }
    }
}
