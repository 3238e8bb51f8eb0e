package android.alpha.core.service;

/**
 * Service setting that ItemService lacks: whether the own-location button always uses the fixed
 * my-location zoom. Off unless a variant turns it on.
 */
public class ServiceConfig {
	/**
	 * A plain static field: set it at startup, before any thread reads it.
	 */
	public static boolean fixedZoom;
}
