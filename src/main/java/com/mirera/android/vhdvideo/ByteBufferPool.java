package com.mirera.android.vhdvideo;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Pool of buffers large enough for one IPv4 packet of the tunnel.
 */
public class ByteBufferPool {
    private static final int BUFFER_SIZE = 16384;
    private static final ConcurrentLinkedQueue<ByteBuffer> pool = new ConcurrentLinkedQueue<>();

    public static ByteBuffer acquire() {
        ByteBuffer buffer = pool.poll();
        if (buffer == null) {
            buffer = ByteBuffer.allocate(BUFFER_SIZE);
        }
        return buffer;
    }

    public static void release(ByteBuffer buffer) {
        // Only buffers of the pool's own size go back into it.
        if (buffer.capacity() == BUFFER_SIZE) {
            buffer.clear();
            pool.offer(buffer);
        }
    }
}
