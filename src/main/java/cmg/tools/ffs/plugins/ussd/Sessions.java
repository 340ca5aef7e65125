/*
 * Process-wide registry, held in a single enum constant, that maps session ids to pending Sessions
 * and passes finished Results to the framework callback.
 */
package cmg.tools.ffs.plugins.ussd;

import cmg.tools.ffs.FrameworkCallback;
import cmg.tools.ffs.engine.result.Result;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum Sessions {
	INSTANCE;

	private final Map<String, Session> sessions;
	private FrameworkCallback callback;

	Sessions() {
		sessions = new ConcurrentHashMap<String, Session>();
	}

  /**
   * Removes the entry as it reads it, so each session is handed out at most once; an unknown id
   * returns null.
   */
  public Session getAndRemoveSession(final String id) {
		return sessions.remove(id);
	}

	/**
	 * Throws NullPointerException if setCallback has not run.
	 */
	public void reportResult(Result result) {
		this.callback.callback(result);
	}

	public void setCallback(final FrameworkCallback callback) {
		this.callback = callback;
	}

	public void storeSession(final String id, final Session session) {
		sessions.put(id, session);
	}
}
