/*
 * Tests the gateway manager end to end on loopback, with an echo server as resource, a ProxyRelay
 * as route element and GatewayServiceStub as the gateway service, and also checks configuration
 * parsing. Keys are made with the running JDK's keytool in a temporary folder whose
 * gateway.private and gateway.public the manager and the gateway service share. Each test starts
 * its servers, exchanges strings and closes what it opened.
 */
package com.ibm.jac.proxy.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ibm.jac.proxy.ProxyPathElement;
import com.ibm.jac.proxy.ProxyRelay;
import com.ibm.jac.proxy.ProxyRelayTest;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GatewayManagerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Binding port 0 lets the system pick a free port; the socket is closed and the number
	 * returned for a server to bind later.
	 */
	static int freePort() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	/** Runs keytool in the test folder with the password that the manager is given. */
	void keytool(String... args) throws Exception {
		// keytool of the running Java, run in the test folder with the password options appended;
		// a non-zero exit fails the test.
		ArrayList command = new ArrayList(Arrays.asList(args));
		command.add(0, System.getProperty("java.home") + "/bin/keytool");
		command.addAll(Arrays.asList("-storepass", "secret", "-keypass", "secret", "-noprompt"));
		assertEquals(0, new ProcessBuilder(command).directory(folder.getRoot()).inheritIO().start().waitFor());
	}

	/** Makes gateway.private with keytool unless there is one and starts the manager on the config. */
	GatewayManager startManager(String config) throws Exception {
		// An existing gateway.private is kept, so a test may build its own keystore first.
		if (!new File(folder.getRoot(), "gateway.private").exists())
			keytool("-genkeypair", "-alias", "gateway", "-keyalg", "RSA", "-dname", "CN=gateway", "-keystore", "gateway.private");
		// Must match the password keytool was given.
		System.setProperty("gateway.password", "secret");
		File file = new File(folder.getRoot(), "gateway.xml");
		ProxyRelayTest.write(file, config);
		GatewayManager manager = new GatewayManager();
		manager.initialize(file);
		// initialize is expected to write gateway.public into the folder.
		assertTrue(new File(folder.getRoot(), "gateway.public").exists());
		return manager;
	}

	static Socket connect(int port) throws IOException {
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
		// Ten seconds, so a read that gets no reply fails instead of hanging.
		socket.setSoTimeout(10000);
		return socket;
	}

	/**
	 * Sends one writeUTF string and reads one back, which the echo resource returns unchanged.
	 */
	static String echo(Socket socket, String text) throws IOException {
		new DataOutputStream(socket.getOutputStream()).writeUTF(text);
		return new DataInputStream(socket.getInputStream()).readUTF();
	}

	@Test
	public void carriesLocalAndRemoteServicesToTheirResources() throws Exception {
		ServerSocket resource = ProxyRelayTest.echoServer();
		int relayPort = freePort(), gatewayPort = freePort(), localPort = freePort(), remotePort = freePort();
		File relayConfig = folder.newFile("proxyrelay.xml");
		ProxyRelayTest.write(relayConfig, "<proxyrelay><port>" + relayPort + "</port><acl>127.0.0.1:1-65534</acl></proxyrelay>");
		ProxyRelay relay = new ProxyRelay();
		relay.initialize(relayConfig);
		relay.start();

		// The remote service goes manager, relay, gateway service, resource; the local service
		// connects straight to the resource.
		GatewayManager manager = startManager("<gateway>"
			+ "<gatewayservice type=\"remote\" host=\"127.0.0.1\" port=\"" + gatewayPort + "\">"
			+ "<routepath><pathElement host=\"127.0.0.1\" port=\"" + relayPort + "\"/></routepath>"
			+ "<service name=\"remote\" port=\"" + remotePort + "\">"
			+ "<resource host=\"127.0.0.1\" port=\"" + resource.getLocalPort() + "\" proxyAware=\"true\"/></service>"
			+ "</gatewayservice><gatewayservice type=\"local\" host=\"localhost\">"
			+ "<service name=\"local\" port=\"" + localPort + "\">"
			+ "<resource host=\"127.0.0.1\" port=\"" + resource.getLocalPort() + "\"/></service>"
			+ "</gatewayservice></gateway>");
		// Listening with the folder that holds this manager's gateway.public lets the SSL
		// handshake succeed.
		ServerSocket gateway = GatewayServiceStub.listen(gatewayPort, folder.getRoot());
		manager.start();

		Socket local = connect(localPort);
		assertEquals("local", echo(local, "local"));
		local.close();

		// The proxy-aware resource first receives the header naming the client.
		Socket remote = connect(remotePort);
		DataInputStream in = new DataInputStream(remote.getInputStream());
		assertEquals("127.0.0.1", in.readUTF());
		// The client port in the header is the one the manager saw, which is this socket's local
		// port.
		assertEquals(remote.getLocalPort(), in.readInt());
		assertEquals("remote", echo(remote, "remote"));
		remote.close();

		manager.stop();
		// The port closes once its acceptor thread has been woken from accept().
		Thread.sleep(1000);
		assertThrows(ConnectException.class, () -> connect(localPort));
		gateway.close();
		relay.stop();
		resource.close();
	}

	/** Serves one remote service through a stand-in gateway service in the folder: the echo, or null when refused. */
	String remoteService(File gatewayFolder) throws Exception {
		ServerSocket resource = ProxyRelayTest.echoServer();
		int gatewayPort = freePort(), remotePort = freePort();
		GatewayManager manager = startManager("<gateway>"
			+ "<gatewayservice type=\"remote\" host=\"127.0.0.1\" port=\"" + gatewayPort + "\">"
			+ "<service name=\"remote\" port=\"" + remotePort + "\">"
			+ "<resource host=\"127.0.0.1\" port=\"" + resource.getLocalPort() + "\"/></service>"
			+ "</gatewayservice></gateway>");
		// When the folder lacks the manager's gateway.public, the handshake fails and the
		// connection is closed.
		ServerSocket gateway = GatewayServiceStub.listen(gatewayPort, gatewayFolder);
		manager.start();

		Socket remote = connect(remotePort);
		String got;
		try {
			// A refused connection shows here as end of stream or a reset.
			got = echo(remote, "remote");
		} catch (EOFException | SocketException e) {
			// Closed, or reset after the echo was written.
			got = null;
		}
		remote.close();
		manager.stop();
		gateway.close();
		resource.close();
		return got;
	}

	@Test
	public void gatewayServiceRefusesAManagerItHasNoKeyFor() throws Exception {
		// A fresh empty folder holds no key, so no echo comes back.
		assertNull(remoteService(folder.newFolder("without-keys")));
	}

	@Test
	public void gatewayServiceTrustsAManagerKeySignedByACertificateOfGatewayPrivate() throws Exception {
		// Builds a CA in ca.private and imports its certificate into gateway.private before giving
		// gateway.private a gateway key.
		keytool("-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-dname", "CN=ca", "-ext", "bc:c", "-keystore", "ca.private");
		keytool("-exportcert", "-alias", "ca", "-keystore", "ca.private", "-file", "ca.cer");
		keytool("-importcert", "-alias", "ca", "-keystore", "gateway.private", "-file", "ca.cer");
		keytool("-genkeypair", "-alias", "gateway", "-keyalg", "RSA", "-dname", "CN=gateway", "-keystore", "gateway.private");
		keytool("-certreq", "-alias", "gateway", "-keystore", "gateway.private", "-file", "gateway.csr");
		keytool("-gencert", "-alias", "ca", "-keystore", "ca.private", "-infile", "gateway.csr", "-outfile", "gateway.cer");
		// Installs the CA-signed reply, so the gateway key's chain leads to the CA certificate;
		// startManager then keeps this keystore.
		keytool("-importcert", "-alias", "gateway", "-keystore", "gateway.private", "-file", "gateway.cer");
		// The folder root also holds the gateway.public that initialize writes, which the gateway
		// service loads.
		assertEquals("remote", remoteService(folder.getRoot()));
	}

	@Test
	public void configGivesDefaultsTypesAndEachElementItsOwnRoutepath() throws Exception {
		File file = folder.newFile("gateway.xml");
		ProxyRelayTest.write(file, "<gateway>"
			+ "<gatewayservice host=\"near\"><service name=\"a\" port=\"7000\" advertise=\"true\">"
			+ "<resource host=\"r\" proxyAware=\"TRUE\"><routepath><pathElement host=\"p\"/></routepath></resource>"
			+ "</service></gatewayservice>"
			+ "<gatewayservice host=\"far\" type=\"remote\"><service name=\"b\" port=\"7001\"><resource host=\"s\" port=\"80\"/></service>"
			+ "<routepath><pathElement host=\"q\" port=\"1\"/></routepath></gatewayservice></gateway>");
		// Gateway services come back keyed by their host, each with its services keyed by Integer
		// port.
		HashMap services = new GatewayManager().parseConfigXML(file);

		GatewayServiceConfig near = (GatewayServiceConfig) services.get("near");
		// No type attribute gives 0 (local); "remote" gives 1.
		assertEquals(0, near.getType());
		// The test expects default ports: 1961 for the gateway service address and 1960 for a path
		// element without a port.
		assertEquals(1961, near.getAddress().getPort());
		assertNull(near.getAddress().getRoute());
		ServiceConfig a = (ServiceConfig) near.getServices().get(Integer.valueOf(7000));
		assertTrue(a.isAdvertised());
		// proxyAware="TRUE" counts as true, so the attribute is read without regard to case.
		assertTrue(a.isResourceManagerProxyAware());
		ProxyPathElement p = (ProxyPathElement) a.getResourceAddress().getRoute().get(0);
		assertEquals("p", p.getHost());
		assertEquals(1960, p.getPort());

		GatewayServiceConfig far = (GatewayServiceConfig) services.get("far");
		assertEquals(1, far.getType());
		// The routepath after the service still belongs to the gateway service's address, so
		// resource b gets no route.
		assertEquals("q", ((ProxyPathElement) far.getAddress().getRoute().get(0)).getHost());
		ServiceConfig b = (ServiceConfig) far.getServices().get(Integer.valueOf(7001));
		assertFalse(b.isAdvertised());
		assertFalse(b.isResourceManagerProxyAware());
		assertEquals(80, b.getResourceAddress().getPort());
		assertNull(b.getResourceAddress().getRoute());
	}
}
