package com.drabevan.app.mdns;

/**
 * Parse error that records the byte offset where decoding failed.
 */
public class DnsReadPacketException extends Exception {
	private final int mOffset;

    /**
     * Constructs a new {@code Exception} that includes the current stack trace.
     */
    public DnsReadPacketException(String detailMessage, int offset) {
        super(detailMessage);
        mOffset = offset;
    }
}
