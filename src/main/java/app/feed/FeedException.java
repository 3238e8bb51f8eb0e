package app.feed;

import java.io.IOException;

/**
 * A feed reply that was received but cannot be used; its message is meant for the user.
 */
public class FeedException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * As an IOException, it is caught by any handler of IO failures.
	 */
	public FeedException(String message) {
		super(message);
	}
}
