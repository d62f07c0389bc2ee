package app.http;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashSet;

import javax.net.ssl.SSLException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * A request is retried only while executionCount is at most maxRetries and the exception is not a
 * fatal type. With maxRetries 3, a retry may follow executions 1 to 3, so there are at most four
 * attempts.
 */
class RequestRetryHandler implements HttpRequestRetryHandler {

	// list of Exception types treated as transient
	private static HashSet<Class<?>> retryExceptions = new HashSet<Class<?>>();

	// list of Exception types for which a retry should be canceled
	private static HashSet<Class<?>> fatalExceptions = new HashSet<Class<?>>();

	// maximum number of connection retries
	private final int maxRetries;

	// time the system waits between two retries
	private final int retryDelayMs;

	static {

		// no response received
		retryExceptions.add(NoHttpResponseException.class);
		// host name could not be resolved
		retryExceptions.add(UnknownHostException.class);
		// general socket error
		retryExceptions.add(SocketException.class);

		// interrupted or timed out I/O
		fatalExceptions.add(InterruptedIOException.class);

		// SSL error
		fatalExceptions.add(SSLException.class);

	}

	/**
	 * Before each retry the request thread blocks for retryDelayMs via SystemClock.sleep, which
	 * ignores interrupts.
	 */
	public RequestRetryHandler(int maxRetries, int retryDelayMs) {
		this.maxRetries = maxRetries;
		this.retryDelayMs = retryDelayMs;
	}

	/**
	 * isInstance also matches subclasses, so SocketTimeoutException counts as an
	 * InterruptedIOException. An empty set matches nothing.
	 */
	protected boolean matchesAny(HashSet<Class<?>> exceptions, Throwable error) {

		for (Class<?> exceptionClass : exceptions) {

			if (exceptionClass.isInstance(error))
				return true;

		}

		return false;

	}

	@Override
	public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {

		Boolean requestSent = (Boolean) context.getAttribute(ExecutionContext.HTTP_REQ_SENT);

		if (requestSent != null && requestSent) {
		}

		boolean retry;
		if (executionCount > maxRetries || matchesAny(fatalExceptions, exception)) {
			retry = false;
		} else {
			matchesAny(retryExceptions, exception);
			retry = true;
		}

		// don't retry POST requests
		if (retry) {
			HttpUriRequest currentReq = (HttpUriRequest) context
					.getAttribute(ExecutionContext.HTTP_REQUEST);
			// With no request in the context, no retry is allowed.
			if (currentReq == null)
				return false;
			// The match is case-sensitive: only the exact method name "POST" blocks a retry.
			retry = !currentReq.getMethod().equals("POST");
		}

		// wait a bit before trying again
		if (retry)
			SystemClock.sleep(retryDelayMs);
		else
			exception.printStackTrace();

		return retry;

	}

}
