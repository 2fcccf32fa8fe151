package com.britenor.hopper.utilities;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * This class checks users, passwords and group membership against the company directory (LDAP).
 * The directory is named by the file $SERVER_HOME/data/ldap_server.txt: line 1 holds the LDAP URL,
 * line 2 the base DN under which users and groups are searched.
 */
class LDAPUtilities
{
    /**
     * Call this method to check that a user has an entry in the directory.
     * @param userName  The user's uid.
     * @return  True if an entry was found; False if none was found or the directory could not be searched.
     */
    static boolean isUserInLDAP(String userName)
    {
        try
        {
            return find(settings(), "(uid={0})", userName) != null;
        }
        catch (NamingException e)
        {
            return false;
        }
    }
    
    /**
     * Call this method to check a user's password with a bind as the user's entry.
     * @param userName  The user's uid.
     * @param password  The user's password.
     * @return  True if the bind succeeded; False for an unknown user, a wrong, null or empty password.
     */
    static boolean authenticate(String userName, String password)
    {
        if (password == null || password.isEmpty()) return false; //An empty password would bind anonymously.
        
        try
        {
            List<String> settings = settings();
            String userDN = find(settings, "(uid={0})", userName);
            if (userDN == null) return false;
            
            connect(settings.get(0), userDN, password).close();
            return true;
        }
        catch (NamingException e)
        {
            return false;
        }
    }
    
    /**
     * Call this method to check that a user is a member of a posixGroup.
     * @param groupName The cn of the group.
     * @param userName  The user's uid.
     * @return  True if the group lists the user as a memberUid.
     * @throws IOException  If the directory could not be searched.
     */
    static boolean isMember(String groupName, String userName) throws IOException
    {
        try
        {
            return find(settings(), "(&(objectClass=posixGroup)(cn={0})(memberUid={1}))", groupName, userName) != null;
        }
        catch (NamingException e)
        {
            throw new IOException(e.getMessage());
        }
    }
    
    /**
     * This private method searches the subtree under the base DN anonymously.
     * @param settings  The directory's settings, as read by settings().
     * @param filter    The search filter, holding {0}, {1}... for the filter arguments.
     * @param arguments The filter arguments.
     * @return  The DN of the first entry found or null if none was found.
     */
    private static String find(List<String> settings, String filter, Object... arguments) throws NamingException
    {
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        
        DirContext context = connect(settings.get(0), null, null);
        try
        {
            NamingEnumeration<SearchResult> results = context.search(settings.get(1), filter, arguments, controls);
            return results.hasMore() ? results.next().getNameInNamespace() : null;
        }
        finally
        {
            context.close();
        }
    }
    
    /**
     * This private method connects to the directory, anonymously if userDN is null.
     */
    private static DirContext connect(String url, String userDN, String password) throws NamingException
    {
        Hashtable<String, String> environment = new Hashtable<String, String>();
        environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        environment.put(Context.PROVIDER_URL, url);
        if (userDN != null)
        {
            environment.put(Context.SECURITY_AUTHENTICATION, "simple");
            environment.put(Context.SECURITY_PRINCIPAL, userDN);
            environment.put(Context.SECURITY_CREDENTIALS, password);
        }
        return new InitialDirContext(environment);
    }
    
    /**
     * This private method reads the directory's settings file.
     * @return  The LDAP URL and the base DN.
     */
    private static List<String> settings()
    {
        String serverHome = System.getenv("SERVER_HOME");
        
        return HopperLib.readCleanedFile(Paths.get(serverHome, "data", "ldap_server.txt"), true);
    }
}
