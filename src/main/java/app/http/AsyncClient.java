package app.http;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Runs GET requests on a thread pool. The callback hears of each step on the main looper; the body
 * is read before that, so the callback never touches the network.
 */
@SuppressWarnings("deprecation")
public class AsyncClient {

	private static final int MAX_RETRIES = 5;
	private static final int RETRY_DELAY_MS = 1500;
	private static final int TIMEOUT_MS = 10 * 1000;

	private final DefaultHttpClient httpClient;
	private final ExecutorService threadPool = Executors.newCachedThreadPool();
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * fixNoHttpResponseException takes TrustAllSocketFactory for https; otherwise the library's
	 * default factory is used.
	 */
	public AsyncClient(boolean fixNoHttpResponseException, int httpPort, int httpsPort) {
		SSLSocketFactory sslSocketFactory;
		if (fixNoHttpResponseException) {
			sslSocketFactory = TrustAllSocketFactory.getTrustAllFactory();
		} else {
			sslSocketFactory = SSLSocketFactory.getSocketFactory();
		}

		// the SocketFactory form also wraps a factory of the old API, as the host's own SSLSocketFactory is
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), httpPort));
		schemeRegistry.register(new Scheme("https", sslSocketFactory, httpsPort));

		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT_MS);

		httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);
		httpClient.setHttpRequestRetryHandler(new RequestRetryHandler(MAX_RETRIES, RETRY_DELAY_MS));
	}

	// sent with every later request of this client
	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	// answers the server's challenge for any host
	public void setBasicAuth(String user, String password) {
		httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY,
				new UsernamePasswordCredentials(user, password));
	}

	public FutureHolder get(String url, final ResponseCallback callback) {
		final HttpGet request = new HttpGet(url);
		for (Map.Entry<String, String> header : headers.entrySet()) {
			request.addHeader(header.getKey(), header.getValue());
		}

		return new FutureHolder(threadPool.submit(new Runnable() {
			@Override
			public void run() {
				post(new Runnable() {
					@Override
					public void run() {
						callback.onStart();
					}
				});
				try {
					// the context gets the request and its sent state, which RequestRetryHandler reads
					final HttpResponse response = httpClient.execute(request, new BasicHttpContext());
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						entity = new BufferedHttpEntity(entity);
						response.setEntity(entity);
					}
					final StatusLine status = response.getStatusLine();
					final Header[] responseHeaders = response.getAllHeaders();
					post(new Runnable() {
						@Override
						public void run() {
							callback.onHeaders(responseHeaders);
						}
					});
					if (status.getStatusCode() >= 300) {
						final byte[] body = (entity == null) ? null : EntityUtils.toByteArray(entity);
						post(new Runnable() {
							@Override
							public void run() {
								callback.onFailure(status.getStatusCode(), responseHeaders, body,
										new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()));
							}
						});
					} else {
						post(new Runnable() {
							@Override
							public void run() {
								callback.onSuccess(response);
							}
						});
					}
				} catch (final IOException e) {
					post(new Runnable() {
						@Override
						public void run() {
							callback.onFailure(0, null, null, e);
						}
					});
				}
				post(new Runnable() {
					@Override
					public void run() {
						callback.onFinish();
					}
				});
			}
		}));
	}

	private void post(Runnable runnable) {
		handler.post(runnable);
	}

}
