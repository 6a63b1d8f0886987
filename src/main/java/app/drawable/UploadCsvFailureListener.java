package app.drawable;

import com.google.android.gms.tasks.OnFailureListener;

import com.vellerex.vpn.WelcomeActivity;

/**
 * The backup copy could not be uploaded: processes the fetched server list all the same.
 */
public class UploadCsvFailureListener implements OnFailureListener {

    private final WelcomeActivity activity;

    public UploadCsvFailureListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Exception e) {
        activity.processServerCsv(activity.csv_retrieved);
    }
}
