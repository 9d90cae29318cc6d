/*
 * Delivers an asynchronous request's text result and error-message code.
 */
package com.belvibex.coisas;

public interface Callback {
	public void onTaskCompleted(String result, int errorMessage);
}
