/*
 * A record giving priority, weight, port and target host. It is written by measuring its data
 * length and then patching it into a placeholder.
 */
package com.drabevan.app.mdns;

import java.io.IOException;

public class DnsRecordSrv extends DnsRecord {

	private final int mPriority;
	private final int mWeight;
	private final int mPort;
	private final String mHostName;

	public DnsRecordSrv(String nodeName, DnsType type, int ttl, int priority, int weight, int port, String hostName) {
		super(nodeName, type, ttl);

		mPriority = priority;
		mWeight = weight;
		mPort = port;
		mHostName = hostName;
	}

	@Override
	public String toString() {
		return super.toString() + " " + mHostName;
	}

	@Override
	public void writeToStream(DnsOutputStream outputStream) throws IOException	{
		super.writeToStream(outputStream);
		// lenPos marks where the placeholder goes. pos marks the first data byte, from which the
		// length is measured.
		int lenPos = outputStream.size();
		outputStream.writeShort(0);
		int pos = outputStream.size();
		outputStream.writeShort(mPriority);
		outputStream.writeShort(mWeight);
		outputStream.writeShort(mPort);
		outputStream.writeName(mHostName);
		// The length covers the three shorts plus the encoded host name, so it is at least 6.
		int len = outputStream.size() - pos;
		outputStream.writeShortAtOffset(len, lenPos);
	}

	public String getHost() {
		return mHostName;
	}

	public int getPort() {
		return mPort;
	}
}
