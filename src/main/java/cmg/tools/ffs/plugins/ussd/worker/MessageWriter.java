/*
 * Runs on its own thread, draining a queue of encoded messages onto an output stream and writing
 * each buffer's whole backing array.
 */
package cmg.tools.ffs.plugins.ussd.worker;

import cmg.tools.ffs.plugins.ussd.util.StreamUtil;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MessageWriter implements Runnable {
    private final OutputStream mOutputStream;
    private final BlockingQueue<ByteBuffer> mQueue;
    private final AtomicBoolean mRunning;

    public MessageWriter(OutputStream output, BlockingQueue<ByteBuffer> queue) {
        mOutputStream = output;
        mQueue = queue;
        mRunning = new AtomicBoolean(true);
    }

	@Override
    public void run() {
        while(mRunning.get()) {
            try {
            	// The 250 ms timeout makes the loop recheck the running flag, so stop() takes
            	// effect even while the queue is empty.
            	ByteBuffer byteBuffer = mQueue.poll(250, TimeUnit.MILLISECONDS);
            	if (byteBuffer != null) {
                    StreamUtil.writeMessage(mOutputStream, byteBuffer);
                }
            } catch (Exception e) {
                // Any failure, including a failed write, ends the writer, and buffers still queued
                // are never sent.
                e.printStackTrace();
                stop();
            }				
        }
    }

    public void stop() {
    	mRunning.compareAndSet(true, false);
    }
}
