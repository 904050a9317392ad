package com.ibm.jac.proxy.gateway;

import com.ibm.jac.proxy.ProxyPathElement;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

/**
 * A host and port, reached through the proxy relays of its route (a Vector
 * of ProxyPathElement), if any.
 */
public class SocketAddress {
	String hostname;
	int port;
	Vector route;

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public Vector getRoute() {
		return route;
	}

	public void setRoute(Vector route) {
		this.route = route;
	}

	/**
	 * Connects to this address, through the relays of the route.
	 */
	public Socket connect() throws IOException {
		if (route == null || route.isEmpty())
			return new Socket(hostname, port);
		ProxyPathElement first = (ProxyPathElement) route.get(0);
		Socket socket = new Socket(first.getHost(), first.getPort());
		// Headers from element 1 on, since the first relay is already connected and each relay
		// reads one header and passes the rest on. Route [A, B] to H writes B, then H.
		writeRoute(socket.getOutputStream(), 1);
		return socket;
	}

	/**
	 * Writes a header (host, then port) for each element of the route from
	 * the given one on, then one for this address.
	 */
	public void writeRoute(OutputStream out, int firstElement) throws IOException {
		// The wrapper is flushed, not closed, since closing it would close the socket's stream.
		DataOutputStream data = new DataOutputStream(out);
		for (int lcv = firstElement; route != null && lcv < route.size(); lcv++) {
			ProxyPathElement element = (ProxyPathElement) route.get(lcv);
			data.writeUTF(element.getHost());
			data.writeInt(element.getPort());
		}
		data.writeUTF(hostname);
		data.writeInt(port);
		data.flush();
	}
}
