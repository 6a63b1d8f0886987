/*
 * Decodes the downloaded bytes and passes the text to the activity's processServerCsv.
 */
package app.drawable;

import com.google.android.gms.tasks.OnSuccessListener;

import com.vellerex.vpn.WelcomeActivity;

import java.nio.charset.StandardCharsets;

/**
 * Processes the downloaded backup copy of the server list.
 */
public class DownloadCsvSuccessListener implements OnSuccessListener<byte[]> {

    private final WelcomeActivity activity;

    public DownloadCsvSuccessListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(byte[] bytes) {
        // An explicit UTF-8 keeps decoding independent of the device default; invalid bytes become
        // replacement characters, not an exception.
        activity.processServerCsv(new String(bytes, StandardCharsets.UTF_8));
    }
}
