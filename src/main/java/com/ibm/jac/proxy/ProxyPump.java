package com.ibm.jac.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Copies what one socket reads to another. When its side ends, both sockets
 * are closed, which ends the pump going the other way too.
 */
public class ProxyPump extends Thread {
    Socket source;
    Socket target;

    public ProxyPump(Socket source, Socket target) {
        this.source = source;
        this.target = target;
    }

    public void run() {
        try {
            InputStream in = source.getInputStream();
            OutputStream out = target.getOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 when the peer shuts down its side; a closed or reset socket ends the
            // loop through IOException instead.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                out.flush();
            }
        } catch (IOException e) {
            // The connection ended.
        } finally {
            // Closing both here is what stops the opposite pump: its blocked read fails once the
            // sockets close.
            close(source);
            close(target);
        }
    }

    /**
     * Pumps both ways between the sockets, returning when both pumps ended.
     */
    public static void pump(Socket source, Socket target) throws InterruptedException {
        // The reverse direction gets its own thread while this one pumps forward; join makes pump
        // return only after both ended.
        ProxyPump back = new ProxyPump(target, source);
        back.start();
        new ProxyPump(source, target).run();
        back.join();
    }

    public static void close(Socket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // Already closed.
        }
    }
}
