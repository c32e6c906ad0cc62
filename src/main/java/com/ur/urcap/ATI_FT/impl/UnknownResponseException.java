package com.ur.urcap.ATI_FT.impl;

/**
 * The daemon answered a call with a value of another type than the call returns.
 */
public class UnknownResponseException extends Exception {
	private static final long serialVersionUID = 1L;

	public UnknownResponseException(String message) {
		super(message);
	}
}
