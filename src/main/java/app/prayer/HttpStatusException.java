package app.prayer;

import java.io.IOException;

/**
 * An HTTP answer other than 200. It is an IOException, so callers that only handle network
 * failures treat it as one; the mosque callers read statusCode to tell 401 and 404 apart.
 */
public final class HttpStatusException extends IOException {
    /**
     * The code as received, for example 401 or 404; the message reads "HTTP 404".
     */
    public final int statusCode;

    public HttpStatusException(int statusCode) {
        super("HTTP " + statusCode);
        this.statusCode = statusCode;
    }
}
