package app.vpn.core;

import com.google.android.gms.tasks.OnFailureListener;

import com.vellerex.vpn.ServiceUpdateServers;

/**
 * The backup copy could not be uploaded: processes the fetched list all the same.
 */
public class UploadFailureListener implements OnFailureListener {

    private final ServiceUpdateServers service;

    public UploadFailureListener(ServiceUpdateServers service) {
        this.service = service;
    }

    @Override
    public void onFailure(Exception e) {
        service.processCSV(service.pendingMessage);
    }
}
