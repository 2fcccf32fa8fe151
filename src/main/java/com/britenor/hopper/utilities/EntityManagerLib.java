package com.britenor.hopper.utilities;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Persistence;
import javax.persistence.PersistenceException;
import javax.persistence.Query;
import javax.persistence.RollbackException;

/**
 * This library is meant to make using the JPA more convenient. This library is used
 * to open and close JPA connections to a database.
 * This class is nice to be primed and ready to go since the calls to JPA can be confusing.

WARNING WARNING WARNING

After making a call to the database, be it a commit or a query, call  <i><b>em.clear()</b></i> or
        call <i><b>EntityManagerLib.commitEntities()</b></i> which will call <i><b>em.clear()</b></i>.
        This will clean up the memory that is used to track all calls to the database.
 */
public class EntityManagerLib
{
    /**
     * The EntityManager used to gain access to EntityTransaction.
     */
    public static EntityManager em;

    /**
     * The Transaction used to access the database.
     */
    public static EntityTransaction transaction;
    
    private static EntityManagerFactory emf;

    /**
     * This method is used to create a JPA connection to a database.
     * The login, encrypted password and database URL are read from the named
     * database configuration file.
     * 
     * @param databaseConfigurationFile  The name of the file holding the database configuration
     * information.
     * @param persistenceUnit Name of the configuration info to use when getting a database connection.
     * 
     * @return  True if the connection was successfully made.
     */
    public static boolean createEntityManager(String databaseConfigurationFile, String persistenceUnit)
    {
        List<String> lines = HopperLib.readDBConfiguration(databaseConfigurationFile);
        try
        {
            emf = createEntityManagerFactory(lines.get(0), Encryption.decrypt(lines.get(1)), lines.get(3), persistenceUnit);
            em = emf.createEntityManager();
            transaction = em.getTransaction();
            return true;
        }
        catch (RuntimeException e)
        {
            EntityManagerLib.emf = null;
            EntityManagerLib.em = null;
            transaction = null;
            //Fall through and error message. Keep server quiet.
            System.err.println(lines.get(0));
            System.err.println(lines.get(3));
            System.err.println(persistenceUnit);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * This method is used to create a JPA connection to a database.
     * 
     * @param login     The name used to get permission to access the database.
     * @param password  The password used to get permission to access the database.
     * @param jdbcURL   The String that defines the database to access.
     * @param persistenceUnit Name of the configuration info to use when getting a database connection.
     * 
     * @return  True if the connection was successfully made.
     */
    public static boolean createEntityManager(String login, String password,
            String jdbcURL, String persistenceUnit)
    {
        try
        {
            emf = createEntityManagerFactory(login, password, jdbcURL, persistenceUnit);
            em = emf.createEntityManager();
            transaction = em.getTransaction();
            return true;
        }
        catch (RuntimeException e)
        {
            EntityManagerLib.emf = null;
            EntityManagerLib.em = null;
            transaction = null;
            //Fall through and error message. Keep server quiet.
            System.err.println(login);
            System.err.println(jdbcURL);
            System.err.println(persistenceUnit);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * This method is used to close to a database after using the method:
     * <b><i>EntityManagerLib.createEntityManager(...)</i></b> earlier.
     * This commits all uncommitted JPA changes and then closes the JPA connection.
     * 
     * @throws RollbackException If the uncommitted changes could not be committed. The connection is closed all the same.
     */
    public static void close()
    {
        RollbackException failure = null;
        if (transaction.isActive())
        {
            try
            {
                transaction.commit();
            }
            catch (RollbackException e) { failure = e; } //Close nicely, then report it.
        }
        
        try
        {
            em.close();
            emf.close();
        }
        catch (IllegalStateException e) { } //Do nothing. Keep the server running.
        if (failure != null) throw failure;
    }
    
    /**
     * This private method finish the job of creating the em field.
     * See the description of the method:
     * <b><i>EntityManagerFactory.createEntityManager(...)</i></b>
     * for details.
     * 
     * @param login     The user name used to access the database.
     * @param password  The password used to access the database.
     * @param jdbcURL   The database access information.
     * @param persistenceUnit Name of the configuration info to use when getting a database connection.
     * 
     * @return  The newly created EntityManagerFactory that can be used to get EntityManagers.
     */
    private static EntityManagerFactory createEntityManagerFactory(String login, String password,
            String jdbcURL, String persistenceUnit)
    {
        HashMap<String, String> hashMap = new HashMap<String, String>(2);
        hashMap.put("javax.persistence.jdbc.url", jdbcURL);
        hashMap.put("javax.persistence.jdbc.user", login);
        hashMap.put("javax.persistence.jdbc.password", password);
        hashMap.put("eclipselink.logging.level", "SEVERE");
        
        try
        {
            return Persistence.createEntityManagerFactory(persistenceUnit, hashMap); //Turn off logs.
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * This call starts a transaction, and persists this new Entity.
     * This call is used to add a new entity - one with a new id value.
     * You can call this method many times before committing the collection of entities to the database.
     * 
     * You must call the method <b><i>EntityManagerLib.commitEntities()</i></b> or call this public
     * method again with the commit field set to true as the last call to this method. 
     * 
     * Do <b><i>NOT</i></b> make the mistake of making method call again and 
     * expecting the new value added to be the only value added.
     * 
     * <b> YOU MUST CALL <i>EntityManagerLib.commitEntities()</i> or pass
     * commit == true. AS THE LAST CALL TO THIS METHOD!</b>
     * The changes may not be committed to the database without this call!
     * 
     * @param entity  The obect to persist/add in the database.
     * @param commit  If true, commits <b>ALL</b> pending changes to the database
     * and clears the JPA cache of managed entities.
     */
    public static void addEntity(Object entity, boolean commit)
    {
        if (!transaction.isActive()) transaction.begin();
        em.persist(entity);
        em.flush(); //Writes the Java objects queued up to disk. Not written for real yet.
                    //This avoids bad and incorrectly ordered SQL commands from being executed,
                    //if the user removes items from the queue. The items get written to disk in the proper order.
        
        if (commit)
        {
            transaction.commit();
            transaction = em.getTransaction();
            em.clear(); //Delete all managed objects from the cache - reduces memory use.
        }
    }

    /**
     * Call this method to force the database to forget all JPA operations done
     * in the current transaction.
     * <b><i>WARNING: use this method with great care. You can accidentally erase
     * lots of valuable information from the database.</i></b>
     */
    public static void rollbackTransaction()
    {
        if (transaction.isActive()) transaction.rollback();
    }
    
    /**
     * Call this method to start a transaction, but leave it open ready to add and delete entities.
     */
    public static void startTransaction()
    {
        if (!transaction.isActive()) transaction.begin();
    }
    
    /**
     * Use this primarily in combination with the <b><i>addEntity(..)</i></b> method.
     * This call commits all unsaved changes to the database - both entity additions and entity deletions.
     * It commits them to the database and clears the cache of Java objects.
     */
    public static void commitEntities()
    {
        if (transaction.isActive())
            transaction.commit();
        
        em.clear(); //Delete all managed objects from the cache - reduces memory use.
    }
    
    /**
     * This method is a useful means of getting values from sequences. It reduces the effort and
     * lines of code in in the main program.
     * 
     * @param sequenceGenerator  Name of the sequence from which to get a value.
     * 
     * @return  The next value in the sequence sequenceGenerator or -1 if the sequence was invalid.
     */
    public static int getSequenceValue(String sequenceGenerator)
    {
        // The name is spliced into the SQL, so only identifier characters are accepted.
        if (sequenceGenerator == null || !sequenceGenerator.matches("[A-Za-z0-9_$#.\"]+")) return -1;
        
        Query query = em.createNativeQuery("select " + sequenceGenerator + ".nextval from dual");
        
        return getNativeIntegerResult(query);
    }

    /**
     * This method is used to get an integer value from a query. It handles converting
     * a BigDecimal class into an int which JPA requires of us.
     * 
     * @param query  Javax native query value populated with the search to do. This is a query
     * expected to return a database specific numeric value, most likely a long value.
     * 
     * @return The integer value of the expected numeric result value for this query or
     * -1 if there was an error. If an error occured this method wrote an error message to stderr.
     */
    public static int getNativeIntegerResult(Query query)
    {
        try
        {
            BigDecimal bigDecimal = (BigDecimal) query.getSingleResult(); //Get database specific (Oracle) BigDecimal result.
            return bigDecimal.intValue();
        }
        catch (PersistenceException e)
        {
            e.printStackTrace();
            return -1;
        }
    }
    
    /**
     * This method is used to get an integer value from a query. It handles converting
     * the Long class into an int which JPA requires of us.
     * 
     * @param query  Javax query value populated with the search to do. This is a query
     * expected to return a numeric value, most likely a long value.
     * 
     * @return The integer value of the expected numeric result value for this query or
     * -1 if there was an error. If an error occured this method wrote an error message to stderr.
     */
    public static int getIntegerResult(Query query)
    {
        try
        {
            Long longObject = (Long) query.getSingleResult(); //Get Long result.
            return longObject.intValue();
        }
        catch (PersistenceException e)
        {
            e.printStackTrace();
            return -1;
        }
    }
}
