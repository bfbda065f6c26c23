/*
 * Declares a sink that accepts typed data, writes itself to an output stream, and closes.
 */
package ca.ralravio.android;

import java.io.IOException;
import java.io.OutputStream;

public interface StreamSink<E> extends Writable, Flushable {
	void write(E data) throws IOException;
	void writeTo(OutputStream out) throws IOException;
	void close() throws IOException;
}
