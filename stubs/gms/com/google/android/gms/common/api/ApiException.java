// Stands in for Google Play services (common API): the exception a failed sign-in task throws,
// with its status code in the message.
package com.google.android.gms.common.api;

public class ApiException extends Exception {

	public ApiException(int statusCode, String message) {
		super(statusCode + ": " + message);
	}
}
