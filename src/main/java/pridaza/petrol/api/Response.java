/*
 * Base for parsed API replies: RequestHandler stamps each one with its Source, and subclasses
 * report whether it carries an error.
 */
package pridaza.petrol.api;

public abstract class Response {

	public enum Source {
		NETWORK, CACHE, OLD_CACHE
	}

	private Source mStatus;
	public Source getResponseStatus() {
		return mStatus;
	}
	public void setResponseStatus(Source status) {
		this.mStatus = status;
	}

	public abstract boolean hasError();
	public abstract Error getError();
}
