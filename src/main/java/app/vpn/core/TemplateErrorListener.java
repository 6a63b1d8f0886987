package app.vpn.core;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.vellerex.vpn.ServiceUpdateServers;

/**
 * The template could not be fetched: goes on with the bundled one.
 */
public class TemplateErrorListener implements Response.ErrorListener {

    private final ServiceUpdateServers service;

    public TemplateErrorListener(ServiceUpdateServers service) {
        this.service = service;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        service.prepareTemplate();
    }
}
