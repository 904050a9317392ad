package com.ibm.jac.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

public class ProxyRelayTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A resource on loopback that sends back what it reads. */
    public static ServerSocket echoServer() throws IOException {
        // Port 0 takes a free port; binding to loopback keeps the test's resource local.
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread() {
            public void run() {
                try {
                    while (true) {
                        final Socket socket = server.accept();
                        // A pump from a socket to itself writes back what it reads, and closes the
                        // socket when the peer closes.
                        new Thread(new ProxyPump(socket, socket)).start();
                    }
                } catch (IOException e) {
                    // Closed by the test.
                }
            }
        }.start();
        return server;
    }

    public static void write(File file, String text) throws IOException {
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
    }

    ProxyRelay relay(String config) throws Exception {
        File file = new File(folder.getRoot(), "proxyrelay.xml");
        write(file, "<proxyrelay>" + config + "</proxyrelay>");
        ProxyRelay relay = new ProxyRelay();
        relay.initialize(file);
        return relay;
    }

    /** Connects to the relay and asks it for the hop to 127.0.0.1:port. */
    static Socket hop(ProxyRelay relay, int port) throws IOException {
        // The relay was configured with port 0, so its real port comes from its bound socket.
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), relay.serverSocket.getLocalPort());
        // A read timeout makes a stuck relay fail the test instead of hanging it.
        socket.setSoTimeout(10000);
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        // The same header the relay reads: writeUTF host, then a four-byte port.
        out.writeUTF("127.0.0.1");
        out.writeInt(port);
        return socket;
    }

    @Test
    public void relaysAllowedHopAndClosesRefusedOne() throws Exception {
        ServerSocket echo = echoServer();
        ProxyRelay relay = relay("<port>0</port><acl>127.0.0.1:" + echo.getLocalPort() + "</acl>");
        relay.start();

        Socket allowed = hop(relay, echo.getLocalPort());
        // writeUTF frames the text, so readUTF reads back exactly the echoed message.
        new DataOutputStream(allowed.getOutputStream()).writeUTF("through the relay");
        assertEquals("through the relay", new DataInputStream(allowed.getInputStream()).readUTF());
        allowed.close();

        ServerSocket outsideAcl = echoServer();
        Socket refused = hop(relay, outsideAcl.getLocalPort());
        // A refused hop gets its connection closed, so the first read returns -1.
        assertEquals(-1, refused.getInputStream().read());
        refused.close();

        relay.stop();
        echo.close();
        outsideAcl.close();
    }

    @Test
    public void aclMatchesAddressUnderNetmaskAndPort() throws Exception {
        ProxyRelay relay = relay("<acl>10.1.0.0/16:80</acl><acl>192.168.5.7</acl><acl>0.0.0.0/0:22</acl>");
        assertTrue(relay.isAllowed(InetAddress.getByName("10.1.255.3"), 80));
        assertFalse(relay.isAllowed(InetAddress.getByName("10.2.0.1"), 80));
        assertFalse(relay.isAllowed(InetAddress.getByName("10.1.0.1"), 81));
        // Default netmask 32 and ports 1950,1960.
        assertTrue(relay.isAllowed(InetAddress.getByName("192.168.5.7"), 1950));
        assertFalse(relay.isAllowed(InetAddress.getByName("192.168.5.7"), 1955));
        assertFalse(relay.isAllowed(InetAddress.getByName("192.168.5.8"), 1960));
        // Netmask 0 holds every IPv4 address, and no IPv6 one.
        assertTrue(relay.isAllowed(InetAddress.getByName("203.0.113.9"), 22));
        assertFalse(relay.isAllowed(InetAddress.getByName("::1"), 22));
    }

    static void assertRefused(String message, ThrowingRunnable config) {
        Exception e = assertThrows(Exception.class, config);
        assertTrue(e.getMessage(), e.getMessage().contains(message));
    }

    @Test
    public void configRulesGiveDefaultsAndRefuseWrongValues() throws Exception {
        ProxyRelay relay = relay("");
        // An empty config gives port 1960 and timeout 30000; the timeout is given in seconds, so
        // "5" becomes 5000.
        assertEquals(1960, relay.port);
        assertEquals(30000, relay.timeout);
        assertEquals(5000, ProxyUtils.validateTimeoutValue(Collections.singletonList("5")));
        // The empty entry yields nothing, a bare address gets /32 and ports 1950 and 1960, and the
        // reversed range 100-90 comes out as 90-100 after port 5.
        assertEquals(" [10.0.0.1/32 1950, 1960] [10.0.0.0/8 5, 90-100]",
            ProxyUtils.ACLtoString(ProxyUtils.generateACL(Arrays.asList("10.0.0.1", "", "10.0.0.0/8:100-90,5"))));

        // Each case only needs the exception message to contain the given text.
        assertRefused("single proxy port", () -> relay("<port>1</port><port>2</port>"));
        assertRefused("cannot negative", () -> relay("<timeout>-1</timeout>"));
        assertRefused("not numeric", () -> relay("<timeout>soon</timeout>"));
        assertRefused("single timeout", () -> relay("<timeout>1</timeout><timeout>2</timeout>"));
        assertRefused("out of range", () -> relay("<acl>10.0.0.256</acl>"));
        assertRefused("Non-numeric", () -> relay("<acl>10.0.0.a</acl>"));
        assertRefused("between 0 and 32", () -> relay("<acl>10.0.0.1/33</acl>"));
        assertRefused("Netmask must be numeric", () -> relay("<acl>10.0.0.1/a:80</acl>"));
        assertRefused("between 0 and 65534", () -> relay("<acl>10.0.0.1:70000</acl>"));
        assertRefused("Port is not numeric", () -> relay("<acl>10.0.0.1:80-x</acl>"));
    }
}
