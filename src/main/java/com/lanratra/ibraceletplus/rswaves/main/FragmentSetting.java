/*
 * A settings tab that either shows the paired wearable's status (name, address, battery ring, last
 * sync, firmware suffix, call and SMS switches, optional feature sections) or, when no device is
 * stored, a BLE scan list the user picks from to pair. Persistent state lives in the shared SQLite
 * helper's running-data key/value store, and the BLE service reports changes through broadcasts
 * that the receiver turns into view updates. Dial previews come from a background thread whose
 * JSON result is handed to a handler, which starts one image download task per preview slot.
 * onCreateView must bind views before initView runs, because initView and everything it reaches
 * use the bound fields.
 */
package com.lanratra.ibraceletplus.rswaves.main;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.lanratra.ibraceletplus.rswaves.BaseFragment;
import com.lanratra.ibraceletplus.rswaves.CommonAttributes;
import com.lanratra.ibraceletplus.rswaves.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.rswaves.R;
import com.lanratra.ibraceletplus.rswaves.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.rswaves.bean.ComparatorDevice;
import com.lanratra.ibraceletplus.rswaves.camera.CameraActivity;
import com.lanratra.ibraceletplus.rswaves.guide.GuideActivity;
import com.lanratra.ibraceletplus.rswaves.theme.dup.AlarmClockActivity;
import com.lanratra.ibraceletplus.rswaves.theme.dup.AlarmDrinkActivity;
import com.lanratra.ibraceletplus.rswaves.theme.dup.AlarmPillActivity;
import com.lanratra.ibraceletplus.rswaves.theme.dup.AlarmSedentaryInfoActivity;
import com.lanratra.ibraceletplus.rswaves.theme.dup.CustomWallpaperActivity;
import com.lanratra.ibraceletplus.rswaves.theme.dup.DialMarketActivity;
import com.lanratra.ibraceletplus.rswaves.theme.dup.NotifyActivity;
import com.lanratra.ibraceletplus.rswaves.theme.dup.SettingMoreActivity;
import com.lanratra.ibraceletplus.rswaves.util.CheckUtil;
import com.lanratra.ibraceletplus.rswaves.util.DateUtil;
import com.lanratra.ibraceletplus.rswaves.util.ViewUtil;
import com.lanratra.ibraceletplus.rswaves.widget.DialogPicker;
import com.lanratra.ibraceletplus.rswaves.widget.ProgressView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentSetting extends BaseFragment {
    private String TAG = "FragmentSetting";

    @BindView(R.id.tvBattery)
    TextView tvBattery;
    @BindView(R.id.ivBattery)
    ImageView ivBattery;
    @BindView(R.id.ivDisconnect)
    TextView ivDisconnect;
    @BindView(R.id.llDeviceSearch)
    LinearLayout llDeviceSearch;
    @BindView(R.id.lvDevice)
    ListView lvDevice;
    @BindView(R.id.llDevice)
    LinearLayout llDevice;
    @BindView(R.id.sCall)
    Switch sCall;
    @BindView(R.id.sMessage)
    Switch sMessage;
    @BindView(R.id.tvDeviceName)
    TextView tvDeviceName;
    @BindView(R.id.tvDeviceMac)
    TextView tvDeviceMac;
    @BindView(R.id.tvDeviceSync)
    TextView tvDeviceSync;
    @BindView(R.id.tvDeviceVersion)
    TextView tvDeviceVersion;
    @BindView(R.id.pvBattery)
    ProgressView pvBattery;
    @BindView(R.id.llSearch)
    LinearLayout llSearch;
    @BindView(R.id.tvHint)
    TextView tvHint;
    @BindView(R.id.llHint)
    LinearLayout llHint;
    @BindView(R.id.ivSearch)
    ImageView ivSearch;
    @BindView(R.id.llReminder)
    LinearLayout llReminder;
    @BindView(R.id.llDial)
    LinearLayout llDial;

    @BindView(R.id.dial_img_1)
    ImageView dial_img_1;
    @BindView(R.id.dial_img_2)
    ImageView dial_img_2;
    @BindView(R.id.dial_img_3)
    ImageView dial_img_3;

    /**
     * Assigned in onCreateView by casting the host; the unbind dialog uses it to clear the host's
     * sync flag.
     */
    private DupMainActivity dupMainActivity;
    /**
     * True while a scan is running; ivSearch toggles on it and stopSearch resets it.
     */
    private boolean bSearch = false;
    @BindView(R.id.rlWallpaper)
    RelativeLayout rlWallpaper;
    /**
     * Kept across onCreateView calls so the layout is inflated only once per fragment instance.
     */
    private View view;

    private Unbinder unbinder;

    /**
     * Singleton store whose getRunningData(key, default) returns the stored string or the given
     * default, so every read here must parse a string.
     */
    private IBraceletplusSQLiteHelper iBraceletplusHelper = IBraceletplusSQLiteHelper.getInstance();

    /**
     * Built with only a callback, so it uses the looper of the thread that constructs the
     * fragment; messages from the network thread are handled there instead of on the worker.
     */
    private Handler checkDialServerInfoHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The result is an empty string when the request failed; new JSONObject("") then
            // throws, the catch logs it, and no preview changes.
            String result = msg.getData().getString("result");
            Log.i(TAG, "upgrade result:"+result);
            try {
                JSONObject mainObject = new JSONObject(result);
                int expire = mainObject.getInt("expire");
                String domain = mainObject.getString("domain");

                JSONArray array = mainObject.getJSONArray("daillist");
                // Preview slots in order; the loop stops at the shorter of the array and three, so
                // five entries fill all three slots, while two entries leave the third slot as it
                // was.
                ImageView[] v = new ImageView[]{dial_img_1, dial_img_2, dial_img_3};

                for (int i = 0; i < array.length() && i < 3; i++) {
                    JSONObject object = (JSONObject)array.get(i);
                    // The image path is appended to the domain with no separator added, so the
                    // server's domain value must already end where the path begins.
                    new DownLoadImageTask(v[i]).execute(domain+object.getString("image"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }
    });

    /**
     * Runs on a plain Thread started from initView and from the dial-info broadcast; it does
     * blocking network I/O and must never run on the UI thread.
     */
    private Runnable checkDialServerInfoRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "checkDialServerInfoRunnable in fragment settings");
            // Copies the field reference into a local, so a later unpair that nulls the field does
            // not affect this run.
            BleDeviceItem device = FragmentSetting.this.device;
            if (device == null) {
                return;
            }

            // Keys are per device address; a missing key yields "default", so an unknown product
            // is requested as the concatenated key "defaultdefault".
            String productType = iBraceletplusHelper.getRunningData("FUNCTION_DIAL_PRODUCTTYPE-" + device.getBleDeviceAddress(), "default");
            String productId   = iBraceletplusHelper.getRunningData("FUNCTION_DIAL_PRODUCTID-" + device.getBleDeviceAddress(), "default");

            String result = checkDialServerInfo(productType+productId);

            // Hands the body back through the handler rather than touching views from this worker
            // thread.
            Message msg = new Message();
            Bundle data=new Bundle();
            data.putString("result",result);
            msg.setData(data);
            checkDialServerInfoHandler.sendMessage(msg);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate once; later calls reuse the same tree and its current state.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_tabhost_setting, null);
        }

        // A reused view may still be attached to the previous container, and adding a view that
        // already has a parent throws, so it is detached first.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        // Binding must happen before setStatusMain and initView, which read the bound views.
        unbinder = ButterKnife.bind(this, view);
        setStatusMain();
        dupMainActivity = (DupMainActivity) getActivity();

        initView();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Stops the scan and the animation, then unregisters the receiver before unbinding, so no
        // broadcast reaches views that are about to be unbound.
        stopSearch();
        getActivity().unregisterReceiver(receiver);
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are matched by permission name. A refused call-log grant unchecks its switch,
        // which fires the change handler and stores false. A granted one is broadcast so listeners
        // can start using the permission.
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equalsIgnoreCase(Manifest.permission.READ_CALL_LOG)) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                     sCall.setChecked(false);
                } else {
                    Intent intent = new Intent("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_PERMISSION");
                    intent.putExtra("permission", Manifest.permission.READ_CALL_LOG);
                    getActivity().sendBroadcast(intent);
                }
            }
            if (permissions[i].equalsIgnoreCase(Manifest.permission.RECEIVE_SMS) &&
                    grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                sMessage.setChecked(false);
            }
        }
    }

    /**
     * The choice is stored as "true" or "false" at once, whether or not the permission is granted;
     * a later denial flips the switch back through onRequestPermissionsResult.
     */
    @OnCheckedChanged(R.id.sCall)
    void OnCheckedChangedsCall(CompoundButton compoundButton, boolean b) {
        if (b) {
            CheckUtil.checkPermission(FragmentSetting.this, "", Manifest.permission.READ_CALL_LOG, 0);
        }
        iBraceletplusHelper.addRunningData("Enable_New_Call", String.valueOf(b));
    }

    /**
     * Same pattern as the call switch, for incoming SMS and its own stored key.
     */
    @OnCheckedChanged(R.id.sMessage)
    void OnCheckedChangedsMessage(CompoundButton compoundButton, boolean b) {
        if (b) {
            CheckUtil.checkPermission(FragmentSetting.this, "", Manifest.permission.RECEIVE_SMS, 0);
        }
        iBraceletplusHelper.addRunningData("Enable_New_Sms", String.valueOf(b));
    }

    @OnClick(R.id.tvDialMarket)
    void OnClicktvDialMarket(View view) {
        startActivity(new Intent(getActivity(), DialMarketActivity.class));
    }

    @OnClick(R.id.tvDialCustom)
    void OnClicktvDialCustom(View view) {
        startActivity(new Intent(getActivity(), CustomWallpaperActivity.class));
    }

    @OnClick(R.id.tvNotify)
    void OnClicktvNotify() {
        startActivity(new Intent(getActivity(), NotifyActivity.class));
    }

    @OnClick(R.id.tvAlarm)
    void OnClicktvAlarmn(View view) {
        startActivity(new Intent(getActivity(), AlarmClockActivity.class));
    }

    @OnClick(R.id.tvSedentary)
    void OnClicktvSedentary(View view) {
        startActivity(new Intent(getActivity(), AlarmSedentaryInfoActivity.class));
    }

    @OnClick(R.id.tvMedicine)
    void OnClicktvMedicine(View view) {
        startActivity(new Intent(getActivity(), AlarmPillActivity.class));
    }

    @OnClick(R.id.tvDrink)
    void OnClicktvDrink(View view) {
        startActivity(new Intent(getActivity(), AlarmDrinkActivity.class));
    }

    @OnClick(R.id.tvCamera)
    void OnClicktvCamera() {
        // The camera screen opens only when the check returns true, and it receives notifyBle=true
        // as an extra.
        if (CheckUtil.checkPermission(getActivity(), "", Manifest.permission.CAMERA, 0)) {
            Intent intent = new Intent(getActivity(), CameraActivity.class);
            intent.putExtra("notifyBle", true);
            startActivity(intent);
        }
    }

    @OnClick(R.id.tvFind)
    void OnClicktvFind() {
        try {
            // Asks the remote BLE service to vibrate the band; a RemoteException is only logged.
            DupMainActivity.mService.sendVibrationSignal(3);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @OnClick(R.id.tvMore)
    void OnClicktvMore() {
        startActivity(new Intent(getActivity(), SettingMoreActivity.class));
    }

    @OnClick(R.id.ivDisconnect)
    void OnClickivDisconnect() {
        // Asks for confirmation first; the positive action unpairs and then clears and persists
        // the host's sync flag.
        final DialogPicker dp = new DialogPicker(getActivity());
        dp.showDialog(getString(R.string.device_unbind), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                disconnectDevice();
                if (dupMainActivity != null) {
                    dupMainActivity.bSync = false;
                    saveServiceSyncState(dupMainActivity.bSync);
                }
            }
        }, true);
    }

    /**
     * Stores the flag as "1" or "0" under the sync-processing key.
     */
    private void saveServiceSyncState(boolean bSync) {
        if (bSync) {
            iBraceletplusHelper.addRunningData("com.lanratra.ibraceletplus.rswaves.SYNC_PROCESSING", "1");
        } else {
            iBraceletplusHelper.addRunningData("com.lanratra.ibraceletplus.rswaves.SYNC_PROCESSING", "0");
        }
    }

    /**
     * Order matters. It clears the stored device, the in-memory device and currentMacid, so the
     * next dial-info broadcast always refetches. It resets P_LAST_TIME_DATA to "0" and hides the
     * dial previews. Only then does it tell the service to disconnect and switch to the search UI.
     * If disconnectBt throws, initSearch is skipped.
     */
    private void disconnectDevice() {
        try {
            iBraceletplusHelper.deleteDeviceInfoData();
            device = null;
            currentMacid = "";
            iBraceletplusHelper.addRunningData("P_LAST_TIME_DATA", "0");
            ((DupMainActivity) getActivity()).setMacid("");
            changeImageState(dial_img_1, false);
            changeImageState(dial_img_2, false);
            changeImageState(dial_img_3, false);

            DupMainActivity.mService.disconnectBt(true);
            initSearch();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * INVISIBLE keeps the slot's layout space, so hidden previews do not shift their neighbours
     * the way GONE would.
     */
    private void changeImageState(ImageView imgView, boolean status) {
        if (status)
            imgView.setVisibility(View.VISIBLE);
        else
            imgView.setVisibility(View.INVISIBLE);
    }

    private void initView() {
        tvBattery.setTypeface(ViewUtil.getTypeface(getActivity()));
        // An empty address means nothing is paired, which selects the search UI; otherwise the
        // device panel is filled.
        device = iBraceletplusHelper.getBleDeviceInfo();
        // Row maps in alhmDevice supply values by these keys, bound in order to the matching view
        // ids. The scan receiver and the list click edit the same list, then notify this adapter.
        saDevice = new SimpleAdapter(getActivity(),
                alhmDevice,
                R.layout.item_listview_device,
                new String[]{"ivSignal", "tvRssi", "tvName", "tvMac", "ivConnect"},
                new int[]{R.id.ivSignal, R.id.tvRssi, R.id.tvName, R.id.tvMac, R.id.ivConnect});
        if (device.getBleDeviceAddress().isEmpty()) {
            initSearch();
        } else {
            initDevice(device);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lanratra.ibraceletplus.rswavesSCANDEVICEDATA_BROADCAST");
        filter.addAction("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_DEVICE_FIRMWARE_VERSION");
        filter.addAction("com.lanratra.ibraceletplus.rswavesBATTERYDATA_BROADCAST");
        filter.addAction("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_BLE_SYNC_DATA_END");
        filter.addAction("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_CHECK_CRC");
        filter.addAction("com.lanratra.ibraceletplus.rswavesBLESTATECHANGED_BROADCAST");
        filter.addAction("com.lanratra.ibraceletplus.rswavesFUNCTION_CHANGED");
        filter.addAction("com.lanratra.ibraceletplus.rswavesDEVICE_DIALINFO_CHANGED");
        // From Android 13 the flag-taking overload is available, and RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps from reaching this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(receiver, filter);
        }

        CheckUtil.checkBluetooth(getActivity(), getString(R.string.state_ble_stack_error));
        CheckUtil.checkPermission(getActivity(), "", Manifest.permission.READ_CONTACTS, 0);

        // First dial fetch; the runnable returns early if no device is stored. It does not set
        // currentMacid, so the first dial-info broadcast still triggers a fetch.
        new Thread( checkDialServerInfoRunnable ).start();
    }

    /**
     * Formats the product key into the request path, sends a POST with no body, and returns the
     * response body as text, or "" on any exception, including network and HTTP client errors.
     */
    private String checkDialServerInfo(String product_key) {
        try {
            String strURL = String.format("http://download.dialserver.example/apps/smartband/keepfit/dialinfo/%1$s/dail.json", product_key);
            HttpPost request = new HttpPost(strURL);
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(request);
            return EntityUtils.toString(response.getEntity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private void initDevice(BleDeviceItem device) {
        llDevice.setVisibility(View.VISIBLE);
        llDeviceSearch.setVisibility(View.GONE);
        ivDisconnect.setVisibility(View.VISIBLE);

        tvDeviceName.setText(device.getBleDeviceName());
        tvDeviceMac.setText(getString(R.string.device_mac) + ": " + device.getBleDeviceAddress());

        // The stored BLE state is parsed as an int and compared with the connected code. Battery
        // percent is mapped to the ring's degrees with integer math: 75 becomes 75*360/100 = 270,
        // and 100 becomes 360.
        if (Integer.parseInt(iBraceletplusHelper.getRunningData("cur_ble_state", "0")) == CommonAttributes.BLE_CONNECTED) {
            int battery = Integer.valueOf(iBraceletplusHelper.getRunningData("P_TEMP_BATTERY" + device.getBleDeviceAddress(), "0"));
            pvBattery.setProgress(0, battery * 360 / 100, 0);
            tvBattery.setText(battery + "");
            ivBattery.setImageResource(R.mipmap.icon_battery);
        } else {
            pvBattery.setProgress(0, 0, 0);
            ivBattery.setImageResource(R.mipmap.icon_disconnect);
        }

        // The sync time is stored in seconds and converted to milliseconds for Date; the default
        // "0" shows the epoch.
        Long previousTimeDataSync = Long.parseLong(iBraceletplusHelper.getRunningData("P_LAST_TIME_SYNC" + device.getBleDeviceAddress(), "0"));
        Date date = new Date(previousTimeDataSync * 1000);
        tvDeviceSync.setText(getActivity().getString(R.string.device_sync) + ": " + DateUtil.getDateString(date, 1, 4));

        String ver = "";
        // A version is shown only when the nickname is exactly 12 characters, taking its last four
        // (indices 8 to 11); otherwise the label ends with an empty value.
        if (device.getNickname() != null && device.getNickname().length() == 12) {
            ver = device.getNickname().substring(device.getNickname().length() - 4, device.getNickname().length());
        }
        tvDeviceVersion.setText(getString(R.string.device_version) + ": " + ver);

        // Restoring the switches fires the bound change handlers when the state actually changes;
        // they store the same value again and, for true, rerun the permission check.
        sCall.setChecked(Boolean.valueOf(iBraceletplusHelper.getRunningData("Enable_New_Call", "false")));
        sMessage.setChecked(Boolean.valueOf(iBraceletplusHelper.getRunningData("Enable_New_Sms", "false")));

        boolean enableReminder = Boolean.parseBoolean(iBraceletplusHelper.getRunningData("FUNCTION_REMINDER", "false"));
        llReminder.setVisibility((enableReminder) ? View.VISIBLE : View.GONE);

        boolean enableDial = Boolean.parseBoolean(iBraceletplusHelper.getRunningData("FUNCTION_DIAL", "false"));
        llDial.setVisibility((enableDial) ? View.VISIBLE : View.GONE);

        Boolean enableWallpaper = Boolean.parseBoolean(iBraceletplusHelper.getRunningData("FUNCTION_WALLPAPER", "false"));
        boolean enableDialCustom = Boolean.parseBoolean(iBraceletplusHelper.getRunningData("FUNCTION_DIAL_CUSTOM", "false"));
        // The wallpaper row follows FUNCTION_DIAL_CUSTOM only.
        rlWallpaper.setVisibility((enableDialCustom) ? View.VISIBLE : View.GONE);
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and may update views
     * directly.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.lanratra.ibraceletplus.rswavesSCANDEVICEDATA_BROADCAST":
                    // Scan results are merged by MAC address: a known row only gets its RSSI and
                    // signal icon refreshed, while a new row starts with the unselected connect
                    // icon. The list is then re-sorted with ComparatorDevice and redrawn.
                    String bleName = intent.getStringExtra("device_name"),
                            bleMacid = intent.getStringExtra("device_mac_address");
                    bleName = (bleName == null) ? "" : bleName;
                    int bleRssi = intent.getIntExtra("device_rssi", 0);
                    // For example, -60 dBm maps to the third signal icon (see getSignal).
                    int bleImgRssi = getSignal(bleRssi);

                    boolean bRssi = false;
                    for (int i = 0; i < alhmDevice.size(); i++) {
                        HashMap<String, Object> map = alhmDevice.get(i);
                        if (map.get("tvMac").equals(bleMacid)) {
                            map.put("tvRssi", bleRssi);
                            map.put("ivSignal", bleImgRssi);
                            bRssi = true;
                            break;
                        }
                    }

                    if (!bRssi) {
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("tvRssi", bleRssi);
                        map.put("ivSignal", bleImgRssi);
                        map.put("tvName", bleName);
                        map.put("tvMac", bleMacid);
                        map.put("ivConnect", R.mipmap.unselect);
                        alhmDevice.add(map);
                    }
                    Collections.sort(alhmDevice, new ComparatorDevice());
                    saDevice.notifyDataSetChanged();
                    break;
                case "com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_DEVICE_FIRMWARE_VERSION":
                    String ver = intent.getStringExtra("version");
                    // Keeps only the last four characters of the reported version, the same suffix
                    // initDevice shows.
                    ver = ver.substring(ver.length() - 4, ver.length());
                    tvDeviceVersion.setText(getString(R.string.device_version) + " : " + ver);
                    break;
                case "com.lanratra.ibraceletplus.rswavesBATTERYDATA_BROADCAST":
                    int battery = intent.getIntExtra("battery", 0);
                    tvBattery.setText(battery + "");
                    // Uses the same percent-to-degrees mapping as initDevice; this value is
                    // displayed only, not stored.
                    pvBattery.setProgress(0, (battery * 360) / 100, 0);
                    break;
                case "com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_BLE_SYNC_DATA_END":
                    Date date = new Date();
                    // The end-of-sync notice shows the current time rather than reading the stored
                    // sync time.
                    tvDeviceSync.setText(getActivity().getString(R.string.device_sync) + " : " + DateUtil.getDateString(date, 1, 4));
                    break;
                case "com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_CHECK_CRC":
                    // A CRC notice unpairs exactly like the dialog does, but leaves the host's
                    // sync flag untouched.
                    disconnectDevice();
                    break;

                case "com.lanratra.ibraceletplus.rswavesBLESTATECHANGED_BROADCAST":
                    // A missing state extra defaults to 1 before the comparison with the connected
                    // code.
                    int curBleState = intent.getIntExtra("state", 1);

                    if (curBleState == CommonAttributes.BLE_CONNECTED) {
                        ivBattery.setImageResource(R.mipmap.icon_battery);
                    } else {
                        ivBattery.setImageResource(R.mipmap.icon_disconnect);
                        pvBattery.setProgress(0, 0, 0);
                    }
                    // falls through to refresh the function visibility
                case "com.lanratra.ibraceletplus.rswavesFUNCTION_CHANGED":
                    // Rereads the same feature flags initDevice applies, so a state change or a
                    // function change both refresh the optional sections.
                    boolean enableReminder = Boolean.parseBoolean(iBraceletplusHelper.getRunningData("FUNCTION_REMINDER", "false"));
                    llReminder.setVisibility((enableReminder) ? View.VISIBLE : View.GONE);

                    boolean enableDial = Boolean.parseBoolean(iBraceletplusHelper.getRunningData("FUNCTION_DIAL", "false"));
                    llDial.setVisibility((enableDial) ? View.VISIBLE : View.GONE);

                    Boolean enableWallpaper = Boolean.parseBoolean(iBraceletplusHelper.getRunningData("FUNCTION_WALLPAPER", "false"));
                    boolean enableDialCustom = Boolean.parseBoolean(iBraceletplusHelper.getRunningData("FUNCTION_DIAL_CUSTOM", "false"));

                    rlWallpaper.setVisibility(((enableDialCustom)) ? View.VISIBLE : View.GONE);
                    break;
                case "com.lanratra.ibraceletplus.rswavesDEVICE_DIALINFO_CHANGED":
                    // The device is null while unpaired or while a scan is running, so there is
                    // nothing to look up.
                    if (device == null) {
                        break;
                    }
                    Log.i(TAG, "ACTION_NOTIFY_DEVICE_DIALINFO_CHANGED receive macid: "+" "+device.getBleDeviceAddress());

                    String productType = iBraceletplusHelper.getRunningData("FUNCTION_DIAL_PRODUCTTYPE-" + device.getBleDeviceAddress(), "default");
                    String productId   = iBraceletplusHelper.getRunningData("FUNCTION_DIAL_PRODUCTID-" + device.getBleDeviceAddress(), "default");

                    // Skips the fetch only when this device was already handled and both product
                    // keys are known. After an unpair currentMacid is "", so the next notice
                    // always fetches.
                    if ((currentMacid.equalsIgnoreCase(device.getBleDeviceAddress())) &&
                        !productType.equalsIgnoreCase("default") && !productId.equalsIgnoreCase("default")) {
                        break;
                    }
                    currentMacid = device.getBleDeviceAddress();
                    new Thread( checkDialServerInfoRunnable ).start();
                    break;
            }
        }
    };

    @BindView(R.id.tvAlarm)
    TextView tvAlarm;
    @BindView(R.id.tvMedicine)
    TextView tvMedicine;
    @BindView(R.id.tvSedentary)
    TextView tvSedentary;
    @BindView(R.id.tvCamera)
    TextView tvCamera;
    @BindView(R.id.tvFind)
    TextView tvFind;
    @BindView(R.id.tvMore)
    TextView tvMore;
    @BindView(R.id.tvNotify)
    TextView tvNotify;

    /**
     * Adapter over alhmDevice, created in initView and attached to the list in initSearch.
     */
    private SimpleAdapter saDevice;
    /**
     * The paired or selected device; null during a scan, after an unpair, and before a row is
     * picked.
     */
    private BleDeviceItem device;
    private ArrayList<HashMap<String, Object>> alhmDevice = new ArrayList<>();

    @OnClick(R.id.ivSearch)
    void OnClickivSearch() {
        // Starting requires location services and the coarse location permission. It then clears
        // the old results and the selection, asks the service to scan, starts the ripple, hides
        // the hint, and schedules stopSearch after 10000 ms. If the user stops earlier, the
        // delayed call just repeats the stop.
        if (bSearch) {
            stopSearch();
        } else {
            if (CheckUtil.checkGps(getActivity(), getString(R.string.permission_location))) {
                if (!CheckUtil.checkPermission(getActivity(), getString(R.string.permission_location), Manifest.permission.ACCESS_COARSE_LOCATION, 0)) {
                    return;
                }
                bSearch = true;
                alhmDevice.clear();
                saDevice.notifyDataSetChanged();
                device = null;
                DupMainActivity.callRemoteScanDevice(bSearch);
                // start animation
                animationDrawable.start();
                llHint.setVisibility(View.GONE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopSearch();
                    }
                }, 10000);
            }
        }
    }

    /**
     * Called from the list click once device holds the chosen row. It stores the device, resets
     * P_LAST_TIME_DATA, and asks the service to connect. A DupMainActivity host then shows the
     * device panel; any other host is treated as the guide and advanced.
     */
    void OnClickivConnect() {
        if (device == null) {
            Toast.makeText(getActivity(), getString(R.string.app_device_unavailable), Toast.LENGTH_SHORT).show();
            return;
        }
        stopSearch();
        alhmDevice.clear();
        saDevice.notifyDataSetChanged();
        try {
            iBraceletplusHelper.insertDeviceInfo(device);
            iBraceletplusHelper.addRunningData("P_LAST_TIME_DATA", "0");
            DupMainActivity.mService.connectBt(device.getBleDeviceName(), device.getBleDeviceAddress());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (getActivity() instanceof DupMainActivity) {
            ((DupMainActivity) getActivity()).setMacid(device.getBleDeviceAddress());
            initDevice(device);
        } else {
            ((GuideActivity) getActivity()).next();
        }
    }

    /**
     * Stopping clears the flag and tells the service. The hint returns only when no device was
     * found, and the null check covers calls after the views were unbound.
     */
    private void stopSearch() {
        bSearch = false;
        DupMainActivity.callRemoteScanDevice(bSearch);
        // stop animation
        animationDrawable.stop();
        if (alhmDevice.size() == 0 && llHint != null) {
            llHint.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switches to the search panel and installs the ripple background, capturing its
     * AnimationDrawable. Until this runs, start and stop act on the empty placeholder from the
     * field initializer.
     */
    private void initSearch() {
        llDevice.setVisibility(View.GONE);
        llDeviceSearch.setVisibility(View.VISIBLE);
        ivDisconnect.setVisibility(View.GONE);

        llHint.setVisibility(View.VISIBLE);
        llSearch.setBackgroundResource(R.drawable.animation_ripple);
        animationDrawable = (AnimationDrawable) llSearch.getBackground();
        lvDevice.setAdapter(saDevice);
        lvDevice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Builds a fresh device from the clicked row's name and MAC, resets every row's
                // connect icon to unselected, redraws, and connects immediately.
                device = new BleDeviceItem();
                for (int j = 0; j < alhmDevice.size(); j++) {
                    HashMap<String, Object> map = alhmDevice.get(j);
                    map.put("ivConnect", R.mipmap.unselect);
                    if (j == i) {
                        device.setBleDeviceName(map.get("tvName").toString());
                        device.setBleDeviceAddress(map.get("tvMac").toString());
                    }
                }
                saDevice.notifyDataSetChanged();
                OnClickivConnect();
            }
        });
    }

    private String currentMacid = "";
    /**
     * Placeholder so start and stop never hit null before initSearch installs the real ripple
     * animation.
     */
    private AnimationDrawable animationDrawable = new AnimationDrawable();

    /**
     * RSSI is bucketed by strict greater-than thresholds: -45 gives icon 4, -50 gives icon 3, -70
     * gives icon 2, -90 gives icon 1, and -95 or below gives icon 0.
     */
    private int getSignal(int bleRssi) {
        if (bleRssi > -50) {
            return R.mipmap.icon_signal4;
        } else if (bleRssi > -65) {
            return R.mipmap.icon_signal3;
        } else if (bleRssi > -80) {
            return R.mipmap.icon_signal2;
        } else if (bleRssi > -95) {
            return R.mipmap.icon_signal1;
        } else {
            return R.mipmap.icon_signal0;
        }
    }

    /**
     * Loads one preview image off the UI thread, then sets it and makes its slot visible on the UI
     * thread.
     */
    private class DownLoadImageTask extends AsyncTask<String,Void, Bitmap> {
        ImageView imageView;

        public DownLoadImageTask(ImageView img){
            this.imageView = img;
        }

        /*
            doInBackground(Params... params)
                Override this method to perform a computation on a background thread.
            对您的图片链接发起请求获取图片
        */
        protected Bitmap doInBackground(String...urls){
            Bitmap bitmap = null;
            Date currentTime = new Date();
            // Appends the current time in milliseconds as a query parameter, so each request URL
            // differs and caches are not reused.
            String strURL = urls[0] + "?t="+String.valueOf(currentTime.getTime());
            try{
                InputStream in = new URL(strURL).openStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            }catch(Exception e){
                e.printStackTrace();
            }
            return bitmap;
        }

        /*
            onPostExecute(Result result)
                Runs on the UI thread after doInBackground(Params...).
            获取doInBackground返回的bitmap设置到ImageView上面
        */
        protected void onPostExecute(Bitmap result){
            // The bitmap is null when the download or decoding failed; the slot is still made
            // visible, with its image cleared.
            if (this.imageView != null) {
                imageView.setImageBitmap(result);
                changeImageState(this.imageView, true);
            }
        }
    }
}
