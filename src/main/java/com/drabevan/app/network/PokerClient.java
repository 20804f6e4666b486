package com.drabevan.app.network;

import com.drabevan.app.Utils;
import com.drabevan.app.scheduling.SingleThreadExecutor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Class representing client connection to a game server.
 */
public class PokerClient implements PokerConnection.Listener {

    /**
     * Listener interface for receiving events from the client.
     */
    public interface Listener {
        /**
         * Called when a packet is received from the server.
         * @param packet The packet received.
         */
        void onPacketReceived(byte[] packet);

        /**
         * Called after the connection is stopped.
         */
        void onStopped();

        /**
         * Called when the whole client is closed and cannot be used again.
         */
        void onClosed();
    }

    /** A listener which will receive events from the client. */
    protected Listener mListener;

    /** A socket used for connecting to the server. Null if connected. */
    private Socket mSocket;

    /** Used to communicate with the server. */
    protected PokerConnection mConnection;

    /** Specifies whether the client is closed. */
    protected boolean mIsClosed = false;

    /**
     * Constructor. Creates a new instance which will use specified listener for notifying about
     * received packets and closing.
     * @param listener A listener which will receive events from this client.
     */
    public PokerClient(Listener listener) {
        mListener = listener;
    }

    /**
     * Checks if the client is currently connecting to a server.
     * @return True if the client is attempting to connect to a server, false if it is not.
     */
    private synchronized boolean isConnecting() {
        return mSocket != null;
    }

    /**
     * Checks if the client is connected to a server, but is not necessarily connecting,
     * started or closed.
     * @return True if the client is currently connected to the server, false otherwise.
     */
    public synchronized boolean isConnected() {
        return mConnection != null;
    }

    /**
     * Returns whether the client is closed and cannot be used again.
     * @return True if the client is closed and cannot be used anymore. False otherwise.
     */
    public synchronized boolean isClosed() {
        return mIsClosed;
    }

    /**
     * Called when the connection accepted from this listener is closed or when there was an
     * error. May be called multiple times. Will only be called when the connection is already
     * closed and won't be used again.
     * Mainly used to clean up the instance.
     *
     * @param connection The PokerConnection that was closed.
     */
    @Override
    public synchronized void onClosed(PokerConnection connection) {
        // Once closed, connection callbacks are ignored, so repeated onClosed calls have no
        // effect.
        if (isClosed()) {
            return;
        }
        Utils.logVerbose("PokerClient.onClosed(" + connection.getId() + ")");
        // stop() drops mConnection, so the client can connect again afterwards; close() instead
        // makes the client unusable for good.
        stop();
        onStopped();
    }

    /**
     * Used internally by the poker connection to deliver incoming packets to the listener class.
     *
     * @param connection The poker connection which received the incoming packet.
     * @param packet     The received packet.
     */
    @Override
    public synchronized void onPacketReceived(PokerConnection connection, final byte[] packet) {
        if (isClosed()) {
            return;
        }

        Utils.logVerbose("PokerClient.onPacketReceived(" + packet.length + ")");

        // Listener callbacks run on the shared executor rather than the reader thread, so a slow
        // handler does not stall socket reads and packets keep arrival order.
        SingleThreadExecutor.instance.submit(new Runnable() {
            @Override
            public void run() {
                // With Utils.PACKET_SLOWDOWN set, every packet is delayed by one second before
                // delivery.
                if (Utils.PACKET_SLOWDOWN) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Utils.logException("Error while sleeping: ", e);
                    }
                }
                try {
                    // Exceptions are caught so one bad packet does not break the executor's task
                    // loop.
                    PokerClient.this.onPacketReceived(packet);
                } catch(Exception e) {
                    Utils.logException("Exception while handling received packet", e);
                }
            }
        });
    }

    /**
     * Called when a packet is received from the server.
     * @param packet The packet received.
     */
    protected void onPacketReceived(byte[] packet) {
        // Read once into a local because close() may set mListener to null on another thread.
        Listener listener = mListener;
        if (listener != null) {
            listener.onPacketReceived(packet);
        }
    }

    /**
     * Called after the connection is stopped.
     */
    protected void onStopped() {
        Listener listener = mListener;
        if (listener != null) {
            listener.onStopped();
        }
    }

    /**
     * Connect to a server at given IP address and port.
     * @param host IP address of the server.
     * @param port Port number of the server.
     * @throws IOException in case there was a network error connecting to the server.
     */
    public void connect(String host, int port) throws IOException {
        if (isClosed()) {
            return;
        }
        Utils.logDebug("PokerClient.connect(" + host + ":" + port + ")");
        if (isConnected()) {
            throw new IllegalStateException("Client already connected");
        }

        // Publishing mSocket under the lock lets stopConnection() see the socket being connected
        // and close it.
        Socket socket;
        synchronized(this) {
            mSocket = socket = new Socket();
        }
        // Runs outside the monitor so a blocking connect of up to 5000 ms does not hold the lock;
        // close() or stop() can then close the socket (and clear mSocket) to abort the attempt.
        socket.connect(new InetSocketAddress(host, port), 5000);
        // If stop() or close() aborted the connect, socket.connect throws before this line; a
        // close() after it makes connect(socket) return.
        connect(socket);
    }

    /**
     * Connect to a server represented by the given socket.
     * @param socket A socket connected to the server.
     * @throws IOException in case there was a network error connecting to the server.
     */
    private synchronized void connect(Socket socket) throws IOException {
        Utils.checkIsNull(socket, "socket");
        if (isClosed()) {
            return;
        }
        if (isConnected()) {
            throw new IllegalStateException("Client already connected");
        }
        // Clearing mSocket marks the end of the connecting phase, so isConnecting() and
        // isConnected() are never both true after this point.
        mSocket = null;
        mConnection = new PokerConnection(this, socket);
    }

    /**
     * Start the client connection to the server.
     */
    public synchronized void start() {
        // Calls made before connect() or after close() are silently ignored.
        if (!isConnected() || isClosed()) {
            return;
        }
        Utils.logDebug("PokerClient.start()");

        // Never reached, because the early return above already handles the not-connected case.
        if (!isConnected()) {
            throw new IllegalStateException("Client must be connected using a socket");
        }

        mConnection.start();
    }

    /**
     * Send a packet to the server.
     * @param data Data to send.
     * @return -1 if the client is closed or not connected to the server, 0 otherwise.
     */
    public synchronized int sendPacket(byte[] data) {
        // Returns -1 rather than throwing, so callers can send without first checking the state.
        if (!isConnected() || isClosed()) {
            return -1;
        }
        Utils.logDebug("PokerClient.sendPacket(" + data.length + ")");
        return mConnection.sendPacket(data);
    }

    /**
     * Stop the client connection to the server. This closes any connection that is currently
     * established.
     */
    public synchronized void stop() {
        if (isClosed()) {
            return;
        }
        Utils.logDebug("PokerClient.stop()");

        stopConnection();
    }

    /**
     * Closes the client. After this call, the client instance won't be usable anymore.
     * All pending references to this instance will be released immediately after leaving
     * this method.
     */
    public synchronized void close() {
        if (isClosed()) {
            return;
        }
        Utils.logDebug("PokerClient.close()");

        stopConnection();
        // Set after stopConnection(), so the connection's own onClosed callback still runs through
        // while closing; the isClosed() guard in onClosed does not yet block it.
        mIsClosed = true;
        mListener = null;
    }

    /**
     * Stops connection to the server or aborts connection process, if currently started.
     */
    protected void stopConnection() {
        // Caller must hold the monitor. Either the pending connect attempt is aborted or the live
        // connection is closed, never both.
        if (isConnecting()) {
            try {
                mSocket.close();
            } catch(Exception e) {
                Utils.logException("Error while closing socket during connect", e);
            }
            mSocket = null;
        } else if (isConnected()) {
            // The connection calls onClosed on this client, which re-enters stop(); by then the
            // socket is closed, so the nested close returns early.
            mConnection.close();
            mConnection = null;
        }
    }
}
