/*
 * Reads big-endian integers, IPv4 addresses and DNS names from a message buffer. readNodeName
 * records the full name that starts at each label's offset in mNames. Later compression pointers
 * in the same message are resolved from that map, so names must be read in message order through a
 * single instance.
 */
package com.drabevan.app.mdns;

import java.io.ByteArrayInputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

public class DnsInputStream extends ByteArrayInputStream {

	/**
	 * Selects the top two bits of a length byte: 0x00 is a plain label, 0xC0 is a pointer, and
	 * anything else is rejected.
	 */
	static final int LABEL_MASK = 0xC0;
	static final int LABEL_NOT_MASK = 0x3F;

	/**
	 * Maps a label's byte offset to the complete name from that label to the end, for example 12 →
	 * "a.b.", 14 → "b.".
	 */
	final Map<Integer, String> mNames = new HashMap<>();

	public DnsInputStream(byte buf[], int offset, int length) {
		super(buf, offset, length);
	}

	/**
	 * Returns -1 at the end of the buffer instead of throwing.
	 */
	public int readByte() {
		return read();
	}

	public int readUnsignedShort() {
		int value = read() << 8;
		value |= read();
		return value;
	}

	/**
	 * Two unsigned shorts combined high word first, giving a signed 32-bit result.
	 */
	public int readInt() {
		return (readUnsignedShort() << 16) | readUnsignedShort();
	}

	public Inet4Address readIPv4Address() throws Exception {
		int startPos = pos;
		byte[] ipv4Buffer = new byte[4];
		if (read(ipv4Buffer) != ipv4Buffer.length) {
			throw new DnsReadPacketException("Error during reading of IPv4 address", startPos);
		}
		return (Inet4Address) InetAddress.getByAddress(ipv4Buffer);
	}

	public String readStringUTF(int len) {
		return readLabel(len).toString();
	}

	public String readNodeName() throws Exception {
		// Keyed by label offset. Each builder collects its own label plus every label after it, so
		// every suffix of the name can be registered.
		final Map<Integer, StringBuilder> currentNamesList = new HashMap<>();
		final StringBuilder currentName = new StringBuilder();

		int len;
		while (true) {
			len = readByte();
			if (len < 0) {
				throw new DnsReadPacketException("Unexpected end of packet during reading of node name", pos);
			}
			// The offset of the length byte, not of the text, because pointers address the length
			// byte.
			int position = pos - 1;
			DnsLabelType labelType = DnsLabelType.get(len & LABEL_MASK);
			if (len == 0) {
				break;
			} else {
				if (labelType == DnsLabelType.Standard) {
					if (len > available()) {
						throw new DnsReadPacketException("Label length exceeds packet length", position);
					}
					StringBuilder label = readLabel(len);
					label.append('.');
					// For "a.b." starting at 12, reading "b." extends the builder at 12 to "a.b."
					// before 14 → "b." is added.
					for (StringBuilder prePartCurrentName : currentNamesList.values()) {
						prePartCurrentName.append(label);
					}
					currentName.append(label);
					currentNamesList.put(position, label);
				} else if (labelType == DnsLabelType.Compressed) {
					int low = readByte();
					if (low < 0) {
						throw new DnsReadPacketException("Unexpected end of packet during reading compressed label", position);
					}
					// The low six bits and the next byte form a 14-bit offset, so C0 0C points to
					// offset 12. Only offsets registered by earlier names resolve.
					int index = ((len & LABEL_NOT_MASK) << 8) | low;
					String compressedName = mNames.get(index);
					if (compressedName == null) {
						throw new DnsReadPacketException("Error during reading compressed label", position);
					}
					for (StringBuilder prePartCurrentName : currentNamesList.values()) {
						prePartCurrentName.append(compressedName);
					}
					currentName.append(compressedName);
					// A pointer always ends the name; no labels can follow it.
					break;
				} else {
					throw new DnsReadPacketException("Not supported node name format label", position);
				}
			}
		}

		// Registered only after the name completes, so a pointer cannot refer to a name that is
		// still being read.
		for (Integer index : currentNamesList.keySet()) {
			String name = currentNamesList.get(index).toString();
			mNames.put(index, name);
		}
		return currentName.toString();
	}

	/**
	 * len counts bytes, not chars: C3 A9 decodes to 0xE9 ('é') and advances i by one extra.
	 */
	private StringBuilder readLabel(int len) {
		StringBuilder label = new StringBuilder(len);
		for (int i = 0; i < len; i++) {
			int c = read();
			switch (c >> 4) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				//0xxxxxxx
				break;
			case 12:
			case 13:
				//110x xxxx   10xx xxxx
				c = ((c & 0x1F) << 6) | (read() & 0x3F);
				i++;
				break;
			case 14:
				//1110 xxxx  10xx xxxx  10xx xxxx
				c = ((c & 0xF) << 12) | ((read() & 0x3F) << 6) | (read() & 0x3F);
				i += 2;
				break;
			default:
				//10xx xxxx,  1111 xxxx
				c = ((c & 0x3F) << 4) | (read() & 0xf);
				i++;
				break;
			}
			label.append((char) c);
		}
		return label;
	}
}
