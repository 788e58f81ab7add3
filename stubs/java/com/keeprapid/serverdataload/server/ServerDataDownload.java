// Stand-in for the account sync library's download: asks the vendor's member API on a background
// thread and answers on the main thread. Type "0" is the member's key record on the server, "1" the
// member profile (asked when its version differs from the phone's key record), "100" the fitness
// records newer than the phone's. The phone's key record (OrmUtil) moves on when onDownload takes
// the data (returns true).
package com.keeprapid.serverdataload.server;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.keeprapid.serverdataload.model.Key;
import com.keeprapid.serverdataload.util.OrmUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerDataDownload {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String tid;
    private String vid;
    private String mid;
    private JSONObject param = new JSONObject();
    private OnDownloadListener listener;
    private JSONObject serverKey;

    public ServerDataDownload(Context context) {
        OrmUtil.init(context);
    }

    public ServerDataDownload setId(String tid, String vid, String mid) {
        this.tid = tid;
        this.vid = vid;
        this.mid = mid;
        return this;
    }

    public ServerDataDownload setDownloadParam(JSONObject param) {
        this.param = param;
        return this;
    }

    public ServerDataDownload setOnDownloadListener(OnDownloadListener listener) {
        this.listener = listener;
        return this;
    }

    public void downloadKey() {
        request("0", "key_download");
    }

    public void downloadMember() {
        if (serverKey != null && serverKey.optInt("member") == OrmUtil.getKey(mid).member) {
            listener.afterDownload("1", 0, new JSONObject());
            return;
        }
        request("1", "member_download");
    }

    public void downloadFitness() {
        if (serverKey != null && serverKey.optLong("fitness") == OrmUtil.getKey(mid).fitness) {
            listener.afterDownload("100", 0, new JSONObject());
            return;
        }
        request("100", "fitness_download");
    }

    private void request(final String type, final String action) {
        final long since = OrmUtil.getKey(mid).fitness;
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject body = param;
                try {
                    body = new JSONObject(param.toString()).put("since", since);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final JSONObject result = MemberApi.post(action, tid, vid, mid, body);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(type, result);
                    }
                });
            }
        }).start();
    }

    private void deliver(String type, JSONObject result) {
        JSONObject body = result.optJSONObject("body");
        int count = 0;
        if (result.optInt("error_code") == 200 && body != null) {
            Key key = OrmUtil.getKey(mid);
            if (type.equals("0")) {
                serverKey = body;
                count = (body.optInt("member") != key.member ? 1 : 0) + (body.optLong("fitness") != key.fitness ? 1 : 0);
                listener.onDownload(type, key, body);
            } else if (type.equals("1")) {
                count = 1;
                if (listener.onDownload(type, key, body)) {
                    key.member = body.optInt("version");
                    OrmUtil.updateObject(key);
                }
            } else {
                JSONArray datalist = body.optJSONArray("datalist");
                count = datalist == null ? 0 : datalist.length();
                if (count > 0 && listener.onDownload(type, key, body)) {
                    for (int i = 0; i < count; i++) {
                        key.fitness = Math.max(key.fitness, datalist.optJSONObject(i).optLong("timestamp"));
                    }
                    OrmUtil.updateObject(key);
                }
            }
        }
        listener.afterDownload(type, count, body == null ? new JSONObject() : body);
    }

    public interface OnDownloadListener {
        boolean onDownload(String type, Key key, JSONObject body);

        void afterDownload(String type, int count, JSONObject otherParams);
    }
}
