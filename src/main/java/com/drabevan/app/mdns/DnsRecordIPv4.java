/*
 * A record carrying one IPv4 address, written as a fixed four-byte data block.
 */
package com.drabevan.app.mdns;

import java.io.IOException;
import java.net.Inet4Address;

public class DnsRecordIPv4 extends DnsRecord {

	private final Inet4Address mAddress;

	public DnsRecordIPv4(String nodeName, DnsType type, int ttl, Inet4Address address) {
		super(nodeName, type, ttl);
		mAddress = address;
	}

	@Override
	public String toString() {
		return super.toString() + " " + mAddress.toString();
	}

	@Override
	public void writeToStream(DnsOutputStream outputStream) throws IOException	{
		super.writeToStream(outputStream);
		// The data length is a constant 4, the size of the raw address bytes that follow.
		outputStream.writeShort(4);
		outputStream.write(mAddress.getAddress());
	}

	public Inet4Address getAddress() {
		return mAddress;
	}
}
