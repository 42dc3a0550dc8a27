/*
 * Sends a list of JSON strings to a URL through Volley as one POST request whose body is a JSON
 * array. Volley calls getBody and getBodyContentType to build the request, then
 * parseNetworkResponse, then deliverResponse, which passes the result to the listener given to the
 * constructor. The result is the list of bodies that was sent, not data read from the server
 * reply.
 */
package com.branozo.onesdk.bi;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JsonBatchRequest extends Request<String[]> {
	
	private Response.Listener<String[]> listener;
	private List<String> bodies;
	private static final String contentType = String.format("application/json; charset=%s", "utf-8");
	
	public JsonBatchRequest(String url, List<String> bodies, Response.Listener<String[]> listener, Response.ErrorListener errListener) {	
		super(Method.POST, url, errListener);		
		this.bodies = bodies;
		this.listener = listener;
	}
	
	protected void notifyListener(String[] response) {
        listener.onResponse(response);
    }
	
	@Override
    protected void deliverResponse(String[] response) {
		notifyListener(response);
    }
	
	@Override
	public byte[] getBody() {
		JSONArray array = new JSONArray();
		for (String body : bodies) {
			try {
				// A body that is not a valid JSON object is printed as a stack trace and left out
				// of the array, and the other bodies are still sent.
				array.put(new JSONObject(body));
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
	 	String json=array.toString();
	 	if (!TextUtils.isEmpty(json)) 
	 		return json.getBytes();
	 	
	 	return null;
	}			
	
	@Override
	public String getBodyContentType() {
		return contentType;
	}
	
	@Override
	protected Response<String[]> parseNetworkResponse(NetworkResponse response) {
		return Response.success(bodies.toArray(new String[0]),
                HttpHeaderParser.parseCacheHeaders(response));
	}
}
