/*
 * Framework plugin that drives the request engine. init parses the port and thread count, builds
 * the engine and blocks in startup until a client connects and authenticates. Requests then arrive
 * through waitingForCallback, since exec always throws, and results come back asynchronously
 * through the callback that is shared with Sessions.
 */
package cmg.tools.ffs.plugins.ussd;

import cmg.tools.ffs.AbstractFramework;
import cmg.tools.ffs.FrameworkCallback;
import cmg.tools.ffs.engine.result.Result;

import java.util.HashMap;
import java.util.Map;

public class Ussd extends AbstractFramework {
	private RequestEngine requestEngine;

	public Ussd() {
		super(Ussd.class.getCanonicalName());
	}

	public Ussd(final String loggerPrefix) {
		super(loggerPrefix);
	}

	public Result exec(final Map<String, Object> data, final Result result) {
		throw new RuntimeException("exec method not supported for Ussd");
	}

	public void init(final boolean logData, final Map<String, Object> arguments) throws Exception {
		// A missing argument throws NullPointerException, and a non-numeric one throws
		// NumberFormatException.
		int port = Integer.parseInt(arguments.get("port").toString());
		int threadCount = Integer.parseInt(arguments.get("threadCount").toString());

		logInfo("Using port: " + port + ", threadcount: " + threadCount);

		requestEngine = new RequestEngine(port, threadCount);
		requestEngine.startup();
	}

	@Override
	public void setFrameworkCallback(final FrameworkCallback frameworkCallback) {
		super.setFrameworkCallback(frameworkCallback);

		// Sessions needs this same callback so that it can report results from outside this call
		// path.
		Sessions.INSTANCE.setCallback(frameworkCallback);
	}

	public void terminate() {
		requestEngine.terminate();
	}

	public void waitingForCallback(final Result result, final Map<String, Object> data) {
		try {
			// Copies the map before queuing, so later changes the caller makes to it do not reach
			// the pool task.
			requestEngine.queueRequest(new HashMap<String, Object>(data), result);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
