/*
 * Turns a template of app details and a downloaded server list into a ranked list of VPN servers,
 * then picks one and saves it for the rest of the app. loadConfig fills allServerList from an
 * imported config or from the bundled template, and fetchServerList requests the list;
 * processServerCsv parses the CSV part into serverList and the template's "free" array, calls
 * applyWeights, sorts serverList, calls rankServers and writes appdetails.json. checkAppDetails
 * reads that file back into app_details, and saveConnectionDetails chooses a server and stores it
 * in the "connection_data" and "app_values" preferences. Network and storage results reach
 * listener and task objects that are given this activity, so the public fields act as state shared
 * with them. The weighting and ranking steps depend on the shared maxima, the two country lists
 * and the order of serverList, so they must run in the order processServerCsv uses.
 */
package com.vellerex.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import app.drawable.AppDetailsErrorListener;
import app.drawable.AppDetailsFinishedListener;
import app.drawable.AppDetailsLoadedTask;
import app.drawable.AppDetailsResponseListener;
import app.drawable.AppState;
import app.drawable.DownloadCsvFailureListener;
import app.drawable.DownloadCsvSuccessListener;
import app.drawable.LoadServersTask;
import app.drawable.RescanClickListener;
import app.drawable.ServerEntry;
import app.drawable.ServerListErrorListener;
import app.drawable.ServerListFinishedListener;
import app.drawable.ServerListResponseListener;
import app.drawable.ServersProcessedTask;
import app.drawable.UploadCsvFailureListener;
import app.drawable.UploadCsvSuccessListener;
import app.drawable.WelcomeDelayTask;
import app.drawable.model.VpnAppViewModel;
import app.vpn.core.ImportedConfig;
import common.network.request.util.RequestQueueProvider;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;

import de.siegmar.fastcsv.reader.CsvContainer;
import de.siegmar.fastcsv.reader.CsvReader;
import de.siegmar.fastcsv.reader.CsvRow;
import de.siegmar.fastcsv.writer.CsvWriter;

import de.blinkt.openvpn.core.App;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WelcomeActivity collects the details of the available VPN servers, ranks them
 * by their performance and saves the chosen server and the app details in local
 * storage preferences.
 */

public class WelcomeActivity extends Activity {

    /**
     * Shows the current step; the interrupted messages also replace its text.
     */
    public TextView welcomeStatus;
    public TextView welcomeApp;
    public FirebaseAnalytics mFirebaseAnalytics;
    public LottieAnimationView animationView;
    public Button button_rescan;

    /**
     * Reassigned in saveConnectionDetails, first to "connection_data" and then to "app_values", so
     * after a run it holds the last of the two.
     */
    public SharedPreferences sPref;

    public String csv_retrieved;
    /**
     * JSON text of the app details, set by checkAppDetails from appdetails.json and parsed again
     * in saveConnectionDetails.
     */
    public String app_details;
    public Handler handler;
    public VpnAppViewModel vpnAppViewModel;

    /* Stores the maximum value of each parameter to normalize later */
    public float maxScore = 1;
    /**
     * The three maxima start at 1, so the divisions in computeWeight are never by zero before any
     * CSV row is read; parsing only raises maxPing and maxSpeed, while maxScore is first set from
     * the first row.
     */
    public float maxPing = 1;
    public float maxSpeed = 1;

    /**
     * Country codes with an "@" suffix already seen by computePremium; the suffix is part of every
     * stored entry, so contains checks must add it too.
     */
    public List<String> list_countries = new ArrayList<>();
    /**
     * Same kind of list for computeWeight, kept apart so each pass gives its own first-of-country
     * bonus.
     */
    public List<String> list_countries_weight = new ArrayList<>();
    /**
     * Set to the row count plus free servers, lowered on row failures, then replaced by
     * serverList.size() + 1 to count the combined server.
     */
    public int serverCount = 0;
    /**
     * Text of the app details template; processServerCsv parses it and reads its "free" array.
     */
    public String allServerList = "";
	/**
	 * True while the interrupted state is on screen; onBackPressed only leaves the activity when
	 * it is set.
	 */
	public boolean error = false;

    /**
     * Free servers first, then CSV rows; sorted with ServerEntry.COMPARATOR before rankServers
     * reads its order.
     */
    public List<ServerEntry> serverList = new ArrayList<>();

    /**
     * Static accessor, so objects outside the activity that hold a WelcomeActivity can log
     * analytics events.
     */
    public static FirebaseAnalytics getFirebaseAnalytics(WelcomeActivity activity) {
        return activity.mFirebaseAnalytics;
    }

    /**
     * Assigns a signal class, a premium flag and a rank to every server in serverList and
     * puts them into the matching entries of the given array. A combined server is added
     * after the fifth one.
     * @param jsonArray Array of server details, indexed by the id of each server
     * @return The ranked servers, or the given array if no server could be ranked
     */
    public final JSONArray rankServers(JSONArray jsonArray) {
        // Filled in serverList order rather than by id, so the result's positions are the final
        // rank order.
        JSONArray sortedJsonArray = new JSONArray();

        try {
            /* Clear the list before adding any value */
            if (list_countries != null && !list_countries.isEmpty()) {
                list_countries.clear();
            }

            /* If server list is not empty then loop through the list of servers and assign a rank to it */
            if (serverList != null && serverList.size() > 0) {
                for (int i = 0; i < serverList.size(); i++) {
                    String flag, rank, premium;

                    ServerEntry obj = serverList.get(i);
                    // A ping that is not a number throws NumberFormatException here, which the
                    // outer catch takes, ending the loop with the servers ranked so far. Pings of
                    // -1, set by processServerCsv when parsing failed, fall into class "a".
                    long ping = Long.parseLong(obj.ping);

                    /* Signal class from the ping */
                    if (ping <= 50) {
                        flag = "a";
                    } else if (ping > 50 && ping <= 100) {
                        flag = "b";
                    } else if (ping > 100 && ping <= 150) {
                        flag = "c";
                    } else if (ping > 150 && ping <= 250) {
                        flag = "d";
                    } else {
                        flag = "e";
                    }
                    premium = computePremium(i, obj.image, serverList.size());

                    /* Rank 5 is left for the combined server */
                    if (i <= 4) {
                        rank = Integer.toString(i);
                    } else {
                        rank = Integer.toString(i + 1);
                    }

                    obj.signal = flag;
                    obj.premium = premium;
                    obj.rank = rank;

                    try {
                        // obj.id is used as a position in jsonArray, so ids must match positions
                        // in the array passed in. CSV rows get their position after the free
                        // servers. An id outside the array throws JSONException and that server
                        // is left out.
                        JSONObject jsonObject = jsonArray.getJSONObject(Integer.parseInt(obj.id));
                        jsonObject.put("rank", rank);
                        jsonObject.put("signal", flag);
                        jsonObject.put("premium", premium);

                        sortedJsonArray.put(jsonObject);

                        // Adding the combined server right after index 4 places it at position 5
                        // of the result when none of the first five was left out. Lists of five or
                        // fewer servers get no combined server.
                        if (i == 4) {
                            try {
                                JSONObject combinedServer;
                                // The combined server copies serverList[0]'s identity and averages
                                // the 5th and 6th servers, or the 4th and 5th when the 5th is the
                                // last one.
                                if (i + 1 < serverList.size()) {
                                    combinedServer = buildCombinedServer(serverList.get(0), obj, serverList.get(i + 1));
                                    if (combinedServer != null) {
                                        sortedJsonArray.put(combinedServer);
                                    }
                                } else {
                                    combinedServer = buildCombinedServer(serverList.get(0), serverList.get(i - 1), obj);
                                    if (combinedServer != null) {
                                        sortedJsonArray.put(combinedServer);
                                    }
                                }
                            } catch (Exception e) {
                                serverCount--;
                            }
                        }

                    } catch (JSONException e) {
                        // the server is left out
                    }
                }
            }
        } catch (Exception e) {
            // the servers ranked so far are kept
        }
        try {
            // When no server could be placed, the input array is handed back unchanged so callers
            // still get data.
            if (sortedJsonArray.length() == 0) {
                return jsonArray;
            }
        } catch (Exception e) {
            return jsonArray;
        }
        return sortedJsonArray;
    }

    public final JSONObject buildCombinedServer(ServerEntry server1, ServerEntry server2, ServerEntry server3) {
        // Its id and rank are both fixed at "5", matching the rank slot rankServers leaves free.
        JSONObject combinedObject = new JSONObject();
        try {
            combinedObject.put("id", String.valueOf(5));
            combinedObject.put("file", server1.file);
            combinedObject.put("city", server1.city);
            combinedObject.put("country", server1.country);
            combinedObject.put("image", server1.image);
            combinedObject.put("active", server1.active);
            // The shown address passes through maskIp instead of being server1's exact ip.
            combinedObject.put("ip", maskIp(server1.ip));

            // Long division truncates; speeds 100 and 61 give "80". A missing or non-numeric field
            // throws, the catch swallows it and null is returned, which rankServers skips.
            combinedObject.put("speed", Long.toString((Long.parseLong(server2.speed) + Long.parseLong(server3.speed)) / 2));
            combinedObject.put("ping", Long.toString((Long.parseLong(server2.ping) + Long.parseLong(server3.ping)) / 2));
            combinedObject.put("score", Long.toString((Long.parseLong(server2.score) + Long.parseLong(server3.score)) / 2));
            combinedObject.put("weight", Long.toString((Long.parseLong(server2.weight) + Long.parseLong(server3.weight)) / 2));
            combinedObject.put("rank", String.valueOf(5));
            combinedObject.put("signal", server1.signal);
            combinedObject.put("premium", "false");
            return combinedObject;
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Marks a server as premium: the first five servers, the first server of each country
     * and some later ones. The last server is never premium.
     */
    public final String computePremium(int i, String country, int size) {
        String premium;
        // The last index is always "false", even when it is the first server of its country, so at
        // least one non-premium server exists whenever the list is not empty.
        if (i == size - 1) {
            premium = "false";
        }else{
            // The first five are premium either way, but their countries are still recorded so
            // that later servers of those countries don't count as the first of their country.
            if(i <= 4){
                if(!list_countries.contains(country + "@")){
                    list_countries.add(country + "@");
                }
                premium = "true";
            }else{
                if(!list_countries.contains(country + "@")){
                    list_countries.add(country + "@");
                    premium = "true";
                }else if(i > 7 && (i%2==0 || i%3==0)){
                    premium = "true";
                }
                else{
                    premium = "false";
                }
            }
        }
        return premium;
    }

    /**
     * Weight from the normalized speed, ping and score, with a bonus for the first server
     * of each country.
     */
    public final String computeWeight(long speed, long ping, long score, String country) {
        // -1 marks a field that failed to parse in processServerCsv; it is replaced by 1 so the
        // server still gets a weight.
        if(speed == -1){
            speed = 1;
        }
        if(ping == -1) {
            ping = 1;
        }
        if(score == -1) {
            score = 1;
        }
        float countryWeight = 0;
        // Only the first server seen of each country gets the 100 point bonus, so which server
        // gets it depends on serverList order during applyWeights.
        if(!list_countries_weight.contains(country + "@")){
            list_countries_weight.add(country + "@");
            countryWeight = 100;
        }
        // With maxSpeed 1000, maxPing 100 and maxScore 2000, a speed of 500, a ping of 20 and a
        // score of 1000 give 50, then (100 - 20) + 50 = 130, then 100. Since pingWeight already
        // includes speedWeight, speed counts only once in the sum.
        float speedWeight = (speed * 100f) / maxSpeed;
        float pingWeight = (100 - ping * 100f / maxPing) + speedWeight;
        float scoreWeight = (score * 200f) / maxScore;

        // For that example the sum is 130 + 100 + 100 = 330 with the country bonus, or 230
        // without; the cast drops any fraction.
        return Long.toString((long) (pingWeight + scoreWeight + countryWeight));
    }

    /**
     * Computes the weight of every server in serverList and stores it in the matching entry
     * @param jsonArray holds the array containing the details of the OVPN servers to work with
     * @return JSONArray containing the weighted servers at their ids' positions, or the given array
     * if none was weighted
     */
    public final JSONArray applyWeights(JSONArray jsonArray) {
        // Cleared so the per-country bonus starts fresh each time the list is weighted.
        if (list_countries_weight != null && !list_countries_weight.isEmpty()) {
            list_countries_weight.clear();
        }

        JSONArray weightedJsonArray = new JSONArray();

        try {
            if (serverList != null && serverList.size() > 0) {
                for (int i = 0; i < serverList.size(); i++) {

                    ServerEntry obj = serverList.get(i);
                    // serverList's country code is in image, which is why image is passed as the
                    // country. A non-numeric speed, ping or score throws here and the outer catch
                    // ends the loop.
                    String weight = computeWeight(Long.parseLong(obj.speed), Long.parseLong(obj.ping),
                            Long.parseLong(obj.score), obj.image);
                    obj.weight = weight;

                    try {
                        JSONObject jsonObject = jsonArray.getJSONObject(Integer.parseInt(obj.id));
                        jsonObject.put("weight", weight);

                        // put(index, value) fills any gap before the index with nulls, so each
                        // server keeps its id position. rankServers relies on that when it looks
                        // servers up by id; a null slot makes getJSONObject throw, and that server
                        // is left out there.
                        weightedJsonArray.put(Integer.parseInt(obj.id), jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e1) {
            // the servers weighted so far are kept
        }

        try {
            // If nothing was weighted, the original array is returned so ranking still has entries
            // to read.
            if (weightedJsonArray.length() == 0) {
                return jsonArray;
            }
        } catch (Exception e) {
            return jsonArray;
        }
        return weightedJsonArray;
    }

    /**
     * Parses the server list CSV, adds its servers to the free servers of allServerList,
     * weights and ranks all of them and saves the result to appdetails.json.
     * @param csvData the server list, with the CSV after the "*vpn_servers" marker
     */
    public void processServerCsv(String csvData) {
        if (list_countries != null) {
            list_countries.clear();
        }
        if (serverList != null) {
            serverList.clear();
        }
        // The CSV is kept in an "srv" folder under the app's private files directory.
        File dir = new File(getFilesDir(), "srv");
        if (!dir.exists()) {
            dir.mkdir();
        }
        try {
            // If allServerList is not valid JSON, this throws to the outer catch, nothing is
            // parsed or written, and the final task still runs.
            JSONObject appDetails = new JSONObject(allServerList);
            JSONArray freeServers = null;
            try {
                // A template without a "free" array is treated as having no free servers, and a
                // new array is used to collect the CSV rows.
                freeServers = appDetails.getJSONArray("free");
            } catch (JSONException ignored) {
            }
            int freeCount = 0;
            if (freeServers != null) {
                // Free entries that ServerEntry can't build are skipped and not counted in
                // freeCount, though they stay in freeServers at their positions.
                for (int index = 0; index < freeServers.length(); index++) {
                    try {
                        ServerEntry entry = new ServerEntry(freeServers.getJSONObject(index));
                        serverList.add(entry);
                        freeCount++;
                    } catch (Exception ignored) {
                    }
                }
            } else {
                freeServers = new JSONArray();
            }

            File csvFile = new File(dir, "serverdetails.csv");
            // Deleting the old file matters because the writer below opens it in append mode;
            // without it, rows from earlier runs would be read again.
            if (csvFile.exists()) {
                csvFile.delete();
            }

            /* Write at most 200 lines of the server list to the CSV file */
            try {
                CsvWriter writer = new CsvWriter();
                Collection<String[]> rows = new ArrayList<>();
                // Only the text after the first "*vpn_servers" marker is used. If the marker is
                // missing, indexing [1] throws, the catch below swallows it, no file is written
                // and the FileReader below throws to the outer catch.
                String[] lines = csvData.split("\\*vpn_servers")[1].split("\n");
                int lineCount = lines.length;
                // At most 200 lines, header included, are written; a response with 350 lines after
                // the marker keeps only its first 200.
                if (lines.length > 200) {
                    lineCount = 200;
                }
                for (int index = 0; index < lineCount; index++) {
                    // Splitting on plain commas ignores CSV quoting, and lines with one field or
                    // none, such as blank lines, are dropped.
                    String[] fields = lines[index].split(",");
                    if (fields != null && fields.length > 1) {
                        rows.add(fields);
                    }
                }
                try {
                    writer.write(new FileWriter(csvFile, true), rows);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Exception ignored) {
            }

            CsvReader reader = new CsvReader();
            // The first written row is taken as the header, and getField looks fields up by its
            // column names.
            reader.setContainsHeader(true);
            CsvContainer container = reader.read(new FileReader(csvFile));

            try {
                // serverCount is replaced again after sorting; this value only matters in between.
                serverCount = container.getRowCount() + freeCount;
                for (int index = 0; index < container.getRowCount(); index++) {
                    CsvRow row = container.getRow(index);
                    if (index == 0) {
                        // maxScore starts from the first row's score. A non-numeric score there
                        // throws outside the inner try, so the outer catch ends parsing with no
                        // CSV servers added.
                        maxScore = Long.parseLong(row.getField("Score"));
                    }
                    JSONObject server = new JSONObject();
                    try {
                        // The id is the position this row will take in freeServers, since each row
                        // is appended right after; weighting and ranking use ids as positions.
                        server.put("id", Integer.toString(freeServers.length()));
                        try {
                            // Lines were split on "\n" only, so the last header name keeps its
                            // trailing "\r" and has to be looked up with it.
                            byte[] config = Base64.decode(row.getField("OpenVPN_ConfigData_Base64\r"), Base64.DEFAULT);
                            server.put("file", new String(config, StandardCharsets.UTF_8));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        String countryShort = row.getField("CountryShort");
                        server.put("city", row.getField("CountryLong"));
                        server.put("country", row.getField("CountryLong"));
                        server.put("image", countryShort);
                        // For country code KR the city is given a fixed name instead of
                        // CountryLong.
                        if (countryShort.equalsIgnoreCase("KR")) {
                            server.put("city", "Republic of Korea");
                        }
                        server.put("ip", row.getField("IP"));
                        server.put("active", "true");

                        long speed;
                        try {
                            speed = Long.parseLong(row.getField("Speed"));
                            // A failed parse stores -1, which computeWeight later treats as 1;
                            // only parsed values can raise the maxima.
                            if (speed > (long) maxSpeed) {
                                maxSpeed = speed;
                            }
                        } catch (NumberFormatException e) {
                            speed = -1;
                        }
                        long ping;
                        try {
                            ping = Long.parseLong(row.getField("Ping"));
                            if (ping > (long) maxPing) {
                                maxPing = ping;
                            }
                        } catch (NumberFormatException e) {
                            ping = -1;
                        }
                        long score;
                        try {
                            score = Long.parseLong(row.getField("Score"));
                            if (score > (long) maxScore) {
                                maxScore = score;
                            }
                        } catch (NumberFormatException e) {
                            score = -1;
                        }

                        server.put("speed", Long.toString(speed));
                        server.put("ping", Long.toString(ping));
                        server.put("score", Long.toString(score));
                        // Placeholder values that applyWeights and rankServers overwrite in both
                        // the JSON and the ServerEntry.
                        server.put("weight", "-1");
                        server.put("rank", "-1");
                        server.put("signal", "a");
                        server.put("premium", "false");
                        serverList.add(new ServerEntry(server));
                    } catch (Exception e) {
                        // A failed row is no longer counted, but the partial object is still
                        // appended below so later ids still match their positions.
                        serverCount--;
                        e.printStackTrace();
                    }
                    freeServers.put(server);
                }
            } catch (Exception ignored) {
            }

            // Weights need the maxima found while parsing; ranking needs them too, because
            // COMPARATOR sorts serverList before ranks are given.
            JSONArray weightedServers = applyWeights(freeServers);
            Collections.sort(serverList, ServerEntry.COMPARATOR);
            // The extra one counts the combined server rankServers adds.
            serverCount = serverList.size() + 1;
            JSONArray rankedServers = rankServers(weightedServers);
            try {
                // The free list is replaced by the ranked array and the whole details object is
                // saved as appdetails.json.
                appDetails.put("free", rankedServers);
                ServiceUpdateServers.writeFile(this, "appdetails.json", appDetails.toString());
            } catch (Exception ignored) {
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
        // Runs on success and on every caught failure, so the next step always starts.
        new ServersProcessedTask(this).run();
    }

    /**
     * Loads the saved app details and continues with them, or shows the interrupted
     * state if none were found.
     */
    public void checkAppDetails() {
        welcomeStatus.setText("GETTING APP DETAILS");

        // The result has isEmpty called on it directly, so readFile must give an empty string, not
        // null, when there is nothing saved.
        String json_string = ServiceUpdateServers.readFile(WelcomeActivity.this, "appdetails.json");
        if (!json_string.isEmpty()) {
            app_details = json_string;
            AppState.detailsLoaded = true;
        } else {
            Bundle bundle = new Bundle();
            String device_id = App.deviceId;
            bundle.putString("device_id", device_id);
            bundle.putString("exception", "WA2Appdetails loading error");
            mFirebaseAnalytics.logEvent("app_param_error", bundle);
            AppState.detailsLoaded = false;
        }

        if (AppState.detailsLoaded) {
            new AppDetailsLoadedTask(this).run();
        } else {
            welcomeStatus.setText("CONNECTION INTERRUPTED\nCHECK INTERNET STATUS");
            this.animationView.cancelAnimation();
            this.animationView.setAnimation("interrupt.json");
            this.animationView.playAnimation();
            button_rescan.setVisibility(View.VISIBLE);
            error = true;
        }
    }

    /**
     * Uploads the given server list to the remote storage as vpn/vpncsv.csv.
     * @param csvData the server list to upload
     */
    public void uploadCsv(final String csvData) {
        // The whole list is sent as UTF-8 bytes to one fixed path in the default storage bucket,
        // replacing what was stored there.
        UploadTask uploadTask = FirebaseStorage.getInstance().getReference().child("vpn/vpncsv.csv")
                .putBytes(csvData.getBytes(StandardCharsets.UTF_8));

        uploadTask.addOnSuccessListener(new UploadCsvSuccessListener(WelcomeActivity.this));

        uploadTask.addOnFailureListener(new UploadCsvFailureListener(WelcomeActivity.this));
    }

    public final String maskIp(String ip) {
        try {
            StringBuilder mip = new StringBuilder(ip);
            mip.setCharAt(mip.lastIndexOf(".") + 1, '2');
            mip.setCharAt(mip.indexOf(".") + 1, '5');
            mip.setCharAt(mip.length() - 1, '9');
            return mip.toString();
        } catch (Exception e) {
            // An empty string makes setCharAt throw, and this fallback returns "9". A null ip
            // throws again here, which buildCombinedServer catches.
            return ip.substring(0, ip.lastIndexOf(".") + 1) + "9";
        }
    }


    /**
     * Fills the server template with a pending OVPN config, or loads the saved app details
     * instead, and then fetches the server list.
     */
    public void loadConfig() {

        try {
            String ovpn = ImportedConfig.ovpnConfig;
            // An imported config is used only when it has more than 10 characters and a "remote "
            // directive.
            if (ovpn != null && ovpn.length() > 10 && ovpn.contains("remote ")) {
                String remoteHost = ovpn.split("remote ")[1].split(" ")[0];
                // Both replacements act on the text allServerList already holds; every occurrence
                // of that address is swapped for the host.
                allServerList = allServerList.replace("203.0.113.13", remoteHost);
                String quoted = JSONObject.quote(ovpn);
                // quote escapes the config as a JSON string; its outer quotes are removed so the
                // text can sit inside a value that is already quoted in the template.
                allServerList = allServerList.replace("base64_encoded_ovpnfile", quoted.substring(1, quoted.length() - 1));
                // Cleared so that later runs load the bundled template instead of reusing the
                // config.
                ImportedConfig.ovpnConfig = "";
            } else {
                allServerList = ServiceUpdateServers.readAsset(this, "appdetails.json");
            }
        } catch (Exception e) {
            // Any failure while splicing falls back to the bundled template.
            allServerList = ServiceUpdateServers.readAsset(this, "appdetails.json");
        }

        // The server list is fetched after allServerList is set, because processServerCsv parses
        // allServerList.
        fetchServerList();
    }

    /**
     * Requests the app details template.
     */
    public void fetchAppDetails(){
        String url = "https://config.example/filedetailsTemplate.json";
        welcomeStatus.setText("GETTING SERVER DETAILS\nMAY TAKE UP TO 2 MINUTES\nDON'T CLOSE THE APP!");

        RequestQueue queue = RequestQueueProvider.obtain(this);
        // Clearing the cache makes the request go to the network instead of returning a stored
        // response.
        queue.getCache().clear();
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new AppDetailsResponseListener(this), new AppDetailsErrorListener(this));

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
        // The finished listener is registered on the queue, so it is called for every request that
        // finishes there, not only this one.
        queue.addRequestFinishedListener(new AppDetailsFinishedListener(this));
    }

    public String getLoadingAnimation(){
        // Name of the Lottie asset played while loading.
        return "loading_0.json";
    }

    /**
     * Sets the view's visibility and plays the given animation on it, whether it is shown or
     * hidden.
     */
    public void showView(Context context, int resID, int animID,boolean visible) {
        View v = findViewById(resID);
        v.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        v.startAnimation( AnimationUtils.loadAnimation(context, animID) );
    }

    public void fetchServerList(){
        // Public endpoint whose response holds the CSV server list after a "*vpn_servers" marker.
        String url = "https://www.vpngate.net/api/iphone/";

        RequestQueue queue = RequestQueueProvider.obtain(this);
        // Clearing the cache makes each scan get a fresh list.
        queue.getCache().clear();
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new ServerListResponseListener(this), new ServerListErrorListener(this));

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
        queue.addRequestFinishedListener(new ServerListFinishedListener(this));
    }

    public void downloadServerCsv(){
        // The download is capped at 3 * 1024 * 1024 = 3,145,728 bytes; a larger file goes to the
        // failure listener.
        FirebaseStorage.getInstance().getReference().child("vpn/vpncsv.csv")
                .getBytes(3 * 1024 * 1024L).addOnSuccessListener(new DownloadCsvSuccessListener(WelcomeActivity.this))
                .addOnFailureListener(new DownloadCsvFailureListener(WelcomeActivity.this));
    }

    public void saveConnectionDetails() {

        welcomeStatus.setText("GETTING CONNECTION DETAILS");

        // These "NULL" strings are what gets saved for any field when choosing a server fails.
        String id = "NULL";
        String file = "NULL";
        String city = "NULL";
        String country = "NULL";
        String image = "NULL";
        String ip = "NULL";
        String active = "NULL";
        String signal = "NULL";
        String premium = "NULL";
        String speed = "NULL";
        String ping = "NULL";
        String score = "NULL";
        String weight = "NULL";
        String rank = "NULL";

        try {
            JSONArray jsonArrayFree = new JSONObject(app_details).getJSONArray("free");
            // Index 5 is the combined server's usual position, and it stays the choice when no
            // entry is marked "false".
            int rankIndex = 5;

            if (vpnAppViewModel.isPremiumUser()) {
                rankIndex = 0;
            } else {
                /* Pick the first server that is not premium */
                for (int i = 0; i < jsonArrayFree.length(); i++) {
                    // For free users the first entry with premium "false" is chosen;
                    // computePremium makes the last server "false", and the combined server is
                    // always "false".
                    if (jsonArrayFree.getJSONObject(i).getString("premium").equalsIgnoreCase("false")) {
                        rankIndex = i;
                        break;
                    }
                }
            }

            // This "rank" holds the chosen index, but the later edit puts the server's own rank,
            // or "NULL", under the same key, and that later value wins.
            getSharedPreferences("connection_data", Context.MODE_PRIVATE)
                    .edit().putString("rank",
                    Integer.toString(rankIndex)).apply();

            // An index beyond the array throws, so every field keeps its "NULL" value and the
            // failure is logged as "WA5".
            JSONObject bobj = jsonArrayFree.getJSONObject(rankIndex);

            ServerEntry obj = new ServerEntry(bobj);
            id = obj.id;
            file = obj.file;
            city = obj.city;
            country = obj.country;
            image = obj.image;
            ip = obj.ip;
            active = obj.active;
            signal = obj.signal;
            premium = obj.premium;
            speed = obj.speed;
            ping = obj.ping;
            score = obj.score;
            weight = obj.weight;
            rank = obj.rank;

        } catch (Exception e) {
            String subfix = "WA5";
            Bundle bundle = new Bundle();
            String device_id = App.deviceId;
            bundle.putString("device_id", device_id);
            bundle.putString("exception", subfix+"-"+e.toString());
            mFirebaseAnalytics.logEvent("app_param_error", bundle);
            rank = "NULL";
        }

        try {
            sPref = getSharedPreferences("connection_data", MODE_PRIVATE);
            SharedPreferences.Editor ed = sPref.edit();
            ed.putString("id", id);
            // The config text is saved Base64 encoded, and the "NULL" fallback is encoded the same
            // way.
            ed.putString("file", Base64.encodeToString(file.getBytes(), Base64.DEFAULT));
            ed.putString("city", city);
            ed.putString("country", country);
            ed.putString("image", image);
            ed.putString("ip", ip);
            ed.putString("active", active);
            ed.putString("signal", signal);
            ed.putString("premium", premium);
            ed.putString("speed", speed);
            ed.putString("ping", ping);
            ed.putString("score", score);
            ed.putString("weight", weight);
            ed.putString("rank", rank);
            ed.apply();
        } catch (Exception e) {
            String subfix = "WA8";
            Bundle bundle = new Bundle();
            String device_id = App.deviceId;
            bundle.putString("device_id", device_id);
            bundle.putString("exception", subfix+"-"+e.toString());
            mFirebaseAnalytics.logEvent("app_param_error", bundle);
        }

        try {
            sPref = getSharedPreferences("app_values", MODE_PRIVATE);
            SharedPreferences.Editor ed2 = sPref.edit();
            // Saves the full details Base64 encoded with the save time in milliseconds; a null
            // app_details throws and is logged as "WA9".
            ed2.putString("app_details", Base64.encodeToString(app_details.getBytes(), Base64.DEFAULT));
            ed2.putLong("last_saved", System.currentTimeMillis());
            ed2.apply();
        } catch (Exception e) {
            String subfix = "WA9";
            Bundle bundle = new Bundle();
            String device_id = App.deviceId;
            bundle.putString("device_id", device_id);
            bundle.putString("exception", subfix+"-"+e.toString());
            mFirebaseAnalytics.logEvent("app_param_error", bundle);
        }

        // When details were loaded, the activity closes with a slide transition; otherwise the
        // interrupted state is shown.
        if (AppState.detailsLoaded) {
            WelcomeActivity.this.finish();
            WelcomeActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
            button_rescan.setVisibility(View.GONE);
        } else {
            welcomeStatus.setText("CONNECTION INTERRUPTED\nCHECK INTERNET STATUS");
            this.animationView.cancelAnimation();
            this.animationView.setAnimation("interrupt.json");
            this.animationView.playAnimation();
            button_rescan.setVisibility(View.VISIBLE);
            error = true;
        }
    }

    /**
     * Stops the loading animation, plays the interrupt one, shows the rescan button and allows
     * leaving with back.
     */
    public void showInterrupted(){
        welcomeStatus.setText("CONNECTION INTERRUPTED\nCHECK INTERNET STATUS");
        this.animationView.cancelAnimation();
        this.animationView.setAnimation("interrupt.json");
        this.animationView.playAnimation();
        button_rescan.setVisibility(View.VISIBLE);
        error = true;
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while loading; it closes the activity only after an error, and clears
        // the flag first.
        if(error) {
            error = false;
            WelcomeActivity.this.finish();
            WelcomeActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);

        //Initializing FIREBASE ANALYTICS
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        this.animationView = findViewById(R.id.animation_view);
        final Typeface roboto_medium = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
        Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        final Typeface roboto_bold = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");

        welcomeStatus = findViewById(R.id.tv_welcome_status);
        welcomeApp = findViewById(R.id.tv_welcome_app);

        button_rescan = findViewById(R.id.button_rescan);
        button_rescan.setVisibility(View.GONE);
        button_rescan.setOnClickListener(new RescanClickListener(this));

        // The application object must be App, since its view model decides premium status in
        // saveConnectionDetails.
        this.vpnAppViewModel = ((App) getApplicationContext()).getVpnAppViewModel();
        //Execute this after resource has been loaded on the screen
        showView(WelcomeActivity.this, R.id.ll_welcome_loading, R.anim.slide_up_800, true);

        //initializing handler and adding a postDelayed code which will be run once the app has successfully loaded
        handler = new Handler();
        // WelcomeDelayTask runs one second after start, on the main thread's handler.
        handler.postDelayed(new WelcomeDelayTask(this), 1000);

        welcomeStatus.setTypeface(roboto_medium);
        welcomeApp.setTypeface(roboto_bold);

        this.animationView.cancelAnimation();
        this.animationView.setAnimation(getLoadingAnimation());
        this.animationView.playAnimation();

        // AppState.detailsLoaded is static, so a process that has already loaded details skips the
        // scan. Without a network, the saved appdetails.json is used instead.
        if(!AppState.detailsLoaded){
            if(ServerEntry.isNetworkAvailable(this)){
                // The server scan starts two seconds after start, one second after
                // WelcomeDelayTask.
                handler.postDelayed(new LoadServersTask(this), 2000);
            }else{
                checkAppDetails();
            }
        }
    }

}
