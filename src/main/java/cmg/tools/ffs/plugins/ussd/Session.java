/*
 * Immutable record of one outstanding request. It holds the userdata that was sent, the expected
 * reply as plain text or as a regex, and the Result to complete. Sessions keeps one Session per id
 * until it is taken back out.
 */
package cmg.tools.ffs.plugins.ussd;

import cmg.tools.ffs.engine.result.Result;

public final class Session {
    private final String request;
    private final String expectedResponse;
    private final String expectedRegexResponse;
    private final Result result;

    public Session(String request, String expectedResponse, String expectedRegexResponse, Result result) {
        this.request = request;
        this.expectedResponse = expectedResponse;
        this.expectedRegexResponse = expectedRegexResponse;
        this.result = result;
    }

    public String getRequest() {
        return request;
    }

    public String getExpectedResponse() {
        return expectedResponse;
    }

    public String getExpectedRegexResponse() {
        return expectedRegexResponse;
    }

    public Result getResult() {
        return result;
    }
}
