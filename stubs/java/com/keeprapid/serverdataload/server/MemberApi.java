// Stand-in for the account sync library's link to the vendor's member API: one JSON request
// {action_cmd, seq_id, version, body{tid, vid, memberid, ...param}} answered by {error_code, body}.
// A request that fails answers error_code -1.
package com.keeprapid.serverdataload.server;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

class MemberApi {
    private static final String URL = "http://api.vendor.example:8081/ronaldo-member";

    static JSONObject post(String action, String tid, String vid, String mid, JSONObject param) {
        try {
            JSONObject body = new JSONObject(param.toString());
            body.put("tid", tid).put("vid", vid).put("memberid", mid);
            JSONObject request = new JSONObject().put("action_cmd", action)
                    .put("seq_id", String.valueOf(System.currentTimeMillis())).put("version", "1.0").put("body", body);
            HttpPost httpPost = new HttpPost(URL);
            httpPost.setEntity(new StringEntity(request.toString(), "utf-8"));
            HttpResponse response = new DefaultHttpClient().execute(httpPost);
            return new JSONObject(EntityUtils.toString(response.getEntity()));
        } catch (Exception e) {
            return failed();
        }
    }

    private static JSONObject failed() {
        JSONObject result = new JSONObject();
        try {
            result.put("error_code", -1);
        } catch (JSONException e) {
            // a plain name and number
        }
        return result;
    }
}
