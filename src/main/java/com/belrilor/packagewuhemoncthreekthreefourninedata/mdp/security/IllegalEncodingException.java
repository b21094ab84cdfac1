/*
 * Checked exception, created either without a detail message or with one passed to Exception.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.security;

public class IllegalEncodingException extends Exception {

	public IllegalEncodingException() {
	}

	public IllegalEncodingException(String message) {
		super(message);
	}
}
