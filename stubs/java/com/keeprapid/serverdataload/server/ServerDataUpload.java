// Stand-in for the account sync library's upload: sends the fitness records of the upload param
// (body with datalist) to the vendor's member API on a background thread; on the main thread
// onUpload gets the ids the server took, then afterUpload the server's error_code (200 = taken,
// -1 = no answer) and answer body.
package com.keeprapid.serverdataload.server;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.keeprapid.serverdataload.model.Key;
import com.keeprapid.serverdataload.util.OrmUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ServerDataUpload {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String tid;
    private String vid;
    private String mid;
    private JSONObject param = new JSONObject();
    private OnUploadListener listener;

    public ServerDataUpload(Context context) {
        OrmUtil.init(context);
    }

    public ServerDataUpload setId(String tid, String vid, String mid) {
        this.tid = tid;
        this.vid = vid;
        this.mid = mid;
        return this;
    }

    public ServerDataUpload setUploadParam(JSONObject param) {
        this.param = param;
        return this;
    }

    public ServerDataUpload setOnUploadListener(OnUploadListener listener) {
        this.listener = listener;
        return this;
    }

    public void uploadFitness() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject result = MemberApi.post("fitness_upload", tid, vid, mid, param);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject body = result.optJSONObject("body");
                        int status = result.optInt("error_code");
                        if (status == 200 && body != null) {
                            JSONArray idlist = body.optJSONArray("idlist");
                            List<String> listId = new ArrayList<>();
                            for (int i = 0; idlist != null && i < idlist.length(); i++) {
                                listId.add(idlist.optString(i));
                            }
                            listener.onUpload("100", listId, OrmUtil.getKey(mid));
                        }
                        listener.afterUpload("100", status, body == null ? new JSONObject() : body);
                    }
                });
            }
        }).start();
    }

    public interface OnUploadListener {
        boolean onUpload(String type, List<String> listId, Key key);

        void afterUpload(String type, int status, JSONObject body);
    }
}
