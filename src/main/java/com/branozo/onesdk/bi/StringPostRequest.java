/*
 * Posts a plain string body through Volley and passes the decoded response text to a listener.
 * Volley calls getBody, then parseNetworkResponse, then deliverResponse, which casts the raw-typed
 * result back to String.
 */
package com.branozo.onesdk.bi;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

public class StringPostRequest extends Request {

	private final Response.Listener<String> _listener;
	private String _body = "";
	
	public StringPostRequest(String url, String body, Response.Listener<String> listener, Response.ErrorListener errorListener) {	
		super(Method.POST, url, errorListener);
		_listener = listener;
		_body = body;
	}

	protected void notifyListener(String response) {
        _listener.onResponse(response);
    }

	@Override
    protected void deliverResponse(Object response) {
		notifyListener((String)response);
    }
	
	@Override
	public byte[] getBody() {		
		String body = _body;
		// A null or empty body is sent as zero bytes, and getBytes uses the platform default
		// charset.
		if (TextUtils.isEmpty(body)) {
			body = "";
		}		
		return body.getBytes();
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
	    try {
	        // The charset comes from the Content-Type header, and Volley uses ISO-8859-1 when the
	        // header names none.
	        String parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
	        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
	    } catch (UnsupportedEncodingException e) {
	        return Response.error(new VolleyError(e));
	    }
	}

	
}
