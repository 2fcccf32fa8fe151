package com.britenor.hopper.utilities;

import java.awt.Component;
import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * This class holds help method that some Hopper programs use.
 */
public class HopperLib
{
    /**
     * This field provides access to the errors found parsing and XML file with a Schema file.
     */
    private static StringBuilder sb;
    private static String serverHome = null;
    
    /**
     * This method gets and returns the server_home location. It looks for a property
     * <i><b>server_home</b></i> or <i><b>jnlp.server_home</b></i>. If you are running a Java 
     * program from a terminal window, you can add the <i><b>server_home</b></i> property on the command line
     * in this form:<pre>
     *    -Dserver_home=C:\work\GitCMXServer\server</pre>
     * If you are running this from a JNLP file (as the preferred place for jar files), add this line:
     * <pre>
     *    <property name='server_home' value='C:\work\GitCMXServer\server'/></pre>
     * in the section <b><i><i>specified-properties</i></i></b>.
     * 
     * @param args          The arguments passed into this program. (Currently never used.)
     * @param parent        This is the parent frame or dialog for this run of this program. YOU CAN PASS NULL TO THIS ARGUMENT.
     *                      If you are running this program in a terminal window with the command java, you can pass null here
     *                      and there will be no X windows output. Otherwise, an error dialog is shown and the program exits
     *                      when the server home can not be found.
     * 
     * @return The location where Hopper Server runs from.
     */
    public static String getServerHome(String[] args, Component parent)
    {
        if (serverHome != null) return serverHome;
        
        serverHome = System.getProperty("server_home"); //First check if run from a terminal window.
        
        if (serverHome == null)
        {
            serverHome = System.getProperty("jnlp.server_home"); // Second, check if run from a JNLP file.
        }
        
        if (serverHome == null)
        {
            System.err.println("Unable to find server_home. Can not continue.");
            
            if (parent != null)
            {
                showErrorMessage("Can Not Find Server Home",
                        "This program can not find the server home directory location.\n"
                        + "This is required for this program to be able to proceed.", parent);
                System.exit(7); //We tried a GUI. We failed. We're done.
            }
        }
        return serverHome;
    }
    
    /**
     * This method reads the configuration information for a database from the
     * directory of database configuration files. This method returns the found configuration file.
     * Blank lines are not permitted. The lines used by this library are, in this order:<ol>
     *    <li value='0'>Login
     *    <li>Password (encrypted version)
     *    <li>Not used by this library
     *    <li>Database URL
     *    <li>JDBC driver class name
     * </ol>
     * 
     * @param configurationFile Name of the configuration file to search for in
     * $SERVER_HOME/data/db_configs.
     * 
     * @return  A List containing the Strings defining the selected database,
     * in the order shown in the method description.
     */
    public static List<String> readDBConfiguration(String configurationFile)
    {
        String serverHome = System.getenv("SERVER_HOME");
        
        Path configFile = Paths.get(serverHome, "data", "db_configs", configurationFile);
        List<String> lines = readCleanedFile(configFile, false);
        
        if (lines.size() < 5)
        {
            System.err.println("Error: Bad configuration file - too few lines.\nFile: '" + configFile.toString()
                    + "\n" + "Remember that blank lines are not permitted.");
            Thread.dumpStack();
            System.exit(7);
        }
        
        return lines;
    }
    
    /**
     * Use this <b><i>constructConnection</i></b> method to construct connections to the database.
     * This method reads all lines of the file passed to it and calls the methods necessary to start up
     * the database connection.
     * 
     * @param configurationFile Name of the database configuration file.
     * 
     * @return A new database connection or null if there is a problem.
     */
    public static Connection constructConnection(String configurationFile)
    {
        List<String> lines = readDBConfiguration(configurationFile);

        try
        {
            return constructConnection(lines.get(4), lines.get(3), lines.get(0), lines.get(1));
        }
        catch (Exception e)
        {
            System.err.println("Error creating database connection.\nFile: '" + configurationFile
                    + "\n" + "Error: " + e.getMessage());
            Thread.dumpStack();
            System.exit(7);
        }
        return null;
    }

   /**
     * Use this <b><i>constructConnection</i></b> method to construct connections to the database.
     * 
     * @param propertyPrefix Prefix of the properties to use to create the database connection. This is
     * the value associated with the field <i>database.connection</i>.
     * @param configuration  Properties to use to create the database connection.
     * 
     * @return A new database connection.
     */
    public static Connection constructConnection(String propertyPrefix, Properties configuration)
    {
        String driverClassName = configuration.getProperty(propertyPrefix + ".driver_class");
        String databaseURL = configuration.getProperty(propertyPrefix + ".url");
        String login = configuration.getProperty(propertyPrefix + ".login");
        String password = configuration.getProperty(propertyPrefix + ".password");
        
        if (driverClassName == null
                || ((databaseURL == null || login == null)
                || password == null))
        {
            System.err.println("A required database property is missing.");
            System.err.println("driver_class: " + driverClassName);
            System.err.println("url: " + databaseURL);
            System.err.println("login: " + login);
            System.err.println("password: " + (password == null ? null : "********"));
            Thread.dumpStack();
            System.exit(7);
        }
        
        return constructConnection(driverClassName, databaseURL, login, password);
    }
    
    /**
     * This method can be used to create database connections.
     *
     * @param driverClassName   The name of the database driver class to use.
     * @param url               The database URL.
     * @param login             The login/user name.
     * @param password          The encrypted password.
     * 
     * @return  A new database connection or null if there is a problem.
     */
    public static Connection constructConnection(String driverClassName, String url,
            String login, String password)
    {
        try
        {
            if (driverClassName != null) // If null, this was a Pre-registered JDBC driver. Don't re-register or it fails.
            {
                Object driver = null;
                try
                {
                    Class<?> myClass = Class.forName(driverClassName);
                    Constructor<?> constructor = myClass.getConstructor();
                    driver = constructor.newInstance((Object[]) null);
                }
                catch (ClassNotFoundException | NoSuchMethodException | InstantiationException |
                        IllegalAccessException | InvocationTargetException e)
                {
                    e.printStackTrace();
                    System.exit(7);
                }
                DriverManager.registerDriver((Driver) driver);
            }
            
            Properties connProperties = new Properties();
            connProperties.put("user", login);
            String plainPassword = Encryption.decrypt(password);
            connProperties.put("password", plainPassword);
            return DriverManager.getConnection(url, connProperties);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            System.exit(7);
        }
        
        return null;
    }

    /**
     * Call this method to center the passed component.
     * @param component The component to be centered.
     * @return          The new component sized to share the left and right sides.
     * 
     * example: JPanel newPanel = HopperLib.createCenteredComponent(component);
     */
    public static Box createCenteredComponent(JComponent component)
    {
        Box box = Box.createHorizontalBox();
        box.add(Box.createHorizontalGlue());
        box.add(component);
        box.add(Box.createHorizontalGlue());
        return box;
    }

    /**
     * Call this method to position a dialog with a location relative to the given
     * component, shifted 40 pixels down and to the right.
     * 
     * @param dialog        The JDialog to place on the GUI screen.
     * @param component     The JComponent to position the dialog around.
     */
    public static void positionDialog(JDialog dialog, Component component)
    {
        dialog.setLocationRelativeTo(component);
        Point xy = dialog.getLocation();
        xy.translate(40, 40);
        dialog.setLocation(xy);
    }

    /**
     * Call this public method to construct instances of classes
     * specified in String form. These String forms are typically
     * specified in XML specifications and in configuration files.
     *
     * @param className The String name of a Java class, including
     *                  package path, that gets instantiated by
     *                  this method.
     * 
     * @return          The newly created Java Object.
     */
    public static Object constructObject(String className)
    {
        try
        {
            Class<?> myClass = Class.forName(className);
            Constructor<?> constructor = myClass.getConstructor();
            return constructor.newInstance((Object[]) null);
        }
        catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e)
        {
            e.printStackTrace();
            System.err.println(System.getProperty("java.class.path"));
            throw new IllegalArgumentException("Error constructing object for class: " + className);
        }
    }

    /**
     * Call this public method to parser input XML files with a defined Schema definition to be used to
     * validate the XML elements and correct usage. This parser returns a Document element of the parsed
     * and verified XML document.
     * 
     * @param xmlStream     The stream that contains the XML source to be pasted.
     * @param xsdStream     InputStream to a Schema definition used to control how this XML is validated.
     * @param resolver      This value can be null. It contains the entity resolver, which is used to specify
     * to the parser how to resolve particular entity references in the XML document.
     * 
     * @return  A Document element that holds the parsed XML or null if there is an error.
     * If null was returned, you can call <b>HopperLib.getErrors()</b> to get the error messages.
     */
    public static Document parseXML(InputSource xmlStream, InputStream xsdStream, EntityResolver resolver)
    {
        sb = new StringBuilder();
        
        Document document;
        DocumentBuilder parser = null;
        try
        {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            builderFactory.setNamespaceAware(true); //The schema validator matches elements by namespace and local name.
            if (resolver == null)
            {
                // Without a caller supplied resolver, do not let the document pull in external entities.
                builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                builderFactory.setExpandEntityReferences(false);
            }
            parser = builderFactory.newDocumentBuilder();
        }
        catch (ParserConfigurationException e)
        {
            sb.append(e);
            return null;
        }
        
        if (resolver != null)
        {
            // This call is used to establish the EntityResolver to use when parsing the document.
            parser.setEntityResolver(resolver);
        }
        
        LocalErrorHandler leh = new LocalErrorHandler();
        parser.setErrorHandler(leh);
        document = null;
        try
        {
            document = parser.parse(xmlStream);
        }
        catch (SAXException | IOException e)
        {
            sb.append(e);
            return null;
        }
        
        if (xsdStream == null) return document;
        
        // lookup the schema to validate against
        SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
        Source schemaFile = new StreamSource(xsdStream);
        Schema schema = null;
        try
        {
            schema = factory.newSchema(schemaFile);
        }
        catch (SAXException e)
        {
            sb.append(e);
            return null;
        }
        
        Validator validator = schema.newValidator();
        
        try
        {
            validator.validate(new DOMSource(document));
        }
        catch (SAXException | java.io.IOException e)
        {
            sb.append(e.getMessage());
            return null;
        }
        
        return document;
    }

    /**
     * This method is used to get errors generated when using the parseXML method defined in the class <b>HopperLib</b>.
     * @return  A String of the accumulated errors or the empty String if no error messages have been found.
     */
    public static String getErrors() { return sb.toString(); }
    
    /**
     * Use this method to notify the user that an error has happen.
     * @param title The title for the error dialog.
     * @param message   The message that says what error occurred.
     * @param c         The component to put this dialog on top of.
     */
    public static void showErrorMessage(String title, String message, Component c)
    {
        JOptionPane.showMessageDialog(c, message, title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Use this method to notify the user of a plain informational message.
     * @param title The title for the information dialog.
     * @param message   The message informing the user about some situation.
     * @param c         The component to put this dialog on top of.
     */
    public static void showMessage(String title, String message, Component c)
    {
        JOptionPane.showMessageDialog(c, message, title, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * This method is used to search for an input data file to use as input
     * for file processing. It keeps track of the directory chosen from the
     * last using of this method, providing some convenience for the user.
     * The directories are specific to the preferenceKey defined for this method.
     * 
     * @param preferenceKey     A unique preference key under which the directory of the selected file is saved,
     * so the next search for this type of file starts in the previously selected directory.
     * @param title The tile of the search dialog window.
     * @param host  The host component.
     * 
     * @return  The full path to the selected file or null if the user hit cancel, escape or window close
     * event.
     */
    public static String searchForInputFile(String preferenceKey, String title, JComponent host)
    {
        JFileChooser fc = new JFileChooser(Preferences.userRoot().get(preferenceKey, System.getProperty("user.home")));
        fc.setDialogType(JFileChooser.OPEN_DIALOG);
        fc.setDialogTitle(title);
        
        int status = fc.showOpenDialog(host);
        if (status != JFileChooser.APPROVE_OPTION) return null;
        File targetFile = fc.getSelectedFile();
        Preferences.userRoot().put(preferenceKey, targetFile.getParent());

        return targetFile.getAbsolutePath();
    }

    /**
     * This method is used to search for an output file to use as a location
     * store program generated data.
     * It keeps track of the directory chosen from the
     * last using of this method, providing some convenience for the user.
     * The directories are specific to the preferenceKey defined for this method.
     * 
     * @param preferenceKey     A unique preference key under which the directory of the selected file is saved,
     * so the next search for this type of file starts in the previously selected directory.
     * @param title The tile of the search dialog window.
     * @param host  The host component.
     * 
     * @return  The full path to the selected file or null if the user hit cancel, escape or window close
     * event.
     */
    public static String searchForOutputFile(String preferenceKey, String title, JComponent host)
    {
        JFileChooser fc = new JFileChooser(Preferences.userRoot().get(preferenceKey, System.getProperty("user.home")));
        fc.setDialogType(JFileChooser.SAVE_DIALOG);
        fc.setDialogTitle(title);

        int status = fc.showSaveDialog(host);
        if (status != JFileChooser.APPROVE_OPTION) return null;
        File targetFile = fc.getSelectedFile();
        Preferences.userRoot().put(preferenceKey, targetFile.getParent());

        return targetFile.getAbsolutePath();
    }
    
    /**
     * This class is used by a caller of the method <b><i>parseXML()</i></b> test to find and report problems with parsing an XML document.
     */
    private static class LocalErrorHandler implements ErrorHandler
    {
        /**
         * This method is called by the parser if there is an error in the document.
         * @param exception The exception detected while parsing the input XML file.
         */
        @Override
        public void error(SAXParseException exception)
        {
            sb.append("Error\n");
            appendDetails(exception);
        }
        
        /**
         * This method is called by the parser if there is a fatal error in the document.
         * @param exception The exception detected while parsing the input XML file.
         */
        @Override
        public void fatalError(SAXParseException exception)
        {
            sb.append("Fatal error\n");
            appendDetails(exception);
        }
        
        /**
         * This method is called by the parser if there is a warning for the document.
         * @param exception The exception detected while parsing the input XML file.
         */
        @Override
        public void warning(SAXParseException exception)
        {
            sb.append("Warning\n");
            appendDetails(exception);
        }
        
        /**
         * This method appends the details of the exception, for each of
         * the other three methods.
         * @param exception The exception detected while parsing the input XML file.
         */
        private void appendDetails(SAXParseException exception)
        {
            sb.append("Message: ").append(exception.getMessage()).append("\n");
            sb.append("ColumnNumber: ").append(exception.getColumnNumber()).append("\n");
            sb.append("LineNumber: ").append(exception.getLineNumber()).append("\n");
            sb.append("PublicId: ").append(exception.getPublicId()).append("\n");
            sb.append("SystemId: ").append(exception.getSystemId()).append("\n");
        }
    }
    
    /**
     * Reads a required file, dropping comment lines (starting with '#') and, if asked, blank lines.
     * Exits the program if the file is missing or can not be read.
     * @param file          The file to read.
     * @param removeBlanks  True to also remove blank lines.
     * @return The remaining lines of the file.
     */
    public static List<String> readCleanedFile(Path file, boolean removeBlanks)
    {
        if (!Files.exists(file))
        {
            System.err.println("Error reading file.\nFile: '" + file.toString()
                    + "'\n" + "Error: file is required but does not exist.");
            Thread.dumpStack();
            System.exit(7);
        }
        
        List<String> lines = null;
        try
        {
            lines = Files.readAllLines(file, Charset.defaultCharset());
        }
        catch (IOException e)
        {
            System.err.println("Error reading database configuration file.\nFile: '" + file.toString()
                    + "'\n" + "Error: " + e.getMessage());
            Thread.dumpStack();
            System.exit(7);
        }
        
        for (int i = lines.size() - 1; i >= 0; i--)
        {
            if (lines.get(i).startsWith("#") || (removeBlanks && lines.get(i).trim().isEmpty()))
                lines.remove(i);
        }

        return lines;
    }

    /**
     * Get the location of the email server. Files contains the location of the email server as a fully qualified
     * IP address.
     * @return The full IP address of the location of the SMTP email server to use.
     */
    public static String getEmailServer()
    {
        String serverHome = System.getenv("SERVER_HOME");
        
        Path configFile = Paths.get(serverHome, "data", "email_server.txt");
        
        List<String> lines = readCleanedFile(configFile, true);
        
        if (lines.size() != 1)
        {
            System.err.println("Error: Bad configuration file - expected only 1 line.\nFile: '" + configFile.toString()
                    + "\n");
            Thread.dumpStack();
            System.exit(7);
        }
        
        return lines.get(0);
    }
}
