package com.rennofen.mobile.auth;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * A call to the authentication server at the auth_server_url setting, made off the main thread.
 * It posts form fields, given to execute() as name and value in turn, and answers the lines of
 * plain text that come back, or null when the server can't be reached or refuses the call.
 */
public abstract class ServerCall extends AsyncTask<String, Void, String[]> {
    private static final String TAG = "ServerCall";

    protected final Context context;
    private final String path;

    protected ServerCall(Context context, String path) {
        this.context = context;
        this.path = path;
    }

    @Override
    protected String[] doInBackground(String... fields) {
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i + 1 < fields.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(URLEncoder.encode(fields[i], "UTF-8"))
                        .append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
            }
            URL url = new URL(context.getString(R.string.auth_server_url) + "/" + path);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setHostnameVerifier(new TrionHostnameVerifier());
            }
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();

            List<String> lines = new ArrayList<String>();
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                lines.add(line);
            }
            in.close();
            return lines.toArray(new String[lines.size()]);
        } catch (IOException e) {
            Log.e(TAG, "call to " + path + " failed", e);
            return null;
        }
    }
}
