/*
 * Wraps a Retrofit Response and forwards every accessor to it; each group of alias getters returns
 * the same status or body, so any one of them can be used.
 */
package ca.ralravio.android;

import retrofit2.Response;

/**
 * One answer of the server, under both sets of names the callers use. The body is null unless
 * the status is 2xx. Paged lists send the next page's token in the response header "page".
 */
public class ApiResponse<T> {
    private final Response<T> response;

    ApiResponse(Response<T> response) {
        this.response = response;
    }

    public boolean isSuccessful() {
        return response.isSuccessful();
    }

    public boolean isSuccess() {
        return isSuccessful();
    }

    /**
     * For a non-2xx answer this gives null; the error body cannot be reached through this wrapper.
     */
    public T body() {
        return response.body();
    }

    public T getData() {
        return body();
    }

    public T getBody() {
        return body();
    }

    public int code() {
        return response.code();
    }

    public int getCode() {
        return code();
    }

    public int getStatusCode() {
        return code();
    }

    /**
     * Returns the HTTP status even for a 2xx answer; it is not a separate error field.
     */
    public int getErrorCode() {
        return code();
    }

    public Meta getMeta() {
        // Meta is an inner class that reads the wrapped response's headers when asked. A new one
        // is made on each call, but every one sees the same headers.
        return new Meta();
    }

    public Meta getJson() {
        return getMeta();
    }

    /**
     * The response headers; a header that was not sent reads as null.
     */
    public class Meta {
        public String getString(String name) {
            return response.headers().get(name);
        }
    }
}
