/*
 * Runs each ranking rule on both WelcomeActivity and ServiceUpdateServers and expects the same
 * results from both: weight points, premium flags, signal classes, the extra combined server and
 * IP masking. create() builds one uncreated instance of each per test. rank() fills a JSON list
 * and the chosen instance's serverList with matching entries before calling rankServers.
 */
package com.vellerex.vpn;

import static org.junit.Assert.assertEquals;

import app.drawable.ServerEntry;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The weighting, premium, signal, combined-server and ip-masking rules, on the welcome screen and the service alike. */
@RunWith(RobolectricTestRunner.class)
public class RankingRulesTest {

    private WelcomeActivity welcome;
    private ServiceUpdateServers service;

    @Before
    public void create() {
        welcome = Robolectric.buildActivity(WelcomeActivity.class).get();
        service = Robolectric.buildService(ServiceUpdateServers.class).get();
    }

    /**
     * Fields derive from ping: speed is ping times 10, score ping times 100, weight equals ping,
     * and the IP ends in the id, so id 3 with ping 50 gets speed 500 and IP 10.1.2.3.
     */
    private static JSONObject server(int id, long ping) throws Exception {
        return new JSONObject().put("id", Integer.toString(id)).put("file", "config " + id).put("city", "c").put("country", "c")
                .put("image", "C" + id).put("ip", "10.1.2." + id).put("active", "true").put("signal", "a")
                .put("premium", "false").put("speed", Long.toString(ping * 10)).put("ping", Long.toString(ping))
                .put("score", Long.toString(ping * 100)).put("weight", Long.toString(ping)).put("rank", "-1");
    }

    /** Ranks servers with the given pings, in that order, on the welcome screen (0) or the service (1). */
    private JSONArray rank(int part, long... pings) throws Exception {
        JSONArray servers = new JSONArray();
        List<ServerEntry> list = part == 0 ? welcome.serverList : service.serverList;
        // Cleared so that a second call in one test ranks only its own servers.
        list.clear();
        for (int i = 0; i < pings.length; i++) {
            servers.put(server(i, pings[i]));
            list.add(new ServerEntry(server(i, pings[i])));
        }
        return part == 0 ? welcome.rankServers(servers) : service.rankServers(servers);
    }

    @Test
    public void weight_addsScorePingAndSpeedPointsAndTheCountryBonusOnce() {
        // With these maxima the first JP call yields 275 and the identical repeat 175, so a bonus
        // of 100 counts only on a country's first appearance; KR with every value -1 still gets
        // 200, and the calls must stay in this order.
        welcome.maxSpeed = service.maxSpeed = 100;
        welcome.maxPing = service.maxPing = 80;
        welcome.maxScore = service.maxScore = 400;

        assertEquals("275", welcome.computeWeight(50, 20, 100, "JP"));
        assertEquals("175", welcome.computeWeight(50, 20, 100, "JP"));
        assertEquals("200", welcome.computeWeight(-1, -1, -1, "KR"));
        assertEquals("275", service.serverWeight(50, 20, 100, "JP"));
        assertEquals("175", service.serverWeight(50, 20, 100, "JP"));
        assertEquals("200", service.serverWeight(-1, -1, -1, "KR"));
    }

    @Test
    public void premium_firstFiveNewCountriesAndSomeLaterOnes_neverTheLast() {
        // Indices 0 to 4 expect true whatever the country, 6 expects true for the newly seen TH,
        // and the last index, 11, expects false.
        String[] countries = {"JP", "JP", "KR", "US", "JP", "JP", "TH", "JP", "JP", "JP", "JP", "JP"};
        String expected = "tttttftftttf";
        for (int i = 0; i < countries.length; i++) {
            String premium = expected.charAt(i) == 't' ? "true" : "false";
            assertEquals("index " + i, premium, welcome.computePremium(i, countries[i], countries.length));
            assertEquals("index " + i, premium, service.premiumCheck(i, countries[i], countries.length));
        }
    }

    @Test
    public void ranking_givesSignalClassesByPing_andTheCombinedServerRankFive() throws Exception {
        for (int part = 0; part < 2; part++) {
            // Six servers yield seven entries; the combined one at index 5 averages the servers
            // with pings 250 and 251, so ping 250.5 is stored as 250 and speed as (2500 + 2510) /
            // 2 = 2505.
            JSONArray ranked = rank(part, 50, 51, 150, 151, 250, 251);

            assertEquals(7, ranked.length());
            String signals = "abcddae";
            for (int i = 0; i < ranked.length(); i++) {
                assertEquals(Integer.toString(i), ranked.getJSONObject(i).getString("rank"));
                assertEquals(String.valueOf(signals.charAt(i)), ranked.getJSONObject(i).getString("signal"));
            }
            JSONObject combined = ranked.getJSONObject(5);
            assertEquals("5", combined.getString("id"));
            assertEquals("config 0", combined.getString("file"));
            assertEquals("10.5.2.9", combined.getString("ip"));
            assertEquals("false", combined.getString("premium"));
            assertEquals("250", combined.getString("ping"));
            assertEquals("2505", combined.getString("speed"));
        }
    }

    @Test
    public void combinedServer_averagesTheFourthAndFifthOfFive_andNeedsFive() throws Exception {
        for (int part = 0; part < 2; part++) {
            // The fourth and fifth pings average to (40 + 61) / 2 = 50.5, stored as 50, while four
            // servers get no combined entry at all.
            JSONArray ranked = rank(part, 10, 20, 30, 40, 61);
            assertEquals(6, ranked.length());
            assertEquals("50", ranked.getJSONObject(5).getString("ping"));

            assertEquals(4, rank(part, 10, 20, 30, 40).length());
        }
    }

    @Test
    public void maskedIp_overwritesFixedDigits_elseReplacesTheLastOctet() {
        assertEquals("10.5.2.9", welcome.maskIp("10.1.2.3"));
        assertEquals("10.1.2.9", welcome.maskIp("10.1.2."));
        assertEquals("10.5.2.9", service.maskIp("10.1.2.3"));
        assertEquals("10.1.2.9", service.maskIp("10.1.2."));
    }
}
