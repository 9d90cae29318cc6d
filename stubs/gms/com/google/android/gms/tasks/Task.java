// Stands in for Google Play services (tasks): an already completed task holding either its
// result or the ApiException it failed with.
package com.google.android.gms.tasks;

import com.google.android.gms.common.api.ApiException;

public class Task<TResult> {

	private final TResult result;
	private final ApiException failure;

	public Task(TResult result, ApiException failure) {
		this.result = result;
		this.failure = failure;
	}

	/** The result, or the failure thrown as the given type. */
	public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
		if (failure != null) {
			throw exceptionType.cast(failure);
		}
		return result;
	}
}
