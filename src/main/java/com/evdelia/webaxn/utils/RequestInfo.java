/*
 * Carries one request's URL, method and payload, fixed at construction, alongside public routing
 * fields and the reply fields written after the run. The listener, key and type decide how the
 * request is reported and whether its result is shared. Status, response code, data and headers
 * are read back once the request ends.
 */
package com.evdelia.webaxn.utils;

import java.util.List;
import java.util.Map;

/**
 * One request for RequestDispatcher and, once it has run, its reply. The dispatcher keys its
 * running tasks by the object itself (identity), so equals and hashCode are not overridden.
 * <p>
 * Status after a run: 1 done (200, data in getResponseData), 2 failed (HTTP code, or 2 for a
 * client-side failure), 3 cancelled, 5 no content (204 or 240), 6 found (302), 7 moved (301 or
 * 308; headers kept for Location), 8 SSL failure, 9 unauthorised (401 or a reply that does not
 * decrypt). 0 means it has not run.
 */
public class RequestInfo {

    /** Told of the outcome on the UI thread. */
    public interface Listener {
        void onRequestCompleted(RequestInfo request);

        void onRequestCancelled(RequestInfo request);

        /** Once no page request is running any more; owner is the last request's owner. */
        void onAllRequestsCompleted(Object owner);
    }

    /**
     * Final, so a request's target and body cannot change once it has been built.
     */
    private final String url;
    private final int method;
    private final byte[] payload;

    public Listener listener;
    /** Requests of type 1 with the same key share one reply; null never matches. */
    public String requestKey;
    /** 1: may share the reply of an earlier request with the same key; 2: the reply is decrypted. */
    public int requestType;
    public int actionType;
    public Object owner;
    /** The SpinnerField (SelectBox) the request came from, put back to selectedIndex on cancel. */
    public Object sourceView;
    /**
     * Starts at -1, outside any valid index, until a selection of the source view is recorded.
     */
    public int selectedIndex = -1;
    /**
     * Orders the request. Another request's parentSequence names this value when it shares this
     * request's reply.
     */
    public long sequence;
    /** Sequence of the request whose reply this one shares; 0 for none. */
    public long parentSequence;
    public boolean cancelled;

    /**
     * Stays 0 until a run sets it; the class comment lists the codes.
     */
    private int status;
    /**
     * Kept apart from status because several HTTP codes map to one status, such as 301 and 308
     * both to 7.
     */
    private int responseCode;
    private byte[] responseData;
    private Map<String, List<String>> headers;

    /**
     * @param url a full http(s) URL, or a path under the "serverimageurl" property
     * @param method 1 GET, 2 POST (sends the payload)
     */
    public RequestInfo(String url, int method, byte[] payload) {
        this.url = url;
        this.method = method;
        this.payload = payload;
    }

    public String getUrl() {
        return url;
    }

    public int getMethod() {
        return method;
    }

    public byte[] getPayload() {
        return payload;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public byte[] getResponseData() {
        return responseData;
    }

    public void setResponseData(byte[] responseData) {
        this.responseData = responseData;
    }

    /** The reply's header fields as HttpURLConnection gives them, or null. */
    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
    }
}
