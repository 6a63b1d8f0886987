package app.vpn.core;

import c.e.b.m.SuccessListener;

import com.vellerex.vpn.ServiceUpdateServers;

/**
 * The backup copy was uploaded: processes the fetched list.
 */
public class UploadSuccessListener implements SuccessListener {

    private final ServiceUpdateServers service;

    public UploadSuccessListener(ServiceUpdateServers service) {
        this.service = service;
    }

    @Override
    public void onSuccess(byte[] bytes) {
        service.processCSV(service.pendingMessage);
    }
}
