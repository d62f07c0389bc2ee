package app.http;

import java.util.concurrent.Future;

/**
 * Holds no state; constructing one has no effect on the future.
 */
public class FutureHolder {

	// the given future is not kept
	public FutureHolder(Future<?> future) {
	}

}
