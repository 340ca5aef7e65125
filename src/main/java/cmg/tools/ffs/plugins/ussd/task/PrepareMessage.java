/*
 * Runs on the engine's thread pool. It builds a USSDRequest from the data's session, msisdn and
 * userdata entries, encodes it, and puts the bytes on the write queue for the writer thread.
 */
package cmg.tools.ffs.plugins.ussd.task;

import cmg.tools.ffs.plugins.ussd.Message;
import cmg.tools.ffs.plugins.ussd.util.MessageUtil;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class PrepareMessage implements Runnable {
	private final Map<String, Object> mData;
	private final BlockingQueue<ByteBuffer> mQueue;

	public PrepareMessage(final Map<String, Object> data, final BlockingQueue<ByteBuffer> queue) {
		mData = data;
		mQueue = queue;
	}
	
	@Override
	public void run() {
		String userdata = (String) mData.get(Message.Key.USERDATA.getElementName());

		// A missing "session" or "msisdn" entry throws NullPointerException, and the message is
		// never queued.
		Message msg = new Message()
				.setMsgTag("USSDRequest")
				.setSessionId(mData.get("session").toString())
				.set(Message.Key.MSISDN, mData.get(Message.Key.MSISDN.getElementName()).toString())
				.set(Message.Key.USERDATA, userdata);
		
		try {
			// offer waits up to 10 seconds for space and returns false without queuing if none
			// frees up. The engine passes an unbounded queue, so with it the call returns at once.
			mQueue.offer(MessageUtil.toByteBuffer(msg), 10, TimeUnit.SECONDS);
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
