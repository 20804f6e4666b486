/*
 * A record whose data is a single domain name, written with its length patched in afterwards.
 */
package com.drabevan.app.mdns;

import java.io.IOException;

public class DnsRecordPtr extends DnsRecord {

	private final String mDomainName;

	public DnsRecordPtr(String nodeName, DnsType type, int ttl, String domainName) {
		super(nodeName, type, ttl);
        mDomainName = domainName;
	}

	@Override
	public String toString() {
		return super.toString() + " " + mDomainName;
	}

	@Override
	public void writeToStream(DnsOutputStream outputStream) throws IOException	{
		super.writeToStream(outputStream);
		// Writes a zero placeholder for the length, since the encoded name's size is known only
		// after writing it.
		int lenPos = outputStream.size();
		outputStream.writeShort(0);
		int pos = outputStream.size();
		outputStream.writeName(mDomainName);
		int len = outputStream.size() - pos;
		// Goes back and replaces the placeholder with the measured size of the name.
		outputStream.writeShortAtOffset(len, lenPos);
	}

	public String getName() {
		return mDomainName;
	}
}
