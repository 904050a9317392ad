/*
 * Checks that a monitor named in the relay configuration is created by the relay, and that it
 * shows one row while a connection is relayed and none after it closes.
 */
package com.ibm.jac.proxy;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Opens a window: run it under a display (xvfb-run). */
public class SwingProxyMonitorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Polls up to 100 times at 50 ms, about five seconds, because rows change from the relay's
     * connection threads; then asserts the count.
     */
    static void waitForRows(SwingProxyMonitor monitor, int rows) throws InterruptedException {
        for (int lcv = 0; lcv < 100 && monitor.tableModel.getRowCount() != rows; lcv++)
            Thread.sleep(50);
        assertEquals(rows, monitor.tableModel.getRowCount());
    }

    @Test
    public void showsARowWhileAConnectionIsRelayed() throws Exception {
        ServerSocket echo = ProxyRelayTest.echoServer();
        File config = folder.newFile("proxyrelay.xml");
        ProxyRelayTest.write(config, "<proxyrelay><port>0</port><acl>127.0.0.1:" + echo.getLocalPort()
            + "</acl><monitor>com.ibm.jac.proxy.SwingProxyMonitor</monitor></proxyrelay>");
        ProxyRelay relay = new ProxyRelay();
        relay.initialize(config);
        relay.start();
        SwingProxyMonitor monitor = (SwingProxyMonitor) relay.monitor;
        assertEquals("Proxy relay monitor", monitor.frame.getTitle());

        Socket client = ProxyRelayTest.hop(relay, echo.getLocalPort());
        waitForRows(monitor, 1);
        // Closing the client ends both pumps, after which the relay calls removeConnection.
        client.close();
        waitForRows(monitor, 0);

        relay.stop();
        echo.close();
    }
}
