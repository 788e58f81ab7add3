/*
 * Shows a preview of a custom watch-face wallpaper and pushes the prepared wallpaper.bin to the
 * bound band over BLE through a SuotaManager. Most of the work is a chain of broadcasts the
 * activity sends to itself and handles in mUpdateReceiver. The check step sends DOWNLOAD_SUCCESS,
 * which switches the device dial state and then, 8 s later, sends UPGRADE_START. That leads after
 * 1 s to startOtaService, which connects under a 25 s timeout, and on PROCEEDING to startUpdate,
 * which starts the step machine fed by BluetoothGattUpdate broadcasts. While a transfer runs,
 * bluetoothDevice is non-null. The SUCCESS and ERROR paths send the reboot signal, clear that
 * field, reset the manager and close the page through a dialog.
 */
package com.lanratra.ibraceletplus.rswaves.ota;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.lanratra.ibraceletplus.rswaves.BaseActivity;
import com.lanratra.ibraceletplus.rswaves.R;
import com.lanratra.ibraceletplus.rswaves.main.DupMainActivity;
import com.lanratra.ibraceletplus.rswaves.util.DownloadFile;
import com.lanratra.ibraceletplus.rswaves.util.SysUtil;
import com.lanratra.ibraceletplus.rswaves.util.ViewUtil;
import com.lanratra.ibraceletplus.rswaves.widget.DialogLoading;
import com.lanratra.ibraceletplus.rswaves.widget.DialogPicker;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * All upgrade state lives in this instance and is touched only from main-thread callbacks (click,
 * receiver, Handler runnables), so fields such as bluetoothDevice and the timeout runnables are
 * read and written without locking.
 */
public class OtaWallpaperActivity extends BaseActivity {

    /**
     * These five views are not annotated and get their values from findViewById, the first three
     * in onCreate and the last two at the top of initView; they are null before those calls.
     */
    RelativeLayout rlWallpaperPanel;
    ImageView ivWallpaperTop;
    ImageView ivWallpaperTime;
    ImageView ivWallpaperBottom;
    CircleImageView civWallpaper;
    ImageView ivWallpaper;
    @BindView(R.id.pbOta)
    ProgressBar pbOta;

    @BindView(R.id.tvDeviceVersion)
    TextView tvDeviceVersion;
    @BindView(R.id.tvServerVersion)
    TextView tvServerVersion;
    @BindView(R.id.tvMessage)
    TextView tvMessage;
    @BindView(R.id.bCheck)
    Button bCheck;
    /**
     * Created in initView before the automatic OnClickbCheck call, which shows it, so that order
     * must stay; it is dismissed in startUpdate or in firmwareUpgradeHandler.
     */
    private DialogLoading loadingDialog;

    /**
     * Holds the SuotaManager built in initData; the receiver, startOtaService, startUpdate and
     * onError all drive this one instance, and reset() returns it to a state for the next run.
     */
    public BluetoothManager bluetoothManager = null;
    private BluetoothAdapter mBluetoothAdapter = null;

    //处理升级用
    private BluetoothDevice bluetoothDevice = null;
    private boolean bUpgrade = false;
    private String filename = "";
    private String imagePath = "";
    private String dialname = "";

    /**
     * Scan timeout posted by startDeviceScan on scanLeDeviceHandler; kept as a field so
     * stopDeviceScan and onDestroy can cancel that exact instance.
     */
    private Runnable stopLeDeviceRunnable = null;
    private Handler scanLeDeviceHandler = null;

    /**
     * Connect timeout built fresh in each startOtaService call; it is cancelled by a
     * ProgressUpdate of 0, by stopDeviceConnect or in onDestroy.
     */
    private Runnable stopConnectDeviceRunnable = null;
    private Handler connectLeDeviceHandler = null;
    /**
     * Starts true and nothing in this class reassigns it, so the page always starts the upgrade by
     * itself, hides the back arrow and blocks the back key.
     */
    private boolean bAuto = true;

    /**
     * These four layout values come from intent extras in initData and only shape the preview in
     * initView.
     */
    private int timePos = 0;
    private int timeAboveContent = 0;
    private int timeBelowContent = 0;
    /**
     * Default -1 is opaque white when read as an ARGB colour int, so the overlays keep a white
     * tint when the caller sends no colour.
     */
    private int fontColor = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota_wallpaper);
        // Keeps the display on for the whole transfer; onDestroy clears the same flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        rlWallpaperPanel = findViewById(R.id.rlWallpaperPanel);
        ivWallpaperTop = findViewById(R.id.ivWallpaperTop);
        ivWallpaperTime = findViewById(R.id.ivWallpaperTime);
        ivWallpaperBottom = findViewById(R.id.ivWallpaperBottom);


        // initData must run first because initView reads imagePath, timePos and the other extras
        // it fills in.
        initData();
        initView();
    }

    private void initData() {

        // The manager is created before the adapter check, so it exists even when the method
        // returns early for a missing adapter.
        bluetoothManager = new SuotaManager(this);

        scanLeDeviceHandler = new Handler();
        connectLeDeviceHandler = new Handler();

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter the method returns here, so the intent extras below are not read and the
        // fields keep their defaults, for example fontColor stays -1 and imagePath stays empty.
        if (mBluetoothAdapter == null) {
            Toast.makeText(getApplicationContext(), R.string.app_device_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // A negative request code makes this start the enable prompt without ever delivering a
            // result to onActivityResult; nothing here waits for the user's answer.
            startActivityForResult(enableBtIntent, -1);
        }

        // The three strings may be null if the caller leaves them out; only imagePath is used
        // later, to load the preview.
        filename = getIntent().getStringExtra("filename");
        imagePath = getIntent().getStringExtra("newFilename");
        dialname = getIntent().getStringExtra("dialname");

        timePos = getIntent().getIntExtra("timePos", 0);
        timeAboveContent = getIntent().getIntExtra("timeAboveContent", 0);
        timeBelowContent = getIntent().getIntExtra("timeBelowContent", 0);
        fontColor = getIntent().getIntExtra("fontColor", -1);
    }

    /**
     * 当用户点击按钮时具体的处理方法
     */
    @OnClick(R.id.bCheck)
    void OnClickbCheck() {

        try {

            // Asks the shared service in DupMainActivity whether the band link is up; if it is
            // down, the only choice offered is a dialog whose button closes the page.
            if (!DupMainActivity.mService.isConnectBt()) {
                String message = getResources().getString(R.string.state_disconnected_tips);
                DialogPicker dp = new DialogPicker(this);
                dp.showDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }, false);
            } else {

                // The 100 ms post gives the dialog and the hidden button a frame to draw before
                // runnable broadcasts DOWNLOAD_SUCCESS, which starts the upgrade chain.
                loadingDialog.show();
                bCheck.setVisibility(View.INVISIBLE);
                handler.postDelayed(runnable, 100);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Created on the main thread during construction, so runnable always runs on the UI thread;
     * the DOWNLOAD_SUCCESS case removes it so a pending copy cannot fire twice.
     */
    private Handler handler = new Handler();
    /**
     * Shared by the 100 ms check path and the 3000 ms path after a download; both end in one
     * DOWNLOAD_SUCCESS broadcast handled by mUpdateReceiver.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            final Intent downloadSuccess = new Intent("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS");
            sendBroadcast(downloadSuccess);
        }
    };

    /**
     * Builds the preview, registers the receiver and starts the flow; the receiver must be
     * registered before OnClickbCheck so the broadcast from the posted runnable is caught.
     */
    private void initView() {
        civWallpaper = findViewById(R.id.civWallpaper);
        ivWallpaper = findViewById(R.id.ivWallpaper);
        // The watch size is read from stored running data keyed by macid, with 240 as the default;
        // a stored value that is not a number makes Integer.valueOf throw.
        int wpWidth = Integer.valueOf(iBraceletplusHelper.getRunningData("WALLPAPER_WATCH_WIDTH-" + macid, "240"));
        int wpHeight = Integer.valueOf(iBraceletplusHelper.getRunningData("WALLPAPER_WATCH_HEIGHT-" + macid, "240"));
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ivWallpaper.getLayoutParams();
        // The preview starts as a 160 dp square and only the longer side is stretched to keep the
        // watch aspect ratio; with 240×240 it stays square.
        int previewWidth = ViewUtil.dp2px(this, 160);
        int previewHeight = ViewUtil.dp2px(this, 160);

        // Example at a density of 2: previewWidth is 320 px, and for a 240×280 watch the height
        // becomes 280*320/240 = 373 px, with integer division dropping the fraction.
        if (wpWidth < wpHeight) {
            // 图片高度大
            previewHeight = wpHeight * previewWidth / wpWidth;
        } else if (wpWidth > wpHeight) {
            // 图片宽度大
            previewWidth = wpWidth * previewHeight / wpHeight;
        }

        layoutParams.width = previewWidth;
        layoutParams.height = previewHeight;
        ivWallpaper.setLayoutParams(layoutParams);

        // Shape 1 shows the rectangular ImageView; 0 and any other value fall back to the circular
        // view.
        int watchShape = Integer.valueOf(iBraceletplusHelper.getRunningData("WALLPAPER_WATCH_SHAPE-" + macid, "0"));
        if (watchShape == 0) {
            // 圆形视图
            civWallpaper.setVisibility(View.VISIBLE);
            ivWallpaper.setVisibility(View.INVISIBLE);
        } else if (watchShape == 1) {
            // 原始图片
            civWallpaper.setVisibility(View.INVISIBLE);
            ivWallpaper.setVisibility(View.VISIBLE);
        } else {
            civWallpaper.setVisibility(View.VISIBLE);
            ivWallpaper.setVisibility(View.INVISIBLE);
        }

        // One receiver handles both the app's own firmware and wallpaper action strings and the
        // plain BluetoothGattUpdate, ProgressUpdate and ConnectionState actions.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_START");
        intentFilter.addAction("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS");
        intentFilter.addAction("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_START");
        intentFilter.addAction("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_PROCEEDING");
        intentFilter.addAction("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_SUCCESS");
        intentFilter.addAction("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_ERROR");
        intentFilter.addAction("BluetoothGattUpdate");
        intentFilter.addAction("ProgressUpdate");
        intentFilter.addAction("ConnectionState");
        // From API 33 the export flag can be given; RECEIVER_NOT_EXPORTED keeps other apps'
        // broadcasts out while this app's own sendBroadcast calls still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mUpdateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mUpdateReceiver, intentFilter);
        }

        // The version text view shows the device nickname here, not a version number.
        tvDeviceVersion.setText(bleDeviceItem.getNickname());


        loadingDialog = new DialogLoading(this);
        // Because bAuto is true, the check runs at once from initView and the user has no back
        // arrow for leaving mid-transfer.
        if (bAuto) {
            findViewById(R.id.ivBack).setVisibility(View.INVISIBLE);
            OnClickbCheck();
        } else {
            bCheck.setVisibility(View.VISIBLE);
        }

        // Both views get the same file so switching shape needs no reload; an empty imagePath
        // gives a file URI that loads nothing.
        civWallpaper.setImageURI(Uri.fromFile(new java.io.File(imagePath)));
        ivWallpaper.setImageURI(Uri.fromFile(new java.io.File(imagePath)));

        // Rules from the layout XML are removed first so the rules added for the chosen position
        // do not combine with them.
        RelativeLayout.LayoutParams panelLayoutParams = (RelativeLayout.LayoutParams) rlWallpaperPanel.getLayoutParams();
        panelLayoutParams.removeRule(RelativeLayout.ALIGN_LEFT);
        panelLayoutParams.removeRule(RelativeLayout.ALIGN_RIGHT);
        panelLayoutParams.removeRule(RelativeLayout.ALIGN_BOTTOM);
        int horizontalMargin = ViewUtil.dp2px(this, 20);
        int verticalMargin = ViewUtil.dp2px(this, 35);
        // timePos picks the corner of the time panel: 0 bottom-right, 2 bottom-left, 1 top-right,
        // 3 top-left; any other value leaves the panel with no alignment to the wallpaper.
        switch (timePos) {
            case 0:
                // 居右
                panelLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.civWallpaper);
                panelLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.civWallpaper);
                panelLayoutParams.setMargins(0, 0, horizontalMargin, verticalMargin);
                break;
            case 2:
                // 居左
                panelLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.civWallpaper);
                panelLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.civWallpaper);
                panelLayoutParams.setMargins(horizontalMargin, 0, 0, verticalMargin);
                break;
            case 1:
                // 居上
                panelLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.civWallpaper);
                panelLayoutParams.setMargins(0, verticalMargin, horizontalMargin, 0);
                break;
            // Top-left: aligned to the left edge with left and top margins and no bottom rule, so
            // the panel sits at the top.
            case 3:
                panelLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.civWallpaper);
                panelLayoutParams.setMargins(horizontalMargin, verticalMargin, 0, 0);
                break;
        }
        // The params are set again because changing rules on the object in place does not request
        // a new layout.
        rlWallpaperPanel.setLayoutParams(panelLayoutParams);

        // Codes 1 to 4 choose the date, sleep, heart-rate or step icon above the time; 0 hides it,
        // and other values leave the XML image and visibility as they are.
        switch (timeAboveContent) {
            case 0:
                ivWallpaperTop.setVisibility(View.INVISIBLE);
                break;
            case 1:
                ivWallpaperTop.setImageResource(R.mipmap.wallpaper_date);
                ivWallpaperTop.setVisibility(View.VISIBLE);
                break;
            case 2:
                ivWallpaperTop.setImageResource(R.mipmap.wallpaper_sleep);
                ivWallpaperTop.setVisibility(View.VISIBLE);
                break;
            case 3:
                ivWallpaperTop.setImageResource(R.mipmap.wallpaper_hr);
                ivWallpaperTop.setVisibility(View.VISIBLE);
                break;
            case 4:
                ivWallpaperTop.setImageResource(R.mipmap.wallpaper_step);
                ivWallpaperTop.setVisibility(View.VISIBLE);
                break;
        }
        // Same mapping as above, applied to the slot below the time.
        switch (timeBelowContent) {
            case 0:
                ivWallpaperBottom.setVisibility(View.INVISIBLE);
                break;
            case 1:
                ivWallpaperBottom.setImageResource(R.mipmap.wallpaper_date);
                ivWallpaperBottom.setVisibility(View.VISIBLE);
                break;
            case 2:
                ivWallpaperBottom.setImageResource(R.mipmap.wallpaper_sleep);
                ivWallpaperBottom.setVisibility(View.VISIBLE);
                break;
            case 3:
                ivWallpaperBottom.setImageResource(R.mipmap.wallpaper_hr);
                ivWallpaperBottom.setVisibility(View.VISIBLE);
                break;
            case 4:
                ivWallpaperBottom.setImageResource(R.mipmap.wallpaper_step);
                ivWallpaperBottom.setVisibility(View.VISIBLE);
                break;
        }

        // One tint from fontColor is applied to all three overlays, so the icons and the time
        // image always share a colour.
        ivWallpaperTop.setColorFilter(fontColor);
        ivWallpaperTime.setColorFilter(fontColor);
        ivWallpaperBottom.setColorFilter(fontColor);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false without calling super skips the default back handling here, so the key
        // press does not close the page during the automatic upgrade.
        if (bAuto) {
            if (keyCode == KeyEvent.KEYCODE_BACK)
                return false; //Disables the button
            else
                return super.onKeyDown(keyCode, event); //Other buttons will work as if they usual
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    @Override
    protected void onDestroy() {
        // Pending scan or connect timeouts are removed so they cannot broadcast errors or show
        // toasts after the page is gone; a null runnable matches nothing.
        if (scanLeDeviceHandler != null) {
            scanLeDeviceHandler.removeCallbacks(stopLeDeviceRunnable);
        }
        if (connectLeDeviceHandler != null) {
            connectLeDeviceHandler.removeCallbacks(stopConnectDeviceRunnable);
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Pairs with the registration in initView; onDestroy assumes initView ran.
        unregisterReceiver(mUpdateReceiver);
        super.onDestroy();
    }

    private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                // Each step broadcast is passed to the manager, which advances the transfer;
                // startUpdate sends the first one with step 1.
                case "BluetoothGattUpdate": {
                    bluetoothManager.processStep(intent);
                    break;
                }
                case "ProgressUpdate": {
                    int progress = intent.getIntExtra("progress", 0);
                    setText(getString(R.string.Download_Page_WaitingTip) + " : " + progress + "%");
                    pbOta.setProgress(progress);
                    // A progress of 0 shows the transfer has begun, so the 25 s connect timeout
                    // from startOtaService is cancelled; later values only update the text and
                    // bar.
                    if (connectLeDeviceHandler != null && progress == 0) {
                        connectLeDeviceHandler.removeCallbacks(stopConnectDeviceRunnable);
                    }
                    break;
                }
                case "ConnectionState": {
                    int connectionState = intent.getIntExtra("state", 0);
                    // A disconnect counts as a failure only while bluetoothDevice is set, meaning
                    // a transfer is in flight; success and onError clear it first, so their own
                    // disconnect does not raise a second error.
                    if (connectionState == BluetoothProfile.STATE_DISCONNECTED && bluetoothDevice != null) {
                        final Intent upgradeFailure = new Intent("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_ERROR");
                        upgradeFailure.putExtra("error", getResources().getString(R.string.state_disconnected_tips));

                        onError(upgradeFailure);
                    }
                    break;
                }
                // Sent by DownloadFile with the HTTP status as a string; any status other than
                // "200" shows a download error and the chain stops.
                case "com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_START": {
                    final String responseCode = intent.getStringExtra("code");
                    if (!responseCode.equals("200")) {
                        setText(getString(R.string.download_new_firmware_version_file_error));
                        Toast.makeText(getActivity(), R.string.download_new_firmware_version_file_error, Toast.LENGTH_SHORT).show();
                    } else {
                        setText(getString(R.string.download_new_firmware_version_file_success));
                        try {
                            // After a good download the service puts the device in mode 1, and
                            // runnable follows after 3 s with DOWNLOAD_SUCCESS.
                            DupMainActivity.mService.setDeviceMode(1);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        handler.postDelayed(runnable, 3000);


                    }
                    break;
                }
                case "com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS": {
                    // Removing runnable stops a still pending DOWNLOAD_SUCCESS from the 3 s path
                    // from arriving a second time.
                    handler.removeCallbacks(runnable);

                    setText(getString(R.string.upgrade_new_firmware_version));
                    try {
                        // Dial state 2 is sent to the device first; the 8 s wait below gives the
                        // device time before the OTA connection is made.
                        DupMainActivity.mService.setDeviceDialState(2);

                        //补偿发升级广播
                        Handler mHandler = new Handler(Looper.getMainLooper());
                        mHandler.postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // The target device is resolved from the stored address at
                                        // this point, so bluetoothDevice is non-null from here
                                        // until success or error.
                                        bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bleDeviceItem.getBleDeviceAddress());
                                        Intent startUpgrade = new Intent("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_START");
                                        sendBroadcast(startUpgrade);

                                    }
                                }, 8000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case "com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_START": {
                    setText(getString(R.string.Download_Page_WaitingTip));

                    // The 1 s delay separates the status text update from the connect work in
                    // startOtaService.
                    Handler mHandler = new Handler(Looper.getMainLooper());
                    mHandler.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    startOtaService();
                                }
                            }, 1000);
                    break;
                }
                // Progresses to the transfer itself once this broadcast arrives; startUpdate
                // configures the manager and kicks off step 1.
                case "com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_PROCEEDING": {
                    setText(getString(R.string.Download_Page_WaitingTip));
                    startUpdate();
                    break;
                }
                case "com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_SUCCESS": {
                    setText(getString(R.string.upgrade_new_wallpaper_success));
                    bCheck.setVisibility(View.VISIBLE);
                    // Teardown order is reboot signal, clear bluetoothDevice, disconnect and
                    // reset; clearing the field before disconnect keeps the ConnectionState case
                    // from treating the drop as an error.
                    bluetoothManager.sendRebootSignal();
                    bluetoothDevice = null;
                    bluetoothManager.disconnect();
                    bluetoothManager.reset();
                    String message = getString(R.string.upgrade_new_wallpaper_success);
                    DialogPicker dp = new DialogPicker(getActivity());
                    dp.showDialog(message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //关闭页面
                            finish();
                        }
                    }, false);

                    break;
                }
                // Errors from the scan and connect timeouts, the disconnect check and other
                // senders all end up in onError with the message in the "error" extra.
                case "com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_ERROR":
                    onError(intent);
                    break;
            }
        }
    };

    /**
     * Prepares the connection for the transfer: the file must exist, then the device is handed to
     * the manager, recorded, connected in the background and guarded by a 25 s timeout.
     */
    public void startOtaService() {

        String directory = SysUtil.createSDCardDir("/RSWaveS/firmware");
        String wallpaperPath = directory + "/wallpaper.bin";
        java.io.File file = new java.io.File(wallpaperPath);
        // A missing wallpaper.bin ends the run at once through onError, before any connection is
        // tried.
        if (!file.exists()) {
            onError(new Intent().putExtra("error", getString(R.string.upgrade_new_wallpaper_failure)));
            return;
        }

        // bluetoothDevice must already be set by the DOWNLOAD_SUCCESS delay or by the scan
        // callback; it is read for the address and name just below.
        bluetoothManager.setDevice(bluetoothDevice);

        // The new and old addresses, the name and state "0" are stored as running data so the last
        // OTA target can be found again later.
        iBraceletplusHelper.addRunningData("OTA_LAST_ADRESS_NEW", bluetoothDevice.getAddress());
        iBraceletplusHelper.addRunningData("OTA_LAST_ADRESS_OLD", bleDeviceItem.getBleDeviceAddress());
        iBraceletplusHelper.addRunningData("OTA_LAST_NAME", bluetoothDevice.getName());
        iBraceletplusHelper.addRunningData("OTA_LAST_STATE", "0");

        // The task connects in the background and publishes the GATT through onProgressUpdate on
        // the UI thread, where it is stored in the shared singleton for the manager to use.
        new DeviceConnectTask(OtaWallpaperActivity.this, bluetoothManager.getDevice(), bluetoothManager) {
            @Override
            protected void onProgressUpdate(BluetoothGatt... values) {
                final BluetoothGatt gatt = values[0];

                BluetoothGattSingleton.setGatt(gatt);
            }
        }.execute();

        stopConnectDeviceRunnable = new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "connect device timeout, stop device connect now.");
                stopDeviceConnect();
                Toast.makeText(getApplicationContext(), R.string.upgrade_new_wallpaper_failure, Toast.LENGTH_SHORT).show();
                final Intent startFailure = new Intent("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_ERROR");
                startFailure.putExtra("error", getResources().getString(R.string.upgrade_new_wallpaper_failure));
                sendBroadcast(startFailure);
            }
        };
        // If no ProgressUpdate of 0 arrives within 25 s, the runnable broadcasts UPGRADE_ERROR
        // with the failure text, which ends in onError.
        connectLeDeviceHandler.postDelayed(stopConnectDeviceRunnable, 25000);
    }

    /**
     * Loads wallpaper.bin into the manager and sets memory type 3, 240-byte blocks and the CS,
     * MISO, MOSI and SCK pin numbers before the first step; these must be set before step 1 is
     * broadcast.
     */
    private void startUpdate() {
        loadingDialog.dismiss();

        String directory = SysUtil.createSDCardDir("/RSWaveS/firmware");
        String wallpaperPath = directory + "/" + "wallpaper.bin";

        try {
            // If the file cannot be read, the error is only logged and step 1 is still sent with
            // whatever file the manager holds.
            bluetoothManager.setFile(File.getByFileName(wallpaperPath));
        } catch (IOException e) {
            e.printStackTrace();
        }

        bluetoothManager.setMemoryType(3);

        bluetoothManager.setFileBlockSize(240);
        bluetoothManager.setCS_GPIO(3);
        bluetoothManager.setMISO_GPIO(5);
        bluetoothManager.setMOSI_GPIO(6);
        bluetoothManager.setSCK_GPIO(0);

        // This self-broadcast comes back through the BluetoothGattUpdate case to processStep,
        // which starts the step machine.
        Intent bluetoothGattUpdate = new Intent();
        bluetoothGattUpdate.setAction("BluetoothGattUpdate");
        bluetoothGattUpdate.putExtra("step", 1);
        sendBroadcast(bluetoothGattUpdate);
    }

    /**
     * Shared failure path: it resets the UI and the manager the same way success does, then shows
     * the message from the "error" extra in a dialog whose button closes the page.
     */
    private void onError(Intent intent) {
        // 手环升级失败
        setText(getString(R.string.upgrade_new_wallpaper_failure));
        bCheck.setVisibility(View.VISIBLE);
        bluetoothManager.sendRebootSignal();
        bluetoothDevice = null;
        bluetoothManager.disconnect();
        bluetoothManager.reset();

        // A null extra gives a dialog with no message text.
        String errorMessage = intent.getStringExtra("error");


        DialogPicker dp = new DialogPicker(this);
        dp.showDialog(errorMessage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }, false);
    }

    /**
     * Downloads a firmware image to firmware.bin with DOWNLOAD_START as DownloadFile's result
     * action, so the outcome arrives in the receiver's code check.
     */
    private void downloadFirmware(String url) {

        String directory = SysUtil.createSDCardDir("/RSWaveS/firmware");
        // An empty directory string means the folder could not be made, so no download starts, yet
        // the button is still hidden below.
        if (directory.length() != 0) {
            String filename = "firmware.bin";
            String firmwarePath = directory + "/" + filename;

            new DownloadFile(this, url, firmwarePath, "com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_START").execute();

            setText(getString(R.string.download_new_firmware_version_file_proceeding));
        }

        bCheck.setVisibility(View.GONE);
    }

    /**
     * True only between startDeviceScan and the first stopDeviceScan, so stopping twice does
     * nothing the second time.
     */
    private boolean bScan = false;
    /**
     * Scan results come in on a Binder thread and are moved to the UI thread before they touch
     * views and fields.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice btDevice, int rssi, final byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The address check runs inside the loop, so it happens only when the
                    // advertisement yields at least one UUID; a match stops the loop with break.
                    List<UUID> list = Uuid.parseFromAdvertisementData(scanRecord);
                    for (UUID item : list) {
                        String deviceName = btDevice.getName();
                        setText(getString(R.string.device_mac) + " : " + deviceName);
                        Log.i(TAG, deviceName + " " + btDevice.getAddress());
                        // 判断是否需要扫描指定设备
                        if (macid.equalsIgnoreCase(btDevice.getAddress())) {
                            Log.i(TAG, "found device: " + deviceName + " " + btDevice.getAddress());
                            // Storing the found device, stopping the scan and then broadcasting
                            // UPGRADE_START send the flow to startOtaService just as the delayed
                            // path does.
                            bluetoothDevice = btDevice;
                            // 停止扫描设备
                            stopDeviceScan();
                            //开始升级
                            final Intent startUpgrade = new Intent("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_START");
                            sendBroadcast(startUpgrade);
                            break;
                        }

                    }
                }
            });
        }


    };

    /**
     * Starts an LE scan for the device whose address equals macid; if none is found in 10 s, the
     * timeout stops the scan and broadcasts UPGRADE_ERROR.
     */
    private void startDeviceScan() {
        bScan = true;

        setText(getResources().getString(R.string.state_connecting));
        mBluetoothAdapter.startLeScan(mLeScanCallback);


        stopLeDeviceRunnable = new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "scan device timeout, stop device scan now.");
                stopDeviceScan();
                Toast.makeText(getApplicationContext(), R.string.upgrade_new_wallpaper_failure, Toast.LENGTH_SHORT).show();
                final Intent startFailure = new Intent("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_ERROR");
                startFailure.putExtra("error", getResources().getString(R.string.upgrade_new_wallpaper_failure));
                sendBroadcast(startFailure);
            }
        };
        scanLeDeviceHandler.postDelayed(stopLeDeviceRunnable, 10000);
    }

    /**
     * Stops the scan and removes the pending timeout together, so a found device never also
     * triggers the timeout error.
     */
    private void stopDeviceScan() {
        if (bScan) {
            bScan = false;
            scanLeDeviceHandler.removeCallbacks(stopLeDeviceRunnable);
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * Removes only the pending timeout; it does not close the GATT connection.
     */
    private void stopDeviceConnect() {
        connectLeDeviceHandler.removeCallbacks(stopConnectDeviceRunnable);
    }

    /**
     * Every status line is also written to the log under TAG.
     */
    private void setText(String text) {
        Log.i(TAG, text);
        tvMessage.setText(text);
    }

    /**
     * Picks "zh" when the default language contains "zh", otherwise "en", builds the update.json
     * URL from it and the version prefix, and returns the response body; any failure returns an
     * empty string.
     */
    private String firmwareUpgrade(String versionPrefix) {
        String lang = "en";
        try {
            if (Locale.getDefault().getLanguage().contains("zh")) {
                lang = "zh";
            }
            String url = String.format("http://download.vendor.example/apps/smartband/app/fwupdater/%1$s/%2$s/update.json", lang, versionPrefix);

            // The request is a POST with no body; execute blocks, so this must not run on the main
            // thread.
            HttpPost request = new HttpPost(url);

            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(request);
            return EntityUtils.toString(response.getEntity());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The Callback runs on the looper of the thread that built this field, so it parses on the UI
     * thread and can dismiss the dialog.
     */
    private Handler firmwareUpgradeHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            String result = msg.getData().getString("result");
            Log.i(TAG, "upgrade result:" + result);

            try {

                // An empty result from a failed request makes JSONObject throw, which is caught;
                // finally dismisses the loading dialog either way.
                JSONObject jsonObject = new JSONObject(result);
                JSONObject updateInfo = jsonObject.getJSONObject("updateInfo");
                String versionCode = (String) updateInfo.get("versionCode");
                String fwUrl = (String) updateInfo.get("fwUrl");

                // The parsed versionCode and fwUrl are broadcast under the VERSION action, which
                // this activity's receiver does not subscribe to.
                final Intent versionIntent = new Intent("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_VERSION");
                versionIntent.putExtra("versionCode", versionCode);
                versionIntent.putExtra("fwUrl", fwUrl);
                sendBroadcast(versionIntent);


            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                loadingDialog.dismiss();
            }
            return true;
        }
    });

    private Runnable firmwareUpgradeRunnable = new Runnable() {
        @Override
        public void run() {
            // Uses the first 8 characters of the nickname as the version prefix; a nickname
            // shorter than 8 characters makes substring throw.
            String result = firmwareUpgrade(bleDeviceItem.getNickname().substring(0, 8));
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("result", result);
            message.setData(bundle);
            firmwareUpgradeHandler.sendMessage(message);
        }
    };

    /**
     * Loads a bitmap from a URL in the background and sets it on the given view on the UI thread.
     */
    private class DownLoadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView imageView = null;

        public DownLoadImageTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            Date dt = new Date();//获取当前时间
            // Appending the current time in milliseconds as t gives each request a different URL,
            // so a cached copy of the image is not reused.
            String urlDisplay = urls[0] + "?t=" + String.valueOf(dt.getTime());
            Bitmap bitmap = null;
            try {
                InputStream in = new URL(urlDisplay).openStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A failed load gives a null bitmap, which clears the view's image.
            if (imageView != null)
                imageView.setImageBitmap(result);
        }
    }

}
