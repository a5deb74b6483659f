/*
 * Builds and sends a form-encoded POST as a Volley StringRequest. Headers start as a copy of
 * NetMan.defaultHeaders taken at construction, and chained setters then add headers, parameters, a
 * tag and listeners. commit wraps those maps in a StringRequest and hands it to the QueueCallBack,
 * which owns the real queue and broadcasting. Every error first goes through a shared handler: a
 * 401 sends a mainEvent broadcast, and the deprecation status sets AppConfig.depricated and asks
 * the UI for an update dialog. Only after that does it reach the caller's error listener.
 */
package ir.sollero.NetMan;

import android.content.Intent;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import ir.pelretro.app.AppConfig;
import ir.pelretro.app.R;

import java.util.HashMap;
import java.util.Map;

public class CustomVolleyRequest {
    private static final int DEPRICATED_STATUS = 418;
    Object tag = null;
    QueueCallBack mQueue;
    /**
     * Adding the same name twice keeps only the last value.
     */
    private Map<String, String> params = new HashMap<>();
    private Map<String, String> headers = new HashMap<>();
    Response.Listener<String> listener = null;
    Response.ErrorListener errorListener = null;
    Response.ErrorListener generalErrorsListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            NetworkResponse nr = error.networkResponse;
            // A network response is missing for timeouts and connection failures, so those skip
            // both broadcasts and go straight to the caller's listener.
            if (nr != null && nr.statusCode == 401) {
                Intent i = new Intent("mainEvent");
                i.putExtra("event", 11);
                mQueue.sendBroadcast(i);
            } else if (nr != null && nr.statusCode == DEPRICATED_STATUS) {
                // Setting this global flag makes ReloadView show the update prompt instead of a
                // retry button from then on.
                AppConfig.depricated = true;
                Intent i = new Intent("uiEvent");
                i.putExtra("event", 6);
                i.putExtra("dialog", 1);
                i.putExtra("mode", 1);
                i.putExtra("uri", "market://details?id=ir.pelretro.app");
                i.putExtra("messageId", R.string.noticeDeprication);
                mQueue.sendBroadcast(i);
            }
            // The caller's listener runs after the broadcasts, so it sees any global state already
            // changed.
            if (errorListener != null) {
                errorListener.onErrorResponse(error);
            }
        }
    };
    /**
     * Used when no listener was set, so a successful response is simply discarded.
     */
    Response.Listener<String> generalListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {

        }
    };
    private String url;

    public CustomVolleyRequest(QueueCallBack queue, String url) {
        mQueue = queue;
        this.url = url;
        // Defaults are copied only here. Entries added to NetMan.defaultHeaders later do not reach
        // requests that were already created, and addHeader can override a default.
        headers.putAll(NetMan.defaultHeaders);
    }

    public static CustomVolleyRequest newInstance(NetMan netMan, String url) {
        return new CustomVolleyRequest(netMan, url);
    }

    public CustomVolleyRequest setTag(Object requestTag) {
        this.tag = requestTag;
        return this;
    }

    public CustomVolleyRequest addParameter(String name, String value) {
        params.put(name, value);
        return this;
    }

    public CustomVolleyRequest addParameter(String name, int value) {
        params.put(name, String.valueOf(value));
        return this;
    }

    public CustomVolleyRequest addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public CustomVolleyRequest setListener(Response.Listener<String> listenerArg) {
        listener = listenerArg;
        return this;
    }

    public CustomVolleyRequest setErrorListener(Response.ErrorListener listenerArg) {
        errorListener = listenerArg;
        return this;
    }

    public void commit() {
        // The request returns the builder's maps from getHeaders and getParams, so changing them
        // after commit can still affect the request before Volley reads them.
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                listener == null ? generalListener : listener, generalErrorsListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }

            @Override
            public Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };
        postRequest.setTag(tag);
        mQueue.add(postRequest);
    }

    public interface QueueCallBack {
        void sendBroadcast(Intent intent);

        void add(StringRequest postRequest);
    }
}
