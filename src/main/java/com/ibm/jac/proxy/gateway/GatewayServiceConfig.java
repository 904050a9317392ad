package com.ibm.jac.proxy.gateway;

import java.util.HashMap;

/**
 * A gateway service: where it is, whether it is local (0) or remote (1), and
 * its services by port.
 */
public class GatewayServiceConfig {
	int type;
	SocketAddress address;
	/**
	 * Keyed by service port as Integer; GatewayManagerThread binds one listener for each entry.
	 */
	HashMap services;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public SocketAddress getAddress() {
		return address;
	}

	public void setAddress(SocketAddress address) {
		this.address = address;
	}

	public HashMap getServices() {
		return services;
	}

	public void setServices(HashMap services) {
		this.services = services;
	}
}
