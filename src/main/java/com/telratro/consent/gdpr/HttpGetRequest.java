/*
 * Sends one HTTP GET in the background and returns the status code as text, or null on an I/O
 * error. The response body is never read.
 */
package com.telratro.consent.gdpr;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpGetRequest extends AsyncTask<String, Void, String> {

    /** Performs the GET of the given URL and returns the response code, or null when it failed. */
    @Override
    protected String doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            // Only the first URL is used; any further ones are ignored.
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setRequestMethod("GET");
            return String.valueOf(connection.getResponseCode());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
