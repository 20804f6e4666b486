package com.drabevan.app.network;

/**
 * Simple class for storing network host information (IP address and port).
 */
public class HostInfo {
    public String getIpAddress() {
        return mIpAddress;
    }

    public int getPort() {
        return mPort;
    }

    /**
     * Constructor. Creates a new instance with specified information.
     * @param ipAddress IP address of the host.
     * @param port Port number of the host.
     */
    public HostInfo(String ipAddress, int port) {
        // Values are stored as given; neither the address nor the port range is checked here.
        mIpAddress = ipAddress;
        mPort = port;
    }

    @Override
    public String toString() {
        // Format is "address:port" with no brackets, so an IPv6 address yields an ambiguous string
        // such as "::1:8080".
        return mIpAddress + ":" + mPort;
    }

    /** IP address of the host. */
    protected String mIpAddress;
    /** Port number of the host. */
    protected int mPort;
}
