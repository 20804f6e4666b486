/*
 * Something that can append its own wire encoding to an output stream.
 */
package com.drabevan.app.mdns;

import java.io.IOException;

public interface DnsWritable {
	void writeToStream(DnsOutputStream outputStream) throws IOException;
}
