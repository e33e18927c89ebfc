package de.lanbemex.groupalarm.io;

/**
 * Receives the result of an asynchronous request, or the error that ended it.
 */
public interface ResponseListener<T> {
	/**
	 * Declared to throw, so implementations may pass checked exceptions to whoever delivers the
	 * result.
	 */
	void response(T response) throws Exception;

	void error(Throwable e);
}
