/*
 * Binds a listening socket for each service of one gateway service when constructed, then run
 * starts one acceptor thread per socket and each acceptor one thread per client. Each client is
 * connected to its service's resource: directly for type 0, otherwise through the gateway service
 * over SSL with the resource's route written as headers. terminate closes the listening sockets,
 * which ends the acceptor threads.
 */
package com.ibm.jac.proxy.gateway;

import com.ibm.jac.proxy.ProxyPump;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.SSLSocket;

/**
 * Listens on the ports of a gateway service's services and carries each
 * connection to its service's resource, directly (local) or through the
 * gateway service (remote).
 */
public class GatewayManagerThread extends Thread {
	GatewayManager manager;
	GatewayServiceConfig config;
	/**
	 * Maps each listening socket to the service it serves.
	 */
	HashMap serverSockets = new HashMap();

	public GatewayManagerThread(GatewayManager manager, GatewayServiceConfig config) throws IOException {
		this.manager = manager;
		this.config = config;
		Iterator i = config.getServices().values().iterator();
		while (i.hasNext()) {
			ServiceConfig service = (ServiceConfig) i.next();
			// A null bind address listens on every interface; services that are not advertised are
			// reachable only over loopback.
			InetAddress bindAddress = service.isAdvertised() ? null : InetAddress.getLoopbackAddress();
			serverSockets.put(new ServerSocket(service.getServicePort(), 50, bindAddress), service);
			GatewayManager.LOG.info("Service " + service.getName() + " on port " + service.getServicePort());
		}
	}

	public void run() {
		Iterator i = serverSockets.keySet().iterator();
		while (i.hasNext()) {
			final ServerSocket serverSocket = (ServerSocket) i.next();
			new Thread() {
				public void run() {
					accept(serverSocket);
				}
			}.start();
		}
	}

	void accept(ServerSocket serverSocket) {
		final ServiceConfig service = (ServiceConfig) serverSockets.get(serverSocket);
		try {
			while (true) {
				final Socket client = serverSocket.accept();
				new Thread() {
					public void run() {
						carry(service, client);
					}
				}.start();
			}
		} catch (IOException e) {
			// A closed socket means terminate ran, so no warning is logged.
			if (!serverSocket.isClosed())
				GatewayManager.LOG.warning("Service " + service.getName() + " stopped: " + e);
		}
	}

	void carry(ServiceConfig service, Socket client) {
		Socket target = null;
		try {
			SocketAddress resource = service.getResourceAddress();
			if (config.getType() == 0) {
				target = resource.connect();
			} else {
				SocketAddress gateway = config.getAddress();
				target = gateway.connect();
				SSLSocket socket = (SSLSocket) GatewayManager.ctx.getSocketFactory().createSocket(
					target, gateway.getHostname(), gateway.getPort(), true);
				target = socket;
				// The manager takes the SSL server role on its own outgoing connection and the
				// gateway service the client role; the handshake starts on first use of the
				// streams.
				socket.setUseClientMode(false);
				// Headers start at route element 0 because the gateway service reads them, unlike
				// connect, which has already dialled element 0 itself.
				resource.writeRoute(socket.getOutputStream(), 0);
			}
			if (service.isResourceManagerProxyAware()) {
				SocketAddress clientAddress = new SocketAddress();
				clientAddress.setHostname(client.getInetAddress().getHostAddress());
				clientAddress.setPort(client.getPort());
				// Written before any client data, so a proxy-aware resource first reads the
				// client's host and port.
				clientAddress.writeRoute(target.getOutputStream(), 0);
			}
			ProxyPump.pump(client, target);
		} catch (Exception e) {
			GatewayManager.LOG.warning("Service " + service.getName() + " failed: " + e);
			ProxyPump.close(client);
			ProxyPump.close(target);
		}
	}

	public void terminate() {
		Iterator i = serverSockets.keySet().iterator();
		while (i.hasNext()) {
			try {
				((ServerSocket) i.next()).close();
			} catch (IOException e) {
				// Already closed.
			}
		}
	}
}
