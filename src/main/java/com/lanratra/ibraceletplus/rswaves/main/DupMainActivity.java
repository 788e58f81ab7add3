/*
 * Hosts the four-tab main screen and acts as the hub between a bound wristband Bluetooth service
 * and the rest of the app. On create it loads the stored user state, starts and binds
 * SampleBleService, takes one location fix, builds a fitness API client and downloads member and
 * fitness data from the server. From then on the service callback stores each band report in the
 * shared running-data table and rebroadcasts it as an app-wide intent. A history sync steps day by
 * day through step, heart, temperature and multi-sport data, then uploads unsynced sport rows and
 * refreshes the weather. Button presses on the band drive calls, the camera and media playback,
 * and function flags start dial-file downloads.
 */
package com.lanratra.ibraceletplus.rswaves.main;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.android.volley.VolleyError;
import com.gaoxin.ndk.EcgInfo;
import com.gaoxin.ndk.ReportData;
import com.gaoxin.proxy.cb.EcgCallBackInterface;
import com.gaoxin.proxy.controller.EcgDspProxy;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanratra.ibraceletplus.rswaves.AppMng;
import com.lanratra.ibraceletplus.rswaves.BaseActivity;
import com.lanratra.ibraceletplus.rswaves.CommonAttributes;
import com.lanratra.ibraceletplus.rswaves.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.rswaves.R;
import com.lanratra.ibraceletplus.rswaves.bean.AlarmInfoItem;
import com.lanratra.ibraceletplus.rswaves.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.rswaves.bean.EcgHistory2;
import com.lanratra.ibraceletplus.rswaves.bean.EcgRecord2;
import com.lanratra.ibraceletplus.rswaves.bean.EcgSession2;
import com.lanratra.ibraceletplus.rswaves.bean.SportHistoryItem;
import com.lanratra.ibraceletplus.rswaves.camera.CameraActivity;
import com.lanratra.ibraceletplus.rswaves.guide.GuideActivity;
import com.lanratra.ibraceletplus.rswaves.ota.OtaActivity;
import com.lanratra.ibraceletplus.rswaves.service.NLService;
import com.lanratra.ibraceletplus.rswaves.service.SampleBleService;
import com.lanratra.ibraceletplus.rswaves.theme.dup.AlarmClockActivity;
import com.lanratra.ibraceletplus.rswaves.theme.dup.AlarmClockInfoActivity;
import com.lanratra.ibraceletplus.rswaves.theme.dup.AlarmSedentaryInfoActivity;
import com.lanratra.ibraceletplus.rswaves.theme.dup.HeartrateTestActivity;
import com.lanratra.ibraceletplus.rswaves.theme.dup.QuiteModeActivity;
import com.lanratra.ibraceletplus.rswaves.theme.dup.SettingMoreActivity;
import com.lanratra.ibraceletplus.rswaves.theme.dup.UserInfoActivity;
import com.lanratra.ibraceletplus.rswaves.util.CheckUtil;
import com.lanratra.ibraceletplus.rswaves.util.ConvertUtil;
import com.lanratra.ibraceletplus.rswaves.util.DateUtil;
import com.lanratra.ibraceletplus.rswaves.util.DownloadFile;
import com.lanratra.ibraceletplus.rswaves.util.EcgUtil;
import com.lanratra.ibraceletplus.rswaves.util.MD5Util;
import com.lanratra.ibraceletplus.rswaves.util.MusicInfo;
import com.lanratra.ibraceletplus.rswaves.util.SoundPlayUtil;
import com.lanratra.ibraceletplus.rswaves.util.SysUtil;
import com.lanratra.ibraceletplus.rswaves.util.WeatherUtil;
import com.keeprapid.serverdataload.model.Key;
import com.keeprapid.serverdataload.server.ServerDataDownload;
import com.keeprapid.serverdataload.server.ServerDataUpload;
import com.keeprapid.serverdataload.util.OrmUtil;
import com.sxr.sdk.ble.keepfit.aidl.BleClientOption;
import com.sxr.sdk.ble.keepfit.aidl.DeviceProfile;
import com.sxr.sdk.ble.keepfit.aidl.IRemoteService;
import com.sxr.sdk.ble.keepfit.aidl.IServiceCallback;
import com.sxr.sdk.ble.keepfit.aidl.UserProfile;
import com.sxr.sdk.ble.keepfit.aidl.Weather;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several members are static: the bound service proxy, the fitness client and the SQLite helper.
 * Fragments and static helpers such as setTarget and setUserProfile can therefore reach the band
 * without a reference to this instance. Those static fields hold whatever the most recent instance
 * bound or built.
 */
public class DupMainActivity extends BaseActivity {
    /**
     * Request code given to startResolutionForResult; onActivityResult matches it to retry the
     * fitness connection after the user resolves the error.
     */
    private static final int REQUEST_RESOLVE_ERROR = 1001;
    private static boolean isExit = false;
    /**
     * Nine day labels, filled from string resources by initData: Monday through Sunday at indexes
     * 0 to 6, then the workday label at 7 and the every-day label at 8. Until some instance has
     * run initData, the array holds nine nulls.
     */
    public static String[] week = new String[9];
    @BindView(R.id.flMain)
    FrameLayout flMain;
    @BindView(R.id.llMain)
    LinearLayout llMain;
    /**
     * Created during field initialisation on the main thread, so messages sent from the background
     * upload thread are handled there. When error_code is 200, it stores the server-supplied
     * weather key in weatherUtil and then requests weather. Any other code is ignored. Unparsable
     * text, including the empty string gpsUpload returns on failure, only prints a JSONException.
     */
    Handler gpsUploadHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            String result = msg.getData().getString("result");
            saveLog("gpsUpload result " + result);
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(result);
                if (jsonObject.getInt("error_code") == 200) {
                    JSONObject body = jsonObject.getJSONObject("body");
                    weatherUtil.setAPI_KEY(body.getString("weather_key"));
                    sendWeather();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return true;
        }
    });
    /**
     * Runs on a plain thread started by the location listener, because gpsUpload blocks on the
     * network. It re-reads the coordinates that were just saved as strings. It skips the upload
     * when either coordinate is exactly zero, which is also what the "0.0" defaults give when
     * nothing was stored.
     */
    Runnable gpsUploadRunnable = new Runnable() {
        @Override
        public void run() {
            Double latitude = Double.valueOf(iBraceletplusHelper.getRunningData("Latitude", "0.0"));
            Double longitude = Double.valueOf(iBraceletplusHelper.getRunningData("Longitude", "0.0"));

            if (latitude != 0 && longitude != 0) {
                String lat = String.valueOf(latitude);
                String lon = String.valueOf(longitude);

                String result = gpsUpload(lon, lat);

                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("result", result);
                msg.setData(data);
                gpsUploadHandler.sendMessage(msg);
            }

        }
    };
    /**
     * Shared helper whose getRunningData and addRunningData act as a string key-value table; the
     * second argument of getRunningData is returned when the key is missing. Keys for one band
     * append its mac id, so each band keeps its own values.
     */
    private static IBraceletplusSQLiteHelper iBraceletplusHelper = IBraceletplusSQLiteHelper.getInstance();
    /**
     * Saved band record. It is loaded in initData and reloaded when the band reports its firmware,
     * and initView reads its address to decide whether the guide should open.
     */
    private BleDeviceItem bleDeviceItem;
    private Intent intentService;
    private ComponentName mNotifyReceiveService;
    /**
     * Fragment classes for the four tabs, kept index-aligned with the icon and title arrays built
     * in initView.
     */
    private Class[] fragmentArray = {FragmentMain.class, FragmentSport.class,
            FragmentSetting.class, FragmentPerson.class};
    private MediaSessionManager mediaSessionManager;
    private static final String TAG = "DupMainActivity";

    /**
     * Runs once from onCreate, before initMedia and initView, and its order matters. bleDeviceItem
     * must be loaded before initView reads it. startLocation creates weatherUtil before any
     * location result can reach the upload handler. initEcg registers the DSP callback that
     * saveEcg relies on.
     */
    private void initData() {

        week = new String[]{getString(R.string.week_mon),
                getString(R.string.week_tue), getString(R.string.week_wed),
                getString(R.string.week_thu), getString(R.string.week_fri),
                getString(R.string.week_sat), getString(R.string.week_sun),
                getString(R.string.week_workday),
                getString(R.string.week_everyday)};

        String token = iBraceletplusHelper.getRunningData("Token", "");
        // An empty token means no user is signed in, so any head image left by an earlier account
        // is deleted before the screens load.
        if (token.length() == 0) {
            String photoRootPath = SysUtil.createSDCardDir("/RSWaveS/imgs");
            if (photoRootPath.length() != 0) {
                String photoImgName = photoRootPath + "/headimg.jpg";
                SysUtil.deleteFile(photoImgName);
            }
        }

        // The receiver listens for the function-flag broadcast that onGetBandFunction sends. From
        // Android 13 an export flag is required at registration, and RECEIVER_NOT_EXPORTED limits
        // it to broadcasts from this app.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lanratra.ibraceletplus.rswavesFUNCTION_CHANGED");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(br, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(br, filter);
        }

        bleDeviceItem = iBraceletplusHelper.getBleDeviceInfo();

        initBluetoothSDK();

        startLocation();
        setGac();

        downloadData();

        initEcg();
        initPhotoError();
        // Every synthetic media key event later uses this single uptime value, captured at
        // start-up, for both its down time and its event time.
        eventtime = SystemClock.uptimeMillis();
        vAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    private void initPhotoError() {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
    }

    public void setMacid(String macid) {
        this.macid = macid;
    }

    /**
     * Each resume re-checks notification-listener access, reloads the member id and the mac id,
     * and binds the service again. The connection callback then re-registers the service callback
     * and reconnects the saved band if the link is down.
     */
    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        checkNotificationPermission();
        mid = iBraceletplusHelper.getRunningData("memberid", "");

        getMacid();
        bindService(intentService, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Stores the member profile from a type-1 download, which comes in two shapes. When the
     * userinfo array is empty, the fields sit on the body and are stored as raw strings. Otherwise
     * the first userinfo entry supplies typed fields, and each parse failure falls back to a fixed
     * default. A null userinfo stores only memberid and source, and any exception is printed,
     * keeping the fields already stored.
     */
    private void saveMember(JSONObject body) {
        try {
            if (!body.isNull("memberid")) {
                iBraceletplusHelper.addRunningData("memberid", body.getString("memberid"));
            }
            // Only the first entry of the source array is kept; an empty array stores nothing.
            if (body.has("source")) {
                JSONArray array = body.getJSONArray("source");
                if (array.length() > 0) {
                    iBraceletplusHelper.addRunningData("source", array.get(0).toString());
                }
            }
            if (body.isNull("userinfo")) {
                return;
            }
            JSONArray userinfo = body.getJSONArray("userinfo");
            if (userinfo.length() == 0) {
                if (!body.isNull("uid")) {
                    iBraceletplusHelper.addRunningData("userid", body.getString("uid"));
                }
                if (!body.isNull("name")) {
                    // Names arrive URL-encoded and are decoded as UTF-8, so "a%20b" is stored as
                    // "a b".
                    String userName = URLDecoder.decode(body.getString("name"), "utf-8");
                    iBraceletplusHelper.addRunningData("nickname", userName);
                }
                if (!body.isNull("gender")) {
                    iBraceletplusHelper.addRunningData("Gender", body.getString("gender"));
                }
                if (!body.isNull("height")) {
                    iBraceletplusHelper.addRunningData("Height", body.getString("height"));
                }
                if (!body.isNull("weight")) {
                    iBraceletplusHelper.addRunningData("Weight", body.getString("weight"));
                }
                if (!body.isNull("stride")) {
                    iBraceletplusHelper.addRunningData("StepStride", body.getString("stride"));
                }
                if (!body.isNull("birth")) {
                    iBraceletplusHelper.addRunningData("Birthday", body.getString("birth"));
                }
                // The image is fetched asynchronously to the fixed head image path, replacing the
                // file that initData may have deleted for a signed-out user.
                if (!body.isNull("headimg")) {
                    String headimg = body.getString("headimg");
                    String photoRootPath = SysUtil.createSDCardDir("/RSWaveS/imgs");
                    if (photoRootPath.length() != 0) {
                        String photoImgName = photoRootPath + "/headimg.jpg";
                        new DownloadFile(this, headimg, photoImgName, "").execute();
                    }
                }
                return;
            }
            JSONObject info = (JSONObject) userinfo.get(0);
            // In this shape too, uid is read from the body itself rather than from the userinfo
            // entry.
            if (!body.isNull("uid")) {
                iBraceletplusHelper.addRunningData("userid", body.getString("uid"));
            }
            if (!info.isNull("name")) {
                String userName = URLDecoder.decode(info.getString("name"), "utf-8");
                iBraceletplusHelper.addRunningData("nickname", userName);
            }
            // getInt accepts a number or a numeric string. A value such as "male" throws, and the
            // default "1" is stored instead.
            if (!info.isNull("gender")) {
                try {
                    iBraceletplusHelper.addRunningData("Gender", String.valueOf(info.getInt("gender")));
                } catch (Exception e) {
                    iBraceletplusHelper.addRunningData("Gender", "1");
                }
            }
            // Heights pass through String.valueOf(double), so 170 is stored as "170.0".
            // setUserProfile later parses this with Float.parseFloat and truncates it to an int.
            if (!info.isNull("height")) {
                try {
                    iBraceletplusHelper.addRunningData("Height", String.valueOf(info.getDouble("height")));
                } catch (Exception e) {
                    iBraceletplusHelper.addRunningData("Height", "170");
                }
            }
            if (!info.isNull("weight")) {
                try {
                    iBraceletplusHelper.addRunningData("Weight", String.valueOf(info.getDouble("weight")));
                } catch (Exception e) {
                    iBraceletplusHelper.addRunningData("Weight", "60");
                }
            }
            if (!info.isNull("stride")) {
                try {
                    iBraceletplusHelper.addRunningData("StepStride", String.valueOf(info.getInt("stride")));
                } catch (Exception e) {
                    iBraceletplusHelper.addRunningData("StepStride", "60");
                }
            }
            if (!info.isNull("birth")) {
                iBraceletplusHelper.addRunningData("Birthday", info.getString("birth"));
            }
            if (!info.isNull("headimg")) {
                String headimg = info.getString("headimg");
                String photoRootPath = SysUtil.createSDCardDir("/RSWaveS/imgs");
                if (photoRootPath.length() != 0) {
                    String photoImgName = photoRootPath + "/headimg.jpg";
                    new DownloadFile(this, headimg, photoImgName, "").execute();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocking network call, so it must run off the main thread. It posts a JSON envelope holding
     * the command name, a millisecond sequence id and the API version. The body carries the token,
     * VID, coordinates and phone details, and the method returns the response text. Any failure,
     * network or JSON, returns an empty string.
     */
    private String gpsUpload(String longitude, String latitude) {
        String url = "http://api.vendor.example:8081/ronaldo-dc";
        HttpPost httpPost = new HttpPost(url);
        String url_result = "";
        JSONObject sendobj = new JSONObject();
        try {
            sendobj.put("action_cmd", "gps_upload");
            // The current time in milliseconds serves as the sequence id, so two requests built in
            // the same millisecond would share one id.
            sendobj.put("seq_id", String.valueOf(System.currentTimeMillis()));
            sendobj.put("version", SysUtil.getApiVersion());
            String token = iBraceletplusHelper.getRunningData("Token", "");

            JSONObject body_obj = new JSONObject();
            body_obj.put("tid", token);
            body_obj.put("vid", SysUtil.getVID());

            body_obj.put("long", longitude);
            body_obj.put("lat", latitude);

            body_obj.put("phone_id", SysUtil.getPhoneId(this));
            body_obj.put("phone_name", SysUtil.getPhoneName());
            body_obj.put("phone_os", SysUtil.getPhoneOS(this));
            body_obj.put("app_version", SysUtil.getAppVersion(this));
            body_obj.put("nation", SysUtil.getNationName(this));

            sendobj.put("body", body_obj);

            saveLog("gpsUpload url " + url);
            saveLog("gpsUpload request " + sendobj.toString());
            httpPost.setEntity(new StringEntity(sendobj.toString()));

            HttpResponse httpResponse = new DefaultHttpClient()
                    .execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            url_result = EntityUtils.toString(httpEntity);

        } catch (Exception e) {
            e.printStackTrace();
            url_result = "";
        }
        return url_result;
    }

    /**
     * Unregisters the service callback before unbinding so the service stops calling into this
     * destroyed activity. It then drops the function-flag receiver and removes the activity from
     * AppMng.
     */
    @Override
    protected void onDestroy() {
        try {
            if (mService != null) {
                mService.unregisterCallback(mServiceCallback);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        unbindService(mServiceConnection);
        unregisterReceiver(br);
        super.onDestroy();

        AppMng.getInstance().removeActivity(this);
    }

    /**
     * ButterKnife binds the views before initData runs, so the bound layout fields exist.
     * initMedia fills the player lists that the band's music commands search, so it must run
     * before any of those commands arrive.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_dup);
        ButterKnife.bind(this);
        AppMng.getInstance().addActivity(this);
        initData();
        initMedia();
        initView();
    }

    /**
     * Builds the client but does not connect it. The client targets the fitness history API with
     * write scopes for activity, location and body data, and connectGoogleApi connects or
     * disconnects it on demand.
     */
    public void setGac() {
        gac = new GoogleApiClient.Builder(this).addApi(Fitness.HISTORY_API)
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.location.write"))
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.body.write"))
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

                    @Override
                    public void onConnectionSuspended(int cause) {
                        Log.i(TAG, "onConnectionSuspended: " + cause);
                    }

                    @Override
                    public void onConnected(Bundle bundle) {
                        Log.i(TAG, "onConnected");
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {

                        Log.i(TAG, "onConnectionFailed: " + result.getErrorCode());
                        // mResolvingError keeps a second failure from launching another resolution
                        // screen while one is already open. Only onActivityResult with RESULT_OK
                        // clears it. When a failure has no resolution the flag is set anyway, so
                        // later failures are just logged until that happens.
                        if (!mResolvingError) {
                            if (result.hasResolution()) {
                                try {
                                    result.startResolutionForResult(
                                            DupMainActivity.this,
                                            REQUEST_RESOLVE_ERROR);
                                } catch (IntentSender.SendIntentException e) {
                                    // There was an error with the resolution intent. Try again.
                                    gac.connect();
                                }
                                mResolvingError = true;
                            } else {
                                mResolvingError = true;
                            }
                        }
                    }
                }).build();
    }

    public static GoogleApiClient gac = null;
    public static boolean mResolvingError = false;

    public static GoogleApiClient getGac() {
        return gac;
    }

    /**
     * Builds the client lazily if setGac has not run yet, then connects when yes is true and
     * disconnects otherwise. A call that matches the current state does nothing.
     */
    public void connectGoogleApi(boolean yes) {
        if (gac == null) {
            setGac();
        }
        if (yes) {
            if (!gac.isConnected()) {
                gac.connect();
            }
        } else {
            if (gac.isConnected()) {
                gac.disconnect();
            }
        }
    }

    /**
     * Only RESULT_OK results are handled. A resolved fitness error clears the flag and reconnects,
     * unless a connection is already under way or up. A finished run refreshes the sport tab, but
     * only when that fragment is the one currently shown in flMain.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i(TAG, "requestCode: " + requestCode + ", resultCode: " + resultCode);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_RESOLVE_ERROR:
                    mResolvingError = false;
                    if (!gac.isConnecting() && !gac.isConnected()) {
                        gac.connect();
                    }
                    break;
                case CommonAttributes.REQUEST_RUN:
                    Fragment fragmentSport = getSupportFragmentManager()
                            .findFragmentById(R.id.flMain);

                    if (fragmentSport != null
                            && fragmentSport instanceof FragmentSport) {
                        ((FragmentSport) fragmentSport).initSport();
                    }
                    break;
            }
        }
    }

    /**
     * Only writes the text to the debug log; nothing is persisted.
     */
    public void saveLog(String content) {
        Log.d(TAG, content);
    }

    /**
     * Requests a high-accuracy fix and treats it as one-shot. The first result with non-zero
     * latitude and longitude is saved as running data, starts the GPS upload thread, and stops and
     * destroys the client. A zero coordinate is logged with its error code and the client keeps
     * listening. The method also replaces weatherUtil, which the upload handler and sendWeather
     * use.
     */
    private void startLocation() {
        final AMapLocationClient mLocationClient = new AMapLocationClient(getApplicationContext());
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mLocationClient.setLocationOption(mLocationOption);
        mLocationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                double latitude = aMapLocation.getLatitude();
                double longitude = aMapLocation.getLongitude();
                showToast("lat " + latitude + " lon " + longitude, false);
                saveLog("onLocationChanged " + latitude + " " + longitude);
                if (latitude != 0 && longitude != 0) {
                    iBraceletplusHelper.addRunningData("Latitude",
                            String.valueOf(latitude));
                    iBraceletplusHelper.addRunningData("Longitude",
                            String.valueOf(longitude));

                    new Thread(gpsUploadRunnable).start();
                    mLocationClient.stopLocation();
                    mLocationClient.onDestroy();
                } else {
                    saveLog(aMapLocation.getErrorCode() + " " + aMapLocation.getErrorInfo());
                }
            }
        });
        mLocationClient.startLocation();
        // Created right after starting the client, before any fix can arrive, because the
        // listener's path ends in gpsUploadHandler calling weatherUtil.
        weatherUtil = new WeatherUtil(this);
        saveLog("startLocation");
    }

    private WeatherUtil weatherUtil;

    /**
     * Chooses between the cached forecast and a new request. The cache is used only when the
     * coordinates are known, the band is connected, a cached list exists, and that list is
     * non-empty, recent and near. Every other case calls getWeatherSpecial, whose listener saves
     * the new list with its position and sends it. A RemoteException from isConnectBt skips both
     * the cache and the fetch.
     */
    private void sendWeather() {
        Double latitude = Double.valueOf(iBraceletplusHelper.getRunningData("Latitude", "0.0"));
        Double longitude = Double.valueOf(iBraceletplusHelper.getRunningData("Longitude", "0.0"));

        // The listener stores the list as JSON together with the position and the time it was
        // fetched for. These three values are what the freshness check below compares against.
        // Fetch errors are ignored, so nothing reaches the band in that case.
        weatherUtil.setOnWeatherListener(new WeatherUtil.OnWeatherListener() {

            @Override
            public void getCurrentWeather(ArrayList<Weather> lWeather) {
                Date currentTime = new Date();
                SharedPreferences sp = getSharedPreferences("WeatherInfo", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                Gson gson = new Gson();
                String json = gson.toJson(lWeather);

                Log.d(TAG, "saved json is " + json);

                editor.putString("lWeatherJson", json);
                editor.putString("latitude", String.valueOf(latitude));
                editor.putString("longitude", String.valueOf(longitude));
                editor.putString("timestamp", String.valueOf(currentTime.getTime()));
                editor.commit();

                sendWeather2Device(lWeather);
            }

            @Override
            public void getWeatherError(VolleyError error) {

            }
        });

        // Starts true, so any precondition missing below leads to a fresh fetch instead of a cache
        // hit.
        Boolean bNeedRefreshWeather = true;
        ArrayList<Weather> lWeather = new ArrayList<>();


        SharedPreferences sp = getSharedPreferences("WeatherInfo", MODE_PRIVATE);
        String weatherJson = sp.getString("lWeatherJson", null);

        Long timestamp = Long.valueOf(sp.getString("timestamp", "0"));
        Double last_latitude = Double.valueOf(sp.getString("latitude", "0.0"));
        Double last_longitude = Double.valueOf(sp.getString("longitude", "0.0"));

        Date currentTime = new Date();

        try {
            saveLog(latitude + " " + longitude + " " + (mService != null && mService.isConnectBt()));
            if (latitude != 0 && longitude != 0 && mService != null && mService.isConnectBt() && weatherJson != null) {

                // reuse the cached weather unless it is stale or far away
                Gson gson = new Gson();
                lWeather = gson.fromJson(weatherJson, new TypeToken<List<Weather>>() {
                }.getType());

                for (int i = 0; i < lWeather.size(); i++) {
                    Log.d(TAG, lWeather.get(i).getCurT() + "");
                }

                // distanceBetween writes the distance in metres into results[0]. With no stored
                // position, the last coordinates read as 0.0, 0.0 and the distance is measured
                // from that point.
                float[] results = new float[3];
                Location.distanceBetween(latitude, longitude, last_latitude,
                        last_longitude, results);

                saveLog("sendWeather distance: " + results[0]);
                saveLog("sendWeather data count: " + lWeather.size());
                saveLog("sendWeather time after last : " + (currentTime.getTime() - timestamp) / 60000);

                // A refresh is needed when the phone has moved more than WEATHER_OUT_DISTANCE
                // metres, the list is empty, or the cache is older than WEATHER_TIMEOUT
                // milliseconds. For example, a cache saved 90 minutes ago has an age of 5,400,000
                // ms, which the log line shows as 90.
                if (results[0] > CommonAttributes.WEATHER_OUT_DISTANCE || lWeather.size() == 0 || (currentTime.getTime() - timestamp) > CommonAttributes.WEATHER_TIMEOUT) {
                    bNeedRefreshWeather = true;
                } else {
                    bNeedRefreshWeather = false;
                }
            }

            saveLog("sendWeather bNeedRefreshWeather: " + bNeedRefreshWeather);

            if (bNeedRefreshWeather) {
                saveLog("getWeatherSpecial");
                weatherUtil.getWeatherSpecial(latitude, longitude);
            } else {
                saveLog("sendWeather2Device now");
                sendWeather2Device(lWeather);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no service is bound. Otherwise it loads the list into a client option
     * whose other fields are null and asks the service to transmit it; the band's answer arrives
     * in onSendWeather.
     */
    private void sendWeather2Device(ArrayList<Weather> weather) {
        if (mService == null) {
            return;
        }
        BleClientOption weatherbo = new BleClientOption(null, null, null, weather);
        saveLog(mService.toString());
        try {
            mService.setOption(weatherbo);
            mService.sendWeather();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one tab per fragment class from the item_tabhost layout, and each tab's tag is its
     * localized title. The change listener greys every title and colours the current one blue. The
     * first tab is coloured directly after setup because no change event fires for it.
     */
    public void initView() {

        int imageButton[] = {R.drawable.selector_tabhost_main, R.drawable.selector_tabhost_sport, R.drawable.selector_tabhost_setting,
                R.drawable.selector_tabhost_person};
        String textViewArray[] = {getString(R.string.dup_main_home), getString(R.string.dup_main_sport), getString(R.string.action_ble_devices),
                getString(R.string.dup_main_person)};
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        FragmentTabHost mTabHost = findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.flMain);
        mTabHost.getTabWidget().setDividerDrawable(null);
        for (int i = 0; i < fragmentArray.length; i++) {
            View view = layoutInflater.inflate(R.layout.item_tabhost, null);
            ImageView imageView = view.findViewById(R.id.ivIcon);
            imageView.setImageResource(imageButton[i]);
            TextView textView = view.findViewById(R.id.tvTitle);
            textView.setText(textViewArray[i]);
            TabHost.TabSpec tabSpec = mTabHost.newTabSpec(textViewArray[i]).setIndicator(view);
            mTabHost.addTab(tabSpec, fragmentArray[i], null);
        }
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                TabWidget tabWidget = mTabHost.getTabWidget();
                for (int i = 0; i < tabWidget.getChildCount(); i++) {
                    TextView textView = tabWidget.getChildAt(i).findViewById(R.id.tvTitle);
                    textView.setTextColor(getResources().getColor(R.color.grey_dark));
                }
                TextView currentTextView = mTabHost.getCurrentTabView().findViewById(
                        R.id.tvTitle);
                currentTextView.setTextColor(getResources().getColor(R.color.blue));

            }
        });
        TextView textView = mTabHost.getCurrentTabView().findViewById(R.id.tvTitle);
        textView.setTextColor(getResources().getColor(R.color.blue));

        String userToken = iBraceletplusHelper.getRunningData(
                "Token", "");
        // With no saved band and no token, the guide opens. Posting the start defers it until the
        // current main-thread work, including the rest of onCreate, has finished.
        if (bleDeviceItem.getBleDeviceAddress().isEmpty() && userToken.isEmpty()) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    startActivity(new Intent(DupMainActivity.this,
                            GuideActivity.class));
                }
            }, 1);
        }
    }

    /**
     * Back with an empty fragment back stack sends the task to the background instead of
     * finishing, so the activity and its service binding stay alive. Other keys, and back with
     * fragments stacked, use the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                moveTaskToBack(false);
                return false;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Arms a 10-second (10,000 ms) watchdog that clears the sync flag, unless one is already
     * armed. removeClick disarms it when day data or temperature data arrives, so the flag is
     * cleared only when the band stays silent.
     */
    public void postClick() {
        if (handlerSync == null) {
            handlerSync = new Handler();
            handlerSync.postDelayed(runnableSync, 10 * 1000);
        }
    }

    private void removeClick() {
        if (handlerSync != null) {
            handlerSync.removeCallbacks(runnableSync);
            handlerSync = null;
        }
    }

    /**
     * Public sync state read by other screens. When a sync finishes, timeSyncEnd is written into
     * the end-of-history key, so whatever value it holds at that moment is what gets stored.
     */
    public boolean bSync = false;
    public long timeSyncStart = 0;
    public long timeSyncEnd = 0;
    private Handler handlerSync = null, handlerTimeout = null;
    /**
     * Shared by both watchdogs: it clears bSync and persists "0" under the sync-processing key.
     */
    private Runnable runnableSync = new Runnable() {

        @Override
        public void run() {
            bSync = false;
            saveServiceSyncState(bSync);
        }
    };

    /**
     * Arms the overall 5-minute (300,000 ms) limit on a sync unless one is already armed;
     * removeSync cancels it when the last day finishes. Each handler posts the same runnable, and
     * removeCallbacks on one handler cancels only that handler's posting.
     */
    public void postSync() {
        if (handlerTimeout == null) {
            handlerTimeout = new Handler();
            handlerTimeout.postDelayed(runnableSync, 5 * 60 * 1000);
        }
    }

    private void removeSync() {
        if (handlerTimeout != null) {
            handlerTimeout.removeCallbacks(runnableSync);
            handlerTimeout = null;
        }
    }

    // Bluetooth
    public static IRemoteService mService;
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName comp, IBinder binder) {
            showToast("onServiceConnected", false);
            // Turns the binder into the AIDL proxy and publishes it in the static field used
            // across the app. SDK file logging is switched off and the callback is registered. The
            // current link state is stored as cur_ble_state before the code decides whether to
            // reconnect.
            mService = IRemoteService.Stub.asInterface(binder);

            try {

                mService.openSDKLog(false, "/RSWaveS/log/",
                        "bluetooth.log");
                mService.registerCallback(mServiceCallback);
                BleDeviceItem bleDeviceInfo = iBraceletplusHelper.getBleDeviceInfo();
                int mBackgroundState = mService.isConnectBt() ? CommonAttributes.BLE_CONNECTED : CommonAttributes.BLE_DISCONNECT;
                iBraceletplusHelper.addRunningData("cur_ble_state",
                        String.valueOf(mBackgroundState));
                // Reconnects only when a band address is saved and the service reports no link, so
                // rebinding on every resume does not restart a live connection.
                if (!bleDeviceInfo.getBleDeviceAddress().isEmpty() && mBackgroundState == CommonAttributes.BLE_DISCONNECT) {
                    mService.connectBt(bleDeviceInfo.getBleDeviceName(), bleDeviceInfo.getBleDeviceAddress());
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            showToast("onServiceDisconnected", false);
            // With mService null, every helper that checks it does nothing until the next bind.
            mService = null;
        }
    };

    /**
     * The permission and Bluetooth checks only prompt the user; their results are not used, and
     * the service starts either way. Starting the service as well as binding it keeps it running
     * independently of this activity's binding.
     */
    private void initBluetoothSDK() {
        CheckUtil.checkPermission(getActivity(), "", "android.permission.READ_EXTERNAL_STORAGE", 0);
        if (bleDeviceItem != null) {
            CheckUtil.checkBluetooth(getActivity(), getString(R.string.state_ble_stack_error));
        }
        intentService = new Intent(this, SampleBleService.class);
        startService(intentService);
        bindService(intentService, mServiceConnection, Context.BIND_AUTO_CREATE);
        // toggle the notification listener so the system rebinds it
        PackageManager packageManager = getPackageManager();
        packageManager.setComponentEnabledSetting(new ComponentName(this, NLService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        packageManager.setComponentEnabledSetting(new ComponentName(this, NLService.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Static helper that forwards the scan flag to the service, with results arriving through
     * onScanCallback. Before the service is bound it does nothing.
     */
    public static void callRemoteScanDevice(boolean mScan) {
        if (mService != null) {
            try {
                mService.scanDevice(mScan);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pushes the step goal, which defaults to 4000 when none is stored. Only RemoteException is
     * caught, so a stored value that is not an integer throws NumberFormatException to the caller.
     */
    public static void setTarget() {
        if (mService != null) {
            try {
                int goal = Integer.parseInt(iBraceletplusHelper
                        .getRunningData("P_GOAL_STEP", "4000"));
                mService.setGoalStep(goal);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Parses the "yyyy-MM-dd HH:mm:ss" time strings of multi-sport records in the phone's default
     * locale and time zone.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * Receives every band event from the service. These methods run on binder threads, which is
     * why screen work goes through showToast or runOnUiThread. Most handlers log, store values in
     * running data, and rebroadcast them under package-prefixed actions for the listening screens.
     */
    private IServiceCallback mServiceCallback = new IServiceCallback.Stub() {
        @Override
        public void onConnectStateChanged(int state) throws RemoteException {
            // Stores the new state, broadcasts it, and refreshes macid through getMacid. On
            // disconnect the sync flag is cleared, so a sync cut off midway does not stay marked
            // as running. The notification sound then plays if the lost option is enabled for this
            // band.
            showToast("onConnectStateChanged : " + state, false);
            iBraceletplusHelper.addRunningData("cur_ble_state",
                    String.valueOf(state));
            Intent it = new Intent(
                    "com.lanratra.ibraceletplus.rswavesBLESTATECHANGED_BROADCAST");
            it.putExtra("state", state);
            sendBroadcast(it);
            getMacid();
            if (state == CommonAttributes.BLE_DISCONNECT) {
                bSync = false;
                saveServiceSyncState(bSync);
                if (Boolean
                        .parseBoolean(iBraceletplusHelper
                                .getRunningData("P_ENABLE_LOST"
                                        + macid, "false"))) {
                    SoundPlayUtil.playSystem(RingtoneManager.TYPE_NOTIFICATION);
                }
            }
        }

        @Override
        public void onScanCallback(String deviceName, String deviceAddress,
                                   int rssi) throws RemoteException {
            showToast("onScanCallback : " + deviceName + " , " + deviceAddress + " , " + rssi, false);
            Intent it = new Intent("com.lanratra.ibraceletplus.rswavesSCANDEVICEDATA_BROADCAST");
            it.putExtra("device_name", deviceName);
            it.putExtra("device_mac_address", deviceAddress);
            it.putExtra("device_rssi", rssi);

            // Devices with a null or empty name are not broadcast, so listeners only see named
            // devices.
            if (deviceName != null && !deviceName.equals("")) {
                sendBroadcast(it);
            }
        }

        @Override
        public void onAuthDeviceResult(int resultCode) throws RemoteException {
            showToast("onAuthDeviceResult : " + resultCode, false);
            // Every authentication result, whatever its code, pushes the full set of stored
            // settings through initParam.
            initParam();
        }

        @Override
        public void onGetDeviceTime(int resultCode, String dateStr)
                throws RemoteException {
            showToast("onGetDeviceTime : " + dateStr, false);

        }

        @Override
        public void onAuthSdkResult(int resultCode) throws RemoteException {
            showToast("onAuthSdkResult : " + resultCode, false);
        }

        @Override
        public void onSetDeviceTime(int resultCode) throws RemoteException {
            showToast("onSetDeviceTime : " + resultCode, false);

        }

        @Override
        public void onSetDeviceInfo(int resultCode) throws RemoteException {
            showToast("onSetDeviceInfo : " + resultCode, false);
            showToast(getString(R.string.alarm_info_saving_success), true);
            Intent it = new Intent("com.lanratra.ibraceletplus.rswavesNOTIFY_QUITE");
            sendBroadcast(it);
        }

        @Override
        public void onSetHourFormat(int resultCode) throws RemoteException {
            showToast("onSetHourFormat : " + resultCode, false);

        }

        @Override
        public void onSetUserInfo(int resultCode) throws RemoteException {
            showToast("onSetUserInfo : " + resultCode, false);
            showToast(getString(R.string.alarm_info_saving_success), true);
            Intent it = new Intent(
                    "com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_BLE_SET_PERSONAL_INFO");
            it.putExtra("code", resultCode);
            sendBroadcast(it);
        }

        @Override
        public void onGetCurSportData(int resultCode, long timestamp,
                                      int totalStep, int distance, int calorie, int activeDegree,
                                      int rankingStep, int rankingCount) throws RemoteException {
            showToast("onGetCurSportData : " + resultCode + ", " + totalStep
                    + ", " + distance + ", " + calorie, false);
            // Ignored while no band mac id is known or when the band reports a non-zero result.
            // Values are written to keys for the current band and then announced with a
            // payload-free broadcast.
            if (macid.equals("") || resultCode != 0) {
                return;
            }

            iBraceletplusHelper.addRunningData("P_TEMP_STEP_TIMESTAMP"
                    + macid, String.valueOf(timestamp));
            iBraceletplusHelper.addRunningData("P_TEMP_STEP"
                    + macid, String.valueOf(totalStep));
            iBraceletplusHelper.addRunningData("P_TEMP_DISTANCE"
                    + macid, String.valueOf(distance));
            iBraceletplusHelper.addRunningData("P_TEMP_CALORIE"
                    + macid, String.valueOf(calorie));
            Intent intent = new Intent(
                    "com.lanratra.ibraceletplus.rswavesWALK_DATA_BROADCAST");
            sendBroadcast(intent);
        }

        @Override
        public void onGetSenserData(int type, long timestamp, int sensorResoult,
                                    int sensorAvgResoult) throws RemoteException {
            showToast("onGetSenserData : " + type + " , " + sensorResoult, false);
            // Only positive readings are broadcast and stored as a heart-rate row with the band's
            // timestamp.
            if (sensorResoult > 0) {
                Intent intent = new Intent(
                        "com.lanratra.ibraceletplus.rswavesSENSORDATA_BROADCAST");
                intent.putExtra("type", type);
                intent.putExtra("data", sensorResoult);
                sendBroadcast(intent);
                iBraceletplusHelper.insertHeart(mid, macid, CommonAttributes.TYPE_HEART,
                        sensorResoult, 0, timestamp);
            }
        }

        @Override
        public void onSendVibrationSignal(int resultCode) throws RemoteException {
            showToast("onSendVibrationSignal : " + resultCode, false);
            showToast(getString(R.string.alarm_info_saving_success), true);
        }

        @Override
        public void onSetPhontMode(int resultCode) throws RemoteException {
            showToast("onSetPhontMode : " + resultCode, false);

        }

        @Override
        public void onSetIdleTime(int resultCode) throws RemoteException {
            showToast("onSetIdleTime : " + resultCode, false);
            showToast(getString(R.string.alarm_info_saving_success), true);
            Intent it = new Intent(
                    "com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_BLE_SET_ALARM_SUCCESS");
            sendBroadcast(it);

        }

        @Override
        public void onSetSleepTime(int resultCode) throws RemoteException {
            showToast("onSetSleepTime : " + resultCode, false);
            showToast(getString(R.string.alarm_info_saving_success), true);
            Intent it = new Intent(
                    "com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_BLE_SET_ALARM_SUCCESS");
            sendBroadcast(it);
        }

        @Override
        public void onGetDeviceBatery(int batery, int resultCode)
                throws RemoteException {
            showToast("onGetDeviceBatery : " + batery, false);
            // macid is refreshed first so the battery level is stored under the current band.
            // Every battery report also runs checkOta, so battery reports are what start firmware
            // checks.
            macid = getMacid();
            iBraceletplusHelper.addRunningData("P_TEMP_BATTERY"
                    + macid, String.valueOf(batery));

            Intent intent = new Intent(
                    "com.lanratra.ibraceletplus.rswavesBATTERYDATA_BROADCAST");
            intent.putExtra("battery", batery);
            sendBroadcast(intent);

            checkOta();
        }

        @Override
        public void onGetDeviceInfo(int firVersion, String macAddress,
                                    String hardVersion, String softVersion, int bandType)
                throws RemoteException {
            showToast("onGetDeviceInfo : " + macAddress + " , " + hardVersion
                    + " , " + softVersion + " , V" + firVersion + ", " + bandType, false);

            // bandType 0 only asks listeners to run the CRC check. Any other type builds a version
            // label by concatenation: hardware "H1", software "S2" and firmware 3 give "H1S2V3".
            // The label is saved as the device nickname and broadcast with the address.
            if (bandType == 0) {
                Intent it = new Intent("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_CHECK_CRC");
                sendBroadcast(it);
            } else {
                String version = hardVersion + softVersion + "V" + firVersion;
                bleDeviceItem = iBraceletplusHelper.getBleDeviceInfo();
                bleDeviceItem.setNickname(version);
                iBraceletplusHelper.insertDeviceInfo(bleDeviceItem);

                Intent intent = new Intent(
                        "com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_DEVICE_FIRMWARE_VERSION");
                intent.putExtra("version", version);
                intent.putExtra("address", macAddress);
                sendBroadcast(intent);
            }
        }

        @Override
        public void onGetDataByDay(int type, long timestamp, int step, int heart)
                throws RemoteException {
            showToast("onGetDataByDay : " + timestamp + " , " + type + " , " + step + " , " + heart, false);

            Intent it = new Intent(
                    "com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_BLE_SYNC_DATE_TIME");
            it.putExtra("timestamp", timestamp);
            it.putExtra("type", type);
            it.putExtra("step", step);
            it.putExtra("heart", heart);
            sendBroadcast(it);
            // Any day record shows the band is answering, so the 10-second no-data watchdog is
            // cancelled.
            removeClick();
        }

        @Override
        public void onGetDataByDayEnd(int type, long timestamp)
                throws RemoteException {

            // P_SYNC_HISTORY_DAY holds the day offset being synced and defaults to -1. The start
            // time computed next only appears in the log line.
            int syncDay = Integer.parseInt(iBraceletplusHelper.getRunningData("P_SYNC_HISTORY_DAY", "-1"));
            long start = DateUtil.getDateOffset(new Date(), -syncDay + 1).getTime() / 1000;
            showToast("onGetDataByDayEnd " + type + " " + timestamp + " " + syncDay + "=" + start, false);
            // Chains the history requests for one day. The end of type 1 or 2 requests type 2. The
            // end of type 3 requests type 12 when temperature is supported, and multi-sport data
            // otherwise. The end of type 12 requests multi-sport data. Any other type ends the
            // chain without a follow-up request.
            switch (type) {
                case 1:
                case 2:
                    mService.getDataByDay(2, syncDay);
                    break;
                case 3:
                    if (Boolean.parseBoolean(iBraceletplusHelper
                            .getRunningData("FUNCTION_TEMPERATURE", "false"))) {
                        mService.getDataByDay(12, syncDay);
                    } else {
                        mService.getMultipleSportData(syncDay);
                    }
                    break;
                case 12:
                    mService.getMultipleSportData(syncDay);
                    break;
            }
        }

        @Override
        public void onGetTemperatureData(int surfaceSampleResult,
                                         int bodySampleResult) throws RemoteException {
            showToast("onGetTemperatureData : " + surfaceSampleResult + " , " + bodySampleResult, false);
            // Readings arrive in hundredths of a degree, so 3650 is stored as 36.5. The row uses
            // the phone's current time in seconds because this callback carries no timestamp, and
            // the broadcast keeps the raw integers.
            iBraceletplusHelper.insertHeart(mid, macid, CommonAttributes.TYPE_BODY_TEMPERATURE,
                    surfaceSampleResult / 100f, bodySampleResult / 100f, System.currentTimeMillis() / 1000);
            Intent intent = new Intent(
                    "com.lanratra.ibraceletplus.rswavesTEMPERATURE_DATA_BROADCAST");
            intent.putExtra("surfaceTemp", surfaceSampleResult);
            intent.putExtra("bodyTemp", bodySampleResult);
            sendBroadcast(intent);
            removeClick();
        }

        @Override
        public void onSetNotify(int localId) throws RemoteException {
            showToast("onSetNotify : " + localId, false);

        }

        @Override
        public void setAutoHeartMode(int state) throws RemoteException {
            showToast("setAutoHeartMode : " + state, false);
            showToast(getString(R.string.alarm_info_saving_success), true);
            Intent it = new Intent(
                    "com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_BLE_SET_ALARM_SUCCESS");
            sendBroadcast(it);
        }

        @Override
        public void onSetAlarm(int state) throws RemoteException {
            showToast("onSetAlarm : " + state, false);
            showToast(getString(R.string.alarm_info_saving_success), true);
            Intent it = new Intent(
                    "com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_BLE_SET_ALARM_SUCCESS");
            sendBroadcast(it);
        }

        @Override
        public void onSetDeviceMode(int mode) throws RemoteException {
            showToast("onSetDeviceMode : " + mode, false);
            showToast(getString(R.string.alarm_info_saving_success), true);
            // Only mode 1 produces the firmware-download broadcast; every mode still shows the
            // saved toast.
            if (mode == 1) {
                Intent it = new Intent(
                        "com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS");
                sendBroadcast(it);
            }
        }

        @Override
        public void onGetDeviceAction(int command) throws RemoteException {
            showToast("onGetDeviceAction : " + command, false);

            // Button commands from the band: 1 plays the alarm sound and 2 is rebroadcast. 4 ends
            // the current call, 5 re-runs location and thus weather when the weather function is
            // on, and 8 answers a ringing call. 0x10, 0x20 and 0x40 toggle, skip forward and skip
            // back in a player. 0x41 opens the camera if permission is held and 0x42 asks it to
            // close. Other values are only logged.
            if (command == 1) {
                SoundPlayUtil.playShort("alarm.mp3", 1.0f);
            } else if (command == 2) {
                Intent intent = new Intent("com.lanratra.ibraceletplus.rswavesDEVICE_ACTION");
                intent.putExtra("type", command);
                sendBroadcast(intent);

            } else if (command == 4) {
                SysUtil.endCall(DupMainActivity.this);
            } else if (command == 5) {
                if (Boolean.parseBoolean(iBraceletplusHelper
                        .getRunningData("FUNCTION_WEATHER", "false"))) {
                    startLocation();
                }
            } else if (command == 8) {
                SysUtil.answerRinging(DupMainActivity.this);
            } else if (command == 0x10) {
                // opMusic may block for a second or more per press, because its fallback senders
                // sleep between the down and up events; here it runs on the binder thread.
                opMusic("togglepause");
            } else if (command == 0x20) {
                opMusic("next");
            } else if (command == 0x40) {
                opMusic("pre");
            } else if (command == 0x41) {
                if (CheckUtil.checkPermission(getActivity(), "", "android.permission.CAMERA",
                        0)) {
                    Intent cameraIntent = new Intent(getActivity(), CameraActivity.class);
                    cameraIntent.putExtra("notifyBle", false);
                    startActivity(cameraIntent);
                }
            } else if (command == 0x42) {
                Intent intent = new Intent("com.lanratra.ibraceletplus.rswavesCLOSE_CAMERA_BROADCAST");
                sendBroadcast(intent);
            }
        }

        @Override
        public void onGetBandFunction(int resultCode, boolean[] isOpenList)
                throws RemoteException {
            String list = "";
            for (int i = 0; i < isOpenList.length; i++) {
                list += isOpenList[i];
            }
            showToast("onGetBandFunction " + list, false);

            // Maps fixed positions of the band's capability array to named flags, for example
            // index 2 to weather, 9 to ECG, 10 to temperature and 25 to dials. Index 31 is read,
            // so the array must hold at least 32 entries. FUNCTION_REMINDER_NATEON needs both
            // index 20 and index 30. The final broadcast reaches br, which starts the dial-file
            // check when dials are supported.
            iBraceletplusHelper.addRunningData("FUNCTION_TIME",
                    String.valueOf(isOpenList[3]));
            iBraceletplusHelper.addRunningData("FUNCTION_LOST",
                    String.valueOf(isOpenList[4]));
            iBraceletplusHelper.addRunningData("FUNCTION_BLOOD",
                    String.valueOf(isOpenList[5]));
            iBraceletplusHelper.addRunningData("FUNCTION_HEART",
                    String.valueOf(isOpenList[6]));
            iBraceletplusHelper.addRunningData("FUNCTION_SPORT",
                    String.valueOf(isOpenList[24]));
            iBraceletplusHelper.addRunningData("FUNCTION_WEATHER",
                    String.valueOf(isOpenList[2]));
            iBraceletplusHelper.addRunningData("FUNCTION_ECG",
                    String.valueOf(isOpenList[9]));
            iBraceletplusHelper.addRunningData("FUNCTION_REMINDER",
                    String.valueOf(isOpenList[20]));
            iBraceletplusHelper.addRunningData("FUNCTION_NOTIFY",
                    String.valueOf(isOpenList[19]));
            iBraceletplusHelper.addRunningData("FUNCTION_WECHAT",
                    String.valueOf(isOpenList[0]));
            iBraceletplusHelper.addRunningData("FUNCTION_ECG_XT",
                    String.valueOf(isOpenList[21]));
            iBraceletplusHelper.addRunningData("FUNCTION_BLOOD_ADJUST",
                    String.valueOf(isOpenList[22]));
            iBraceletplusHelper.addRunningData("FUNCTION_TEMPERATURE",
                    String.valueOf(isOpenList[10]));
            iBraceletplusHelper.addRunningData("FUNCTION_REMINDER_NATEON",
                    String.valueOf(isOpenList[20] & isOpenList[30]));
            iBraceletplusHelper.addRunningData("FUNCTION_DIAL",
                    String.valueOf(isOpenList[25]));
            iBraceletplusHelper.addRunningData("FUNCTION_WALLPAPER",
                    String.valueOf(isOpenList[26]));
            iBraceletplusHelper.addRunningData("FUNCTION_DIAL_CUSTOM",
                    String.valueOf(isOpenList[31]));

            sendBroadcast(new Intent("com.lanratra.ibraceletplus.rswavesFUNCTION_CHANGED"));
        }

        @Override
        public void onSetLanguage(int state) throws RemoteException {
            showToast("onSetLanguage : " + state, false);

        }

        @Override
        public void onSendWeather(int state) throws RemoteException {
            showToast("onSendWeather : " + state, false);
        }

        @Override
        public void onSetAntiLost(int state) throws RemoteException {
            showToast("onSetAntiLost : " + state, false);
        }

        @Override
        public void onSetBloodPressureMode(int state) throws RemoteException {
            showToast("onSetBloodPressureMode : " + state, false);

        }

        @Override
        public void onReceiveSensorData(int heartResult, int bpHigh, int bpLow,
                                        int ABXTValues, int fatigueVal) throws RemoteException {
            showToast(String.format("onReceiveSensorData : %s %s %s %s %s", heartResult, bpHigh, bpLow, ABXTValues, fatigueVal), false);
            // A reading missing either blood-pressure value is discarded entirely, heart rate
            // included. All rows share one timestamp in seconds. Oxygen and fatigue are stored
            // even when zero, and heart rate only when positive.
            if (bpHigh == 0 || bpLow == 0) {
                return;
            }
            Intent intent = new Intent("com.lanratra.ibraceletplus.rswavesBLOOD_DATA_BROADCAST");
            intent.putExtra("systolic", bpHigh);
            intent.putExtra("diastolic", bpLow);
            intent.putExtra("oxygen", ABXTValues);
            intent.putExtra("fatigue", fatigueVal);
            sendBroadcast(intent);
            long timestamp = System.currentTimeMillis() / 1000;
            iBraceletplusHelper.insertHeart(mid, macid, CommonAttributes.TYPE_BLOOD_PRESSURE,
                    bpHigh, bpLow, timestamp);
            iBraceletplusHelper.insertHeart(mid, macid, CommonAttributes.TYPE_OXYGEN,
                    ABXTValues, 0, timestamp);

            iBraceletplusHelper.insertHeart(mid, macid, CommonAttributes.TYPE_FATIGUE,
                    fatigueVal, 0, timestamp);
            if (heartResult > 0) {
                iBraceletplusHelper.insertHeart(mid, macid, CommonAttributes.TYPE_HEART,
                        heartResult, 0, timestamp);
            }
        }

        @Override
        public void onGetMultipleSportData(int state, String timeBack, int sportType,
                                           int value) throws RemoteException {
            showToast(String.format("onGetMultipleSportData %s %s %s %s", state, timeBack, sportType, value), false);
            Intent it = new Intent(
                    "com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_BLE_SYNC_DATE_TIME");
            long currentTimestamp = 0;
            try {
                // timeBack is parsed in the default zone into Unix seconds. If parsing fails, the
                // timestamp extra is left out and 0 is used in the end notice.
                currentTimestamp = simpleDateFormat.parse(timeBack).getTime() / 1000;
                it.putExtra("timestamp", currentTimestamp);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Sport records are reported as mode_sport_id plus the band's sport type, on the same
            // action as day data. The value goes in the step extra and heart is fixed at 0.
            it.putExtra("type", CommonAttributes.mode_sport_id + sportType);
            it.putExtra("step", value);
            it.putExtra("heart", 0);
            sendBroadcast(it);

            // State 2 marks the day's last multi-sport record and advances the day counter. With
            // P_SYNC_HISTORY_DAY at 2, the counter becomes 1 and type 1 is requested for that day,
            // then 0. When it would drop to -1 the sync finishes, and the stored value stays at 0.
            if (state == 2) {
                int syncDay = Integer.parseInt(iBraceletplusHelper.getRunningData("P_SYNC_HISTORY_DAY", "-1"));
                long start = DateUtil.getDateOffset(new Date(), -syncDay + 1).getTime() / 1000;
                showToast("onSyncEnd : " + (CommonAttributes.mode_sport_id + sportType) + " " + currentTimestamp + " " + syncDay + "=" + start, false);
                Intent i = new Intent("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_BLE_SYNC_DATA_END");
                i.putExtra("timestamp", currentTimestamp);
                i.putExtra("type", CommonAttributes.mode_sport_id + sportType);
                sendBroadcast(i);

                syncDay = syncDay - 1;
                showToast("syncDay " + syncDay, false);
                if (syncDay >= 0) {
                    iBraceletplusHelper.addRunningData("P_SYNC_HISTORY_DAY", String.valueOf(syncDay));
                    mService.getDataByDay(1, syncDay);
                } else {
                    // Finishing stores timeSyncEnd under a key built from the action name, mac id
                    // and member id. It then clears the sync flag, refreshes the weather, queues
                    // the upload on the main-thread handler and cancels the 5-minute limit.
                    iBraceletplusHelper.addRunningData("com.lanratra.ibraceletplus.rswavesACTION_START_HISTORY_END"
                            + macid + mid, String.valueOf(timeSyncEnd));

                    bSync = false;
                    saveServiceSyncState(bSync);
                    sendWeather();

                    handlerUpload.post(new Runnable() {
                        @Override
                        public void run() {
                            uploadData();
                        }
                    });
                    removeSync();
                }
            }
        }

        @Override
        public void onSetGoalStep(int state) throws RemoteException {
            showToast("onSetGoalStep : " + state, false);

        }

        @Override
        public void onSensorStateChange(int deviceType, int result) throws RemoteException {
            showToast(String.format("onSensorStateChange : %s %s", deviceType, result), false);

            // A result of 0 for sensor 0x01 or 0x02 is forwarded as state 0 on the heart or
            // blood-pressure action respectively; other combinations are only logged.
            if (deviceType == 0x01 && result == 0) {
                Intent intent = new Intent("com.lanratra.ibraceletplus.rswavesSENSORDATA_BROADCAST");
                intent.putExtra("state", 0);
                sendBroadcast(intent);
            } else if (deviceType == 0x02 && result == 0) {
                Intent intent = new Intent("com.lanratra.ibraceletplus.rswavesBLOOD_DATA_BROADCAST");
                intent.putExtra("state", 0);
                sendBroadcast(intent);
            }
        }

        @Override
        public void onCharacteristicChanged(String guid, byte[] value) throws RemoteException {

        }

        @Override
        public void onCharacteristicWrite(String guid, byte[] value, int status)
                throws RemoteException {

        }

        @Override
        public void onGetDeviceRssi(int rssi) throws RemoteException {

        }

        @Override
        public void onGetOtaUpdate(int percent, int status)
                throws RemoteException {
        }

        @Override
        public void onReadCurrentSportData(int resultCode, String time,
                                           int totalStep, int totalCalorie) throws RemoteException {

        }

        @Override
        public void onSetDeviceHeartRateArea(int state) throws RemoteException {

        }

        @Override
        public void onSetDeviceName(int state) throws RemoteException {

        }

        @Override
        public void onGetOtaInfo(final boolean isSuccess, final String otaInfo, String result) throws RemoteException {
            showToast("onGetOtaInfo : " + isSuccess + " " + otaInfo + " " + result, false);
            // The callback runs on a binder thread, so the dialog is built on the UI thread.
            // Failed queries show nothing.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isSuccess) {
                        showOta(otaInfo);
                    }
                }
            });
        }

        @Override
        public void onSetDeviceCode(int code) throws RemoteException {
            showToast("onSetDeviceCode : " + code, false);
        }

        @Override
        public void onGetDeviceCode(byte[] deviceCode) throws RemoteException {
            showToast("onSetDeviceCode : " + deviceCode.length, false);
            Intent intent = new Intent("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_GET_DEVICE_CODE");
            // The device code bytes are passed through unchanged in the bytes extra.
            intent.putExtra("bytes", deviceCode);
            sendBroadcast(intent);
        }

        @Override
        public void onSetEcgMode(int state, int result)
                throws RemoteException {
            showToast("onSetEcgMode : " + state + " " + result, false);
        }

        @Override
        public void onGetEcgValue(int sourceResult, int[] processedResult)
                throws RemoteException {
            Intent intent = new Intent("com.lanratra.ibraceletplus.rswavesECG_DATA_BROADCAST");
            // Live ECG values are only rebroadcast, never stored; stored ECG comes from the
            // history bag callbacks below.
            intent.putExtra("state", sourceResult).putExtra("values", processedResult);
            sendBroadcast(intent);
        }

        @Override
        public void onGetEcgHistory(long timestamp, int totalBag)
                throws RemoteException {
            showToast("onGetEcgHistory : " + timestamp + " " + totalBag, false);
            // Starts a history download of totalBag bags and clears any analysed samples left
            // over. Zero bags reports 100 % with state 1 at once. Otherwise ecgTotal is the bag
            // count times ecgSingle, so 3 bags give 32,760, the denominator of every later
            // progress value.
            alEcg.clear();
            if (totalBag == 0) {
                sendEcgProgress(100f, 1);
            } else {
                numberEcg = totalBag;
                ecgTotal = numberEcg * ecgSingle;
                sendEcgProgress(0f, 0);
            }
        }

        @Override
        public void onGetEcgStartEnd(int hasEcgNumber, int hasEcgItem, long timestamp) throws RemoteException {
            showToast("onGetEcgStartEnd : " + hasEcgNumber + " " + hasEcgItem + " " + timestamp, false);
            // hasEcgItem 0 opens a bag: its timestamp and an empty sample list are recorded, and
            // progress jumps to the bag's start. 255 closes it: the bag is analysed and saved, and
            // progress moves to its end with state 2. The last bag also sends 100 % with state 1.
            if (hasEcgItem == 0) {
                hmEcgTime.put(hasEcgNumber, timestamp);
                hmEcg.put(hasEcgNumber, new ArrayList<Integer>());
                sendEcgProgress((hasEcgNumber - 1) * ecgSingle * 100f / ecgTotal, 0);
            }
            if (hasEcgItem == 255) {
                saveEcg(hasEcgNumber);
                sendEcgProgress(hasEcgNumber * ecgSingle * 100f / ecgTotal, 2);
                if (hasEcgNumber == numberEcg) {
                    sendEcgProgress(100f, 1);
                }
            }
        }

        @Override
        public void onGetEcgHistoryData(int hasEcgNumber, int[] mHistoryData) throws RemoteException {
            // Samples for a bag that was never opened are dropped. Progress counts full earlier
            // bags plus the samples so far: bag 2 of 3 holding 5,000 samples gives (10,920 +
            // 5,000) × 100 / 32,760 ≈ 48.6 %. A bag longer than ecgSingle pushes past its share.
            ArrayList<Integer> alHistory = hmEcg.get(hasEcgNumber);
            if (alHistory == null) {
                return;
            }
            for (int i = 0; i < mHistoryData.length; i++) {
                alHistory.add(mHistoryData[i]);
            }
            hmEcg.put(hasEcgNumber, alHistory);
            float progress = ((hasEcgNumber - 1) * ecgSingle + alHistory.size()) * 100f / ecgTotal;
            sendEcgProgress(progress, 0);
        }

        @Override
        public void onSetReminder(int state) throws RemoteException {
            showToast("onSetReminder : " + state, false);
            showToast(getString(R.string.alarm_info_saving_success), true);
            Intent it = new Intent(
                    "com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_BLE_SET_ALARM_SUCCESS");
            sendBroadcast(it);
        }

        @Override
        public void onSetReminderText(int state) throws RemoteException {
            showToast("onSetReminderText : " + state, false);

        }

        @Override
        public void onSetBPAdjust(int state) throws RemoteException {
            showToast("onSetBpAdjust : " + state, false);
            Intent it = new Intent("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_BLE_SET_BPADJUST_SUCCESS");
            sendBroadcast(it);
        }

        @Override
        public void onSetTemperatureMode(int state) throws RemoteException {
            showToast("onSetTemperatureMode : " + state, false);
            Intent it = new Intent("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_BLE_SET_TEMPERATURE_MODE_SUCCESS");
            it.putExtra("state", state);
            sendBroadcast(it);
        }

        @Override
        public void onTemperatureModeChange(int state) throws RemoteException {
            showToast("onTemperatureModeChange : " + state, false);
            Intent it = new Intent("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_BLE_SET_TEMPERATURE_MODE_CHANGED");
            it.putExtra("state", state);
            sendBroadcast(it);
        }

        @Override
        public void onGetDeviceDial(String productType, String productId, int dialWidth, int dialHeight, int cWidth, int baseColor, int isCustom, int defaultId, int userDialCount, int userMaxCount, int dialType) throws RemoteException {
            Log.i(TAG, "onGetDeviceDial macid:  " + macid);
            // Stores dial geometry and product identity under keys suffixed with "-" and the mac
            // id. checkDialServerInfoRunnable later reads the product type and id back to build
            // the dial-list address. If macid is still empty, the values land under a bare "-"
            // suffix.
            iBraceletplusHelper.addRunningData("FUNCTION_DIAL_PRODUCTTYPE-" + macid, productType);
            iBraceletplusHelper.addRunningData("FUNCTION_DIAL_PRODUCTID-" + macid, productId);
            iBraceletplusHelper.addRunningData("FUNCTION_DIAL_ID-" + macid, String.valueOf(defaultId));
            iBraceletplusHelper.addRunningData("WALLPAPER_WATCH_COLORMODE-" + macid, String.valueOf(baseColor));
            iBraceletplusHelper.addRunningData("WALLPAPER_WATCH_SHAPE-" + macid, String.valueOf(dialType));
            iBraceletplusHelper.addRunningData("WALLPAPER_WATCH_WIDTH-" + macid, String.valueOf(dialWidth));
            iBraceletplusHelper.addRunningData("WALLPAPER_WATCH_HEIGHT-" + macid, String.valueOf(dialHeight));
            iBraceletplusHelper.addRunningData("WALLPAPER_WATCH_UNITWIDTH-" + macid, String.valueOf(cWidth));
            iBraceletplusHelper.addRunningData("WALLPAPER_WATCH_REVIEWWIDTH-" + macid, String.valueOf(userDialCount));
            iBraceletplusHelper.addRunningData("WALLPAPER_WATCH_REVIEWHEIGHT-" + macid, String.valueOf(userMaxCount));
            iBraceletplusHelper.addRunningData("WALLPAPER_WATCH_IS_CUSTOM-" + macid, String.valueOf(isCustom));
            sendBroadcast(new Intent("com.lanratra.ibraceletplus.rswavesDEVICE_DIALINFO_CHANGED"));
            Log.i(TAG, "ACTION_NOTIFY_DEVICE_DIALINFO_CHANGED init macid:  " + macid);

        }

        @Override
        public void onSetDeviceDialState() throws RemoteException {
            showToast("onSetDeviceDialState",true);
        }

        @Override
        public void onSetDeviceWallpaperState() throws RemoteException {
            showToast("onSetDeviceWallpaperState",true);
        }

        @Override
        public void onEditDeviceDialCustom() throws RemoteException {
            showToast("onEditDeviceDialCustom",true);
        }

        @Override
        public void onGetDeviceDialCustom(int timePosition, int leftContent, int rightContent, int color) throws RemoteException {
            showToast("onGetDeviceDialCustom " + timePosition + "," + leftContent + "," + rightContent + "," + color,true);
            iBraceletplusHelper.addRunningData("WALLPAPER_WATCH_TIME_POS-" + macid, String.valueOf(timePosition));
            iBraceletplusHelper.addRunningData("WALLPAPER_WATCH_TIME_ABOVE_CONTENT-" + macid, String.valueOf(leftContent));
            iBraceletplusHelper.addRunningData("WALLPAPER_WATCH_TIME_BELOW_CONTENT-" + macid, String.valueOf(rightContent));
            iBraceletplusHelper.addRunningData("WALLPAPER_WATCH_FONT_COLOR_TYPE-" + macid, String.valueOf(color));
        }
    };

    /**
     * Pushes the stored settings to a freshly authenticated band: hour format, user profile, step
     * goal, sedentary, drink and pill reminders, the auto heart-rate window, quiet mode and
     * alarms. Each setter is a remote call whose acknowledgement returns through the matching
     * callback. Without a bound service it returns at once.
     */
    private void initParam() throws RemoteException {
        if (mService == null) {
            return;
        }

        int time = Integer.parseInt(iBraceletplusHelper
                .getRunningData("P_ENABLE_TIME_24", "0"));
        // Bands without the time function are sent hour format 0. Otherwise DateUtil picks the
        // format from the stored 24-hour choice.
        if (Boolean.parseBoolean(iBraceletplusHelper
                .getRunningData("FUNCTION_TIME", "false"))) {
            int format24 = DateUtil.getHourFormat(this, time);
            mService.setHourFormat(format24);
        } else {
            mService.setHourFormat(0);
        }

        setUserProfile();
        setTarget();

        // set alarm

        ArrayList<AlarmInfoItem> lAlarmInfos = iBraceletplusHelper.queryAlarmInfos(CommonAttributes.alarm_type_simple, macid);
        // On the first run for this band, five default alarms with ids 0 to 4 are created and
        // saved, so the band receives a full set before the user edits any.
        if (lAlarmInfos.size() == 0) {
            for (int i = 0; i < 5; i++) {
                AlarmInfoItem alarmInfoItem = new AlarmInfoItem();
                alarmInfoItem.setAlarm_id(i);
                alarmInfoItem.setName(getString(R.string.setting_notify_alarm_notify));
                alarmInfoItem.setType(CommonAttributes.alarm_type_simple);
                alarmInfoItem.setEnable(CommonAttributes.ALARM_DEFAULT_ENABLE);
                alarmInfoItem.setHour(CommonAttributes.ALARM_DEFAULT_START_HOUR);
                alarmInfoItem.setMinute(CommonAttributes.ALARM_DEFAULT_START_MINUTE);
                alarmInfoItem.setWeekly(CommonAttributes.ALARM_DEFAULT_WEEK);
                alarmInfoItem.setSnooze(CommonAttributes.ALARM_DEFAULT_SNOOZE);
                alarmInfoItem.setSnooze_repeat(CommonAttributes.ALARM_DEFAULT_SNOOZE_REPEAT);

                iBraceletplusHelper.insertAlarmInfo(alarmInfoItem, macid);
                lAlarmInfos.add(alarmInfoItem);
            }
        }

        ArrayList<com.sxr.sdk.ble.keepfit.aidl.AlarmInfoItem> alarmInfoItems = new ArrayList<com.sxr.sdk.ble.keepfit.aidl.AlarmInfoItem>();
        for (int j = 0; j < lAlarmInfos.size(); j++) {
            com.sxr.sdk.ble.keepfit.aidl.AlarmInfoItem alarmInfoItem = AlarmInfoItem
                    .setAlarm(lAlarmInfos.get(j));
            alarmInfoItems.add(alarmInfoItem);
        }

        ArrayList<AlarmInfoItem> lSedentaryInfos = iBraceletplusHelper.queryAlarmInfos(CommonAttributes.alarm_type_sedentary, macid);
        if (lSedentaryInfos.size() > 0 && lSedentaryInfos.get(0).getEnable() != 0) {
            AlarmInfoItem alarmInfoItem = lSedentaryInfos.get(0);
            // Snooze is multiplied by 60 before sending, so a stored 45 is sent as 2700.
            mService.setIdleTime(alarmInfoItem.getSnooze() * 60,
                    alarmInfoItem.getStarthour(), alarmInfoItem.getStartminute(),
                    alarmInfoItem.getEndhour(), alarmInfoItem.getEndminute());
        } else {
            AlarmInfoItem alarmInfoItem = new AlarmInfoItem();

            // A missing or disabled entry is sent with interval 0 (snooze times 0) and the
            // untouched fields of a new item.
            mService.setIdleTime(alarmInfoItem.getSnooze() * 0,
                    alarmInfoItem.getStarthour(), alarmInfoItem.getStartminute(),
                    alarmInfoItem.getEndhour(), alarmInfoItem.getEndminute());
        }

        ArrayList<AlarmInfoItem> lDrinkInfos = iBraceletplusHelper.queryAlarmInfos(CommonAttributes.alarm_type_drink, macid);
        if (lDrinkInfos.size() > 0 && lDrinkInfos.get(0).getEnable() != 0) {
            AlarmInfoItem alarmInfoItem = lDrinkInfos.get(0);
            // The last two arguments are 1, 1 for this reminder and 2, 2 for the one below.
            // Missing or disabled reminders are sent with interval 0 in the same way as the
            // sedentary one.
            mService.setReminder(alarmInfoItem.getSnooze() * 60, alarmInfoItem.getStarthour(), alarmInfoItem.getStartminute(), alarmInfoItem.getEndhour(), alarmInfoItem.getEndminute(), 1, 1);
        } else {
            AlarmInfoItem alarmInfoItem = new AlarmInfoItem();
            mService.setReminder(0, alarmInfoItem.getStarthour(), alarmInfoItem.getStartminute(), alarmInfoItem.getEndhour(), alarmInfoItem.getEndminute(), 1, 1);
        }

        ArrayList<AlarmInfoItem> lPillInfos = iBraceletplusHelper.queryAlarmInfos(CommonAttributes.alarm_type_pill, macid);
        if (lPillInfos.size() > 0 && lPillInfos.get(0).getEnable() != 0) {
            AlarmInfoItem alarmInfoItem = lPillInfos.get(0);
            mService.setReminder(alarmInfoItem.getSnooze() * 60, alarmInfoItem.getStarthour(), alarmInfoItem.getStartminute(), alarmInfoItem.getEndhour(), alarmInfoItem.getEndminute(), 2, 2);
        } else {
            AlarmInfoItem alarmInfoItem = new AlarmInfoItem();
            mService.setReminder(0, alarmInfoItem.getStarthour(), alarmInfoItem.getStartminute(), alarmInfoItem.getEndhour(), alarmInfoItem.getEndminute(), 2, 2);
        }

        ArrayList<AlarmInfoItem> lQuietInfos = iBraceletplusHelper.queryAlarmInfos(CommonAttributes.alarm_type_quite, macid);
        AlarmInfoItem quietInfoItem = new AlarmInfoItem();
        // Missing quiet-mode settings default to disabled with the QUITE_* window. snooze and
        // snooze_repeat double as the vibrate and light switches, each on only when exactly 1.
        if (lQuietInfos.size() > 0) {
            quietInfoItem = lQuietInfos.get(0);
        } else {
            quietInfoItem.setEnable(0);
            quietInfoItem.setStarthour(CommonAttributes.QUITE_START_HOUR);
            quietInfoItem.setStartminute(CommonAttributes.QUITE_START_MINTUE);
            quietInfoItem.setEndhour(CommonAttributes.QUITE_END_HOUR);
            quietInfoItem.setEndminute(CommonAttributes.QUITE_END_MINTUE);
            quietInfoItem.setSnooze(1);
            quietInfoItem.setSnooze_repeat(1);
        }

        DeviceProfile deviceProfile = new DeviceProfile();
        deviceProfile.setEnableQuite((quietInfoItem.getEnable() == 1));
        deviceProfile.setQuiteStartHour(quietInfoItem.getStarthour());
        deviceProfile.setQuiteStartMin(quietInfoItem.getStartminute());
        deviceProfile.setQuiteEndHour(quietInfoItem.getEndhour());
        deviceProfile.setQuiteEndMin(quietInfoItem.getEndminute());
        deviceProfile.setEnableVibrate(quietInfoItem.getSnooze() == 1);
        deviceProfile.setEnableLight(quietInfoItem.getSnooze_repeat() == 1);

        ArrayList<AlarmInfoItem> lHeartInfos = iBraceletplusHelper
                .queryAlarmInfos(CommonAttributes.alarm_type_heart, macid);
        AlarmInfoItem heartInfoItem = new AlarmInfoItem();
        // Without a saved heart-rate entry the HEARTRATE_* defaults are used. Auto mode is on only
        // when enable is exactly 1, and snooze_repeat is passed before snooze.
        if (lHeartInfos.size() > 0) {
            heartInfoItem = lHeartInfos.get(0);
        } else {
            heartInfoItem.setStarthour(CommonAttributes.HEARTRATE_START_HOUR);
            heartInfoItem.setStartminute(CommonAttributes.HEARTRATE_START_MIN);
            heartInfoItem.setEndhour(CommonAttributes.HEARTRATE_END_HOUR);
            heartInfoItem.setEndminute(CommonAttributes.HEARTRATE_END_MIN);
            heartInfoItem.setSnooze(CommonAttributes.HEARTRATE_SNOOZE);
            heartInfoItem.setSnooze_repeat(CommonAttributes.HEARTRATE_SNOOZE_REPEAT);
            heartInfoItem.setEnable(CommonAttributes.HEARTRATE_ENABLE);
        }

        // setAutoHeartMode

        mService.setAutoHeartMode((heartInfoItem.getEnable() == 1),
                heartInfoItem.getStarthour(),
                heartInfoItem.getStartminute(),
                heartInfoItem.getEndhour(),
                heartInfoItem.getEndminute(),
                heartInfoItem.getSnooze_repeat(), heartInfoItem.getSnooze());

        // Alarms and the quiet-mode profile travel in one option, then setAlarm and setDeviceInfo
        // send them. The acknowledgement of setDeviceInfo triggers the quiet-mode broadcast in
        // onSetDeviceInfo.
        BleClientOption bo = new BleClientOption(null, deviceProfile, alarmInfoItems);
        mService.setOption(bo);
        mService.setAlarm();
        mService.setDeviceInfo();
    }

    /**
     * ECG analysis engine. The callback registered in initEcg appends every analysed sample to
     * alEcg, which saveEcg reads.
     */
    private EcgDspProxy ecgDspProxy = EcgUtil.getDsp();
    private ArrayList<EcgInfo> alEcg = new ArrayList<EcgInfo>();
    private float ecgTotal = 0;
    /**
     * Sample count per bag, used in all ECG progress arithmetic.
     */
    private int ecgSingle = 10920;
    private int numberEcg = 0;
    /**
     * Raw samples and start timestamps of the current history download, keyed by bag number.
     * Reopening a bag number replaces its entries, and nothing here removes them.
     */
    private HashMap<Integer, ArrayList<Integer>> hmEcg = new HashMap<Integer, ArrayList<Integer>>();
    private HashMap<Integer, Long> hmEcgTime = new HashMap<Integer, Long>();
    // activities on top of which toasts are shown
    private Class[] nameShow = {UserInfoActivity.class, AlarmClockActivity.class, SettingMoreActivity.class,
            AlarmClockInfoActivity.class, AlarmSedentaryInfoActivity.class, QuiteModeActivity.class,
            HeartrateTestActivity.class};

    /**
     * State values used here: 0 while downloading, 2 after a bag is saved, and 1 when everything
     * is done. Listeners must match this exact action string, which has a dot before ECG_PROGRESS.
     */
    private void sendEcgProgress(float progress, int state) {
        Intent intent = new Intent("com.lanratra.ibraceletplus.rswaves.ECG_PROGRESS");
        intent.putExtra("progress", progress);
        intent.putExtra("state", state);
        sendBroadcast(intent);
    }

    private void initEcg() {
        ecgDspProxy.setEcgCallBack(new EcgCallBackInterface() {

            @Override
            public void receiveEcgInfo(EcgInfo info) {
                alEcg.add(info);
            }

            @Override
            public void receiveAutoFilterData(double dValue) {

            }

            @Override
            public void receiveBaseFilterData(double dValue) {

            }
        });
    }

    /**
     * Analyses one finished bag and writes a session, a record and one history row per analysed
     * sample in a single transaction. alEcg is cleared before the engine starts because the
     * initEcg callback appends to it while the raw values are parsed. The report is read after
     * stopDSP.
     */
    private void saveEcg(int hasEcgNumber) {
        long timestamp = hmEcgTime.get(hasEcgNumber);
        ArrayList<Integer> alHistory = hmEcg.get(hasEcgNumber);
        iBraceletplusHelper.getWritableDatabase().beginTransaction();
        alEcg.clear();
        ecgDspProxy.startDSP();
        Log.i(TAG, "id " + hasEcgNumber);
        for (int j = 0; j < alHistory.size(); j++) {
            int nValue = alHistory.get(j);
            ecgDspProxy.parseEcgRawDataByInt(nValue);
        }
        ecgDspProxy.stopDSP();
        ReportData reportData = ecgDspProxy.getReportData();
        EcgSession2 session = new EcgSession2();
        session.memberid = mid;
        session.macid = macid;
        // Each bag becomes its own session with count 1 and identical start and end times.
        session.count = 1;
        session.starttime = timestamp;
        session.endtime = timestamp;
        session.issync = 0;
        session.fasttimes = reportData.fastBeatTimes;
        session.pvctimes = reportData.pvcTimes;
        session.slowtimes = reportData.slowBeatTimes;
        session.stoptimes = reportData.beatStopTimes;
        session.type = 1;
        session.vesstimes = reportData.vescTimes;
        session.sessionid = UUID.randomUUID().toString();

        iBraceletplusHelper.insertSession2(session);
        EcgRecord2 ecgRecord = new EcgRecord2();
        ecgRecord.memberid = mid;
        ecgRecord.macid = macid;
        ecgRecord.timestamp = timestamp;
        ecgRecord.type = 1;
        ecgRecord.dbp = 0;
        ecgRecord.sbp = 0;
        ecgRecord.adddate = timestamp;
        ecgRecord.ecgdatacount = alEcg.size();
        // The record id is the plain concatenation of member id, mac id and timestamp, so the same
        // band's bag at the same second always maps to the same id.
        ecgRecord.ecgid = mid + macid + timestamp;
        ecgRecord.heartavg = 0;
        ecgRecord.heartmax = 0;
        ecgRecord.heartmin = 0;

        ecgRecord.sessionid = session.sessionid;

        EcgHistory2 ecgHistory = new EcgHistory2();
        ecgHistory.ecgid = ecgRecord.ecgid;
        ecgHistory.issync = 0;
        ecgHistory.sessionid = ecgRecord.sessionid;
        int totalHeart = 0;
        int countHeart = 0;
        int maxHeart = 0;
        int minHeart = 0;
        // One EcgHistory2 object is refilled and inserted for every sample. Heart statistics
        // ignore zero readings: samples 70, 0, 80 and 75 give count 3 and total 225. That means
        // average 75 by integer division, maximum 80 and minimum 70. With no positive reading all
        // three stay 0.
        for (int i = 0; i < alEcg.size(); i++) {
            ecgHistory.dataind = i;
            ecgHistory.procSample = alEcg.get(i).processedEcgSample;
            ecgHistory.baseFilterData = alEcg.get(i).baseFilterData;
            ecgHistory.originSample = alEcg.get(i).ecgSample;
            ecgHistory.heart = alEcg.get(i).heartRate;
            iBraceletplusHelper.insertEcgHistory2(ecgHistory);
            if (ecgHistory.heart > 0) {
                countHeart++;
                totalHeart += ecgHistory.heart;
                if (maxHeart == 0) {
                    maxHeart = ecgHistory.heart;
                } else if (maxHeart < ecgHistory.heart) {
                    maxHeart = ecgHistory.heart;
                }

                if (minHeart == 0) {
                    minHeart = ecgHistory.heart;
                } else if (minHeart > ecgHistory.heart) {
                    minHeart = ecgHistory.heart;
                }
            }
        }
        ecgRecord.heartavg = countHeart > 0 ? totalHeart / countHeart : 0;
        ecgRecord.heartmax = maxHeart;
        ecgRecord.heartmin = minHeart;

        ecgRecord.setReport(reportData);
        iBraceletplusHelper.insertEcgRecord2(ecgRecord);
        showToast("insertEcgRecord " + hasEcgNumber + " " + timestamp + " " + alEcg.size() + " " + ecgRecord.heartRate + " " + ecgRecord.healthScore + " " + ecgRecord.suggest, false);
        iBraceletplusHelper.getWritableDatabase().setTransactionSuccessful();
        iBraceletplusHelper.getWritableDatabase().endTransaction();
    }

    /**
     * Always logs. On the UI thread it shows a toast only when needToast is set and the foreground
     * activity is one of nameShow, so messages passed with false never reach the screen.
     * getRunningTasks(1) reports only the top task.
     */
    private void showToast(String content, boolean needToast) {
        Log.i(TAG, content);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ActivityManager manager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
                String cmpNameTemp = "";
                if (null != runningTaskInfos) {
                    cmpNameTemp = (runningTaskInfos.get(0).topActivity).getClassName();
                }

                boolean isShow = false;
                for (int i = 0; i < nameShow.length; i++) {
                    if (cmpNameTemp.equals(nameShow[i].getName())) {
                        isShow = true;
                    }
                }
                if (needToast && isShow) {
                    Toast.makeText(DupMainActivity.this, content, Toast.LENGTH_SHORT)
                            .show();

                }
            }
        });
    }

    /**
     * Static so settings screens can push the profile; callers must make sure mService is bound.
     * Height and weight are truncated to int, so "170.5" becomes 170. Age is the current year
     * minus the first four characters of Birthday, ignoring month and day.
     */
    public static void setUserProfile() {
        int height = (int) Float.parseFloat(iBraceletplusHelper
                .getRunningData("Height", "170"));
        int weight = (int) Float.parseFloat(iBraceletplusHelper
                .getRunningData("Weight", "60"));
        int distance = Integer.parseInt(iBraceletplusHelper
                .getRunningData("DistanceUnit", "0"));
        int gender = Integer.parseInt(iBraceletplusHelper.getRunningData(
                "Gender", "1"));
        String birthday = iBraceletplusHelper.getRunningData("Birthday",
                "1990-01-01");
        int birth = new Date().getYear() + 1900
                - Integer.parseInt(birthday.substring(0, 4));

        UserProfile localProfile = new UserProfile(0, height, weight, 0,
                distance, gender, birth);

        BleClientOption bo = new BleClientOption(localProfile, null, null);
        try {
            mService.setOption(bo);
            mService.setUserInfo();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats a minute offset from SLEEP_NIGHT_START_HOUR as zero-padded "HH:mm " with a trailing
     * space, and the hour wraps at 24. For example, 150 minutes adds 2 to the start hour and shows
     * "30" as the minutes.
     */
    public static String getSleepLabel(int minutes) {
        StringBuilder sb = new StringBuilder();
        if ((minutes / 60 + CommonAttributes.SLEEP_NIGHT_START_HOUR) % 24 < 10) {
            sb.append("0");
        }
        sb.append((minutes / 60 + CommonAttributes.SLEEP_NIGHT_START_HOUR) % 24);
        sb.append(":");
        if (minutes % 60 < 10) {
            sb.append("0");
        }
        sb.append(minutes % 60).append(" ");
        return sb.toString();
    }

    /**
     * Does nothing without a member id. Otherwise the library's callbacks drive a chain.
     * downloadKey finishes as type 0 and triggers downloadMember. Member data arrives as type 1
     * for saveMember, and its completion triggers downloadFitness, whose type-100 data goes to
     * saveFitness.
     */
    private void downloadData() {
        final ServerDataDownload serverDataDownload = new ServerDataDownload(getActivity());
        mid = getMid();
        if (mid.isEmpty()) {
            return;
        }
        serverDataDownload.setId(tid, CommonAttributes.VID, mid)
                .setDownloadParam(new JSONObject())
                .setOnDownloadListener(new ServerDataDownload.OnDownloadListener() {

                    @Override
                    public boolean onDownload(String type, Key key, JSONObject body) {
                        if (type.equals("1")) {
                            saveMember(body);
                        } else if (type.equals("100")) {
                            saveFitness(body);
                        }
                        return true;
                    }


                    @Override
                    public void afterDownload(String type, int count, JSONObject otherParams) {
                        Log.i(TAG, "afterDownload " + type + " " + count);
                        if (type.equals("0")) {
                            // When the key stored under the upper-case member id has member 0, the
                            // key under the lower-case id is marked -1 and saved before member
                            // data is requested.
                            if (OrmUtil.getKey(mid.toUpperCase()).member == 0) {
                                Key key = OrmUtil.getKey(mid.toLowerCase());
                                key.member = -1;
                                OrmUtil.updateObject(key);
                            }
                            serverDataDownload.downloadMember();
                        } else if (type.equals("1")) {
                            serverDataDownload.downloadFitness();
                        }
                    }
                })
                .downloadKey();
    }

    /**
     * Inserts downloaded sport rows marked as synced, all in one transaction. Rows that carry a
     * different vid are skipped, rows with no vid are kept, and missing fields keep the item's
     * defaults. On any exception the open transaction is ended without being marked successful, so
     * SQLite rolls back the whole batch.
     */
    private void saveFitness(JSONObject body) {
        try {
            JSONArray datalist = body.getJSONArray("datalist");
            iBraceletplusHelper.getWritableDatabase().beginTransaction();
            for (int i = 0; i < datalist.length(); i++) {
                JSONObject object = datalist.getJSONObject(i);
                if (object.has("vid") && !object.getString("vid").equals(CommonAttributes.VID)) {
                    continue;
                }
                SportHistoryItem historyItem = new SportHistoryItem();
                historyItem.setSync(1);

                if (object.has("mac_id"))
                    historyItem.setMacid(object.getString("mac_id"));
                if (object.has("step")) {
                    historyItem.setStep(object.getInt("step"));
                }
                if (object.has("distance")) {
                    historyItem.setDistance(object.getInt("distance"));
                }
                if (object.has("calorie")) {
                    historyItem.setCalorie(object.getInt("calorie"));
                }
                if (object.has("timezone")) {
                    historyItem.setTimezone(object.getString("timezone"));
                }
                if (object.has("timestamp")) {
                    historyItem.setTimestamp(object.getLong("timestamp"));
                }
                if (object.has("mode")) {
                    historyItem.setType(ConvertUtil.getModeClient(object.getInt("mode")));
                }
                iBraceletplusHelper.insertSportHistory(macid, mid, historyItem);
            }
            iBraceletplusHelper.getWritableDatabase().setTransactionSuccessful();
            iBraceletplusHelper.getWritableDatabase().endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            if (iBraceletplusHelper.getWritableDatabase().inTransaction()) {
                iBraceletplusHelper.getWritableDatabase().endTransaction();
            }
        }
    }

    /**
     * Persists the sync flag as "1" or "0" under a shared key, so other components can tell
     * whether a sync is running.
     */
    private void saveServiceSyncState(boolean bCur) {
        if (bCur) {
            iBraceletplusHelper.addRunningData("com.lanratra.ibraceletplus.rswaves.SYNC_PROCESSING", "1");
        } else {
            iBraceletplusHelper.addRunningData("com.lanratra.ibraceletplus.rswaves.SYNC_PROCESSING", "0");
        }
    }

    /**
     * Bound to the main looper when the activity is constructed, so uploadData posted from the
     * binder callback runs on the main thread.
     */
    private Handler handlerUpload = new Handler();

    /**
     * Sends the member's locally stored sport rows as one fitness batch; a missing member id or an
     * empty list means no request. Each row carries its local id, so onUpload can mark the listed
     * ids as synced in one transaction.
     */
    private void uploadData() {
        mid = getMid();
        if (mid.isEmpty()) {
            return;
        }
        ArrayList<SportHistoryItem> lSport = iBraceletplusHelper.querySportHistoryLocal(mid);
        if (lSport.size() == 0) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            JSONArray datalist = new JSONArray();
            for (int i = 0; i < lSport.size(); i++) {
                SportHistoryItem item = lSport.get(i);
                JSONObject data = new JSONObject();
                long timestamp = item.getTimestamp();
                data.put("timestamp", timestamp);
                data.put("id", String.valueOf(item.getId()));
                // Colons are stripped from the mac id, so "AA:BB:CC" is sent as "AABBCC". The
                // datetime is the second-based timestamp times 1000, formatted in the phone's
                // zone.
                data.put("mac_id", item.getMacid().replace(":", ""));
                data.put("timezone", item.getTimezone());
                data.put("datetime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).format(new Date(timestamp * 1000)));
                data.put("mode", ConvertUtil.getModeServer(item.getType()));
                data.put("step", item.getStep());
                data.put("distance", item.getDistance());
                data.put("calorie", item.getCalorie());
                datalist.put(data);
            }
            body.put("datalist", datalist);
            // The "Z" pattern gives the phone's UTC offset, such as "+0800".
            body.put("timezone", new SimpleDateFormat("Z", Locale.getDefault()).format(new Date()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ServerDataUpload(getActivity())
                .setId(tid, CommonAttributes.VID, mid)
                .setUploadParam(body)
                .setOnUploadListener(new ServerDataUpload.OnUploadListener() {
                    @Override
                    public boolean onUpload(String type, List<String> listId, Key key) {
                        Log.i(TAG, "onUpload " + type + " " + listId.size() + " " + key);
                        iBraceletplusHelper.getWritableDatabase().beginTransaction();
                        for (int i = 0; i < listId.size(); i++) {
                            iBraceletplusHelper.updateSportHistory(listId.get(i));
                        }
                        iBraceletplusHelper.getWritableDatabase().setTransactionSuccessful();
                        iBraceletplusHelper.getWritableDatabase().endTransaction();
                        return true;
                    }

                    @Override
                    public void afterUpload(String type, int status, JSONObject body) {
                        Log.i(TAG, "afterUpload " + type + " " + body.toString());
                    }
                })
                .uploadFitness();


    }

    /**
     * Skips the query while the OTA screen is in front, so an update already running does not get
     * another prompt. Otherwise it asks the service for firmware info, which comes back through
     * onGetOtaInfo.
     */
    private void checkOta() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
        String cmpNameTemp = null;
        if (null != runningTaskInfos) {
            cmpNameTemp = (runningTaskInfos.get(0).topActivity).getClassName();
        }
        Log.i(TAG, "topActivity " + cmpNameTemp);
        if (cmpNameTemp.equals(OtaActivity.class.getName())) {
            return;
        }
        try {
            mService.getOtaInfo(false);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only forced updates (force equal to 1) show a dialog. The dialog cannot be cancelled, and
     * its button opens OtaActivity in auto mode. The version shown drops the first eight
     * characters of versionCode. If parsing fails, force stays 0 and nothing is shown.
     */
    private void showOta(String otaInfo) {
        String version = "";
        int force = 0;
        try {
            JSONObject info = new JSONObject(otaInfo);
            version = info.getString("versionCode").substring(8);
            force = info.getInt("force");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (force == 1) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.action_new_firmware_message_fmt) + " " + version).setPositiveButton(R.string.action_upgrade, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(getActivity(), OtaActivity.class);
                    intent.putExtra("auto", true);
                    startActivity(intent);
                }
            }).setCancelable(false).create();
            dialog.show();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.blue));
        }
    }

    /**
     * Minus three hours expressed in seconds, -10,800.
     */
    public static int getSleepOffset() {
        return -3 * 60 * 60;
    }

    /**
     * Returns the package of the activity that resolves the music-player intent, or "android" when
     * nothing resolves.
     */
    public String getDefaultPackage() {
        Intent intent = new Intent("android.intent.action.MUSIC_PLAYER");
        ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, 0);
        if (resolveInfo != null && resolveInfo.activityInfo != null) {
            return resolveInfo.activityInfo.packageName;
        } else {
            return "android";
        }
    }

    private long eventtime = 0;
    private AudioManager vAudioManager = null;
    /**
     * Pause in milliseconds between the down and up events of the broadcast senders below.
     */
    private int actionButtonTimeout = 1000;

    /**
     * Last-resort sender. It sends an ordered ACTION_MEDIA_BUTTON broadcast to any receiver: key
     * down, a one-second sleep on the calling thread, then key up.
     */
    private void actionMediaButton(int keyCode) {
        Intent eventDownIntent = new Intent(Intent.ACTION_MEDIA_BUTTON,
                null);
        eventDownIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(
                eventtime, eventtime, KeyEvent.ACTION_DOWN, keyCode, 0));
        sendOrderedBroadcast(eventDownIntent, null);
        try {
            Thread.sleep(actionButtonTimeout);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Intent eventUpIntent = new Intent(Intent.ACTION_MEDIA_BUTTON,
                null);
        eventUpIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(
                eventtime, eventtime, KeyEvent.ACTION_UP, keyCode, 0));
        sendOrderedBroadcast(eventUpIntent, null);
    }

    /**
     * Same down, sleep and up sequence as actionMediaButton, but addressed to one package so only
     * that app's receivers get the keys.
     */
    private void actionMediaButtonSpecial(String music_package_name,
                                          int keyCode) {
        Intent eventDownIntent = new Intent(Intent.ACTION_MEDIA_BUTTON,
                null);
        eventDownIntent.setPackage(music_package_name);
        eventDownIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(
                eventtime, eventtime, KeyEvent.ACTION_DOWN, keyCode, 0));
        sendOrderedBroadcast(eventDownIntent, null);
        try {
            Thread.sleep(actionButtonTimeout);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Intent eventUpIntent = new Intent(Intent.ACTION_MEDIA_BUTTON,
                null);
        eventUpIntent.setPackage(music_package_name);
        eventUpIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(
                eventtime, eventtime, KeyEvent.ACTION_UP, keyCode, 0));
        sendOrderedBroadcast(eventUpIntent, null);
    }

    /**
     * Variant that sends the down event at once and the up event 100 ms later from a Timer thread,
     * without blocking the caller. Both broadcasts reach only receivers that hold the named
     * permission.
     */
    private void actionMediaButtonSpecial2(final String packageName, final int keyEvent) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(packageName);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyEvent));
        sendBroadcast(intent, ".playback.mediasession.MediaKeyReceiver");


        new Timer().schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                        intent.setPackage(packageName);
                        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keyEvent));
                        sendBroadcast(intent, ".playback.mediasession.MediaKeyReceiver");
                    }
                },
                100
        );
    }

    /**
     * Toggles playback through the app's media session. It dispatches play/pause down and up, and
     * if either is refused it falls back to pause or play, chosen by whether any music is active.
     * Nothing happens when the package has no active session.
     */
    private void actionPlaySpecialMusicApp(String packageName) {
        MediaControllerCompat mediaController = findMediaControl(packageName);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        boolean onPlaying = audioManager.isMusicActive();
        if (mediaController != null) {
            Log.i(TAG, "playOrPause->pkgName:" + mediaController.getPackageName());
            boolean sendDownEvent = mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_DOWN));
            boolean sendUpEvent = mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_UP));
            if (!sendDownEvent || !sendUpEvent) {
                MediaControllerCompat.TransportControls transportControls = mediaController.getTransportControls();
                if (transportControls != null) {
                    if (onPlaying) {
                        transportControls.pause();
                    } else {
                        transportControls.play();
                    }
                }
            }
        }
    }

    /**
     * Tries each tier in order and acts on the first package in it that getRunningApp reports;
     * each tier stops at its first match. Tier one turns play/pause into raw code 127 while music
     * is active and 126 otherwise. Tiers two and three send the key as given. The fourth uses the
     * session helpers for play/pause, previous and next. After that one more package is tried, and
     * finally an unaddressed broadcast.
     */
    private void actionMediaButtonSpecialAll(List<String> firstMediaAppList,
                                             List<String> secondMediaAppList,
                                             List<String> thirdMediaAppList,
                                             List<String> googleMediaAppList,
                                             int keyCode) {
        List<String> runningApp = getRunningApp();
        boolean isFetch = false;
        for (int i = 0; i < firstMediaAppList.size(); i++) {
            String packageMusicName = firstMediaAppList.get(i);
            if (runningApp.contains(packageMusicName)) {
                Log.i(TAG, "fetch music app: " + packageMusicName);
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                    boolean onPlaying = audioManager.isMusicActive();
                    if (onPlaying) {
                        actionMediaButtonSpecial(packageMusicName, 127);
                    } else {
                        actionMediaButtonSpecial(packageMusicName, 126);
                    }

                } else {
                    actionMediaButtonSpecial(packageMusicName, keyCode);
                }
                isFetch = true;
                break;
            }
        }
        if (!isFetch) {
            for (int i = 0; i < secondMediaAppList.size(); i++) {
                String packageMusicName = secondMediaAppList.get(i);
                if (runningApp.contains(packageMusicName)) {
                    Log.i(TAG, "fetch music app 2: " + packageMusicName);
                    actionMediaButtonSpecial(packageMusicName, keyCode);
                    isFetch = true;
                    break;
                }
            }
        }
        if (!isFetch) {
            for (int i = 0; i < thirdMediaAppList.size(); i++) {
                String packageMusicName = thirdMediaAppList.get(i);
                if (runningApp.contains(packageMusicName)) {
                    Log.i(TAG, "fetch music app 3: " + packageMusicName);
                    actionMediaButtonSpecial(packageMusicName, keyCode);
                    isFetch = true;
                    break;
                }
            }
        }
        if (!isFetch) {
            for (int i = 0; i < googleMediaAppList.size(); i++) {
                String packageMusicName = googleMediaAppList.get(i);
                if (runningApp.contains(packageMusicName)) {
                    Log.i(TAG, "fetch music app 4: " + packageMusicName);
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                        playOrPause(packageMusicName);
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                        lastMusic(packageMusicName);
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
                        nextMusic(packageMusicName);
                    } else {
                        actionMediaButtonSpecial(packageMusicName, keyCode);
                    }


                    isFetch = true;
                    break;
                }
            }
        }
        if (!isFetch) {
            List<String> osMediaAppList = new ArrayList<>();
            osMediaAppList.add(googleMusicPackageName);
            for (int i = 0; i < osMediaAppList.size(); i++) {
                String packageMusicName = osMediaAppList.get(i);
                if (runningApp.contains(packageMusicName)) {
                    Log.i(TAG, "fetch os music app: " + packageMusicName);
                    actionMediaButtonSpecial(osMediaAppList.get(i), keyCode);
                    isFetch = true;
                    break;
                }
            }
        }

        if (!isFetch) {
            actionMediaButton(keyCode);
            Log.i(TAG, "try last way.");
        }


    }

    /**
     * Three hard-coded packages receive keys through AudioManager.dispatchMediaKeyEvent instead of
     * through their media session.
     */
    private boolean isUseAudioManagerKey(String musicApp) {
        switch (musicApp) {
            case "com.tencent.qqmusic":
            case "com.musicplayer.playermusic":
            case "com.ximalaya.ting.kid":
                return true;
        }
        return false;
    }

    /********** music control **************/

    private void initMedia() {
        // The session manager exists only from Lollipop, and the NLService component names this
        // app's notification listener, which getActiveSessions requires. listMusicAppSupported
        // widens what getRunningApp considers. The smaller auto-play list marks apps that get an
        // explicit play after a fallback skip.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaSessionManager = (MediaSessionManager) getSystemService(MEDIA_SESSION_SERVICE);
        }
        mNotifyReceiveService = new ComponentName(this, NLService.class);
        listMusicAppSupported.add(kugouPackageName);
        listMusicAppSupported.add(neteaseMusicPackageName);
        listMusicAppSupported.add(yuntinMusicPackageName);
        listMusicAppSupported.add(huaweiMusicPackageName);
        listMusicAppSupported.add(qqMusicPackageName);
        listMusicAppSupported.add(qqMusicPadPackageName);
        listMusicAppSupported.add(xiamiMusicPackageName);
        listMusicAppSupported.add(qingtingMusicPackageName);
        listMusicAppSupported.add(lizhiMusicPackageName);
        listMusicAppSupported.add(ximalayaMusicPackageName);
        listMusicAppSupported.add(kuwoMusicPackageName);
        listMusicAppSupported.add(kuwohdMusicPackageName);
        listMusicAppSupported.add(doubanMusicPackageName);
        listMusicAppSupported.add(jiubangMusicPackageName);
        listMusicAppSupported.add(piMusicPackageName);
        listMusicAppSupported.add(spotifyMusicPackageName);
        listMusicAppSupported.add(mixerBoxLiteMusicPackageName);
        listMusicAppSupported.add(mixerBoxProMusicPackageName);
        listMusicAppSupported.add(youtubeMusicPackageName);
        listMusicAppSupported.add(miguMusicPackageName);
        listMusicAppSupported.add(tencentRadioMusicPackageName);
        listMusicAppSupported.add(audifyMusicPackageName);
        listMusicAppSupported.add(audiomackMusicPackageName);
        listMusicAppSupported.add(unknownMusicPackageName);
        listMusicAppSupported.add(musicPlayerPackageName);
        listMusicAppSupported.add(ximalayaKidMusicPackageName);
        listMusicAppSupported.add(googleMusicPackageName);
        listMusicAppSupported.add(miuiMusicPackageName);
        listMusicAppSupported.add(miuiVideoPackageName);
        listMusicAppSupported.add(melonPlayerPackageName);
        listMusicAppSupported.add(ktMusicPackageName);
        listMusicAppSupported.add(bugsPlayerPackageName);
        listMusicAppSupported.add(samsungChnPlayerPackageName);
        listMusicAppSupported.add(samsungChnPlayerPackageName2);
        listMusicAppSupported.add(samsungChnPlayerPackageName3);
        listMusicAppSupported.add(sonyericssonMusicPackageName);

        listMusicAppNeedAutoPlay.add(samsungChnPlayerPackageName);
        listMusicAppNeedAutoPlay.add(samsungChnPlayerPackageName2);
        listMusicAppNeedAutoPlay.add(samsungChnPlayerPackageName3);
        listMusicAppNeedAutoPlay.add(sonyericssonMusicPackageName);

    }


    /**
     * Opens the notification-listener settings whenever no enabled listener belongs to this
     * package, and it runs on every resume. Without that access getActiveSessions throws, and the
     * media-session lookups below return nothing.
     */
    private void checkNotificationPermission() {

        boolean enable = false;
        String packageName = getPackageName();
        // list of apps that hold notification listener access
        String enabledNotificationListeners = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        if (!TextUtils.isEmpty(enabledNotificationListeners)) {
            // entries are flattened component names separated by ":"
            final String[] components = enabledNotificationListeners.split(":");
            for (int i = 0; i < components.length; i++) {
                final ComponentName componentName = ComponentName.unflattenFromString(components[i]);
                if (componentName != null) {
                    if (TextUtils.equals(packageName, componentName.getPackageName())) {
                        enable = true;
                    }
                }
            }
        }
        if (!enable) {
            startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
        }
    }

    /**
     * Wraps each active session in a compat controller and returns the first whose package
     * matches. Any exception, such as missing listener access, yields null.
     */
    public MediaControllerCompat findMediaControl(String pkgName) {
        try {
            List<MediaController> mediaControllers = mediaSessionManager.getActiveSessions(mNotifyReceiveService);
            for (MediaController mediaController : mediaControllers) {
                MediaControllerCompat mediaControllerCompat = new MediaControllerCompat(this, MediaSessionCompat.Token.fromToken(mediaController.getSessionToken()));
                if (pkgName.equals(mediaControllerCompat.getPackageName())) {
                    return mediaControllerCompat;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * For the AudioManager packages, play/pause is dispatched to the system as a down and up pair.
     * For others the key goes through the app's session. If the session refuses either event, the
     * code calls pause when any music is active and play when none is. Without a session nothing
     * happens.
     */
    private void playOrPause(String pkg) {
        boolean playSuccess = false;
        boolean useAudioManagerKey = isUseAudioManagerKey(pkg);
        if (useAudioManagerKey) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
            audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        } else {
            MediaControllerCompat mediaController = findMediaControl(pkg);
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            boolean onPlaying = audioManager.isMusicActive();
            if (mediaController != null) {
                Log.i(TAG, "playOrPause->pkgName:" + mediaController.getPackageName());
                boolean sendDownEvent = mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_DOWN));
                boolean sendUpEvent = mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_UP));
                playSuccess = sendDownEvent && sendUpEvent;
                if (!playSuccess) {
                    MediaControllerCompat.TransportControls transportControls = mediaController.getTransportControls();
                    if (transportControls != null) {
                        if (onPlaying) {
                            transportControls.pause();
                        } else {
                            transportControls.play();
                        }
                    }
                }
            }
        }
    }

    /**
     * Same approach as playOrPause with the next key. On fallback it skips through the transport
     * controls, and for apps on the auto-play list it also starts playback when no music was
     * active.
     */
    private void nextMusic(String pkg) {
        boolean playSuccess = false;
        boolean useAudioManagerKey = isUseAudioManagerKey(pkg);
        if (useAudioManagerKey) {
            Log.i(TAG, "\u4f7f\u7528audioManger key\u65b9\u5f0f");
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
            audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
        } else {
            MediaControllerCompat mediaController = findMediaControl(pkg);
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            boolean onPlaying = audioManager.isMusicActive();
            if (mediaController != null) {
                Log.i(TAG, "nextMusic->pkgName:" + mediaController.getPackageName());
                boolean sendDownEvent = mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.ACTION_DOWN));
                boolean sendUpEvent = mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.ACTION_UP));
                playSuccess = sendDownEvent && sendUpEvent;
                if (!playSuccess) {
                    MediaControllerCompat.TransportControls transportControls = mediaController.getTransportControls();
                    if (transportControls != null) {
                        transportControls.skipToNext();
                    }
                    if (listMusicAppNeedAutoPlay.contains(pkg) && !onPlaying) {
                        transportControls.play();
                    }

                }
            }
        }
    }

    /**
     * Mirror of nextMusic for the previous key, with the same auto-play step for listed apps after
     * skipping back.
     */
    private void lastMusic(String pkg) {
        boolean playSuccess = false;
        boolean useAudioManagerKey = isUseAudioManagerKey(pkg);
        if (useAudioManagerKey) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
            audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        } else {
            MediaControllerCompat mediaController = findMediaControl(pkg);
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            boolean onPlaying = audioManager.isMusicActive();

            if (mediaController != null) {
                Log.i(TAG, "lastMusic->pkgName:" + mediaController.getPackageName());
                boolean sendDownEvent = mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.ACTION_DOWN));
                boolean sendUpEvent = mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.ACTION_UP));
                playSuccess = sendDownEvent && sendUpEvent;
                if (!playSuccess) {
                    MediaControllerCompat.TransportControls transportControls = mediaController.getTransportControls();
                    if (transportControls != null) {
                        transportControls.skipToPrevious();
                    }
                    if (listMusicAppNeedAutoPlay.contains(pkg) && !onPlaying) {
                        transportControls.play();
                    }
                }
            }
        }

    }

    /**
     * Package names matched against installed apps and session owners; they feed the supported
     * list in initMedia and the priority tiers in opMusic.
     */
    private String kugouPackageName = "com.kugou.android";
    private String neteaseMusicPackageName = "com.netease.cloudmusic";
    private String qqMusicPackageName = "com.tencent.qqmusic";
    private String qqMusicPadPackageName = "com.tencent.qqmusicpad";
    private String xiamiMusicPackageName = "fm.xiami.main";
    private String miguMusicPackageName = "cmccwm.mobilemusic";
    private String huaweiMusicPackageName = "com.android.mediacenter";
    private String qingtingMusicPackageName = "fm.qingting.qtradio";
    private String lizhiMusicPackageName = "com.yibasan.lizhifm";
    private String tencentRadioMusicPackageName = "com.tencent.radio";
    private String ximalayaMusicPackageName = "com.ximalaya.ting.android";
    private String ximalayaKidMusicPackageName = "com.ximalaya.ting.kid";

    private String spotifyMusicPackageName = "com.spotify.music";
    private String youtubeMusicPackageName = "com.google.android.apps.youtube.music";
    private String mixerBoxLiteMusicPackageName = "mbinc12.mb32b";
    private String mixerBoxProMusicPackageName = "mb32r.musica.gratis.music.player.free.download";
    private String jiubangMusicPackageName = "com.jiubang.go.music";
    private String piMusicPackageName = "com.Project100Pi.themusicplayer";
    private String audiomackMusicPackageName = "com.audiomack";
    private String audifyMusicPackageName = "com.musicplayer.playermusic";
    private String kuwoMusicPackageName = "cn.kuwo.player";
    private String kuwohdMusicPackageName = "cn.kuwo.kwmusichd";
    private String yuntinMusicPackageName = "com.shinyv.cnr";
    private String doubanMusicPackageName = "com.douban.radio";
    private String unknownMusicPackageName = "com.android.bbkmusic";
    private String musicPlayerPackageName = "com.vmons.mediaplayer.music";
    private String googleMusicPackageName = "com.google.android.music";

    private String miuiMusicPackageName = "com.miui.player";
    private String miuiVideoPackageName = "com.miui.video";

    private String melonPlayerPackageName = "com.iloen.melon";
    private String ktMusicPackageName = "com.ktmusic.geniemusic";
    private String bugsPlayerPackageName = "com.neowiz.android.bugs";
    private String samsungChnPlayerPackageName = "com.samsung.android.app.music.chn";
    private String samsungChnPlayerPackageName2 = "com.sec.android.app.music";
    private String samsungChnPlayerPackageName3 = "com.samsung.musicplus";

    private String sonyericssonMusicPackageName = "com.sonyericsson.music";

    private List<String> listMusicAppSupported = new ArrayList<>();
    private List<String> listMusicAppNeedAutoPlay = new ArrayList<>();

    /**
     * Only the function-changed action is handled. When dials are supported, the dial check runs
     * on a new thread because it does network I/O. The receiver is registered in initData and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.lanratra.ibraceletplus.rswavesFUNCTION_CHANGED":
                    if (Boolean.parseBoolean(iBraceletplusHelper
                            .getRunningData("FUNCTION_DIAL", "false"))) {
                        new Thread(checkDialServerInfoRunnable).start();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Maps an operation name to a media key code and builds four priority tiers of player
     * packages. actionMediaButtonSpecialAll then sends the key to the first running player it
     * finds. Unknown operation names do nothing.
     */
    public void opMusic(String operation) {
        List<String> firstMusicAppList = new ArrayList<>();
        firstMusicAppList.add(kugouPackageName);
        firstMusicAppList.add(neteaseMusicPackageName);
        firstMusicAppList.add(yuntinMusicPackageName);
        firstMusicAppList.add(huaweiMusicPackageName);
        firstMusicAppList.add(miuiMusicPackageName);
        firstMusicAppList.add(miuiVideoPackageName);
        firstMusicAppList.add(melonPlayerPackageName);
        firstMusicAppList.add(ktMusicPackageName);
        firstMusicAppList.add(bugsPlayerPackageName);

        List<String> secondMusicAppList = new ArrayList<>();
        secondMusicAppList.add(qqMusicPackageName);
        secondMusicAppList.add(qqMusicPadPackageName);
        secondMusicAppList.add(xiamiMusicPackageName);
        secondMusicAppList.add(qingtingMusicPackageName);
        secondMusicAppList.add(lizhiMusicPackageName);
        secondMusicAppList.add(ximalayaMusicPackageName);
        secondMusicAppList.add(kuwoMusicPackageName);
        secondMusicAppList.add(kuwohdMusicPackageName);
        secondMusicAppList.add(doubanMusicPackageName);
        secondMusicAppList.add(jiubangMusicPackageName);
        secondMusicAppList.add(piMusicPackageName);
        secondMusicAppList.add(spotifyMusicPackageName);
        secondMusicAppList.add(mixerBoxLiteMusicPackageName);
        secondMusicAppList.add(mixerBoxProMusicPackageName);

        List<String> thirdMusicAppList = new ArrayList<>();
        thirdMusicAppList.add(youtubeMusicPackageName);

        List<String> googleMusicAppList = new ArrayList<>();
        googleMusicAppList.add(miguMusicPackageName);
        googleMusicAppList.add(tencentRadioMusicPackageName);
        googleMusicAppList.add(audifyMusicPackageName);
        googleMusicAppList.add(audiomackMusicPackageName);
        googleMusicAppList.add(unknownMusicPackageName);
        googleMusicAppList.add(musicPlayerPackageName);
        googleMusicAppList.add(ximalayaKidMusicPackageName);
        googleMusicAppList.add(samsungChnPlayerPackageName);
        googleMusicAppList.add(samsungChnPlayerPackageName2);
        googleMusicAppList.add(samsungChnPlayerPackageName3);
        googleMusicAppList.add(sonyericssonMusicPackageName);

        if (operation.equals("togglepause")) {
            actionMediaButtonSpecialAll(firstMusicAppList, secondMusicAppList, thirdMusicAppList, googleMusicAppList, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        } else if (operation.equals("next")) {
            actionMediaButtonSpecialAll(firstMusicAppList, secondMusicAppList, thirdMusicAppList, googleMusicAppList, KeyEvent.KEYCODE_MEDIA_NEXT);
        } else if (operation.equals("pre")) {
            actionMediaButtonSpecialAll(firstMusicAppList, secondMusicAppList, thirdMusicAppList, googleMusicAppList, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        } else if (operation.equals("stop")) {
            actionMediaButtonSpecialAll(firstMusicAppList, secondMusicAppList, thirdMusicAppList, googleMusicAppList, KeyEvent.KEYCODE_MEDIA_STOP);
        }
    }

    /**
     * Returns installed packages treated as running players. Qualifying packages count as running
     * when they own an active media session. Five special packages count as running even without
     * one.
     */
    public List<String> getRunningApp() {

        List<String> runningApps = new ArrayList<>();

        List<MusicInfo> apps = loadMusicRunningList();

        final PackageManager pm = getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);

        for (int i = 0; i < packages.size(); i++) {
            PackageInfo packageInfo = packages.get(i);

            //bundle id
            String packageName = packageInfo.packageName.split(":")[0];

            // The && conditions bind tighter than ||. A package qualifies if it is on the
            // supported list, or if it is not a system app, not an updated system app and not
            // stopped.
            if (listMusicAppSupported.contains(packageName)
                    || (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
                    && (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0
                    && (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_STOPPED) == 0) {
                boolean isRunning = false;
                for (int j = 0; j < apps.size(); j++) {
                    if (apps.get(j).getPkgName().equalsIgnoreCase(packageName)) {
                        Log.i(TAG, "getRunningApp running:  " + packageName);
                        runningApps.add(packageName);
                        isRunning = true;
                        break;
                    }
                }
                if (!isRunning) {
                    // These five packages are added even without an active session, so they can
                    // still be matched by the tier search.
                    if (packageName.equalsIgnoreCase(lizhiMusicPackageName) || packageName.equalsIgnoreCase(ximalayaKidMusicPackageName)
                            || packageName.equalsIgnoreCase(musicPlayerPackageName) || packageName.equalsIgnoreCase(unknownMusicPackageName)
                            || packageName.equalsIgnoreCase(audifyMusicPackageName)) {
                        Log.i(TAG, "getRunningApp running special:  " + packageName);
                        runningApps.add(packageName);
                    }
                }
            }
        }
        return runningApps;
    }

    /**
     * Builds one MusicInfo per active session, holding the app label, the package, a playing flag
     * and the current title; the title is empty when metadata has none. Before Lollipop the list
     * is empty. An exception midway, such as missing listener access, leaves whatever was gathered
     * so far.
     */
    private List<MusicInfo> loadMusicRunningList() {
        List<MusicInfo> list = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                //获取当前开启的播放器
                List<MediaController> mediaControllerLists = mediaSessionManager.getActiveSessions(mNotifyReceiveService);
                if (mediaControllerLists.size() > 0) {
                    for (MediaController mediaController : mediaControllerLists) {
                        MediaControllerCompat mediaControllerCompat = new MediaControllerCompat(this, MediaSessionCompat.Token.fromToken(mediaController.getSessionToken()));
                        MusicInfo model = new MusicInfo();
                        String pkName = mediaControllerCompat.getPackageName();
                        model.setAppName(getPackageManager().getApplicationInfo(pkName, 0).loadLabel(getPackageManager()).toString());
                        model.setPkgName(pkName);
                        PlaybackStateCompat playbackStateCompat = mediaControllerCompat.getPlaybackState();
                        model.setMusicState(playbackStateCompat != null && playbackStateCompat.getState() == PlaybackStateCompat.STATE_PLAYING);
                        model.setTitle("");

                        MediaMetadataCompat mediaMetadataCompat = mediaControllerCompat.getMetadata();

                        if (mediaMetadataCompat != null) {
                            MediaDescriptionCompat description = mediaMetadataCompat.getDescription();

                            if (description != null) {
                                CharSequence musicName = description.getTitle();
                                if (!TextUtils.isEmpty(musicName)) {
                                    model.setTitle(musicName.toString());
                                }
                            }

                        }
                        Log.i(TAG, "loadMusicRunningList :  " + pkName);
                        list.add(model);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Runs on a background thread. It builds the dial key from the stored product type and id
     * (each "default" when absent), fetches the dial list, and hands the text to the handler on
     * the main thread.
     */
    private Runnable checkDialServerInfoRunnable = new Runnable() {

        @Override
        public void run() {
            Log.i(TAG, "checkDialServerInfoRunnable in dial market activity");
            Log.i(TAG, "checkDialServerInfoRunnable macid:  " + macid);

            String productType = iBraceletplusHelper.getRunningData(
                    "FUNCTION_DIAL_PRODUCTTYPE-" + macid, "default");
            String productId = iBraceletplusHelper.getRunningData(
                    "FUNCTION_DIAL_PRODUCTID-" + macid, "default");

            String result = checkDialServerInfo(productType + productId);

            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("result", result);
            msg.setData(data);
            checkDialServerInfoHandler.sendMessage(msg);
        }
    };

    /**
     * For each entry in the daillist array, it downloads the dial file and its preview image when
     * the local file is missing or its MD5 differs from the listed one; matching files are left
     * alone. The image is saved under its name plus ".pmg". Any parse error stops processing of
     * the remaining entries.
     */
    private Handler checkDialServerInfoHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            String result = msg.getData().getString("result");
            Log.i(TAG, "upgrade result:" + result);

            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(result);
                long expire = jsonObject.getInt("expire");
                String domain = jsonObject.getString("domain");
                JSONArray array = jsonObject.getJSONArray("daillist");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject product = (JSONObject) array.get(i);
                    String name = product.getString("name");
                    String filename = product.getString("filename");
                    String image = product.getString("image");
                    String md5sum = product.getString("md5");

                    String localFileName = SysUtil.createSDCardDir("/RSWaveS/firmware") + "/" + filename;
                    File f = new File(localFileName);
                    if (!f.exists()) {
                        // download dial firmware file
                        downloadFirmware(domain + filename, filename);
                        // download dial image
                        downloadDialImg(domain + image, image + ".pmg");

                    } else {
                        if (!MD5Util.getFileMD5(f).equalsIgnoreCase(md5sum)) {
                            // download dial firmware file
                            downloadFirmware(domain + filename, filename);
                            // download dial image
                            downloadDialImg(domain + image, image + ".pmg");
                        }

                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;

        }
    });

    /**
     * Blocking fetch of the dial list, with dialKey inserted as a path segment. It returns the
     * body text, or an empty string on any failure, which the handler's parse then rejects.
     */
    private String checkDialServerInfo(String dialKey) {
        String url = String.format("http://download.vendor.example/apps/smartband/keepfit/dialinfo/%1$s/dail.json", dialKey);
        HttpPost httpPost = new HttpPost(url);
        String url_result = "";

        try {
            HttpResponse httpResponse = new DefaultHttpClient()
                    .execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            url_result = EntityUtils.toString(httpEntity);

        } catch (Exception e) {
            e.printStackTrace();
            url_result = "";
        }
        return url_result;
    }

    /**
     * Saves into the firmware folder. The millisecond query parameter gives every request a
     * distinct URL, and the last argument is the action string handed to DownloadFile.
     */
    private void downloadFirmware(String url, String filename) {

        String rootpath = SysUtil.createSDCardDir("/RSWaveS/firmware");
        if (rootpath.length() != 0) {
            String localFileName = rootpath + "/" + filename;
            // filename comes from the server, so a name such as "../x.bin" that resolves outside
            // the folder is skipped.
            if (!isInsideFolder(rootpath, localFileName)) {
                Log.i(TAG, "downloadFirmware skipped: " + filename);
                return;
            }
            Date date = new Date();
            new DownloadFile(DupMainActivity.this, url + "?t=" + String.valueOf(date.getTime()), localFileName, "com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_DEVICE_DIALINFO_CHANGED_TEST").execute();
        }
    }

    /**
     * Compares canonical paths, which resolve ".." segments and symbolic links. Appending the
     * separator matters: with base "/sd/firmware", the path "/sd/firmware2/a" shares the prefix
     * but is rejected. The folder itself is also rejected, and an I/O error counts as outside.
     */
    private static boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The same guarded download as downloadFirmware, but into the dial image folder.
     */
    private void downloadDialImg(String url, String filename) {

        String rootpath = SysUtil.createSDCardDir("/RSWaveS/dailimgs");
        if (rootpath.length() != 0) {
            String localFileName = rootpath + "/" + filename;
            if (!isInsideFolder(rootpath, localFileName)) {
                Log.i(TAG, "downloadDialImg skipped: " + filename);
                return;
            }
            Date date = new Date();
            new DownloadFile(DupMainActivity.this, url + "?t=" + String.valueOf(date.getTime()), localFileName, "com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_DEVICE_DIALINFO_CHANGED_TEST").execute();
        }
    }
}
