/*
 * The base for ApiClient.enqueueCall callbacks: onResponse and onSuccess do nothing unless
 * overridden, and only onFailure must be written.
 */
package ca.ralravio.android;

import retrofit2.Call;

/**
 * Receives one call's outcome on the main thread. Every answer of the server, whatever its
 * status, goes to both onResponse and onSuccess; only a call that got no answer goes to
 * onFailure.
 */
public abstract class ApiCallback<T> {
    public void onResponse(Call<T> call, ApiResponse<T> response) {
    }

    /**
     * Runs right after onResponse with the same response, so overriding both handles each answer
     * twice.
     */
    public void onSuccess(Call<T> call, ApiResponse<T> response) {
    }

    public abstract void onFailure(Call<T> call, Throwable t);
}
