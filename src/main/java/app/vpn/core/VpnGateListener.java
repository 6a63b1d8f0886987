package app.vpn.core;

import com.android.volley.Response;

import com.vellerex.vpn.ServiceUpdateServers;

/**
 * Keeps the fetched VPN Gate list and uploads it as the backup copy.
 */
public class VpnGateListener implements Response.Listener<String> {

    private final ServiceUpdateServers service;

    public VpnGateListener(ServiceUpdateServers service) {
        this.service = service;
    }

    @Override
    public void onResponse(String response) {
        service.pendingMessage = response;
        service.uploadCSV(response);
    }
}
