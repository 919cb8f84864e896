package com.telvabex.vahs.calfbook.sync;

/**
 * Indicates that the synchronisation server returned an error response.
 * Carries the server error text, which onPerformSync checks for a 503 status.
 */
public class SyncServerException extends Exception {
	private static final long serialVersionUID = 1L;

	public SyncServerException(String detailMessage) {
		super(detailMessage);
	}
}
