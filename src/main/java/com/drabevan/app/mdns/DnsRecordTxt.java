/*
 * A record holding key/value text pairs. It is written one pair at a time after a length
 * placeholder, which is patched once all pairs are out.
 */
package com.drabevan.app.mdns;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DnsRecordTxt extends DnsRecord {

	private final Map<String, String> mTextData;

	public Map<String, String> getTextData() {
		return mTextData;
	}

	public DnsRecordTxt(String nodeName, DnsType type, int ttl) {
		// Starts with an empty map that callers can fill through getTextData before writing.
		this(nodeName, type, ttl, new HashMap<String, String>());
	}

	public DnsRecordTxt(String nodeName, DnsType type, int ttl, Map<String, String> textData) {
		super(nodeName, type, ttl);
		mTextData = textData;
	}

	@Override
	public void writeToStream(DnsOutputStream outputStream) throws IOException	{
		super.writeToStream(outputStream);
		int lenPos = outputStream.size();
		outputStream.writeShort(0);
		int pos = outputStream.size();

		// Each pair goes out as "key=value" via writeUTF, so a key with an empty value still gets
		// its '='.
		for (String key: mTextData.keySet()) {
			String record = key + "=" + mTextData.get(key);
			outputStream.writeUTF(record);
		}

		// With an empty map nothing is written here, so the length is 0.
		int len = outputStream.size() - pos;
		outputStream.writeShortAtOffset(len, lenPos);
	}
}
