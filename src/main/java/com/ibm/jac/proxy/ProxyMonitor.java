package com.ibm.jac.proxy;

import java.net.Socket;

/**
 * Watches the connections of a proxy relay. The relay creates it by its
 * no-argument constructor when its configuration names it.
 */
public interface ProxyMonitor {
    public void initialize(ProxyRelay relay);

    public void terminate();

    /**
     * Called on each connection's own thread, so calls for different connections may overlap.
     */
    public void addConnection(Socket source, Socket target);

    public void removeConnection(Socket source, Socket target);
}
