// Stand-in for the FFS host's part: loads the Ussd plug-in, hands it the steps read from
// standard input (one a line, tab-separated key=value fields) and prints each reported Result.
package cmg.tools.ffs;

import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.plugins.ussd.Ussd;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class Runner {
	public static void main(final String[] args) throws Exception {
		final Semaphore reported = new Semaphore(0);
		Ussd ussd = new Ussd();
		ussd.setFrameworkCallback(new FrameworkCallback() {
			public void callback(final Result result) {
				System.out.println(result + "\n");
				reported.release();
			}
		});

		Map<String, Object> arguments = new HashMap<String, Object>();
		arguments.put("port", args[0]);
		arguments.put("threadCount", args[1]);
		ussd.init(false, arguments);

		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		int steps = 0;
		for (String line = input.readLine(); line != null; line = input.readLine()) {
			Map<String, Object> data = new HashMap<String, Object>();
			for (String field : line.split("\t")) {
				String[] keyValue = field.split("=", 2);
				data.put(keyValue[0], keyValue[1]);
			}
			ussd.waitingForCallback(new Result(), data);
			steps++;
		}

		reported.tryAcquire(steps, 5, TimeUnit.SECONDS);
		ussd.terminate();
	}
}
