/*
 * Holds one question's name and type, and writes them followed by class IN.
 */
package com.drabevan.app.mdns;

public class DnsQuestion implements DnsWritable {
	public static final int CLASS_IN = 1;

	private final String mNodeName;
	private final DnsType mType;

	public DnsQuestion(String nodeName, DnsType type) {
		mNodeName = nodeName;
		mType = type;
	}

	@Override
	public String toString() {
		return mType.toString() + " " + mNodeName;
	}

	public String getName() {
		return mNodeName;
	}

	public DnsType getType() {
		return mType;
	}

	@Override
	public void writeToStream(DnsOutputStream outputStream) {
		outputStream.writeName(mNodeName);
		outputStream.writeShort(mType.getValue());
		// The class is always IN, with no flag bits set.
		outputStream.writeShort(CLASS_IN);
	}
}
