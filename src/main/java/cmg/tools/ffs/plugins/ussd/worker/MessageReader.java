/*
 * Runs on its own thread, reading one framed message whenever input is available and offering it
 * to a shared queue as a HandleResponse task. When no input is available, it sleeps 250 ms. An
 * IOException stops the loop. Other failures are printed and the loop goes on, and this includes a
 * queue that stays full for 250 ms, which drops that message.
 */
package cmg.tools.ffs.plugins.ussd.worker;

import cmg.tools.ffs.plugins.ussd.task.HandleResponse;
import cmg.tools.ffs.plugins.ussd.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MessageReader implements Runnable {
    private final InputStream mInputStream;
    private final BlockingQueue<Runnable> mQueue;
    private final AtomicBoolean mRunning;

    public MessageReader(InputStream input, BlockingQueue<Runnable> queue) {
        mInputStream = input;
        mQueue = queue;
        mRunning = new AtomicBoolean(true);
    }

    @Override
    public void run() {
        while (mRunning.get()) {
            try {
                // Nonzero available() only means some bytes have arrived, and readMessage still
                // blocks until the whole message is read.
                if (mInputStream.available() != 0) {
                    ByteBuffer byteBuffer = StreamUtil.readMessage(mInputStream);
                    if (!mQueue.offer(new HandleResponse(byteBuffer), 250, TimeUnit.MILLISECONDS)) {
                      throw new Exception("Could not put read message to queue (timeout).");
                    }
                } else {               
                    Thread.sleep(250);
                }
            } catch (IOException e) {
                e.printStackTrace();
                stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * The flag is atomic, so another thread can call this, and the loop exits after its current
     * pass.
     */
    public void stop() {
        mRunning.compareAndSet(true, false);
    }
}
