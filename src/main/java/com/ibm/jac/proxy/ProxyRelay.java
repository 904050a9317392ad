/*
 * Runs a relay that accepts TCP connections, reads a host and port header from each, and connects
 * onward to that hop only when an ACL entry covers the hop's IPv4 address and port. initialize
 * must run before start: it reads port, timeout, ACL and an optional monitor class from XML. start
 * binds the listening socket and starts the accept thread, and each accepted connection gets its
 * own thread running relay, which pumps bytes both ways until a side closes. A configured monitor
 * is told when the relay starts and stops and when each relayed pair is added or removed.
 */
package com.ibm.jac.proxy;

import com.ibm.jac.proxy.util.Constants;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * A proxy relay: reads the next hop from each connection and relays the
 * connection to it when the ACL allows that hop.
 */
public class ProxyRelay implements Runnable {
    static Logger LOG = Logger.getLogger(Constants.LOGGER_NAME);

    int port;
    /**
     * Passed as milliseconds to setSoTimeout and connect, so it bounds both the header read and
     * the onward connect.
     */
    int timeout;
    /**
     * Each entry is an Object[] of address (Long), prefix length (Integer) and allowed ports
     * (BitSet), as isAllowed casts them.
     */
    ArrayList acl;
    ProxyMonitor monitor;
    ServerSocket serverSocket;

    public void initialize(File configFile) throws Exception {
        // A null or missing file falls back to proxyrelay.xml in the working directory.
        if (configFile == null || !configFile.exists())
            configFile = new File("proxyrelay.xml");

        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configFile);
        port = ProxyUtils.validateProxyPort(items(doc, "port"));
        timeout = ProxyUtils.validateTimeoutValue(items(doc, "timeout"));
        acl = ProxyUtils.generateACL(items(doc, "acl"));
        List monitors = items(doc, "monitor");
        // Only the first monitor element is used, and its class needs a no-argument constructor.
        if (!monitors.isEmpty()) {
            monitor = (ProxyMonitor) Class.forName((String) monitors.get(0)).getDeclaredConstructor().newInstance();
        }
    }

    /**
     * Trimmed text of each element with the tag, in document order; empty when there is none.
     */
    List items(Document doc, String tagName) {
        List items = new ArrayList();
        NodeList nodes = doc.getElementsByTagName(tagName);
        for (int lcv = 0; lcv < nodes.getLength(); lcv++) {
            items.add(nodes.item(lcv).getTextContent().trim());
        }
        return items;
    }

    public synchronized void start() throws IOException {
        // Bound before the accept thread starts, so run never sees a null socket.
        serverSocket = new ServerSocket(port);
        if (monitor != null)
            monitor.initialize(this);
        new Thread(this).start();
        // getLocalPort gives the port actually bound, which differs from the configured one when
        // that is 0.
        LOG.info("Proxy relay listening on port " + serverSocket.getLocalPort() + ", ACL:" + ProxyUtils.ACLtoString(acl));
    }

    public synchronized void stop() throws IOException {
        serverSocket.close();
        if (monitor != null)
            monitor.terminate();
    }

    public void run() {
        try {
            while (true) {
                final Socket source = serverSocket.accept();
                // One thread per connection, so a client that is slow to send its header does not
                // hold up accept.
                new Thread() {
                    public void run() {
                        relay(source);
                    }
                }.start();
            }
        } catch (IOException e) {
            // A closed socket means stop was called, so only other failures are logged.
            if (!serverSocket.isClosed())
                LOG.log(Level.SEVERE, "Proxy relay stopped", e);
        }
    }

    void relay(Socket source) {
        Socket target = null;
        try {
            source.setSoTimeout(timeout);
            DataInputStream in = new DataInputStream(source.getInputStream());
            // The header matches SocketAddress.writeRoute: writeUTF host, then writeInt port.
            String host = in.readUTF();
            int hopPort = in.readInt();
            InetAddress address = InetAddress.getByName(host);
            if (!isAllowed(address, hopPort)) {
                LOG.warning("Refused " + source.getInetAddress() + " the hop to " + host + ":" + hopPort);
                source.close();
                return;
            }
            target = new Socket();
            target.connect(new InetSocketAddress(address, hopPort), timeout);
            // The header timeout is lifted, so a relayed connection may stay idle without limit.
            source.setSoTimeout(0);
            if (monitor != null)
                monitor.addConnection(source, target);
            ProxyPump.pump(source, target);
            if (monitor != null)
                monitor.removeConnection(source, target);
        } catch (Exception e) {
            // Unknown hosts, refused or timed-out connects and header read failures all end here,
            // closing both sockets.
            LOG.warning("Relay from " + source.getInetAddress() + " failed: " + e);
            ProxyPump.close(source);
            ProxyPump.close(target);
        }
    }

    /**
     * True when an ACL entry holds the IPv4 address under its netmask and the
     * port in its port set.
     */
    boolean isAllowed(InetAddress address, int hopPort) throws Exception {
        // IPv6 addresses are always refused.
        if (!(address instanceof Inet4Address))
            return false;
        long ip = ProxyUtils.parseAddress(address.getHostAddress()).longValue();
        Iterator i = acl.iterator();
        while (i.hasNext()) {
            Object[] entry = (Object[]) i.next();
            // For prefix 24, 0xFFFFFFFF shifted left 8 and cut to 32 bits gives 0xFFFFFF00; for
            // prefix 0 the shift by 32 leaves only bits the AND clears, so every address matches.
            long mask = (0xFFFFFFFFL << (32 - ((Integer) entry[1]).intValue())) & 0xFFFFFFFFL;
            if ((ip & mask) == (((Long) entry[0]).longValue() & mask) && ((BitSet) entry[2]).get(hopPort))
                return true;
        }
        return false;
    }

    /**
     * The optional first argument names the configuration file; the non-daemon accept thread keeps
     * the process alive after main returns.
     */
    public static void main(String args[]) {
        ProxyRelay relay = new ProxyRelay();
        try {
            File configFile = null;
            if (args.length > 0)
                configFile = new File(args[0]);
            relay.initialize(configFile);
            relay.start();
        } catch (Exception e) {
            e.printStackTrace();
            LOG.throwing("com.ibm.jac.proxy.ProxyRelay", "main", e);
        }
    }
}
