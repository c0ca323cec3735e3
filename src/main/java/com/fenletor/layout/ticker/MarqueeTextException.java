/*
 * Checked exception whose four constructors pass an optional detail message and cause straight to
 * Exception, adding no state of its own.
 */
package com.fenletor.layout.ticker;

public class MarqueeTextException extends Exception {
	/**
	 * Fixed serial version identifier for serialized instances.
	 */
	private static final long serialVersionUID = 1L;
	public MarqueeTextException() {
		super();
	}

	public MarqueeTextException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public MarqueeTextException(String detailMessage) {
		super(detailMessage);
	}

	public MarqueeTextException(Throwable throwable) {
		super(throwable);
	}

}
