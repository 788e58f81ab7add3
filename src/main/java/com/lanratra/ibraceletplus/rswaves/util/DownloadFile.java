/*
 * Runs one HTTP GET off the main thread with AsyncTask. doInBackground writes the body to path
 * only on status 200 and returns the status as text. onPostExecute then runs on the main thread,
 * logs the result and broadcasts it. Like any AsyncTask, an instance can be executed only once.
 */
package com.lanratra.ibraceletplus.rswaves.util;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.FileOutputStream;

/**
 * Downloads url to path; then, when action is not empty, broadcasts action with "code" = the HTTP
 * status as a string ("200" when the file was saved, "-1" when there was no answer).
 */
public class DownloadFile extends AsyncTask<Void, Void, String> {
    private static final String TAG = "DownloadFile";
    private Context context;
    private String url;
    private String path;
    private String action;

    public DownloadFile(Context context, String url, String path, String action) {
        this.context = context;
        this.url = url;
        this.path = path;
        this.action = action;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
            int code = response.getStatusLine().getStatusCode();
            // Any other status leaves path untouched and still reports its code, such as "404".
            if (code == 200) {
                // try-with-resources closes the stream even when writeTo fails; that failure
                // reaches the outer catch and reports "-1".
                try (FileOutputStream out = new FileOutputStream(path)) {
                    response.getEntity().writeTo(out);
                }
            }
            return String.valueOf(code);
        } catch (Exception e) {
            e.printStackTrace();
            return "-1";
        }
    }

    @Override
    protected void onPostExecute(String code) {
        Log.i(TAG, "download " + url + " -> " + path + " " + code);
        // A null or empty action sends no broadcast, but the result is still logged.
        if (action != null && action.length() != 0) {
            Intent intent = new Intent(action);
            intent.putExtra("code", code);
            // The code travels as a String extra, so receivers must read it with getStringExtra.
            context.sendBroadcast(intent);
        }
    }
}
