package app.drawable;

import com.google.android.gms.tasks.OnFailureListener;

import com.vellerex.vpn.WelcomeActivity;

/**
 * No backup copy either: goes on with the saved app details.
 */
public class DownloadCsvFailureListener implements OnFailureListener {

    private final WelcomeActivity activity;

    public DownloadCsvFailureListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Exception e) {
        activity.checkAppDetails();
    }
}
