/*
 * Sends a JSON body by POST from AsyncTask's background thread and delivers the reply text to a
 * ResponseListener on the main thread. Any I/O failure, including an error status, reaches the
 * listener as null. Each request needs its own task, started with execute.
 */
package com.pridevio.cmr_schools.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.pridevio.cmr_schools.interfaces.ResponseListener;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Posts a JSON object to a URL off the main thread and hands the answer's body to the listener.
public class JsonRequestTask extends AsyncTask<Void, Void, String> {

    private final JSONObject body;
    private final String url;
    private final ResponseListener listener;

    public JsonRequestTask(Context context, JSONObject body, String url, ResponseListener listener) {
        this.body = body;
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            // openConnection does not connect yet; the connection is made when the output stream
            // is opened below.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            // getInputStream() throws for an error status too
            StringBuilder answer = new StringBuilder();
            // readLine strips line breaks, so each line gets '\n' appended again; for example, a
            // reply of {} arrives as "{}\n".
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    answer.append(line).append('\n');
                }
            }
            return answer.toString();
        } catch (IOException e) {
            e.printStackTrace();
            // null is the only failure signal listeners get, whether the host was unreachable or
            // answered with an error status.
            return null;
        }
    }

    @Override
    protected void onPostExecute(String output) {
        // onPostExecute runs on the main thread, so the listener may update views directly.
        listener.onResponse(output);
    }
}
