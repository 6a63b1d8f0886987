// Stand-in for the library class c.b.c.q: Volley's request queue under the called names.
package c.b.c;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;

public class q extends RequestQueue {

    /** The queue's cache. */
    public final Cache e;

    public q(Cache cache, Network network) {
        super(cache, network);
        this.e = cache;
    }

    /** Adds a request. */
    public <T> Request<T> a(Request<T> request) {
        return add(request);
    }

    /** Adds a listener that hears each finished request. */
    public <T> void a(RequestFinishedListener<T> listener) {
        addRequestFinishedListener(listener);
    }
}
