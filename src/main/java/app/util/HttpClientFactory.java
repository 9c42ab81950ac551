/*
 * Wraps the given HttpParams in a new Apache DefaultHttpClient on every call, caching nothing.
 */
package app.util;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

public class HttpClientFactory {

    public static HttpClient create(HttpParams params) {
        return new DefaultHttpClient(params);
    }
}
