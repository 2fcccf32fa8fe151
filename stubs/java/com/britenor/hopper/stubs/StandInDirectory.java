package com.britenor.hopper.stubs;

import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import com.britenor.hopper.utilities.HopperLib;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * Stand-in for the company directory (LDAP): UnboundID's in-memory directory server, on the
 * address and base DN named by $SERVER_HOME/data/ldap_server.txt, loaded from
 * $SERVER_HOME/directory.ldif. Test code only; it never goes into the jar.
 */
public class StandInDirectory {
	/**
	 * Starts the stand-in directory.
	 * 
	 * @return the running server; shutDown(true) stops it
	 * @throws Exception if the settings or the LDIF can't be read or the port can't be bound
	 */
	public static InMemoryDirectoryServer start() throws Exception {
		Path serverHome = Paths.get(System.getenv("SERVER_HOME"));
		List<String> settings = HopperLib.readCleanedFile(serverHome.resolve("data").resolve("ldap_server.txt"), true);
		URI url = new URI(settings.get(0));
		
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(settings.get(1));
		config.setSchema(null); // The standard schema lacks posixGroup; no schema is checked.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("stand-in",
				InetAddress.getByName(url.getHost()), url.getPort(), null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.importFromLDIF(true, serverHome.resolve("directory.ldif").toFile());
		server.startListening();
		return server;
	}
	
	/**
	 * Starts the stand-in directory and keeps it running until the program is stopped.
	 */
	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Stand-in directory listening; stop it with Ctrl-C.");
		Thread.currentThread().join();
	}
}
