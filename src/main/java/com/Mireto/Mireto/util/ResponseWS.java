package com.Mireto.Mireto.util;

/**
 * What a call of the ws package answers: the HTTP status code (0 when no answer came) and the
 * parsed answer (a JSONObject, a Redeem, a Bitmap or the Location header), or null.
 */
public class ResponseWS {

    private int response_code;
    private Object response;

    public int getResponse_code() {
        return response_code;
    }

    public void setResponse_code(int response_code) {
        this.response_code = response_code;
    }

    public Object getResponse() {
        return response;
    }

    public void setResponse(Object response) {
        this.response = response;
    }

    @Override
    public String toString() {
        return "ResponseWS(" + response_code + "): " + response;
    }
}
