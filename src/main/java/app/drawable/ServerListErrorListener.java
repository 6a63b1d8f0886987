package app.drawable;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.vellerex.vpn.WelcomeActivity;

/**
 * The server list could not be fetched: downloads the backup copy instead.
 */
public class ServerListErrorListener implements Response.ErrorListener {

    private final WelcomeActivity activity;

    public ServerListErrorListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        activity.downloadServerCsv();
    }
}
