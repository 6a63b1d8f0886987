package app.drawable;

import c.e.b.m.FailureListener;

import com.vellerex.vpn.WelcomeActivity;

/**
 * No backup copy either: goes on with the saved app details.
 */
public class DownloadCsvFailureListener implements FailureListener {

    private final WelcomeActivity activity;

    public DownloadCsvFailureListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Exception e) {
        activity.checkAppDetails();
    }
}
