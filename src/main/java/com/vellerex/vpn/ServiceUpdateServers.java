/*
 * Runs as a started Android service that builds the app's VPN server list and saves one server's
 * connection data. onStartCommand records the instance, runs fetchTemplate on a background task
 * and arms a two-minute timeout, and prepareTemplate sets up jsonData before calling
 * fetchVpnGateList. processCSV merges the template's "free" servers with up to 200 lines of CSV
 * text, scores them with applyWeights, sorts them and passes them to rankServers, which sets
 * signal, premium and rank, inserts one combined entry and lets processCSV write appdetails.json.
 * startFromCache and saveConnectionData read the saved JSON back, store one chosen server in
 * shared preferences and stop the service. The country lists and serverList are shared fields that
 * are cleared at the start of each pass that uses them.
 */
package com.vellerex.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Base64;
import android.widget.RemoteViews;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;

import app.drawable.AppState;
import app.vpn.core.CacheLoadedTask;
import app.vpn.core.DownloadFailureListener;
import app.vpn.core.DownloadSuccessListener;
import app.vpn.core.ImportedConfig;
import app.drawable.ServerEntry;
import app.vpn.core.ServersProcessedTask;
import app.vpn.core.TemplateErrorListener;
import app.vpn.core.TemplateFinishedListener;
import app.vpn.core.TemplateListener;
import app.vpn.core.UpdateTimeoutTask;
import app.vpn.core.UploadFailureListener;
import app.vpn.core.UploadSuccessListener;
import app.vpn.core.VpnGateErrorListener;
import app.vpn.core.VpnGateFinishedListener;
import app.vpn.core.VpnGateListener;
import app.vpn.core.account.PremiumManager;
import common.network.request.util.RequestQueueProvider;

import de.siegmar.fastcsv.reader.CsvContainer;
import de.siegmar.fastcsv.reader.CsvReader;
import de.siegmar.fastcsv.reader.CsvRow;
import de.siegmar.fastcsv.writer.CsvWriter;

import de.blinkt.openvpn.core.App;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceUpdateServers extends Service {

    /**
     * Set in onStartCommand; fetchTemplate, processCSV, startFromCache and fetchVpnGateList use it
     * as their Context, so a start command must have run before them.
     */
    public static ServiceUpdateServers instance;
    /**
     * Reassigned by saveConnectionData to each preferences file it writes.
     */
    public SharedPreferences prefs;
    
    /**
     * Obtained from the application in onStartCommand; saveConnectionData asks it isPremium to
     * choose which server to store.
     */
    public PremiumManager premiumManager;

    /**
     * Largest ping, score and speed seen, used as divisors in serverWeight. They start at 1 so no
     * division sees zero; processCSV only raises maxPing and maxSpeed, while maxScore is reset to
     * the first CSV row's score on each run.
     */
    public float maxPing = 1;
    public float maxScore = 1;
    public float maxSpeed = 1;

    /**
     * Both lists store country codes with an "@" suffix. premiumCheck uses countriesUsed and
     * serverWeight uses weightCountriesUsed, and each is cleared before its pass.
     */
    public List<String> countriesUsed = new ArrayList<>();
    public List<String> weightCountriesUsed = new ArrayList<>();

    /**
     * Set by processCSV to the CSV rows plus template servers and lowered once per failed row,
     * then reset to the list size plus one; rankServers lowers it if building the combined entry
     * throws.
     */
    public int serverCount = 0;
    public String pendingMessage;
    /**
     * A Handler built without a Looper argument binds to the thread that creates it;
     * onStartCommand replaces it on each start.
     */
    public Handler handler = new Handler();
    /**
     * Posted two minutes after each start; shutdown, startFromCache and saveConnectionData remove
     * it when they stop the service.
     */
    public Runnable timeoutRunnable = new UpdateTimeoutTask(this);


    /**
     * Returning null means clients cannot bind; the service runs only through start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }


    /**
     * Decides the premium flag for a sorted position, as text. The last position is "false" and
     * positions 0 to 4 are "true". Past that, a country's first appearance is "true", and a repeat
     * is "true" only past position 7 when the position divides by 2 or 3. With 12 servers and a
     * repeated country, position 5 gives "false", 8 and 9 give "true", and 11 gives "false" as the
     * last.
     */
    public final String premiumCheck(int index, String country, int listsize) {

        if (index == listsize - 1) {
            return "false";
        } else {
            if (index <= 4) {
                // The first five positions still record their country, so a later server from the
                // same country counts as a repeat.
                if (!countriesUsed.contains(country + "@")) countriesUsed.add(country + "@");
                return "true";
            } else {
                if (!countriesUsed.contains(country + "@")) {
                    countriesUsed.add(country + "@");
                    return "true";
                } else if (index > 7 && (index % 2 == 0 || index % 3 == 0)) {
                    return "true";
                } else return "false";
            }
        }
    }


    /**
     * Scores one server from speed, ping and score relative to the current maxima, plus 100 the
     * first time its country is seen since weightCountriesUsed was cleared. With speed 50 of max
     * 100, ping 20 of max 200, score 300 of max 600 and a new country: 50 + 90 + 100 + 100 = 340.
     * The float sum is truncated and returned as text.
     */
    public final String serverWeight(long speed, long ping, long score, String country) {

        // A -1 marks a field that failed to parse in processCSV; it is scored as 1.
        if (speed == -1) speed = 1;
        if (ping == -1) ping = 1;
        if (score == -1) score = 1;
        float uniquePoint = 0;

        if (!weightCountriesUsed.contains(country + "@")) {
            weightCountriesUsed.add(country + "@");
            uniquePoint = 100;
        }

        float speedPoint = (speed * 100F) / maxSpeed;
        // Lower ping scores higher; a ping equal to maxPing gives 0 here.
        float pingPoint = 100 - ((ping * 100F) / maxPing);
        // Score counts double: a server at maxScore earns 200 here against 100 for top speed.
        float scorePoint = (score * 200F) / maxScore;

        float finalWeight = (scorePoint + (pingPoint + speedPoint) + uniquePoint);

        return Long.toString((long) finalWeight);
    }


    /**
     * Runs fetchTemplate off the main thread; any Throwable it raises is swallowed, so a failure
     * there reaches no caller.
     */
    public class FetchTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... params) {
            try {
                fetchTemplate();
                
            } catch (Throwable t) {

            }
            return null;
        }
    }

    /**
     * Template JSON text; prepareTemplate fills or edits it, and processCSV parses it and takes
     * its optional "free" array as the first servers.
     */
    public String jsonData = "";
    public void fetchTemplate(){
        // Clearing the shared queue's cache forces a fresh download instead of a cached response.
        RequestQueue queue = RequestQueueProvider.obtain(instance);
        queue.getCache().clear();

        queue.add(new StringRequest(Request.Method.GET,
              "https://raw.githubusercontent.com/sample-dev/sample-repo/master/filedetailsTemplate.json",
              new TemplateListener(this),
              new TemplateErrorListener(this)
        ));

        queue.addRequestFinishedListener(new TemplateFinishedListener(this));
    }



    /**
     * Stores the text as UTF-8 bytes at vpn/vpncsv.csv in the default Firebase Storage bucket,
     * replacing any object there; the method returns at once and the outcome reaches only the two
     * listeners.
     */
    public void uploadCSV(String body){

        UploadTask task = FirebaseStorage.getInstance().getReference().child("vpn/vpncsv.csv").putBytes(body.getBytes(StandardCharsets.UTF_8));
        
        task.addOnSuccessListener(new UploadSuccessListener(this));
        task.addOnFailureListener(new UploadFailureListener(this));

    }



    // Masks the address by overwriting fixed digit positions; falls back to replacing the last octet.
    public final String maskIp(String input){
        try{
            StringBuilder ip = new StringBuilder(input);
            ip.setCharAt(ip.lastIndexOf(".") + 1, '2');
            ip.setCharAt(ip.indexOf(".") + 1, '5');
            ip.setCharAt(ip.length() - 1, '9');
            return ip.toString();
        }catch(Exception e){
            return input.substring(0, input.lastIndexOf(".") + 1) + "9";
        }
    }


    /**
     * Entries built in processCSV; applyWeights and rankServers write weight, signal, premium and
     * rank back into them, and buildCombinedServer reads their fields.
     */
    public List<ServerEntry> serverList = new ArrayList<>();
    /**
     * Rebuilds serverList and appdetails.json from jsonData and the CSV text. Template servers
     * come first, then CSV rows, each also appended as a JSONObject to the "free" array; weights
     * are set, the list is sorted, ranks applied, and the ranked array replaces "free" in the
     * saved file. ServersProcessedTask runs at the end of every normal return, including when the
     * CSV copy cannot be read, in which case nothing is saved.
     */
    public void processCSV(String csv){
        

        if(countriesUsed != null) countriesUsed.clear();
        if(serverList != null) serverList.clear();

        // The CSV copy lives in a srv folder under the app's private files directory.
        File storeDir = new File(instance.getFilesDir(), "srv");
        if (!storeDir.exists()) storeDir.mkdir();


        try{
            JSONObject baseJSON = new JSONObject(jsonData);
            
            JSONArray freeServers = null;
            int freeCount = 0;
            
            try{
                // getJSONArray throws when the key is missing, so a template without "free" starts
                // from an empty array.
                freeServers = baseJSON.getJSONArray("free");
            }catch(JSONException ep){}
            
            if(freeServers != null){
                for(int i = 0; i < freeServers.length(); i ++){
                    try{
                        ServerEntry entry = new ServerEntry(freeServers.getJSONObject(i));
                        serverList.add(entry);
                        // Counts only entries that built, for serverCount below.
                        freeCount++;
                    }catch(Exception ex){}
                }
            }else{
                freeServers = new JSONArray();
            }


            File csvFile = new File(storeDir, "serverdetails.csv");
            // Deleted first because the writer below opens the file in append mode.
            if (csvFile.exists()) csvFile.delete();

            try {
                CsvWriter csvWriter = new CsvWriter();
                List<String[]> allLines = new ArrayList<>();
                
                // Only text after the first *vpn_servers marker is used; without the marker
                // parts[1] throws, this block is skipped, no file is written and the read below
                // fails.
                String[] parts = csv.split("\\*vpn_servers");
                String[] lines = parts[1].split("\n");
                
                int upper = lines.length;
                // At most 200 lines are examined, counting blank or dropped ones.
                if(lines.length > 200) upper = 200;
                
                for (int index = 0; index < upper; index++) {
                    String[] line = lines[index].split(",");
                    // Lines with fewer than two comma-separated fields, such as blank ones, are
                    // dropped.
                    if (line != null && line.length > 1) allLines.add(line);
                }
                
                try {
                    csvWriter.write(new FileWriter(csvFile, true), allLines);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                // Malformed server lists are skipped
            }
            
            CsvReader reader = new CsvReader();
            CsvContainer table;
            try {
                // The first written line is taken as the header, so fields below are looked up by
                // its column names.
                reader.setContainsHeader(true);
                table = reader.read(new FileReader(csvFile));
            } catch (IOException e) {
                e.printStackTrace();
                (new ServersProcessedTask(this)).run();
                return;
            }
            

            try {
                // Provisional count, replaced after sorting.
                serverCount = table.getRowCount() + freeCount;
                for (int index = 0; index < table.getRowCount(); index++) {
                    
                    CsvRow csvRow = table.getRow(index);
                    
                    // Resets maxScore to the first row's score each run; a non-numeric score here
                    // ends the loop through the outer catch.
                    if(index == 0) maxScore = Long.parseLong(csvRow.getField("Score"));
                    
                    JSONObject jsonObject = new JSONObject();
                    try{
                    // The id is this object's position in the "free" array. applyWeights and
                    // rankServers look objects up by it.
                    jsonObject.put("id", Integer.toString(freeServers.length()));

                    try{
                    // The column name ends in "\r" because lines were split on "\n" alone, so a
                    // CRLF-ended header keeps the carriage return in its last name.
                    byte[] config = Base64.decode(csvRow.getField("OpenVPN_ConfigData_Base64\r"), Base64.DEFAULT);
                    jsonObject.put("file", new String(config, StandardCharsets.UTF_8));
                    }catch(Exception ed){
                        ed.printStackTrace();
                    }
                    
                    long speed = -1;
                    String countryShort = csvRow.getField("CountryShort");

                    jsonObject.put("city", csvRow.getField("CountryLong"));
                    jsonObject.put("country", csvRow.getField("CountryLong"));    
                    jsonObject.put("image", countryShort);
                    
                    // For KR the city text is replaced with a full name; other rows keep
                    // CountryLong as the city.
                    if(countryShort.equalsIgnoreCase("KR")) jsonObject.put("city", "Republic of Korea");
                    
                    jsonObject.put("ip", csvRow.getField("IP"));
                    jsonObject.put("active", "true");
                    
                    // Each parse either stores the value and raises its maximum, or leaves -1 in
                    // place.
                    try{ speed = Long.parseLong(csvRow.getField("Speed")); if(speed > (long) maxSpeed) maxSpeed = speed;}catch(NumberFormatException n){}

                    long ping = -1;
                    long score = -1;

                    try{ ping = Long.parseLong(csvRow.getField("Ping")); if(ping > (long) maxPing) maxPing = ping;}catch(NumberFormatException n){}
                    
                    try{ score = Long.parseLong(csvRow.getField("Score")); if(score > (long) maxScore) maxScore = score;}catch(NumberFormatException n){}

                    jsonObject.put("speed", Long.toString(speed));
                    jsonObject.put("ping", Long.toString(ping));
                    jsonObject.put("score", Long.toString(score));
                    // weight, rank, signal and premium are defaults that applyWeights and
                    // rankServers overwrite.
                    jsonObject.put("weight", "-1");
                    jsonObject.put("rank", "-1");
                    jsonObject.put("signal", "a");
                    jsonObject.put("premium", "false");
                    
                    ServerEntry entry = new ServerEntry(jsonObject);
                    serverList.add(entry);
                    }catch(Exception ed){ serverCount--; }
                    

                    // Appended even when building the entry failed, so every id still matches its
                    // object's position in the array.
                    freeServers.put(jsonObject);
                }
            } catch (Exception e) {

            }

            // Weights are computed before sorting, so the first-country bonus goes to the first
            // server of each country in template-then-CSV order.
            freeServers = applyWeights(freeServers);
            Collections.sort(serverList, ServerEntry.COMPARATOR);
            // One more than the list, for the combined entry rankServers adds after the fifth
            // server.
            serverCount = serverList.size()+1;
            // The returned array is in sorted order, while each object keeps its original id.
            freeServers = rankServers(freeServers);
            
            //Write file
            try {
                baseJSON.put("free", freeServers);

                // Saved with writeFile, which replaces any earlier appdetails.json in private
                // storage.
                writeFile(instance, "appdetails.json", baseJSON.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }catch(JSONException ex){
                ex.printStackTrace();
        }
        
        (new ServersProcessedTask(this)).run();
    }

        
    // Apply weight to all servers
    public final JSONArray applyWeights(JSONArray servers){
        
        // Clearing the list restarts the first-country bonus for this pass.
        if(weightCountriesUsed != null && !weightCountriesUsed.isEmpty()) weightCountriesUsed.clear();
        
        // Filled by position: JSONArray.put with an index pads any gap with null, so each object
        // stays at its id.
        JSONArray weightedServers = new JSONArray();
        try{
        if (serverList != null && serverList.size() > 0) {
                
                for(int i = 0; i < serverList.size(); i ++){
                    
                    ServerEntry entry = serverList.get(i);

                    String weight = serverWeight(Long.parseLong(entry.speed), Long.parseLong(entry.ping), Long.parseLong(entry.score), entry.image);
                    entry.weight = weight;

                    //Set weight in array
                    try {
                        // The object is found by the entry's id, which processCSV made equal to
                        // its position in servers.
                        JSONObject server = servers.getJSONObject(Integer.parseInt(entry.id));
                        server.put("weight", weight);
                        weightedServers.put(Integer.parseInt(entry.id), server);
                    } catch (JSONException ex) {ex.printStackTrace(); }
                }
           }
        }catch(Exception ex){}
        
           // If nothing was weighted, such as with an empty serverList, the input array is
           // returned unchanged.
           if(weightedServers.length() == 0) return servers;
        return weightedServers;
    }
    
    /**
     * Walks serverList in sorted order, sets each entry's signal, premium and rank on both the
     * entry and its JSON object, and collects the objects into a new array in that order. After
     * the fifth entry it adds one combined entry with rank 5, and positions from 5 on get rank
     * i+1, so ranks run 0 to 4, then 5 for the combined entry, then 6 onward. Returns the input if
     * nothing was collected.
     */
    public final JSONArray rankServers(JSONArray servers){
        
        JSONArray rankedServers = new JSONArray();
        
        try{
            
        // Clearing here makes premiumCheck's first-country test count only this pass.
        if(countriesUsed != null && !countriesUsed.isEmpty()) countriesUsed.clear();
        
        if (serverList != null && serverList.size() > 0) {
              for(int i = 0; i < serverList.size(); i ++){
                    
                    ServerEntry entry = serverList.get(i);
                    
                    String signal = "a";
                    long pingPoint = Long.parseLong(entry.ping);
                    
                    // Signal bands by ping: up to 50 is a, 51 to 100 b, 101 to 150 c, 151 to 250
                    // d, above that e; an unparsed ping of -1 falls in a.
                    if(pingPoint <= 50) signal = "a";
                    else if (pingPoint > 50 && pingPoint <= 100) signal = "b";
                    else if (pingPoint > 100 && pingPoint <= 150) signal = "c";
                    else if (pingPoint > 150 && pingPoint <= 250) signal = "d";
                    else signal = "e";

                    
                    // Uses the sorted index, so the first five positions are premium unless one of
                    // them is the last.
                    String premium = premiumCheck(i, entry.image, serverList.size());
                    String rank = Integer.toString(i);
                    
                    
                    if(i > 4){
                        rank = Integer.toString(i+1);
                    }
                    
                    entry.signal = signal;
                    entry.premium = premium;
                    entry.rank = rank;

                    //Set rank, signal and premium in array
                    try {
                        // A lookup failure skips this entry, and at position 4 the combined entry
                        // with it.
                        JSONObject server = servers.getJSONObject(Integer.parseInt(entry.id));
                        
                        server.put("rank", rank);
                        server.put("signal", signal);
                        server.put("premium", premium);
                        
                        rankedServers.put(server);
                        
                        // Reached only when the list has at least five entries.
                        if(i == 4){
                            
                            try{
                            
                                JSONObject combineServer;
                                
                            // The averaged pair is the fifth and sixth servers, or the fourth and
                            // fifth when the list has exactly five.
                            if(i+1 < serverList.size()){
                                 combineServer = buildCombinedServer(serverList.get(0), entry, serverList.get(i+1));
                            }else{
                                 combineServer = buildCombinedServer(serverList.get(0), serverList.get(i -1), entry);
                            }
                            
                            if(combineServer != null)
                                rankedServers.put(combineServer);
                                
                            }catch(Exception ex){
                                // An exception here lowers the count processCSV set; a null result
                                // from buildCombinedServer is just skipped.
                                serverCount--;
                            }
                            
                            // Insert the combined server right after the fifth entry
                            
                        }
                        
                    } catch (JSONException ex) { }
             }
           }
        }catch(Exception ex){}
        
           if(rankedServers.length() == 0) return servers;
        return rankedServers;
    }
    
    
    /**
     * Connection file and location come from server0, and the shown ip goes through maskIp.
     * Speed, ping, score and weight are integer averages of server1 and server2, so 300 and 201
     * give 250. Returns null if any value fails to parse, and the caller then skips it.
     */
    public final JSONObject buildCombinedServer(ServerEntry server0, ServerEntry server1, ServerEntry server2){
        JSONObject newServer = new JSONObject();
        
            try {
            
            // Id and rank 5 match the slot right after the fifth server, where rankServers places
            // this object.
            newServer.put("id", String.valueOf(5));
            newServer.put("file", server0.file);
            newServer.put("city", server0.city);
            newServer.put("country", server0.country);
            newServer.put("image", server0.image);
            newServer.put("active", server0.active);
            newServer.put("ip", maskIp(server0.ip));
            newServer.put("speed", Long.toString((Long.parseLong(server1.speed) + Long.parseLong(server2.speed)) / 2));
            newServer.put("ping", Long.toString((Long.parseLong(server1.ping) + Long.parseLong(server2.ping)) / 2));
            newServer.put("score", Long.toString((Long.parseLong(server1.score) + Long.parseLong(server2.score)) / 2));
            newServer.put("weight", Long.toString((Long.parseLong(server1.weight) + Long.parseLong(server2.weight)) / 2));
            newServer.put("rank", String.valueOf(5));
            // Signal and active come from server0 like the location, not from the averaged pair.
            newServer.put("signal", server0.signal);
            newServer.put("premium", "false");
            
        } catch (Exception ex) { 
            return null;
        }
        
        return newServer;
    }

    /**
     * Fetches vpn/vpncsv.csv, the object uploadCSV writes, into memory with a 3 MB cap; Firebase
     * fails the task when the object is larger, and results reach only the two listeners.
     */
    public void downloadCSV(){

        long MEGABYTE = 1024 * 1024;
        FirebaseStorage.getInstance().getReference().child("vpn/vpncsv.csv").getBytes(MEGABYTE * 3).addOnSuccessListener(new DownloadSuccessListener(this))
                .addOnFailureListener(new DownloadFailureListener(this));

    }


    /**
     * Writes text to a private app file, replacing its contents, using the platform default
     * charset; returns false on an IOException and true otherwise.
     */
    public static boolean writeFile(Context context, String key, String data) {
        try {
            FileOutputStream fos = context.openFileOutput(key, Context.MODE_PRIVATE);
            OutputStreamWriter writer = new OutputStreamWriter(fos);
            writer.write(data);
            writer.close();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Returns the file's lines joined with no separator, or an empty string when the file is
     * missing or unreadable; startFromCache treats that empty string as no cache.
     */
    public static String readFile(Context context, String key) {

        String data = "";
        try {
            InputStream in = context.openFileInput(key);

            if (in != null) {
                InputStreamReader stream = new InputStreamReader(in);
                BufferedReader bReader = new BufferedReader(stream);
                StringBuilder builder = new StringBuilder();
                String line;

                while ((line = bReader.readLine()) != null) {
                    builder.append(line);
                }

                in.close();
                data = builder.toString();
            }

        } catch (IOException e) {
        }
        return data;
    }
    
    /**
     * Reads a bundled asset whole as UTF-8, sizing the buffer from available(); returns null on an
     * IOException.
     */
    public static String readAsset(Context ct, String filename) {
        String ret = null;

        try {
            InputStream is = ct.getAssets().open(filename);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);
            is.close();
            ret = new String(buffer, "UTF-8");

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return ret;
    }


    /**
     * Cached server JSON loaded by startFromCache and read by saveConnectionData.
     */
    public String appdetailsJson;
    /**
     * Loads appdetails.json and records in AppState whether it had content. With content,
     * CacheLoadedTask runs; without it, the service stops and its timeout is removed.
     */
    public void startFromCache() {

        String filecontent = readFile(instance, "appdetails.json");
        boolean success = false;
        if (!filecontent.isEmpty()) {
            appdetailsJson = filecontent;
            success = true;
        }
        
        AppState.cacheAvailable = success;
        
        if (AppState.cacheAvailable) (new CacheLoadedTask(this)).run();
        else {
            stopSelf();
            handler.removeCallbacks(timeoutRunnable);
        }
    }



    /**
     * Picks one server from the cached "free" array, stores its fields in connection_data, stores
     * the whole JSON in app_values and stops the service. Premium users get position 0; others get
     * the first server whose premium is "false". Position 5 remains when no such server exists or
     * when parsing fails for a non-premium user.
     */
    public void saveConnectionData() {

        int latestServer = 5;
        JSONArray serverList = null;

        try {
            
                JSONObject main = new JSONObject(appdetailsJson);
                serverList = main.getJSONArray("free");
                
                if(!premiumManager.isPremium()){
                    for (int i = 0; i < serverList.length(); i++) {
                        JSONObject server = serverList.getJSONObject(i);
                        String premium = server.getString("premium");
                        if (premium.equalsIgnoreCase("false")) {
                            latestServer = i;
                            break;
                        }
                    }
                 } else {
                    latestServer = 0;
                 }
        } catch (Exception ex) {
            if(premiumManager.isPremium()) latestServer = 0;
        }

        // These stay "NULL" when no server could be read, and those texts are what gets stored.
        String id = "NULL", file = "NULL", city = "NULL", country = "NULL", image = "NULL";
        String ip = "NULL", active = "NULL", signal = "NULL", premium = "NULL", speed = "NULL", ping = "NULL";
        String score = "NULL", weight = "NULL", rank = "NULL";
            
        if (serverList != null) {
                    
            try {
            SharedPreferences pref = getSharedPreferences("connection_data", Context.MODE_PRIVATE);
            // This rank is written again below with the entry's own rank.
            pref.edit().putString("rank", Integer.toString(latestServer)).apply();
                
            JSONObject entrydata = serverList.getJSONObject(latestServer);

            ServerEntry entry = new ServerEntry(entrydata);

            id = entry.id;
            file = entry.file;
            city = entry.city;
            country = entry.country;
            image = entry.image;
            ip = entry.ip;
            active = entry.active;
            signal = entry.signal;
            premium = entry.premium;
            speed = entry.speed;
            ping = entry.ping;
            score = entry.score;
            weight = entry.weight;
            rank = entry.rank;
            
            } catch (Exception nb) { }
        }

        try {
            prefs = getSharedPreferences("connection_data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putString("id", id);
            // The config text is stored Base64-encoded; Base64.DEFAULT inserts line breaks into
            // the result.
            editor.putString("file", Base64.encodeToString(file.getBytes(), Base64.DEFAULT));
            editor.putString("city", city);
            editor.putString("country", country);
            editor.putString("image", image);
            editor.putString("ip", ip);
            editor.putString("active", active);
            editor.putString("signal", signal);
            editor.putString("premium", premium);
            editor.putString("speed", speed);
            editor.putString("ping", ping);
            editor.putString("score", score);
            editor.putString("weight", weight);
            editor.putString("rank", rank);
            editor.apply();

        } catch (Exception nb) {}
        
        try{
            prefs = getSharedPreferences("app_values", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
              
            // The whole JSON is kept only when rank parses as a non-negative number; "NULL" throws
            // here and nothing in app_values is written. OutOfMemoryError is caught too, since the
            // whole JSON is encoded in memory.
            if(Integer.valueOf(rank) >= 0){
                editor.putString("app_details", Base64.encodeToString(appdetailsJson.getBytes(), Base64.DEFAULT));
                editor.putLong("last_saved", System.currentTimeMillis());
            }
                  
            editor.apply();
        } catch (Exception | OutOfMemoryError nb) {
        }
        
        // Stopping here ends the run onStartCommand began; the timeout is then removed from the
        // current handler.
        stopSelf();
        handler.removeCallbacks(timeoutRunnable);
    }

    /**
     * From Android 8.0 on, the service is put in the foreground with an ongoing notification on a
     * low-importance channel named after the package, created once if missing; below that version
     * nothing is posted.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            int icon = R.drawable.ic_notification_icon;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                Intent notificationIntent = new Intent(this, MainActivity.class);
                PendingIntent.getActivity(this, 0, notificationIntent, 0);

                NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

                if(notificationManager.getNotificationChannel(getPackageName()) == null){
                     
                        NotificationChannel channel = new NotificationChannel(getPackageName(),
                                getString(R.string.app_name),
                                NotificationManager.IMPORTANCE_LOW);
                        channel.setDescription(getString(R.string.app_name));
                        notificationManager.createNotificationChannel(channel);
                    
                }
            }

            Notification status = null;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                RemoteViews views = new RemoteViews(getPackageName(), R.layout.notification_view);
            Notification.Builder builder = new Notification.Builder(getApplicationContext(), getPackageName());
            builder.setCustomContentView(views);
            builder.setSmallIcon(icon);
            builder.setOngoing(true);
            builder.setChannelId(getPackageName());
            status = builder.build();
            }

            // onDestroy's stopForeground(true) takes this notification away again.
            startForeground(232, status);
        }
    }

    @Override
    public void onDestroy() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            stopForeground(true);
        }
        super.onDestroy();
    }

    /**
     * Each start sets the instance and premium manager, runs fetchTemplate on a background task
     * and arms a 120-second timeout. START_STICKY lets the system recreate the service after
     * killing it, which calls this method again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        instance = this;
        premiumManager = ((App) instance.getApplication()).getPremiumManager();
        
        // An earlier start's timeout is removed; the one below is posted on this new handler.
        // shutdown and saveConnectionData remove it from the current handler.
        handler.removeCallbacks(timeoutRunnable);
        handler = new Handler();
        
        // A failure to start the task is ignored; the timeout below is still posted.
        try{ (new FetchTask()).execute(); }catch(Throwable ft){}
        
        handler.postDelayed(timeoutRunnable, 1000 * 120);


        return START_STICKY;
    }
    
    /**
     * Stops the service and removes the pending timeout from the current handler.
     */
    public void shutdown(){
        stopSelf();
        handler.removeCallbacks(timeoutRunnable);
    }


    // Fills the template with an imported config when one is present, otherwise
    // falls back to the bundled asset, then requests the VPN Gate list.
    public void prepareTemplate() {
        try {
            String config = ImportedConfig.ovpnConfig;
            // An imported config counts only if it is over 10 characters and contains "remote ".
            // The host is the text after the first "remote " up to the next space, so "remote
            // host1 443" gives host1.
            if (config != null && config.length() > 10 && config.contains("remote ")) {
                String remoteHost = config.split("remote ")[1].split(" ")[0];
                // Edits jsonData in place, so the template text must already be there; the
                // template's fixed address text is swapped for the host.
                jsonData = jsonData.replace("203.0.113.13", remoteHost);
                // The config text is escaped as the content of a JSON string.
                String quoted = JSONObject.quote(config);
                // quote wraps the text in double quotes; substring drops them so the escaped text
                // fits inside the template's own quotes.
                jsonData = jsonData.replace("base64_encoded_ovpnfile", quoted.substring(1, quoted.length() - 1));
                // Emptied so the import is used once; a later call fails the length test and loads
                // the asset.
                ImportedConfig.ovpnConfig = "";
            } else {
                jsonData = readAsset(this, "appdetails.json");
            }
        } catch (Exception e) {
            jsonData = readAsset(this, "appdetails.json");
        }
        fetchVpnGateList();
    }


    /**
     * Requests the public VPN Gate server list with the queue cache cleared first; the response
     * goes to listeners built with this service.
     */
    public void fetchVpnGateList(){
        RequestQueue queue = RequestQueueProvider.obtain(instance);
        queue.getCache().clear();
        
        queue.add(new StringRequest(Request.Method.GET,
              "https://www.vpngate.net/api/iphone/",
              new VpnGateListener(this),
              new VpnGateErrorListener(this)
        ));

        queue.addRequestFinishedListener(new VpnGateFinishedListener(this));
    }

}
