/*
 * Assembles an outgoing DNS message. The constructor writes the ID and flags. The add methods
 * collect entries. getData then writes the four counts and each section into one DnsOutputStream
 * and returns the bytes.
 */
package com.drabevan.app.mdns;

import java.io.IOException;
import java.util.ArrayList;

public class DnsOutgoingPacket {

	public static final int MAX_MSG_TYPICAL = 1460;
	public static final int MAX_MSG_ABSOLUTE = 8972;

	private static final int HEADER_SIZE = 12;

	/**
	 * Created with MAX_MSG_TYPICAL as its initial size. It holds the whole message, the header
	 * included.
	 */
	private final DnsOutputStream mOutputStream = new DnsOutputStream(MAX_MSG_TYPICAL);

	private final ArrayList<DnsQuestion> mQuestions = new ArrayList<>();
	private final ArrayList<DnsRecord> mAnswers = new ArrayList<>();
	private final ArrayList<DnsRecord> mAdditional = new ArrayList<>();
	private final ArrayList<DnsRecord> mAuthority = new ArrayList<>();

	public DnsOutgoingPacket(int flags) {
		// The message ID is always written as 0.
		mOutputStream.writeShort(0);
		mOutputStream.writeShort(flags);
	}

	public void addQuestion(DnsQuestion question) {
		mQuestions.add(question);
	}

	public void addAnswer(DnsRecord answer) {
		mAnswers.add(answer);
	}

	public void addAuthority(DnsRecord answer) {
		mAuthority.add(answer);
	}

	public void addAdditionalAnswer(DnsRecord answer) {
		mAdditional.add(answer);
	}

	/**
	 * Call this once, after all add calls. Each call appends the counts and every entry again to
	 * the same stream.
	 */
	public byte[] getData() throws IOException {
		mOutputStream.writeShort(mQuestions.size());
		mOutputStream.writeShort(mAnswers.size());
		mOutputStream.writeShort(mAuthority.size());
		mOutputStream.writeShort(mAdditional.size());

		// Sections are written in the same order as the counts above: questions, answers,
		// authority, additional.
		for (DnsWritable record : mQuestions) {
			record.writeToStream(mOutputStream);
		}
		for (DnsWritable record : mAnswers) {
			record.writeToStream(mOutputStream);
		}
		for (DnsWritable record : mAuthority) {
			record.writeToStream(mOutputStream);
		}
		for (DnsWritable record : mAdditional) {
			record.writeToStream(mOutputStream);
		}
		return mOutputStream.toByteArray();
	}
}
