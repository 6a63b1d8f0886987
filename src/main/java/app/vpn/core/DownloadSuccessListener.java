/*
 * Decodes the downloaded bytes as UTF-8 and passes the text to the service's processCSV, the same
 * step the upload listeners take with the fetched list.
 */
package app.vpn.core;

import com.google.android.gms.tasks.OnSuccessListener;

import com.vellerex.vpn.ServiceUpdateServers;

import java.nio.charset.StandardCharsets;

/**
 * Processes the downloaded backup copy of the list.
 */
public class DownloadSuccessListener implements OnSuccessListener<byte[]> {

    private final ServiceUpdateServers service;

    public DownloadSuccessListener(ServiceUpdateServers service) {
        this.service = service;
    }

    @Override
    public void onSuccess(byte[] bytes) {
        service.processCSV(new String(bytes, StandardCharsets.UTF_8));
    }
}
