// Stand-in for the FFS framework's FrameworkCallback: the host's side to which a plug-in reports each Result.
package cmg.tools.ffs;

import cmg.tools.ffs.engine.result.Result;

public interface FrameworkCallback {
	void callback(Result result);
}
