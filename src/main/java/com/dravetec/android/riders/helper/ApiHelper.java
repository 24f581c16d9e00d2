/*
 * Sends Apache HTTP requests and parses each reply body, read as UTF-8, with Gson into an object
 * or an array. It also builds a client whose connections can be shared between threads.
 */
package com.dravetec.android.riders.helper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

public class ApiHelper {

    /**
     * A client that several threads can use at once: a thread-safe connection manager on the
     * scheme registry and params of a throwaway default client.
     */
    public static DefaultHttpClient createThreadSafeHttpClient() {
        DefaultHttpClient tmpClient = new DefaultHttpClient();
        HttpParams params = tmpClient.getParams();
        // The throwaway client only supplies defaults: its params, and its scheme registry with
        // the usual http and https schemes, are handed to the thread-safe manager.
        return new DefaultHttpClient(new ThreadSafeClientConnManager(params, tmpClient.getConnectionManager().getSchemeRegistry()), params);
    }

    public static JsonObject executeAndParseAsJsonObject(HttpClient client, JsonParser parser, HttpUriRequest request) throws IOException {
        // Gson throws IllegalStateException when the reply is valid JSON but not an object, such
        // as an array.
        return executeAndParse(client, parser, request).getAsJsonObject();
    }

    public static JsonArray executeAndParseAsJsonArray(HttpClient client, JsonParser parser, HttpUriRequest request) throws IOException {
        return executeAndParse(client, parser, request).getAsJsonArray();
    }

    @SuppressWarnings("deprecation")
    private static JsonElement executeAndParse(HttpClient client, JsonParser parser, HttpUriRequest request) throws IOException {
        // The status code is not looked at: an error page with a JSON body parses like any other
        // reply, and a non-JSON body throws from the parser.
        HttpResponse response = client.execute(request);
        return parser.parse(EntityUtils.toString(response.getEntity(), "UTF-8"));
    }
}
