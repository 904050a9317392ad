/*
 * STAND-IN for the gateway service, another program of the product that is
 * not in this repository. It listens on a port (first argument, default 1961)
 * and takes the SSL client role on each connection it accepts, with
 * SSLUtils.getClientSSLContext on its working folder: it accepts only a
 * gateway manager whose gateway.public lies there. It then reads one header
 * (writeUTF host, writeInt port) and relays like a proxy relay without an ACL.
 */
package com.ibm.jac.proxy.gateway;

import com.ibm.jac.proxy.ProxyPump;
import com.ibm.jac.proxy.util.Constants;

import java.io.DataInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class GatewayServiceStub {
	static Logger LOG = Logger.getLogger(Constants.LOGGER_NAME);

	public static void main(String args[]) throws Exception {
		listen(args.length > 0 ? Integer.parseInt(args[0]) : 1961, new File("."));
	}

	/**
	 * Trusts the keys of the folder's *.public files and serves the port until
	 * the returned socket is closed.
	 */
	public static ServerSocket listen(int port, File folder) throws Exception {
		final SSLContext ctx = SSLUtils.getClientSSLContext(folder, LOG);
		final ServerSocket serverSocket = new ServerSocket(port);
		LOG.info("Gateway service stand-in listening on port " + serverSocket.getLocalPort());
		new Thread() {
			public void run() {
				try {
					while (true) {
						final Socket socket = serverSocket.accept();
						new Thread() {
							public void run() {
								relay(ctx, socket);
							}
						}.start();
					}
				} catch (Exception e) {
					// Closed.
				}
			}
		}.start();
		return serverSocket;
	}

	static void relay(SSLContext ctx, Socket socket) {
		Socket target = null;
		try {
			SSLSocket ssl = (SSLSocket) ctx.getSocketFactory().createSocket(
				socket, socket.getInetAddress().getHostAddress(), socket.getPort(), true);
			ssl.setUseClientMode(true);
			socket = ssl;
			DataInputStream in = new DataInputStream(ssl.getInputStream());
			target = new Socket(in.readUTF(), in.readInt());
			ProxyPump.pump(ssl, target);
		} catch (Exception e) {
			LOG.warning("Gateway service stand-in refused a connection: " + e);
			ProxyPump.close(socket);
			ProxyPump.close(target);
		}
	}
}
