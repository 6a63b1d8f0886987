/*
 * Once the upload succeeds, processes the list kept in csv_retrieved, which
 * ServerListResponseListener sets just before starting the upload; the snapshot is not used.
 */
package app.drawable;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.UploadTask;

import com.vellerex.vpn.WelcomeActivity;

/**
 * The backup copy was uploaded: processes the fetched server list.
 */
public class UploadCsvSuccessListener implements OnSuccessListener<UploadTask.TaskSnapshot> {

    private final WelcomeActivity activity;

    public UploadCsvSuccessListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(UploadTask.TaskSnapshot snapshot) {
        activity.processServerCsv(activity.csv_retrieved);
    }
}
