package app.drawable;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.vellerex.vpn.WelcomeActivity;

/**
 * The template could not be fetched: goes on with the bundled one.
 */
public class AppDetailsErrorListener implements Response.ErrorListener {

    private final WelcomeActivity activity;

    public AppDetailsErrorListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        activity.loadConfig();
    }
}
