/*
 * Holds the fields shared by all resource records and writes them: name, type, class with an
 * optional cache-flush bit, and TTL.
 */
package com.drabevan.app.mdns;

import java.io.IOException;

public class DnsRecord implements DnsWritable {

	public static final int CLASS_IN = 1;
	/**
	 * Top bit of the class field. IN with the bit set is written as 0x8001.
	 */
	public static final int CACHE_FLUSH = 0x8000;

	private final String mNodeName;
	private final DnsType mType;
	private final int mTTL;
	/**
	 * On by default, so records are written with the cache-flush bit unless it is cleared.
	 */
	private boolean mCacheFlush = true;

	public void setCacheFlush(boolean cacheFlush) {
		mCacheFlush = cacheFlush;
	}

	public DnsRecord(String nodeName, DnsType type, int ttl) {
		mNodeName = nodeName;
		mType = type;
		mTTL = ttl;
	}

	public String getNodeName() {
		return mNodeName;
	}

	public int getTTL() {
		return mTTL;
	}

	public DnsType getType() {
		return mType;
	}

	@Override
	public String toString() {
		return mType.toString() + " " + mNodeName + " [" + mTTL + "]";
	}

	/**
	 * Stops after the TTL. Subclasses append the data length and data; a plain DnsRecord writes
	 * neither.
	 */
	@Override
	public void writeToStream(DnsOutputStream outputStream) throws IOException {
		outputStream.writeName(mNodeName);
		outputStream.writeShort(mType.getValue());
		int flags = CLASS_IN;
		if (mCacheFlush) {
			flags |= CACHE_FLUSH;
		}
		outputStream.writeShort(flags);
		outputStream.writeInt(mTTL);
	}
}
