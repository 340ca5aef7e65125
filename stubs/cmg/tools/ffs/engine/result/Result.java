// Stand-in for the FFS framework's Result: the outcome of one test step, as a plug-in fills it.
package cmg.tools.ffs.engine.result;

import java.util.LinkedHashMap;
import java.util.Map;

public class Result {
	private String mStatus = "NOT RUN";
	private String mMessage = "";
	private String mIncommingTrafficData;
	private String mOutgoingTrafficData;
	private final Map<String, Object> mOutputValues = new LinkedHashMap<String, Object>();

	public void markAsOK() {
		mStatus = "OK";
	}

	public void markAsFailed() {
		mStatus = "FAILED";
	}

	public void markAsOther(final String message) {
		mStatus = "OTHER";
		mMessage = message;
	}

	public void setIncommingTrafficData(final String data) {
		mIncommingTrafficData = data;
	}

	public void setOutgoingTrafficData(final String data) {
		mOutgoingTrafficData = data;
	}

	public void setOutputValue(final String name, final Object value) {
		mOutputValues.put(name, value);
	}

	@Override
	public String toString() {
		return mStatus + " " + mMessage
			+ "\nincoming: " + mIncommingTrafficData
			+ "\noutgoing: " + mOutgoingTrafficData
			+ "\noutput values: " + mOutputValues;
	}
}
