package app.drawable;

import c.e.b.m.SuccessListener;

import com.vellerex.vpn.WelcomeActivity;

/**
 * The backup copy was uploaded: processes the fetched server list.
 */
public class UploadCsvSuccessListener implements SuccessListener {

    private final WelcomeActivity activity;

    public UploadCsvSuccessListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(byte[] bytes) {
        activity.processServerCsv(activity.json_retrieved);
    }
}
