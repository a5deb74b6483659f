package ir.sollero.NetMan;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;

/**
 * Process-wide singleton over one Volley queue. It keeps only the application context, so an
 * activity passed in is not retained.
 */
public class NetMan implements CustomVolleyRequest.QueueCallBack {
    private static NetMan instance = null;
    public static HashMap<String, String> defaultHeaders = new HashMap<>();
    private Context mContext;
    private RequestQueue mRequestQueue;

    private NetMan(Context context) {
        mContext = context.getApplicationContext();
        mRequestQueue = Volley.newRequestQueue(mContext);
    }

    /**
     * The first call creates the instance; later calls return it and ignore their context.
     */
    public static NetMan createInstance(Context context) {
        if (instance == null) {
            instance = new NetMan(context);
        }
        return instance;
    }

    public static NetMan with(Context context) {
        return createInstance(context);
    }

    /**
     * Returns null until createInstance has run. With the system property "netman.base" set (e.g.
     * "http://127.0.0.1:8080/"), the scheme and host of path are replaced by it; path and query stay.
     */
    public CustomVolleyRequest load(String path) {
        String base = System.getProperty("netman.base");
        if (base != null) path = path.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/?#]*", base.replaceAll("/+$", ""));
        return instance == null ? null : CustomVolleyRequest.newInstance(instance, path);
    }

    @Override
    public void add(StringRequest postRequest) {
        // Each request counts its own retries: 5000 ms initial timeout, one retry, backoff
        // multiplier 1, so the retry waits 10000 ms.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1));
        instance.mRequestQueue.add(postRequest);
    }

    @Override
    public void sendBroadcast(Intent i) {
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
    }

    /**
     * Affects only requests created after this call, since each request copies the defaults when
     * built.
     */
    public void addDefaultHeader(String key, String value) {
        NetMan.defaultHeaders.put(key, value);
    }

    public void cancel(Object tag) {
        instance.mRequestQueue.cancelAll(tag);
    }
}
