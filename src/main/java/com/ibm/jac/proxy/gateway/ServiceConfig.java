/*
 * Holds one service's settings from the gateway configuration; GatewayManagerThread reads them to
 * bind the service's port and carry its connections.
 */
package com.ibm.jac.proxy.gateway;

/**
 * A service of a gateway service: the port it is offered on and the resource
 * it is carried to.
 */
public class ServiceConfig {
	String name;
	int servicePort;
	/**
	 * When false, the service port is bound to loopback only.
	 */
	boolean advertised;
	/**
	 * When true, the client's host and port are written to the resource ahead of the client's
	 * data.
	 */
	boolean resourceManagerProxyAware;
	SocketAddress resourceAddress;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getServicePort() {
		return servicePort;
	}

	public void setServicePort(int servicePort) {
		this.servicePort = servicePort;
	}

	public boolean isAdvertised() {
		return advertised;
	}

	public void setAdvertised(boolean advertised) {
		this.advertised = advertised;
	}

	public boolean isResourceManagerProxyAware() {
		return resourceManagerProxyAware;
	}

	public void setResourceManagerProxyAware(boolean resourceManagerProxyAware) {
		this.resourceManagerProxyAware = resourceManagerProxyAware;
	}

	public SocketAddress getResourceAddress() {
		return resourceAddress;
	}

	public void setResourceAddress(SocketAddress resourceAddress) {
		this.resourceAddress = resourceAddress;
	}
}
