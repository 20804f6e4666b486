/*
 * Describes a service to announce: its name, type, host, port and text data. The copy constructor
 * makes a renamed retry, numbering the name from the original base name each time.
 */
package com.drabevan.app.mdns;

import java.util.Map;

public class DnsRegisteredService {
	private final int mRetryCount;
	private final String mOriginalName;
	private final String mServiceName;
	private final String mServiceType;
	private final String mFullName;
	private final String mHostName;
	private final int mPort;
	private final Map<String, String> mTextData;

	public DnsRegisteredService(String serviceName, String serviceType, String hostName, int port, Map<String, String> textData) {
		mRetryCount = 0;
		mOriginalName = serviceName;
		mServiceName = serviceName;
		mServiceType = serviceType;
		// Service name and type joined by a dot.
		mFullName = mServiceName + "." + mServiceType;
		mHostName = hostName;
		mPort = port;
		mTextData = textData;
	}

	// Retry
	public DnsRegisteredService(DnsRegisteredService source) {
		// A retry copies every field except the count and the names. The text map is shared with
		// the source, not copied.
		mRetryCount = source.mRetryCount + 1;
		mOriginalName = source.mOriginalName;
		// Counting from the original name gives "Printer (2)" on the first retry and "Printer (3)"
		// on the next, never "Printer (2) (3)".
		mServiceName = source.mOriginalName + " (" + (mRetryCount + 1) + ")";
		mServiceType = source.mServiceType;
		mFullName = mServiceName + "." + mServiceType;
		mHostName = source.mHostName;
		mPort = source.mPort;
		mTextData = source.mTextData;
	}

	public int getRetryCount() {
		return mRetryCount;
	}

	public String getName() {
		return mServiceName;
	}

	public String getFullName() {
		return mFullName;
	}

	public String getHostName() {
		return mHostName;
	}

	public int getPort() {
		return mPort;
	}

	public Map<String, String> getTextData() {
		return mTextData;
	}
}
