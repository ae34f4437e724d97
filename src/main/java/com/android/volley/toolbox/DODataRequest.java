/*
 * Sends a fixed byte body with caller-supplied headers through Volley and hands back the raw
 * response bytes. Volley calls getHeaders, getBodyContentType and getBody while sending, then
 * parseNetworkResponse on its network thread, and finally deliverResponse with the parsed bytes.
 */
package com.android.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.util.Collections;
import java.util.Map;

/**
 * A Volley request whose body and answer are raw bytes, with the caller's headers.
 */
public class DODataRequest extends Request<byte[]> {

    private final byte[] _body;
    private final Map<String, String> _headers;
    private final Response.Listener<byte[]> _listener;

    public DODataRequest(int method, String url, byte[] body, Map<String, String> headers,
                         Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        _body = body;
        _headers = headers;
        _listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() {
        // A null header map becomes an empty map, so Volley always gets a map to iterate.
        return _headers == null ? Collections.<String, String>emptyMap() : _headers;
    }

    @Override
    public String getBodyContentType() {
        // Lookup uses the exact key Content-Type, so a header stored as content-type falls back to
        // application/octet-stream.
        return _headers != null && _headers.containsKey("Content-Type") ? _headers.get("Content-Type")
                : "application/octet-stream";
    }

    @Override
    public byte[] getBody() {
        return _body;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // The body passes through untouched, with a cache entry built from the response headers so
        // Volley's cache rules apply to it.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        _listener.onResponse(response);
    }
}
