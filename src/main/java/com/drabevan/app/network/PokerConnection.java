package com.drabevan.app.network;

import com.drabevan.app.Utils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Represents a connection using network socket.
 */
public class PokerConnection {

    /**
     * Listener interface for receiving events from the connection.
     */
    public interface Listener {
        /**
         * Called when a packet was received from the other side of the connection.
         * @param connection Connection which has received the packet.
         * @param packet The packet received.
         */
        void onPacketReceived(PokerConnection connection, byte[] packet);

        /**
         * Called when connection is closed by the connection.
         * @param connection Connection instance which was closed.
         */
        void onClosed(PokerConnection connection);
    }

    /**
     * Returns the ID of this connection.
     * @return ID of the connection.
     */
    public long getId () {
        return mId;
    }

    /** A listener which will receive events from the connection. */
    protected Listener mListener;

    /** A low-level socket used for storing network connection information. */
    protected Socket mSocket;

    /** Thread receiving the data from the socket. */
    protected Thread mReaderThread;

    /** Thread sending the data to the socket from the queue. */
    protected Thread mSenderThread;

    private BlockingQueue<byte[]> mSendQueue = new LinkedBlockingQueue<byte[]>();

    /** Connection ID. */
    protected long mId;

    /**
     * Constructor. Creates a new instance which will use the specified listener for notifying
     * about received packets and closing and will read and write data from / to specified socket.
     * @param listener Listener which will receive events from this connection.
     * @param socket The socket used for storing network connection data.
     * @throws IOException
     */
    public PokerConnection(Listener listener, Socket socket) throws IOException {
        this(listener, socket, 0);
    }

    /**
     * Constructor. Creates a new instance which will use the specified listener for notifying
     * about received packets and closing and will read and write data from / to specified socket.
     * @param listener Listener which will receive events from this connection.
     * @param socket The socket used for storing network connection data.
     * @param id Connection ID.
     * @throws IOException
     */
    public PokerConnection(Listener listener, Socket socket, long id) throws IOException {

        Utils.logDebug("PokerConnection.ctor(" + socket.getInetAddress().getHostAddress() + ":" + socket.getPort() + ", " + id + ")");

        mListener = listener;
        mSocket = socket;
        mId = id;

        mSocket.setTcpNoDelay(true);
        Utils.logDebug("[" + getId() + "] receive buffer size: " + mSocket.getReceiveBufferSize());
        Utils.logDebug("[" + getId() + "] send buffer size: " + mSocket.getSendBufferSize());
    }

    /**
     * Used internally by reader thread to deliver the packet content to the listener.
     * @param packet The packet to be delivered.
     */
    protected void onPacketReceived(byte[] packet) {
        Listener listener = mListener;
        if (listener != null) {
            listener.onPacketReceived(this, packet);
        }
    }

    /**
     * Checks if the connection is currently running, i.e. is receiving packets from the client.
     * @return True if the connection is currently running, false otherwise.
     */
    public synchronized boolean isRunning() {
        return mReaderThread != null;
    }

    /**
     * Checks if the connection is closed and cannot be used.
     * @return True if the connection is closed and false otherwise.
     */
    public synchronized boolean isClosed() {
        return mSocket == null || mSocket.isClosed();
    }

    /**
     * Gets the address the socket is connected to.
     * @return IP address of the other side of the connection.
     */
    public String getRemoteAddress() {
        return mSocket.getInetAddress().getHostAddress();
    }

    /**
     * Gets the local port for this connection.
     * @return Local port used for the connection with the client.
     */
    public int getPort() {
        return mSocket.getLocalPort();
    }

    /**
     * Starts the processing of the connection. After this method is called, the connection
     * is able to start receiving packets.
     * This method does nothing when the connection is already running.
     */
    public synchronized void start() {
        Utils.logDebug("[" + getId() + "] PokerConnection.start()");
        if (isRunning()) {
            Utils.logWarning("[" + getId() + "] Cannot start: connection listener already running");
            return;
        }

        Runnable readerRunnable = new Runnable() {
            @Override
            public void run() {
                readerThread();
            }
        };

        Runnable senderRunnable = new Runnable() {
            @Override
            public void run() {
                senderThread();
            }
        };

        mReaderThread = new Thread(readerRunnable, "PokerConnection.reader [" + mId + "]");
        mReaderThread.start();
        mSenderThread = new Thread(senderRunnable, "PokerConnection.sender [" + mId + "]");
        mSenderThread.start();
    }

    /**
     * Closes connection.
     * This method does nothing when the connection is already closed or when is not running.
     * Before returning from this method, onClosed() of the listener is called to notify
     * it about closing the connection and allow it to clean up.
     */
    public void close() {
        synchronized (this) {
            // A connection that was never started is left open here, so its socket stays open
            // until start() and close() are called.
            if (isClosed() || !isRunning()) {
                return;
            }
            Utils.logDebug("[" + getId() + "] PokerConnection.close()");

            closeSocket();
        }

        // Joins the threads outside the monitor. A worker thread calling close() holds the lock
        // only in the block above, so joining here cannot deadlock on it.
        stopThreads();

        // Reached by both the reader and the sender thread. The socket check above lets only the
        // first caller reach this point, so the listener hears about the close once.
        mListener.onClosed(this);
        mListener = null;
    }

    /**
     * Closes the socket used for communication with the other side of the connection.
     */
    private synchronized void closeSocket() {
        if (!mSocket.isClosed()) {
            try {
                mSocket.getOutputStream().flush();
                mSocket.close();
            } catch(IOException e) {
                Utils.logDebug("[" + getId() + "] Error during closing socket: " + e.getMessage());
            }
        }
    }

    /**
     * Stops background threads used for communication with the other side of the connection.
     */
    private void stopThreads() {
        try {
            stopThread(mReaderThread);
            stopThread(mSenderThread);
        } catch (InterruptedException e) {
            Utils.logWarning("[" + getId() + "] interrupted while waiting on threads");
        }
    }

    /**
     * Interrupts the thread passed as the argument and waits for it to exit, unless it is
     * the current thread.
     * @param thread Thread to be stopped.
     * @throws InterruptedException In case the thread has been interrupted while waiting for it to
     *         exit.
     */
    private static void stopThread(Thread thread) throws InterruptedException {
        // Skips the join when a worker thread closes the connection itself, because a thread
        // joining itself would wait forever.
        if (Thread.currentThread() != thread) {
            thread.interrupt();
            // The reader may stay blocked in read() until the socket close above makes it throw;
            // interrupt alone does not unblock socket I/O.
            thread.join();
        }
    }

    public synchronized int sendPacket(byte[] data) {
        if (isClosed()) {
            return -1;
        }
        try {
            // The queue is unbounded, so put() does not block in practice and packets are sent in
            // the order they were queued.
            mSendQueue.put(data);
        } catch (InterruptedException e) {
            Utils.logWarning("[" + getId() + "] interrupted while queuing packet");
            return -1;
        }
        return 0;
    }

    /**
     * Writes a packet to the socket.
     *
     * @param data The packet to be sent.
     * @return 0 if the packet was sent, -1 if the connection is closed.
     */
    private synchronized int sendData(byte[] data) throws IOException {
        if (isClosed()) {
            return -1;
        }
        Utils.logVerbose("[" + getId() + "] PokerConnection.sendPacket(" + data.length + ")");
        Utils.dumpPacketBytes(data);

        OutputStream os = mSocket.getOutputStream();
        // A new buffer is made for each packet and flushed at once, so no data is left in a buffer
        // between packets.
        BufferedOutputStream bufferedOutput = new BufferedOutputStream(os);

        bufferedOutput.write(data);
        bufferedOutput.flush();

        Utils.logVerbose("[" + getId() + "] PokerConnection.sendPacket() end");

        return 0;
    }

    /**
     * Reads a packet from a protocol socket.
     *
     * @return A packet from a protocol socket, or null if the stream has ended.
     * @throws IOException In case of a connection exception.
     */
    protected byte[] readPacket() throws IOException {
        Utils.logVerbose("[" + getId() + "] PokerConnection.readPacket()");

        ByteBuffer data = ByteBuffer.allocate(4);

        while (data.position() < 4) {
            int b = mSocket.getInputStream().read();
            if (b == -1) {
                return null;
            }
            data.put((byte) b);
        }
        ((Buffer) data).rewind();
        // The 4-byte big-endian prefix is read as unsigned. Example: bytes 00 00 00 10 give a
        // length of 16, and that length counts the prefix itself.
        int length = (int) (((long) data.getInt()) & 0xFFFFFFFFL);

        // The stream is probably corrupted
        if (length < 8 || length > 256) {
            throw new IOException("Invalid packet length, stream probably corrupted");
        }
        byte[] buffer = new byte[length];
        // The returned packet keeps its length prefix in bytes 0..3; the payload starts at offset
        // 4.
        for (int i = 0; i < 4; i++) {
            buffer[i] = data.get(i);
        }
        int pos = 4;

        while (pos < length) {
            // read() may return fewer bytes than asked for, so the loop runs until the whole
            // packet is in.
            int read = mSocket.getInputStream().read(buffer, pos, length - pos);
            // EOF in the middle of a packet is treated like a clean end of stream, and the partial
            // packet is discarded.
            if (read == -1) {
                return null;
            }
            pos += read;
        }
        return buffer;
    }

    /**
     * Thread which takes queued packets and writes them to the socket.
     */
    private void senderThread() {
        Utils.logDebug("[" + getId() + "] PokerConnection.senderThread()");

        while (!Thread.currentThread().isInterrupted()) {
            try {
                byte[] data = mSendQueue.take();
                sendData(data);
            } catch(InterruptedException e) {
                Utils.logException("[" + getId() + "] interrupted when waiting for data: ", e);
                break;
            } catch(IOException e) {
                Utils.logException("[" + getId() + "] error when sending data: ", e);
                break;
            }
        }

        Utils.logDebug("[" + getId() + "] PokerConnection.senderThread() ended");
        // When either worker exits, the whole connection is closed, which also stops the other
        // worker.
        close();
    }

    /**
     * Thread which waits for the data from the client and delivers them to the listener.
     * When the data stream cannot be parsed or the connection is closed, a call is made
     * to close method to close the instance.
     */
    private void readerThread() {
        Utils.logDebug("[" + getId() + "] PokerConnection.readerThread()");

        while (!Thread.currentThread().isInterrupted()) {
            try {
                byte[] data = readPacket();
                if (data != null) {
                    Utils.logVerbose("[" + getId() + "] packet received: " + data.length);
                    Utils.dumpPacketBytes(data);
                    // Called on the reader thread; the listener must not block for long, or
                    // reading stalls.
                    onPacketReceived(data);
                } else {
                    Utils.logDebug("[" + getId() + "] Connection closed");
                    break;
                }
            } catch (IOException e) {
                Utils.logException("[" + getId() + "] Error during listening on socket: ", e);
                break;
            }
        }
        Utils.logDebug("[" + getId() + "] PokerConnection.readerThread() ended");
        close();
    }
}
