/*
 * Carries a failed server response as a checked exception, with its body, HTTP status, headers and
 * error text exposed through getters for callers to inspect.
 */
package com.cyvaza.roambi.plugins.filetransfer;

@SuppressWarnings("serial")
public class RoambiServerException extends Exception {

	private String body = null;	
	/**
	 * The only constructor always overwrites this default.
	 */
	private int httpStatus = 200;
	private String headers = null;
	private String errorThrown = null;
	
	public RoambiServerException(String body, int httpStatus, String headers, String errorThrown){
		this.body = body;
		this.httpStatus = httpStatus;
		this.headers = headers;
		this.errorThrown = errorThrown;
	}

	public String getBody() {
		return body;
	}

	public int getHttpStatus() {
		return httpStatus;
	}

	public String getHeaders() {
		return headers;
	}

	public String getErrorThrown() {
		return errorThrown;
	}
	
}
