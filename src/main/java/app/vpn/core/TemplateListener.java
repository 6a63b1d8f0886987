package app.vpn.core;

import com.android.volley.Response;

import com.vellerex.vpn.ServiceUpdateServers;

/**
 * Keeps the fetched template and goes on to the VPN Gate list.
 */
public class TemplateListener implements Response.Listener<String> {

    private final ServiceUpdateServers service;

    public TemplateListener(ServiceUpdateServers service) {
        this.service = service;
    }

    @Override
    public void onResponse(String response) {
        service.jsonData = response;
        service.prepareTemplate();
    }
}
