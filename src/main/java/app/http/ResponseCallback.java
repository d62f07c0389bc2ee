/*
 * Callback methods for the stages of an HTTP request, from start, headers and redirects to
 * success, failure, cancel and finish.
 */
package app.http;

import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public interface ResponseCallback {

	void onHeaders(Header[] headers);

	void onStart();

	void onRedirect(URI location);

	void onFinish();

	void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);

	void onSuccess(HttpResponse response);

	void onCancel();

}
