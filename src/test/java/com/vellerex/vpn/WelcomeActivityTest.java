package com.vellerex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

public class WelcomeActivityTest extends HostFixture {

    private WelcomeActivity load() throws InterruptedException {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        runUntil(() -> activity.isFinishing() || activity.error);
        return activity;
    }

    @Test
    public void online_ranksTheServersSavesTheChosenOneAndCloses() throws Exception {
        write(web, "api/iphone", SEVEN);

        WelcomeActivity activity = load();

        assertTrue(activity.isFinishing());
        JSONArray servers = savedServers();
        assertEquals(8, servers.length());
        assertEquals("5", servers.getJSONObject(5).getString("id"));
        for (int i = 0; i < servers.length(); i++) {
            assertEquals(Integer.toString(i), servers.getJSONObject(i).getString("rank"));
        }
        assertEquals("5", prefs("connection_data").getString("id", null));
        assertEquals(SEVEN, new String(Files.readAllBytes(new File(storage, "vpn/vpncsv.csv").toPath())));
        assertEquals(ServiceUpdateServers.readFile(app, "appdetails.json"),
                new String(Base64.decode(prefs("app_values").getString("app_details", ""), Base64.DEFAULT)));
    }
}
