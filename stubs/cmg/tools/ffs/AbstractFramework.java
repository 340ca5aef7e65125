// Stand-in for the FFS framework's AbstractFramework, the base class of every FFS plug-in.
package cmg.tools.ffs;

import java.util.logging.Logger;

public abstract class AbstractFramework {
	private final Logger mLogger;

	public AbstractFramework(final String loggerPrefix) {
		mLogger = Logger.getLogger(loggerPrefix);
	}

	public void logInfo(final String message) {
		mLogger.info(message);
	}

	public void setFrameworkCallback(final FrameworkCallback frameworkCallback) {
		// nothing in this stand-in reads the callback: Ussd hands it on to Sessions itself
	}
}
