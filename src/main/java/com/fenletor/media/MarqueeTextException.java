/*
 * Checked exception for marquee errors; MarqueeText.start() throws it when init() has not created
 * the view.
 */
package com.fenletor.media;

public class MarqueeTextException extends Exception {
	private static final long serialVersionUID = 1L;

	public MarqueeTextException () {
		
	}
	
	public MarqueeTextException (String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	public MarqueeTextException (String detailMessage) {
		super(detailMessage);
	}
	
	public MarqueeTextException (Throwable throwable) {
		super(throwable);
	}

}
