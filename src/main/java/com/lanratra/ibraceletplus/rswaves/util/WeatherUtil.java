/*
 * Fetches a forecast with Volley. setAPI_KEY and setOnWeatherListener must be called before
 * getWeatherSpecial; without a listener, the callbacks throw NullPointerException.
 * getWeatherSpecial puts the key and the position into the query and queues a GET. The answer's
 * body.list array becomes one Weather per entry, passed to getCurrentWeather. A network error or a
 * missing field goes to getWeatherError instead, so only one listener method runs for each
 * request.
 */
package com.lanratra.ibraceletplus.rswaves.util;

import android.content.Context;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.sxr.sdk.ble.keepfit.aidl.Weather;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Asks the vendor's weather service for the forecast at a position, with the weather key that the
 * GPS upload returned; answers one Weather per day through the listener, on the main thread.
 */
public class WeatherUtil {
    private RequestQueue requestQueue;
    /**
     * Stays empty until setAPI_KEY is called; a request made before then sends an empty key.
     */
    private String API_KEY = "";
    private OnWeatherListener onWeatherListener;

    public WeatherUtil(Context context) {
        // Volley.newRequestQueue starts its own worker threads, and one queue serves every request
        // of this instance.
        requestQueue = Volley.newRequestQueue(context);
    }

    public void setAPI_KEY(String key) {
        API_KEY = key;
    }

    public void setOnWeatherListener(OnWeatherListener listener) {
        onWeatherListener = listener;
    }

    public void getWeatherSpecial(double latitude, double longitude) {
        String url = "http://api.vendor.example:8081/ronaldo-weather?key=" + API_KEY
                + "&lat=" + latitude + "&lon=" + longitude;
        requestQueue.add(new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ArrayList<Weather> lWeather = new ArrayList<>();
                try {
                    // The expected shape is body.list, an array of objects with time, weather,
                    // temp, temp_min and temp_max. An empty array passes an empty list to
                    // getCurrentWeather.
                    JSONArray list = response.getJSONObject("body").getJSONArray("list");
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject day = list.getJSONObject(i);
                        Weather weather = new Weather();
                        weather.setTime(day.getLong("time"));
                        weather.setWeatherType(day.getInt("weather"));
                        weather.setCurT(day.getInt("temp"));
                        weather.setLowT(day.getInt("temp_min"));
                        weather.setHighT(day.getInt("temp_max"));
                        lWeather.add(weather);
                    }
                } catch (JSONException e) {
                    onWeatherListener.getWeatherError(new ParseError(e));
                    return;
                }
                onWeatherListener.getCurrentWeather(lWeather);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onWeatherListener.getWeatherError(error);
            }
        }));
    }

    public interface OnWeatherListener {
        void getCurrentWeather(ArrayList<Weather> lWeather);

        void getWeatherError(VolleyError error);
    }
}
