/*
 * Parses one received DNS message from a datagram into question and record lists. The constructor
 * reads the header, then each section in wire order through one DnsInputStream, and rejects a
 * message that leaves unread bytes. Every read goes through the same stream because compressed
 * names can only refer to names already read from it. After construction the lists are only read,
 * through the getters, toString and isRelevant.
 */
package com.drabevan.app.mdns;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DnsIncomingPacket {

	/**
	 * Top bit of the flags word: clear for a query, set for a response.
	 */
	public static final int FLAGS_QR_MASK = 0x8000;
	/**
	 * Low three bits of the flags word, kept as the reply code for responses only.
	 */
	public static final int FLAGS_REPLY_MASK = 0x0007;

	private final ArrayList<DnsQuestion> mQuestions = new ArrayList<>();
	private final ArrayList<DnsRecord> mAnswers = new ArrayList<>();
	private final ArrayList<DnsRecord> mAuthority = new ArrayList<>();
	private final ArrayList<DnsRecord> mAdditional = new ArrayList<>();

	private final InetAddress mFromAddress;
	private final boolean mIsQuery;
	private final int mReplyCode;
	private final int mNumQuestions, mNumAnswers, mNumAuthority, mNumAdditional;
	/**
	 * Answers, then authority, then additional records, joined once at construction so isRelevant
	 * and callers can scan every record in one pass.
	 */
	private final ArrayList<DnsRecord> mAllAnswers;

	public DnsIncomingPacket(DatagramPacket packet) throws Exception {
		// Offset 0 matters: the stream's position then equals the byte offset within the message,
		// which is what compression pointers in names refer to.
		DnsInputStream inputStream = new DnsInputStream(packet.getData(), 0, packet.getLength());

		int id = inputStream.readUnsignedShort();
		int flags = inputStream.readUnsignedShort();

		mFromAddress = packet.getAddress();
		mIsQuery = (flags & FLAGS_QR_MASK) == 0;
		// A query gets -1 here, so isError can never report a query as an error.
		mReplyCode = mIsQuery ? -1 : (flags & FLAGS_REPLY_MASK);

		mNumQuestions = inputStream.readUnsignedShort();
		mNumAnswers = inputStream.readUnsignedShort();
		mNumAuthority = inputStream.readUnsignedShort();
		mNumAdditional = inputStream.readUnsignedShort();

		// The sections must be read in this order, because each one starts where the previous one
		// ended.
		readQuestions(inputStream);
		readAnswers(inputStream);
		readAuthority(inputStream);
		readAdditional(inputStream);

		mAllAnswers = new ArrayList<>(mAnswers.size() + mAuthority.size() + mAdditional.size());
		mAllAnswers.addAll(mAnswers);
		mAllAnswers.addAll(mAuthority);
		mAllAnswers.addAll(mAdditional);

		// Any byte left after the counted sections fails the whole message, even if every record
		// parsed.
		if (inputStream.available() > 0) {
			throw new Exception("Received a message with the wrong length.");
		}
	}

	public ArrayList<DnsRecord> getAnswers() {
		return mAnswers;
	}

	public ArrayList<DnsRecord> getAuthority() {
		return mAuthority;
	}

	public ArrayList<DnsRecord> getAdditional() {
		return mAdditional;
	}

	public ArrayList<DnsQuestion> getQuestions() {
		return mQuestions;
	}

	public ArrayList<DnsRecord> getAllAnswers() {
		return mAllAnswers;
	}

	public boolean isError() {
		return !mIsQuery && (mReplyCode != 0);
	}

	public boolean isQuery() {
		return mIsQuery;
	}

	private void readQuestions(DnsInputStream inputStream) throws Exception {
		for (int i = 0; i < mNumQuestions; ++i) {
			String nodeName = inputStream.readNodeName();
			int type = inputStream.readUnsignedShort();
			DnsQuestion question = new DnsQuestion(nodeName, DnsType.get(type));
			// The class field is read only to move the stream past it; questions keep just the
			// name and type.
			int klass = inputStream.readUnsignedShort();
			mQuestions.add(question);
		}
	}

	private void readAnswers(DnsInputStream inputStream) throws Exception {
		for (int i = 0; i < mNumAnswers; ++i) {
			DnsRecord dnsRecord = readRecord(inputStream);
			mAnswers.add(dnsRecord);
		}
	}

	private void readAuthority(DnsInputStream inputStream) throws Exception {
		for (int i = 0; i < mNumAuthority; ++i) {
			DnsRecord dnsRecord = readRecord(inputStream);
			mAuthority.add(dnsRecord);
		}
	}

	private void readAdditional(DnsInputStream inputStream) throws Exception {
		for (int i = 0; i < mNumAdditional; ++i) {
			DnsRecord dnsRecord = readRecord(inputStream);
			mAdditional.add(dnsRecord);
		}
	}

	private DnsRecord readRecord(DnsInputStream inputStream) throws Exception {
		String name = inputStream.readNodeName();
		DnsType type = DnsType.get(inputStream.readUnsignedShort());
		int klass = inputStream.readUnsignedShort();
		int ttl = inputStream.readInt();
		int rdlength = inputStream.readUnsignedShort();
		// Checked before any data is read, so a record cannot claim more bytes than the message
		// has left.
		if (rdlength < 0 || rdlength > inputStream.available()) {
			throw new Exception("Received a record with the wrong data length.");
		}
		
		DnsRecord record;
		
		// A, PTR, TXT and SRV data is decoded. Every other type, including AAAA, is skipped byte
		// for byte and kept as a bare DnsRecord.
		switch (type) {
			case A: record = new DnsRecordIPv4(name, type, ttl, inputStream.readIPv4Address());	break;
			case PTR: record = new DnsRecordPtr(name, type, ttl, inputStream.readNodeName()); break;
			case TXT: {
				Map<String, String> data = new HashMap<String, String>();
				int read = 0;
				while (read < rdlength) {
					// Each TXT string has a one-byte length prefix. For example, "a=1" costs 1 + 3
					// = 4 bytes of rdlength. A result of -1 means the stream has ended.
					int len = inputStream.readByte();
					if (len < 0 || read + 1 + len > rdlength) {
						throw new Exception("Received a TXT record with the wrong length.");
					}
					if (len > 0) {
						// Entries without '=' are boolean attributes
						String[] nameValue = inputStream.readStringUTF(len).split("=", 2);
						// Splits only at the first '=', so "k=a=b" maps k to "a=b", and "flag"
						// maps to "".
						data.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
					}
					read += 1 + len;
				}
				record = new DnsRecordTxt(name, type, ttl, data);
				break;
			}
			case SRV: {
				int priority = inputStream.readUnsignedShort();
				int weight = inputStream.readUnsignedShort();
				int port = inputStream.readUnsignedShort();
				String targetName = inputStream.readNodeName();
				record = new DnsRecordSrv(name, type, ttl, priority, weight, port, targetName);
				break;
			}
			default: {
				// The skip must consume exactly rdlength bytes, or the following records would be
				// read from the wrong place.
				long skipped = inputStream.skip(rdlength);				
				if (skipped != rdlength) {
					throw new Exception("Received a record with the wrong data length.");
				}
				record = new DnsRecord(name, type, ttl);
				break;
			}
		}
		return record;
	}

	@Override
	public String toString() {
		String out = "";
		if (mFromAddress != null) {
			out += mFromAddress.toString();
		}
		out += " " + (mIsQuery ? "Question" : "Response");
		out += " " + mNumQuestions + "/" + mNumAnswers + "/" + mNumAuthority + "/" + mNumAdditional;
		if (isError()) {
			out += " ERROR";
		}
		return out;
	}

	/**
	 * Uses a suffix match against question names and all record names. Names read from the wire
	 * end with a dot, so "_http._tcp.local." matches but "_http._tcp.local" does not.
	 */
	public boolean isRelevant(String serviceType) {
		for (DnsQuestion question : mQuestions) {
			if (question.getName().endsWith(serviceType)) {
				return true;
			}
		}
		for (DnsRecord answer : mAllAnswers) {
			if (answer.getNodeName().endsWith(serviceType)) {
				return true;
			}
		}
		return false;
	}	
}
