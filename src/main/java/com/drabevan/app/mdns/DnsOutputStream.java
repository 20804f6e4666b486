package com.drabevan.app.mdns;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Byte writer for DNS wire format, the counterpart of DnsInputStream. Names are written in full,
 * without compression pointers.
 */
public class DnsOutputStream extends ByteArrayOutputStream {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	public DnsOutputStream(int size) {
		super(size);
	}

	public void writeShort(int value) {
		// Big-endian, as readUnsignedShort reads it.
		write(value >> 8);
		write(value);
	}

	public void writeInt(int value) {
		// High half first, for big-endian order.
		writeShort(value >> 16);
		writeShort(value);
	}

	/**
	 * Overwrites two bytes already written, e.g. a data length that is known only after the data.
	 */
	public void writeShortAtOffset(int value, int offset) {
		// offset and offset + 1 must lie within the bytes already written; bytes past them never
		// reach toByteArray.
		buf[offset] = (byte) (value >> 8);
		buf[offset + 1] = (byte) value;
	}

	/**
	 * Each dot-separated label as a length byte and its UTF-8 bytes, then the zero length of the
	 * root; "a.local." and "a.local" both give 1 'a' 5 'local' 0.
	 */
	public void writeName(String name) {
		// split drops trailing empty labels; the check skips the empty ones a leading or doubled
		// dot leaves.
		for (String label : name.split("\\.")) {
			if (!label.isEmpty()) {
				writeUTF(label);
			}
		}
		write(0);
	}

	/**
	 * A length byte and the UTF-8 bytes, as a TXT string or a label is read back; longer strings
	 * are cut at 255 bytes.
	 */
	public void writeUTF(String value) {
		byte[] bytes = value.getBytes(UTF8);
		int len = Math.min(bytes.length, 255);
		write(len);
		write(bytes, 0, len);
	}
}
