// Stand-in for the library class c.b.c.a.j: Volley's string request.
package c.b.c.a;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

public class j extends StringRequest {

    public j(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }
}
