/*
 * Collects what is learned about one discovered service under its full name. The fields other than
 * the two names start empty and are filled in separately through the setters.
 */
package com.drabevan.app.mdns;

import java.util.Map;

public class DnsServiceInfo {
    private final String mName;
    private final String mFullName;

    private String mHostName;
    private int mPort;
    private String mHostAddress;
    private Map<String,String> mTextData;
    private boolean mProbing;

    public DnsServiceInfo(String fullName) {
        // Keeps the text before the first dot: "My Printer._ipp._tcp.local." gives "My Printer". A
        // name with no dot makes substring throw.
        mName = fullName.substring(0, fullName.indexOf('.'));
        mFullName = fullName;
    }

    public String getName() {
        return mName;
    }

    public void setHostName(String hostName) {
        mHostName = hostName;
    }

    public String getHostName() {
        return mHostName;
    }

    public void setPort(int port) {
        mPort = port;
    }

    public int getPort() {
        return mPort;
    }

    public void setHostAddress(String hostAddress) {
        mHostAddress = hostAddress;
    }

    public String getHostAddress() {
        return mHostAddress;
    }

    public void setTextData(Map<String,String> textData) {
        mTextData = textData;
    }

    public Map<String,String> getTextData() {
        return mTextData;
    }

    public void setProbing(boolean probing) {
        mProbing = probing;
    }

    public boolean isProbing() {
        return mProbing;
    }

    public String getFullName() {
        return mFullName;
    }
}
