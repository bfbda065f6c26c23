/*
 * Holds a fixed-size heap buffer set to little-endian order, plus a BufferSink wrapping it; finish
 * passes the buffer to that sink.
 */
package ca.ralravio.android;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class LittleEndianWriter {

    private ByteBuffer buffer;
    BufferSink writer;

    LittleEndianWriter(int size) {
        buffer = ByteBuffer.allocate(size);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        writer = new BufferSink(buffer);
    }

    public final LittleEndianWriter finish() {
        writer.write(buffer);
        return this;
    }
}
