package app.http;

/**
 * Any subclass whose label is read must override getLabel.
 */
public class ValueProvider {

	// always fails with a NullPointerException unless overridden
	protected String getLabel() {
		throw null;
	}

}
