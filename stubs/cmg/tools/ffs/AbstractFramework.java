// Stand-in for the FFS framework's AbstractFramework, the base class of every FFS plug-in.
package cmg.tools.ffs;

import java.util.logging.Logger;

public abstract class AbstractFramework {
	private final Logger mLogger;
	protected FrameworkCallback mFrameworkCallback;

	public AbstractFramework(final String loggerPrefix) {
		mLogger = Logger.getLogger(loggerPrefix);
	}

	public void logInfo(final String message) {
		mLogger.info(message);
	}

	public void setFrameworkCallback(final FrameworkCallback frameworkCallback) {
		mFrameworkCallback = frameworkCallback;
	}
}
