package common.network.request.util;

import android.content.Context;
import android.net.Uri;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * Gives the app's started request queue. When the setting api.server (a system property such as
 * http://127.0.0.1:8089) is set, every request goes to that server with its path and query kept.
 */
public class RequestQueueProvider {

    private static RequestQueue queue;
    private static Context owner;

    public static synchronized RequestQueue obtain(Context context) {
        Context app = context.getApplicationContext();
        if (queue == null || owner != app) {
            if (queue != null) {
                queue.stop();
            }
            queue = new RequestQueue(new DiskBasedCache(new File(app.getCacheDir(), "volley")),
                    new BasicNetwork(new HurlStack(RequestQueueProvider::rewriteUrl)));
            queue.start();
            owner = app;
        }
        return queue;
    }

    static String rewriteUrl(String url) {
        String server = System.getProperty("api.server");
        if (server == null) {
            return url;
        }
        Uri uri = Uri.parse(url);
        String query = uri.getEncodedQuery();
        return server + uri.getEncodedPath() + (query == null ? "" : "?" + query);
    }
}
