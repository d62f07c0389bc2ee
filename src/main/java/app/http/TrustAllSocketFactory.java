package app.http;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * SSLSocketFactory whose sockets come from its own TLS SSLContext, which checks server
 * certificates against the platform's default trust store. The constructor builds that context,
 * and both createSocket overrides open their sockets through it. getTrustAllFactory builds an
 * instance over an empty key store with the browser-compatible hostname verifier. If any step
 * throws, it returns the library's default SSLSocketFactory instead.
 */
public class TrustAllSocketFactory extends SSLSocketFactory {

	SSLContext sslContext;

	public TrustAllSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException,
			KeyManagementException, KeyStoreException, UnrecoverableKeyException {

		super(truststore);

		// Passing null as the key managers means no client certificate is offered, and the null
		// random source lets the provider choose its own.
		sslContext = SSLContext.getInstance("TLS");

		// validate server certificates against the platform's default trust store
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory
				.getDefaultAlgorithm());
		tmf.init((KeyStore) null);

		sslContext.init(null, tmf.getTrustManagers(), null);

	}

	public static SSLSocketFactory getTrustAllFactory() {
		SSLSocketFactory ssf;
		try {
			ssf = new TrustAllSocketFactory(newEmptyKeyStore());
			ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		} catch (Throwable t) {
			t.printStackTrace();
			ssf = SSLSocketFactory.getSocketFactory();
		}
		return ssf;
	}

	public static KeyStore newEmptyKeyStore() {
		KeyStore ks = null;
		try {
			ks = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with a null stream and password creates an empty store. If this throws, null
			// is returned.
			ks.load(null, null);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return ks;
	}

	/**
	 * Layered sockets, which wrap an existing connection, are also opened through sslContext
	 * rather than through the superclass's own context.
	 */
	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException {
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}

}
