package app.drawable;

import com.android.volley.Response;

import com.vellerex.vpn.WelcomeActivity;

/**
 * Keeps the fetched server list and uploads it as the backup copy.
 */
public class ServerListResponseListener implements Response.Listener<String> {

    private final WelcomeActivity activity;

    public ServerListResponseListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(String response) {
        activity.csv_retrieved = response;
        activity.uploadCsv(response);
    }
}
