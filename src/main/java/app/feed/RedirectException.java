package app.feed;

/**
 * A request answered with a redirect; the message is the new URL to fetch.
 */
public class RedirectException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so it passes through methods that declare only IOException.
	 */
	public RedirectException(String location) {
		super(location);
	}
}
