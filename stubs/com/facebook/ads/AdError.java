// Stand-in for the Audience Network ad SDK (com.facebook.ads), which serves no ad here.
package com.facebook.ads;

/**
 * Why no ad was served.
 */
public class AdError {
	private final String errorMessage;

	public AdError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
