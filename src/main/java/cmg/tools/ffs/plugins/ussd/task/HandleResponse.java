package cmg.tools.ffs.plugins.ussd.task;

import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.plugins.ussd.Message;
import cmg.tools.ffs.plugins.ussd.Session;
import cmg.tools.ffs.plugins.ussd.Sessions;
import cmg.tools.ffs.plugins.ussd.util.MessageUtil;

import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HandleResponse implements Runnable {
	private final ByteBuffer mResponse;
	
	public HandleResponse(final ByteBuffer response) {
		mResponse = response;
	}
	
	@Override
	public void run() {
		Message msg = MessageUtil.getMessage(mResponse);
		
		// Other message types, and replies for unknown or already handled sessions, are dropped
		// without reporting.
		if (!"USSDResponse".equals(msg.getMsgTag())) {
			return;
		}
		
		String sessionId = msg.getSessionId();
		String msisdn = msg.get(Message.Key.MSISDN);
		Session session = Sessions.INSTANCE.getAndRemoveSession(sessionId);

		if (session == null) {
			return;
		}

		Result result = session.getResult();
		
		String request = session.getRequest();
		String response = msg.get(Message.Key.USERDATA);
		String expectedResponse = session.getExpectedResponse();
		String expectedRegexResponse = session.getExpectedRegexResponse();
		
		// Overwritten with the mismatch detail when a check fails.
		result.setOutgoingTrafficData(msisdn + " "
			+ sessionId + " => \n"
			+ response);

		if (response == null) {
			result.markAsOther("Null response");
		}
		else if ((expectedResponse == null) && (expectedRegexResponse == null)) {
			result.markAsOK();
		}
		else {
			if (expectedResponse != null) {
				if (response.contains(expectedResponse)) {
					result.markAsOK();
				}
				else {
					result.markAsFailed();
					result.setOutgoingTrafficData(msisdn + " "
							+ sessionId + " => \n"
							+ response + "\n did not match \n"
							+ expectedResponse);
				}
			}
			// The regex is checked only when the substring check passed or was absent, so a regex
			// miss can override an earlier OK. DOTALL and MULTILINE let the pattern span lines,
			// and find() accepts a match anywhere.
			if ((expectedRegexResponse != null) && ((expectedResponse == null) || response.contains(expectedResponse))) {
				Pattern pattern = Pattern.compile(expectedRegexResponse,
							Pattern.DOTALL
							| Pattern.MULTILINE);
				Matcher matcher = pattern.matcher(response);

				if (matcher.find()) {
					result.markAsOK();
				}
				else {
					result.markAsFailed();
					result.setOutgoingTrafficData(msisdn + " "
						+ sessionId + " => \n"
						+ response + "\n did not match \n"
						+ expectedRegexResponse);
				}
			}
		}

		result.setIncommingTrafficData(msisdn + " "
				+ sessionId + " => \n"
				+ request);

		// Session id and MSISDN must parse as long; otherwise NumberFormatException is thrown and
		// the result is never reported.
		result.setOutputValue("CURRENT_SESSION_ID", Long.parseLong(sessionId));
		result.setOutputValue("CURRENT_MSISDN", Long.parseLong(msg.get(Message.Key.MSISDN).trim()));
		result.setOutputValue("CURRENT_USERDATA", request);

		Sessions.INSTANCE.reportResult(result);
	}
}
