/*
 * After the upload succeeds, processes the list held in the service's pendingMessage, which
 * VpnGateListener assigns before starting the upload; the snapshot is ignored.
 */
package app.vpn.core;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.UploadTask;

import com.vellerex.vpn.ServiceUpdateServers;

/**
 * The backup copy was uploaded: processes the fetched list.
 */
public class UploadSuccessListener implements OnSuccessListener<UploadTask.TaskSnapshot> {

    private final ServiceUpdateServers service;

    public UploadSuccessListener(ServiceUpdateServers service) {
        this.service = service;
    }

    @Override
    public void onSuccess(UploadTask.TaskSnapshot snapshot) {
        service.processCSV(service.pendingMessage);
    }
}
