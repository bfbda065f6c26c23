/*
 * Wraps a request URI and payload, with an optional cause, as a CodedException with code 1.
 */
package ca.ralravio.android;

public class ApiRequest extends CodedException {
    public ApiRequest(String uri, Object request) {
        super(1, uri, request);
    }

    public ApiRequest(String uri, Object request, Throwable e) {
        super(1, uri, request, e);
    }
}
