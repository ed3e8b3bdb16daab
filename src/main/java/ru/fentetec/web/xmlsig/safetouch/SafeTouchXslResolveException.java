/*
 * Checked exception for stylesheet load, digest or URL-hash failures in SafeTouchXslResolver.
 */
package ru.fentetec.web.xmlsig.safetouch;

public class SafeTouchXslResolveException extends Exception {

	public SafeTouchXslResolveException(String message) {
		super(message);
	}

	public SafeTouchXslResolveException(String message, Throwable cause) {
		super(message, cause);
	}
}
