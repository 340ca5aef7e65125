package cmg.tools.ffs.plugins.ussd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import cmg.tools.ffs.FrameworkCallback;
import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.plugins.ussd.util.MessageUtil;
import cmg.tools.ffs.plugins.ussd.util.StreamUtil;
import cmg.tools.ffs.plugins.ussd.worker.MessageReader;
import cmg.tools.ffs.plugins.ussd.worker.MessageWriter;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Runs the Ussd plug-in against a socket in this test, which plays the USSD application that
 * connects to it.
 */
public class UssdTest {
	private final BlockingQueue<Result> mReported = new LinkedBlockingQueue<Result>();
	private Ussd mUssd;
	private FutureTask<Object> mInit;
	private Socket mPeer;

	/** Starts a Ussd as FFS does, init in the background, and connects the peer to its port. */
	private void start() throws Exception {
		// Port 0 lets the OS pick a free port. It is closed at once so that Ussd can listen on the
		// same number.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();

		mUssd = new Ussd();
		mUssd.setFrameworkCallback(new FrameworkCallback() {
			public void callback(final Result result) {
				mReported.add(result);
			}
		});
		final Map<String, Object> arguments = new HashMap<String, Object>();
		arguments.put("port", port);
		arguments.put("threadCount", 1);
		// init runs on its own thread because it only finishes once the peer has sent its first
		// message, and that peer connects below.
		mInit = new FutureTask<Object>(new Callable<Object>() {
			public Object call() throws Exception {
				mUssd.init(false, arguments);
				return null;
			}
		});
		new Thread(mInit).start();

		// ConnectException means Ussd is not listening yet, so this retries every 20 ms, with no
		// limit.
		for (mPeer = null; mPeer == null; ) {
			try {
				mPeer = new Socket(InetAddress.getLoopbackAddress(), port);
			}
			catch (ConnectException e) {
				Thread.sleep(20);
			}
		}
		// A missing message then fails the read after 5 s instead of hanging the test.
		mPeer.setSoTimeout(5000);
	}

	private Message authenticate() throws Exception {
		send(new Message().setMsgTag("AUTHRequest").setSessionId("42")
			.set(Message.Key.USERNAME, "app").set(Message.Key.PASSWORD, "secret"));
		Message response = MessageUtil.getMessage(mPeer.getInputStream());
		// Bounds the wait for init to 5 s and rethrows any exception init raised.
		mInit.get(5, TimeUnit.SECONDS);
		return response;
	}

	private void send(final Message message) throws IOException {
		StreamUtil.writeMessage(mPeer.getOutputStream(), MessageUtil.toByteBuffer(message));
	}

	/**
	 * checks holds key/value pairs in turn; an odd count throws at checks[i + 1]. Session "1"
	 * gives msisdn "27820000001".
	 */
	private void step(final String session, final String userdata, final String... checks) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("session", session);
		data.put("msisdn", "2782000000" + session);
		data.put("userdata", userdata);
		for (int i = 0; i < checks.length; i += 2) {
			data.put(checks[i], checks[i + 1]);
		}
		mUssd.waitingForCallback(new Result(), data);
	}

	private Message reply(final String tag, final String session, final String userdata) {
		Message reply = new Message().setMsgTag(tag).setSessionId(session).set(Message.Key.MSISDN, "2782000000" + session);
		return userdata == null ? reply : reply.set(Message.Key.USERDATA, userdata);
	}

	/**
	 * A poll that times out gives null, which becomes the text "null", so the assertion fails with
	 * a mismatch.
	 */
	private String reported() throws InterruptedException {
		return String.valueOf(mReported.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void startAnswersAuthRequestAndRefusesAnyOtherFirstMessage() throws Exception {
		start();
		Message response = authenticate();
		assertEquals("AUTHResponse [42]\n    authMsg -> SUCCESS\n", response.toString());
		mUssd.terminate();

		start();
		// Any first message other than AUTHRequest makes init throw, and its cause arrives wrapped
		// in an ExecutionException.
		send(reply("USSDResponse", "1", "hello"));
		try {
			mInit.get(5, TimeUnit.SECONDS);
			fail("init accepted a USSDResponse as handshake");
		}
		catch (ExecutionException e) {
			assertEquals("java.io.IOException: Handshake failed. Expected AUTHRequest but got USSDResponse.", e.getCause().toString());
		}
	}

	@Test
	public void stepsAreMatchedBySessionAndChecked() throws Exception {
		start();
		authenticate();

		step("1", "*100#", "expect", "dialled *100#");
		step("2", "*101#", "expect", "Balance");
		// Requests go out in step order. The responses below come in reverse order, so each must
		// be matched by session id rather than by arrival.
		assertEquals(reply("USSDRequest", "1", "*100#").toString(), MessageUtil.getMessage(mPeer.getInputStream()).toString());
		assertEquals(reply("USSDRequest", "2", "*101#").toString(), MessageUtil.getMessage(mPeer.getInputStream()).toString());
		send(reply("USSDResponse", "2", "You dialled *101#"));
		send(reply("USSDResponse", "1", "You dialled *100#"));
		// Session 2 reports first because its response came first. "Balance" is not in its
		// userdata, so it fails.
		assertEquals("FAILED \nincoming: 27820000002 2 => \n*101#"
			+ "\noutgoing: 27820000002 2 => \nYou dialled *101#\n did not match \nBalance"
			+ "\noutput values: {CURRENT_SESSION_ID=2, CURRENT_MSISDN=27820000002, CURRENT_USERDATA=*101#}", reported());
		assertEquals("OK \nincoming: 27820000001 1 => \n*100#"
			+ "\noutgoing: 27820000001 1 => \nYou dialled *100#"
			+ "\noutput values: {CURRENT_SESSION_ID=1, CURRENT_MSISDN=27820000001, CURRENT_USERDATA=*100#}", reported());

		// expectre holds a regular expression that the response userdata must match.
		step("3", "*103#", "expectre", "^You dialled [*]10[0-9]#$");
		send(reply("USSDResponse", "3", "You dialled *103#"));
		assertEquals("OK ", reported().split("\n")[0]);
		// Both checks are given, and the failing expect fails the step even though the regular
		// expression matches.
		step("6", "*106#", "expect", "Balance", "expectre", "^You dialled");
		send(reply("USSDResponse", "6", "You dialled *106#"));
		assertEquals("FAILED ", reported().split("\n")[0]);

		step("4", "*104#", "expect", "dialled");
		// A response with no userdata reports OTHER, not FAILED.
		send(reply("USSDResponse", "4", null));
		assertEquals("OTHER Null response", reported().split("\n")[0]);

		step("5", "*105#", "expect", "dialled");
		// A USSDRequest from the peer and a response for the unknown session 99 must both give no
		// report. The 500 ms poll below shows that neither did.
		send(reply("USSDRequest", "5", "not a response"));
		send(reply("USSDResponse", "99", "unknown session"));
		send(reply("USSDResponse", "5", "You dialled *105#"));
		assertEquals("You dialled *105#", reported().split("\n")[4]);
		assertNull(mReported.poll(500, TimeUnit.MILLISECONDS));
		mUssd.terminate();
	}

	/**
	 * After terminate, waitingForCallback must throw.
	 */
	@Test(expected = RuntimeException.class)
	public void terminateRefusesNewSteps() throws Exception {
		start();
		authenticate();
		mUssd.terminate();
		step("1", "*100#", "expect", "dialled");
	}

	@Test
	public void frameReadInPiecesGivesTheSameMessage() throws Exception {
		Message sent = reply("USSDRequest", "123", "*100#");
		// Returns at most 3 bytes per read, so the frame has to be put together from short reads.
		InputStream slow = new FilterInputStream(new ByteArrayInputStream(MessageUtil.toByteBuffer(sent).array())) {
			@Override
			public int read(final byte[] data, final int offset, final int length) throws IOException {
				return super.read(data, offset, Math.min(length, 3));
			}
		};
		assertEquals(sent.toString(), MessageUtil.getMessage(StreamUtil.readMessage(slow)).toString());
		// Elements not known to Message, such as serviceCode, are dropped, and a missing session
		// id prints as [null].
		assertEquals("USSDResponse [null]\n    userdata -> hi\n",
			MessageUtil.getMessage("<USSDResponse><serviceCode>*100#</serviceCode><userdata>hi</userdata></USSDResponse>").toString());
	}

	@Test
	public void workersStopWhenTheirStreamFails() throws Exception {
		// Each worker must end when its stream throws IOException rather than retry forever. The
		// joins bound the wait to 2 s.
		LinkedBlockingQueue<ByteBuffer> writes = new LinkedBlockingQueue<ByteBuffer>();
		writes.add(MessageUtil.toByteBuffer(reply("USSDRequest", "1", "*100#")));
		Thread writer = new Thread(new MessageWriter(new OutputStream() {
			@Override
			public void write(final int b) throws IOException {
				throw new IOException("Broken pipe");
			}
		}, writes));
		Thread reader = new Thread(new MessageReader(new InputStream() {
			@Override
			public int available() throws IOException {
				throw new IOException("Socket closed");
			}

			@Override
			public int read() throws IOException {
				throw new IOException("Socket closed");
			}
		}, new LinkedBlockingQueue<Runnable>()));
		writer.start();
		reader.start();
		writer.join(2000);
		reader.join(2000);
		assertFalse(writer.isAlive() || reader.isAlive());
	}
}
