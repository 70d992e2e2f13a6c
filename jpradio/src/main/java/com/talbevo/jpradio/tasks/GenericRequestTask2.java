package com.talbevo.jpradio.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.talbevo.jpradio.API2;
import com.talbevo.jpradio.R;
import com.talbevo.jpradio.RadioActivityRecyclerView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Fetches one answer of the weather server for the "city" pref (or takes the cached answer given
 * with the "cachedResponse" argument), then lets the subclass parse it and reports the result.
 */
public abstract class GenericRequestTask2 extends AsyncTask<String, String, TaskOutput> {
    private static final String TAG = "GenericRequestTask2";
    protected Context context;
    /**
     * Number of requests of this task still running.
     */
    protected int loading = 0;

    public GenericRequestTask2(Context context, RadioActivityRecyclerView activity) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        loading++;
    }

    @Override
    protected TaskOutput doInBackground(String... params) {
        TaskOutput output = new TaskOutput();
        if (params != null && params.length > 1 && "cachedResponse".equals(params[0])) {
            output.response = params[1];
            output.cached = true;
        } else {
            try {
                output.response = fetch();
            } catch (IOException e) {
                Log.e(TAG, "weather request failed", e);
            }
        }
        return output;
    }

    /**
     * The server's answer; a 404 answer ("cod":"404") is read from the error stream so that
     * parseResponse sees it.
     */
    private String fetch() throws IOException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String city = prefs.getString("city", "Tokyo");
        URL url = new URL(API2.SERVER + "/" + getAPIName() + "?q=" + URLEncoder.encode(city, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            int code = connection.getResponseCode();
            InputStream in;
            if (code == HttpURLConnection.HTTP_OK) {
                in = connection.getInputStream();
            } else if (code == HttpURLConnection.HTTP_NOT_FOUND && connection.getErrorStream() != null) {
                in = connection.getErrorStream();
            } else {
                throw new IOException("HTTP " + code);
            }
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            reader.close();
            return sb.toString();
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(TaskOutput output) {
        loading--;
        handleTaskOutput(output);
    }

    /**
     * Parses the answer here, on the main thread, because the parsers fill fields that the UI reads.
     */
    protected void handleTaskOutput(TaskOutput output) {
        if (output.response == null) {
            Toast.makeText(context, R.string.msg_connection_problem, Toast.LENGTH_LONG).show();
            return;
        }
        switch (parseResponse(output.response)) {
            case OK:
                if (!output.cached) {
                    RadioActivityRecyclerView.saveLastUpdateTime(PreferenceManager.getDefaultSharedPreferences(context));
                }
                updateMainUI();
                break;
            case CITY_NOT_FOUND:
                Toast.makeText(context, R.string.msg_city_not_found, Toast.LENGTH_LONG).show();
                break;
            case JSON_EXCEPTION:
                Toast.makeText(context, R.string.msg_err_parsing_json, Toast.LENGTH_LONG).show();
                break;
        }
    }

    protected abstract ParseResult parseResponse(String response);

    protected abstract String getAPIName();

    protected abstract void updateMainUI();
}
