package com.ibm.jac.proxy;

/**
 * A proxy relay on a route: the host and port it listens on.
 */
public class ProxyPathElement {
    String host;
    int port;

    /**
     * Stores the values unchecked; they are first used when a route is connected or written.
     */
    public ProxyPathElement(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
