/*
 * Serves a single client. It opens a listening socket, accepts one connection, checks an
 * AUTHRequest handshake and replies AUTHResponse, and then starts a writer thread and a reader
 * thread. queueRequest records a Session under the request's session id and hands a PrepareMessage
 * task to the thread pool; that task puts the encoded bytes on the write queue for the writer.
 * startup must finish before queueRequest or terminate is called, because both use the pool and
 * the workers that startup creates.
 */
package cmg.tools.ffs.plugins.ussd;

import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.plugins.ussd.task.PrepareMessage;
import cmg.tools.ffs.plugins.ussd.util.MessageUtil;
import cmg.tools.ffs.plugins.ussd.util.StreamUtil;
import cmg.tools.ffs.plugins.ussd.worker.MessageReader;
import cmg.tools.ffs.plugins.ussd.worker.MessageWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ServerSocketFactory;

public class RequestEngine {
	private final int mPort;
	private final int mThreadCount;

	private ServerSocket mServerSocket;
	private Socket mSocket;
	private InputStream mInputStream;
	private OutputStream mOutputStream;
	
	/**
	 * Serves as the thread pool's work queue and is also handed to the reader, so the reader and
	 * the pool share it.
	 */
	private final LinkedBlockingQueue<Runnable> mMessageQueue;
	/**
	 * Holds encoded outgoing messages; PrepareMessage tasks fill it and the writer drains it.
	 */
	private final LinkedBlockingQueue<ByteBuffer> mWriteQueue;
	
	private MessageWriter mWriteWorker;
	private MessageReader mReadWorker;
	private ThreadPoolExecutor mThreadPool;
	
	public RequestEngine(final int port, final int threadCount) {
		mPort = port;
		mThreadCount = threadCount;
		
		mMessageQueue = new LinkedBlockingQueue<Runnable>();
		mWriteQueue = new LinkedBlockingQueue<ByteBuffer>();
	}
	
	/**
	 * Reads exactly one message before any worker exists, so the reader thread cannot consume the
	 * handshake. Any other tag, including null, throws IOException and aborts startup.
	 */
	private void doHandshake() throws IOException {
		Message request = MessageUtil.getMessage(mInputStream);
		
		if (!"AUTHRequest".equals(request.getMsgTag())) {
			throw new IOException(String.format("Handshake failed. Expected %s but got %s.", "AUTHRequest", request.getMsgTag()));
		}
		
		Message response = new Message()
			.setMsgTag("AUTHResponse")
			.setSessionId(request.getSessionId())
			.set(Message.Key.AUTH_MSG, "SUCCESS");
		
		StreamUtil.writeMessage(mOutputStream, MessageUtil.toByteBuffer(response));
	}
	
	public void queueRequest(final Map<String, Object> data, Result result) {
		String request = (String) data.get(Message.Key.USERDATA.getElementName());
		String expectedResponse = (String) data.get("expect");
		String expectedRegexResponse = (String) data.get("expectre");
		
		// The session is stored before its task is queued, so the Session already exists when the
		// request goes out. A missing "session" entry throws NullPointerException, and a repeated
		// id replaces the earlier Session.
		Sessions.INSTANCE.storeSession(data.get("session").toString(), new Session(request, expectedResponse, expectedRegexResponse, result));
		mThreadPool.execute(new PrepareMessage(data, mWriteQueue));
	}
	
	private void setupStreams() throws IOException {
		mServerSocket = ServerSocketFactory.getDefault().createServerSocket(mPort);
		// Blocks until one client connects; only that connection is ever served.
		mSocket = mServerSocket.accept();
		
		mInputStream = mSocket.getInputStream();
		mOutputStream = mSocket.getOutputStream();
	}
	
	public void startup() throws Exception {
		setupStreams();
		
		doHandshake();
		
		startupWorkers();
	}
	
	private void startupWorkers() {
		mWriteWorker = new MessageWriter(mOutputStream, mWriteQueue);
		mReadWorker = new MessageReader(mInputStream, mMessageQueue);
		// Core and maximum sizes are equal, so the pool stays fixed at mThreadCount threads. The
		// 10-second keep-alive never takes effect, and a count of zero throws
		// IllegalArgumentException.
		mThreadPool = new ThreadPoolExecutor(mThreadCount, mThreadCount, 10, TimeUnit.SECONDS, mMessageQueue);
		
		new Thread(mWriteWorker, "Write worker").start();
		new Thread(mReadWorker, "Read worker").start();
	}
	
	public void terminate() {
		mWriteWorker.stop();
		mReadWorker.stop();
		// shutdownNow interrupts running tasks and drops those still queued.
		mThreadPool.shutdownNow();
	}
}
