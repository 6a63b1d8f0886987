package app.vpn.core;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.vellerex.vpn.ServiceUpdateServers;

/**
 * The VPN Gate list could not be fetched: downloads the backup copy instead.
 */
public class VpnGateErrorListener implements Response.ErrorListener {

    private final ServiceUpdateServers service;

    public VpnGateErrorListener(ServiceUpdateServers service) {
        this.service = service;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        service.downloadCSV();
    }
}
