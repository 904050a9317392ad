/*
 * Shows the relay's open connections in a Swing window, one table row per source and target socket
 * pair. initialize must run first: it builds the frame, a two-column table model and renderers
 * that turn each Socket into readable text. addConnection queues a new row onto the event thread.
 * removeConnection finds a pair by object identity and removes its row there, and terminate
 * disposes the frame.
 */
package com.ibm.jac.proxy;

import java.awt.Component;
import java.net.Socket;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

public class SwingProxyMonitor implements ProxyMonitor {
    ProxyRelay relay;
    JFrame frame;
    JTable connectionTable;
    /**
     * Rows hold the Socket objects themselves, so removeConnection can match them with ==.
     */
    DefaultTableModel tableModel;

    public SwingProxyMonitor() {
    }

    public void initialize(ProxyRelay relay) {
        this.relay = relay;
        frame = new JFrame("Proxy relay monitor");
        tableModel =
            new DefaultTableModel(
                new String[] { "Source", "Target" },
                0);
        
        connectionTable = new JTable(tableModel);
        // The source column shows the remote address of the accepted socket, then the local port
        // it reached.
        connectionTable.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {
            public Component getTableCellRendererComponent(
                JTable table,
                Object value,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column) {
                // The superclass sets colours and the value's toString text on this label; only
                // Socket values have their text replaced.
                JLabel label =
                    (JLabel) super.getTableCellRendererComponent(
                        table,
                        value,
                        isSelected,
                        hasFocus,
                        row,
                        column);
                if(value instanceof Socket) {
                    Socket socket = (Socket) value;
                    label.setText(socket.getInetAddress() + "->" + socket.getLocalPort());
                }
                return label;
            }
        });

        // The target column shows the local port of the outgoing socket, then the remote address
        // and port it connects to.
        connectionTable.getColumnModel().getColumn(1).setCellRenderer(new DefaultTableCellRenderer() {
            public Component getTableCellRendererComponent(
                JTable table,
                Object value,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column) {
                JLabel label =
                    (JLabel) super.getTableCellRendererComponent(
                        table,
                        value,
                        isSelected,
                        hasFocus,
                        row,
                        column);
                if(value instanceof Socket) {
                    Socket socket = (Socket) value;
                    label.setText(socket.getLocalPort() + "->" + socket.getInetAddress() + ":" + socket.getPort());
                }
                return label;
            }
        });
        JScrollPane connectionTableScrollPane =
            new JScrollPane(connectionTable);
        
        frame.getContentPane().add(connectionTableScrollPane);
        
        // pack sizes the frame to the table before it is shown.
        frame.pack();

        
        frame.show();
    }

    public void terminate() {
        frame.dispose();
    }

    public void addConnection(final Socket source, final Socket target) {
        // The row is added later on the event dispatch thread, where Swing models are meant to
        // change, and this call returns at once.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                tableModel.addRow(new Object[]{source, target});
            }
        });
    }

    /**
     * synchronized keeps two removals from scanning at once. Only the first row matching both
     * sockets is removed, and a pair that is not found is ignored.
     */
    public synchronized void removeConnection(final Socket source, final Socket target) {
        int lcv=0;
        while(lcv < tableModel.getRowCount()) {
            // Identity, not equals, decides the match, so only the exact Socket objects passed to
            // addConnection are found.
            if(source == tableModel.getValueAt(lcv,0) &&
                target == tableModel.getValueAt(lcv,1)) {
                final int row = lcv;
                try {
                    // invokeAndWait blocks until the row is gone. An interruption or an exception
                    // thrown by the removal is printed, and the search ends.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            tableModel.removeRow(row);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            lcv++;
        }
    }
}
