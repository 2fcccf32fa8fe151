/*
 * Runs the database helpers against the H2 database named by the hopper_h2 configuration. It
 * checks that the configuration lines are read, that JDBC connections open three ways and that
 * entity managers are created for the hopper-test unit. It also stores, commits and rolls back
 * Item entities and reads sequence values. EntityManagerLib keeps its manager and transaction in
 * static fields that every test here shares, so each test that opens a manager closes it again
 * before the next one creates another.
 */
package com.britenor.hopper.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.persistence.RollbackException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The database jobs against the Oracle database's stand-in, H2 in Oracle mode, named by stubs/data/db_configs/hopper_h2.
 */
class DatabaseTest
{
    /**
     * Configuration read by HopperLib; the tests use its lines by index: 0 login, 1 password as
     * Encryption stores it, 3 URL, 4 driver class.
     */
    private static final String CONFIGURATION = "hopper_h2";
    /**
     * Persistence unit handed to EntityManagerLib; an unknown unit name makes creation return
     * false instead of throwing.
     */
    private static final String UNIT = "hopper-test";

    @Test
    void readsTheSettingsFiles()
    {
        List<String> lines = HopperLib.readDBConfiguration(CONFIGURATION);
        assertEquals("hopper", lines.get(0));
        assertEquals("org.h2.Driver", lines.get(4));
        assertEquals("localhost", HopperLib.getEmailServer());
    }

    @Test
    void configurationWithTooFewLinesExitsSeven(@TempDir Path serverHome) throws Exception
    {
        Path configurations = Files.createDirectories(serverHome.resolve("data").resolve("db_configs"));
        Files.write(configurations.resolve("short"), List.of("# comment lines are dropped", "hopper", "password", "", "url"));
        // readDBConfiguration ends the JVM with System.exit on a bad file, so it runs in a child
        // JVM whose SERVER_HOME is the temporary folder; Child.main takes the configuration name
        // as its second argument.
        Child.Result result = Child.run(Map.of("SERVER_HOME", serverHome.toString()), List.of(), "readDBConfiguration", "short");
        // Once the comment line is dropped, at most four lines remain, but index 4 (the driver) is
        // needed, so the child exits with status 7.
        assertEquals(7, result.status());
        assertTrue(result.errors().contains("too few lines"), result.errors());
    }

    @Test
    void constructsConnectionsInAllThreeForms() throws Exception
    {
        List<String> lines = HopperLib.readDBConfiguration(CONFIGURATION);
        Properties properties = new Properties();
        properties.setProperty("db.driver_class", lines.get(4));
        properties.setProperty("db.url", lines.get(3));
        properties.setProperty("db.login", lines.get(0));
        properties.setProperty("db.password", lines.get(1));

        // By configuration name, by the "db" prefix over the keys db.driver_class, db.url,
        // db.login and db.password, and by explicit driver, URL, login and password; all three
        // must reach the same database.
        for (Connection connection : List.of(HopperLib.constructConnection(CONFIGURATION),
                HopperLib.constructConnection("db", properties),
                HopperLib.constructConnection(lines.get(4), lines.get(3), lines.get(0), lines.get(1))))
        {
            // Listing the existing connection in the try closes it after its query; the query must
            // give one row holding 42.
            try (connection; Statement statement = connection.createStatement();
                    ResultSet result = statement.executeQuery("select 42 from dual"))
            {
                assertTrue(result.next());
                assertEquals(42, result.getInt(1));
            }
        }
    }

    @Test
    void createsEntityManagersOrSaysItCannot()
    {
        assertTrue(EntityManagerLib.createEntityManager(CONFIGURATION, UNIT));
        // The manager is static, so it must be closed before the next createEntityManager.
        EntityManagerLib.close();
        List<String> lines = HopperLib.readDBConfiguration(CONFIGURATION);
        // The four-argument form needs the password already decrypted, unlike the
        // configuration-name form.
        assertTrue(EntityManagerLib.createEntityManager(lines.get(0), Encryption.decrypt(lines.get(1)), lines.get(3), UNIT));
        EntityManagerLib.close();
        assertFalse(EntityManagerLib.createEntityManager(CONFIGURATION, "no-such-unit"));
    }

    @Test
    void storesEntitiesInTransactions()
    {
        assertTrue(EntityManagerLib.createEntityManager(CONFIGURATION, UNIT));
        try
        {
            // The count is taken relative to its starting value because the database may already
            // hold Items.
            int before = countItems();
            EntityManagerLib.addEntity(new Item(1), false);
            EntityManagerLib.addEntity(new Item(2), true);
            EntityManagerLib.addEntity(new Item(3), false);
            // Whatever flag addEntity was given, all three items are in the table after
            // commitEntities.
            EntityManagerLib.commitEntities();
            assertEquals(before + 3, countItems());

            EntityManagerLib.startTransaction();
            EntityManagerLib.addEntity(new Item(4), false);
            // Item 4 was added inside an explicit transaction that is rolled back, so the count
            // stays at before + 3.
            EntityManagerLib.rollbackTransaction();
            assertEquals(before + 3, countItems());
        }
        finally
        {
            EntityManagerLib.close();
        }
    }

    @Test
    void closeReportsChangesThatFailToCommit()
    {
        assertTrue(EntityManagerLib.createEntityManager(CONFIGURATION, UNIT));
        EntityManagerLib.addEntity(new Item(5), false);
        // Marking the shared transaction rollback-only makes the commit inside close fail; close
        // must rethrow RollbackException yet still leave the manager closed.
        EntityManagerLib.transaction.setRollbackOnly();
        assertThrows(RollbackException.class, EntityManagerLib::close);
        assertFalse(EntityManagerLib.em.isOpen());
    }

    @Test
    void readsSequenceValues() throws Exception
    {
        try (Connection connection = HopperLib.constructConnection(CONFIGURATION); Statement statement = connection.createStatement())
        {
            // The sequence is created over plain JDBC before the manager opens; each
            // getSequenceValue then advances it, giving 1 and then 2.
            statement.execute("create sequence hopper_seq");
        }
        assertTrue(EntityManagerLib.createEntityManager(CONFIGURATION, UNIT));
        try
        {
            assertEquals(1, EntityManagerLib.getSequenceValue("hopper_seq"));
            assertEquals(2, EntityManagerLib.getSequenceValue("hopper_seq"));
            // A name that carries extra SQL yields -1 rather than a value.
            assertEquals(-1, EntityManagerLib.getSequenceValue("hopper_seq.nextval from dual; drop table item; --"));
        }
        finally
        {
            EntityManagerLib.close();
        }
    }

    private static int countItems()
    {
        // Reads the count query's single result as an int through the open manager, so
        // createEntityManager must have succeeded first.
        return EntityManagerLib.getIntegerResult(EntityManagerLib.em.createQuery("select count(i) from Item i"));
    }
}
