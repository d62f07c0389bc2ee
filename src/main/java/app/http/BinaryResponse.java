package app.http;

import android.util.Log;

import java.io.IOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.util.EntityUtils;

/**
 * Hands the body of a successful response to onSuccess(byte[]) when the response carries exactly
 * one Content-Type header that matches one of the allowed patterns (regular expressions).
 */
public abstract class BinaryResponse implements ResponseCallback {
	private static final String tag = "BinaryResponse";

	private final String[] allowedContentTypes;

	public BinaryResponse(String[] allowedContentTypes) {
		this.allowedContentTypes = allowedContentTypes;
	}

	public abstract void onSuccess(byte[] binaryData);

	@Override
	public void onSuccess(HttpResponse response) {
		int statusCode = response.getStatusLine().getStatusCode();
		Header[] headers = response.getAllHeaders();
		Header[] contentTypes = response.getHeaders("Content-Type");
		if (contentTypes.length != 1) {
			onFailure(statusCode, headers, null, new HttpResponseException(statusCode,
					"None, or more than one, Content-Type header found"));
			return;
		}
		String contentType = contentTypes[0].getValue();
		boolean allowed = false;
		for (String pattern : allowedContentTypes) {
			if (contentType.matches(pattern)) {
				allowed = true;
				break;
			}
		}
		if (!allowed) {
			onFailure(statusCode, headers, null, new HttpResponseException(statusCode,
					"Content-Type not allowed: " + contentType));
			return;
		}
		byte[] body;
		try {
			HttpEntity entity = response.getEntity();
			body = (entity == null) ? new byte[0] : EntityUtils.toByteArray(entity);
		} catch (IOException e) {
			onFailure(statusCode, headers, null, e);
			return;
		}
		onSuccess(body);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		Log.d(tag, "onFailure:" + statusCode + ":" + error);
	}

	@Override
	public void onHeaders(Header[] headers) {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onRedirect(URI location) {
	}

	@Override
	public void onFinish() {
	}

	@Override
	public void onCancel() {
	}

}
