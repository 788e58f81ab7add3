/*
 * Runs a firmware update of the connected device: it reads the device's version, asks a server for
 * the newest one, downloads the file, reconnects to the device and hands the transfer to
 * bluetoothManager. Nearly every stage ends by sending a broadcast that mUpdateReceiver handles,
 * so the order of stages is set by the chain of actions in its switch rather than by direct calls.
 * bleDeviceItem carries the device's version string in its nickname from one stage to the next.
 * bUpgrade and bAuto change how versions are compared, how the device is matched and whether the
 * user is asked. Delayed posts space out the mode switch, the disconnect and the scan.
 */
package com.lanratra.ibraceletplus.rswaves.ota;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.OnClick;

import com.lanratra.ibraceletplus.rswaves.BaseActivity;
import com.lanratra.ibraceletplus.rswaves.R;
import com.lanratra.ibraceletplus.rswaves.main.DupMainActivity;
import com.lanratra.ibraceletplus.rswaves.util.DownloadFile;
import com.lanratra.ibraceletplus.rswaves.util.SysUtil;
import com.lanratra.ibraceletplus.rswaves.widget.DialogLoading;
import com.lanratra.ibraceletplus.rswaves.widget.DialogPicker;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class OtaActivity extends BaseActivity {

    @BindView(R.id.tvDeviceVersion)
    TextView tvDeviceVersion;
    @BindView(R.id.tvServerVersion)
    TextView tvServerVersion;
    @BindView(R.id.tvMessage)
    TextView tvMessage;
    @BindView(R.id.pbOta)
    ProgressBar pbOta;

    /**
     * Created as a SuotaManager in initData; after a device is found it receives the device, the
     * firmware file and the transfer settings, and every BluetoothGattUpdate broadcast is passed
     * to its processStep.
     */
    public BluetoothManager bluetoothManager = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothDevice bluetoothDevice = null;
    @BindView(R.id.bCheck)
    Button bCheck;

    /**
     * Set when characters 8 to 11 of the device's version string equal "V100". It forces the
     * download even when the server version is not newer, and lets the scan also match the device
     * by its stored name.
     */
    private boolean bUpgrade = false;

    /**
     * Read from the "auto" intent extra. When true the check starts on open, the download starts
     * without asking, the back icon is hidden and the back key is not passed on.
     */
    private boolean bAuto = false;

    private DialogLoading loadingDialog;

    private Handler handler = new Handler();
    /**
     * Posted 3 s after a download reports code 200. If DOWNLOAD_SUCCESS has not arrived by then,
     * it sends it so the flow moves on; the DOWNLOAD_SUCCESS case removes this callback, so it
     * runs at most once per download.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            sendBroadcast(new Intent("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS"));
        }
    };

    /**
     * Every stage of the update is one case below, each started by a broadcast from an earlier
     * case, a callback or a helper task.
     */
    private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = 0;
            switch (intent.getAction()) {
                case "BluetoothGattUpdate":
                    // Step broadcasts, including the first one sent by startUpdate, go to
                    // bluetoothManager, which works through the transfer one step at a time.
                    bluetoothManager.processStep(intent);
                    break;
                case "ProgressUpdate":
                    int percent = intent.getIntExtra("progress", 0);
                    setText(getString(R.string.upgrade_new_firmware_version_proceed) + " : " + percent + "%");
                    pbOta.setProgress(percent);
                    break;
                case "ConnectionState":
                    state = intent.getIntExtra("state", 0);
                    break;
                case "com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_DEVICE_FIRMWARE_VERSION":
                    // The version string is stored as the nickname so that firmwareUpgradeRunnable
                    // and the server-version case can read it later. It must be at least 12
                    // characters long for the substring calls here and in the runnable.
                    bleDeviceItem = iBraceletplusHelper.getBleDeviceInfo();

                    String firmwareVersion = intent.getStringExtra("version");
                    bleDeviceItem.setNickname(firmwareVersion);

                    if(firmwareVersion.substring(8,12).equals("V100"))
                        bUpgrade = true;

                    // The server request is network I/O, so it runs on a new thread and returns
                    // its result through firmwareUpgradeHandler.
                    new Thread(firmwareUpgradeRunnable).start();

                    break;
                case "com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_VERSION":
                    String versionCode = intent.getStringExtra("versionCode");
                    tvServerVersion.setText(versionCode);
                    setText(getString(R.string.action_new_firmware_message_fmt) + versionCode);

                    // Only a 12-character code is cut down to characters 8 to 11, so both sides
                    // are compared by that part alone. For example, server "V102" against device
                    // "V101" compares above zero and the update goes ahead, while "V101" against
                    // "V101" gives 0 and stops here unless bUpgrade is set.
                    if(versionCode.length() == 12)
                        versionCode = versionCode.substring(8,12);

                    String oldVersion = bleDeviceItem.getNickname();
                    if(oldVersion.length() == 12)
                        oldVersion = oldVersion.substring(8,12);

                    if (versionCode.compareTo(oldVersion) <= 0 && bUpgrade == false) {
                        setText(getString(R.string.cur_firmware_version_is_newest));
                        new DialogPicker(getActivity()).showDialog(getString(R.string.cur_firmware_version_is_newest), null, false);
                        break;
                    }

                    // In auto mode the download starts at once; otherwise a dialog asks first, and
                    // Cancel simply closes it.
                    final String url = intent.getStringExtra("fwUrl");
                    if(bAuto) {
                        downloadFirmware(url);
                        break;
                    }

                    AlertDialog alertDialog = new AlertDialog.Builder(OtaActivity.this)
                            .setMessage(getString(R.string.action_new_firmware_message_fmt) + versionCode)
                            .setPositiveButton(R.string.action_upgrade, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    downloadFirmware(url);
                                }
                            })
                            .setNegativeButton(R.string.action_cancel, null)
                            .create();

                    alertDialog.show();
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.blue));
                    break;
                case "com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_START":
                    String responseCode = intent.getStringExtra("code");
                    // DownloadFile reports its result as a string code on this action; anything
                    // other than "200" stops the flow with an error message.
                    if (!responseCode.equals("200")) {
                        setText(getString(R.string.download_new_firmware_version_file_error));
                        Toast.makeText(getActivity(), R.string.download_new_firmware_version_file_error, Toast.LENGTH_SHORT).show();
                        break;
                    }

                    setText(getString(R.string.download_new_firmware_version_file_success));

                    try {
                        // The device is switched into mode 1 before the 3 s fallback that moves on
                        // to DOWNLOAD_SUCCESS.
                        DupMainActivity.mService.setDeviceMode(1);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    handler.postDelayed(runnable, 3000);

                    break;
                case "com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS":
                    // Removing the fallback keeps the disconnect and scan below from being
                    // scheduled twice.
                    handler.removeCallbacks(runnable);

                    loadingDialog.show();
                    setText(getString(R.string.upgrade_new_firmware_version));

                    // The disconnect waits 5 s, then the scan starts 20 s after it, so the loading
                    // dialog stays up for about 25 s in all.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                DupMainActivity.mService.disconnectBt(false);
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        startDeviceScan();
                                        loadingDialog.dismiss();
                                    }
                                }, 1000 * 20);
                            }catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 1000 * 5);
                    break;
                case "com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_START":
                    setText(getString(R.string.upgrade_new_firmware_version_proceed));
                    startOtaService();
                    break;
                case "com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_PROCEEDING":
                    setText(getString(R.string.upgrade_new_firmware_version_proceed));
                    startUpdate();
                    break;
                case "com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_SUCCESS":
                    setText(getString(R.string.upgrade_new_firmware_version_success));
                    bCheck.setVisibility(View.VISIBLE);

                    try{
                        // On success and on error alike, bluetoothManager sends its reboot signal
                        // and the service reconnects to the stored name and address; closing the
                        // dialog then finishes the activity.
                        bluetoothManager.sendRebootSignal();
                        DupMainActivity.mService.connectBt(bleDeviceItem.getBleDeviceName(), bleDeviceItem.getBleDeviceAddress());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    new DialogPicker(getActivity()).showDialog(getString(R.string.upgrade_new_firmware_version_success), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }, false);
                    break;
                case "com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_ERROR":
                    setText(getString(R.string.upgrade_new_firmware_version_failure));
                    bCheck.setVisibility(View.VISIBLE);
                    String err = intent.getStringExtra("error");

                    try{
                        bluetoothManager.sendRebootSignal();
                        DupMainActivity.mService.connectBt(bleDeviceItem.getBleDeviceName(), bleDeviceItem.getBleDeviceAddress());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    new DialogPicker(getActivity()).showDialog(err, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }, false);
                    break;
            }
        }
    };

    /**
     * Scan results arrive off the main thread, so matching and UI updates are posted to it.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice btDevice, final int rssi, final byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The name check runs once for each UUID parsed from the advertisement, so a
                    // record with no UUIDs can never match. For example, a stored address
                    // "AA:BB:CC:DD:EE:FF" matches an advertised name "aabbccddeeff".
                    for (UUID uuid : Uuid.parseFromAdvertisementData(scanRecord)) {
                        String deviceName = btDevice.getName();
                        setText(getString(R.string.device_mac) + " : " + deviceName);
                        Log.i(TAG, deviceName + " " + btDevice.getAddress());
                        // Match by the MAC-derived advertised name, or by the stored name when upgrading
                        if(deviceName != null && (deviceName.equalsIgnoreCase(bleDeviceItem.getBleDeviceAddress().replace(":", "")) || (bUpgrade && bleDeviceItem.getBleDeviceName().equals(deviceName)))) {
                            // The matched device is kept for startOtaService, and the break leaves
                            // the UUID loop after the first match.
                            bluetoothDevice = btDevice;

                            setText(getString(R.string.state_connected));
                            stopDeviceScan();
                            Intent intent = new Intent("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_START");
                            sendBroadcast(intent);
                            break;
                        }
                    }
                }
            });
        }
    };

    /**
     * True only while a scan is running, so stopDeviceScan stops the adapter at most once whether
     * a match or the 10 s timeout comes first.
     */
    private boolean bScan = false;

    /**
     * This handler is created with the activity on the main thread, so the JSON parsing and the
     * text updates happen there. An empty or malformed result throws and shows the download error
     * text instead of sending the version broadcast.
     */
    private Handler firmwareUpgradeHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {

            String result = message.getData().getString("result");
            Log.i(TAG, "upgrade result:" + result);

            try {
                // The reply is expected to hold an "updateInfo" object with string fields
                // "versionCode" and "fwUrl".
                JSONObject object = (new JSONObject(result)).getJSONObject("updateInfo");

                String versionCode = (String) object.get("versionCode");
                String fwUrl = (String) object.get("fwUrl");

                Intent intent = new Intent("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_VERSION");
                intent.putExtra("versionCode", versionCode);
                intent.putExtra("fwUrl", fwUrl);
                sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
                setText(getString(R.string.download_new_firmware_version_file_error));
            } finally {
                loadingDialog.dismiss();
            }

            return true;
        }
    });

    private Runnable firmwareUpgradeRunnable = new Runnable() {
        @Override
        public void run() {
            // Only the first 8 characters of the device version are sent to the server; the result
            // is "" when the request fails.
            String result = firmwareUpgrade(bleDeviceItem.getNickname().substring(0,8));

            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("result", result);
            msg.setData(data);
            firmwareUpgradeHandler.sendMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota);
        // The screen is kept on through the long download, wait and transfer, and the flag is
        // cleared again in onDestroy.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // initData must run first: initView reads bAuto, and in auto mode it starts the check at
        // once.
        initData();
        initView();
    }

    private void initData() {
        bluetoothManager = new SuotaManager(this);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(getApplicationContext(), R.string.app_device_unavailable, Toast.LENGTH_SHORT).show();
        } else if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The request code is negative, so no result comes back to onActivityResult and the
            // check goes on whether or not the user enables Bluetooth.
            startActivityForResult(enableBtIntent, -1);
        }

        if (getIntent().hasExtra("auto")) {
            bAuto = getIntent().getBooleanExtra("auto", false);
        }
    }

    @OnClick(R.id.bCheck)
    void OnClickbCheck() {
        // Starts the chain: the device's version is then expected on the DEVICE_FIRMWARE_VERSION
        // action handled by the receiver.
        loadingDialog.show();
        setText(getString(R.string.check_new_version));
        try {
            DupMainActivity.mService.getDeviceInfo();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_DEVICE_FIRMWARE_VERSION");
        intentFilter.addAction("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_VERSION");
        intentFilter.addAction("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_START");
        intentFilter.addAction("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS");
        intentFilter.addAction("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_START");
        intentFilter.addAction("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_PROCEEDING");
        intentFilter.addAction("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_SUCCESS");
        intentFilter.addAction("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_ERROR");
        intentFilter.addAction("BluetoothGattUpdate");
        intentFilter.addAction("ProgressUpdate");
        intentFilter.addAction("ConnectionState");
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps do
        // not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mUpdateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mUpdateReceiver, intentFilter);
        }

        tvDeviceVersion.setText(bleDeviceItem.getNickname());

        // loadingDialog has to exist before OnClickbCheck below, which shows it.
        loadingDialog = new DialogLoading(this);

        if (bAuto) {
            findViewById(R.id.ivBack).setVisibility(View.INVISIBLE);
            OnClickbCheck();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false without calling super keeps the back key from reaching the default
        // handling while an automatic update runs.
        if (bAuto && keyCode == KeyEvent.KEYCODE_BACK) return false;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        unregisterReceiver(mUpdateReceiver);
        super.onDestroy();
    }

    public void startOtaService() {

        // Returns silently when no downloaded firmware file is present, so the flow stops at this
        // stage.
        String currentRSWavesPath = SysUtil.createSDCardDir("/RSWaveS/firmware");

        String firmwareFile = currentRSWavesPath + "/firmware.bin";
        java.io.File file = new java.io.File(firmwareFile);
        if (!file.exists()) {
            return;
        }

        bluetoothManager.setDevice(bluetoothDevice);
        // The new and old addresses, the new name and state "0" are stored before the connection
        // is attempted.
        iBraceletplusHelper.addRunningData("OTA_LAST_ADRESS_NEW", bluetoothDevice.getAddress());
        iBraceletplusHelper.addRunningData("OTA_LAST_ADRESS_OLD", bleDeviceItem.getBleDeviceAddress());
        iBraceletplusHelper.addRunningData("OTA_LAST_NAME", bluetoothDevice.getName());
        iBraceletplusHelper.addRunningData("OTA_LAST_STATE", "0");

        // The task hands over the connected BluetoothGatt through onProgressUpdate, and that value
        // is kept in BluetoothGattSingleton for later steps.
        new DeviceConnectTask(this, bluetoothManager.getDevice(), bluetoothManager) {
            @Override
            protected void onProgressUpdate(BluetoothGatt... values) {
                BluetoothGattSingleton.setGatt(values[0]);
            }
        }.execute();
    }

    private void startUpdate() {
        try {
            // A failure to read the file is only logged; the settings below and step 1 are still
            // sent.
            bluetoothManager.setFile(File.getByFileName(SysUtil.createSDCardDir("/RSWaveS/firmware") + "/firmware.bin"));
        } catch (IOException e) {
            e.printStackTrace();
        }

        bluetoothManager.setMemoryType(3);
        bluetoothManager.setFileBlockSize(240);

        bluetoothManager.setCS_GPIO(3);
        bluetoothManager.setMISO_GPIO(5);
        bluetoothManager.setMOSI_GPIO(6);
        bluetoothManager.setSCK_GPIO(0);

        // Step 1 comes back to this activity's own receiver as a BluetoothGattUpdate action and
        // starts bluetoothManager's step sequence.
        final Intent intent = new Intent();
        intent.setAction("BluetoothGattUpdate");
        intent.putExtra("step", 1);
        sendBroadcast(intent);
    }

    private void downloadFirmware(String url) {
        String currentRSWavesPath = SysUtil.createSDCardDir("/RSWaveS/firmware");
        // An empty path skips the download, but the check button is hidden in either case.
        if (currentRSWavesPath.length() != 0) {
            String filePath = currentRSWavesPath + "/firmware.bin";
            Date date = new Date();

            // The current time in milliseconds is added as "?t=" to the URL, so each request
            // differs from the one before. The result comes back on the DOWNLOAD_START action.
            new DownloadFile(OtaActivity.this, url + "?t=" + String.valueOf(date.getTime()), filePath, "com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_START").execute();

            setText(getString(R.string.download_new_firmware_version_file_proceeding));
        }
        bCheck.setVisibility(View.GONE);
    }

    private void startDeviceScan() {
        bScan = true;
        setText(getResources().getString(R.string.state_connecting));

        mBluetoothAdapter.startLeScan(mLeScanCallback);

        // The scan stops itself after 10 s if no device has matched.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopDeviceScan();
            }
        }, 10000);
    }

    private void stopDeviceScan() {
        if (bScan) {
            bScan = false;

            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    private void setText(String str) {
        Log.i(TAG, str);
        tvMessage.setText(str);
    }

    /**
     * Builds the request path from the language and the given version and returns the raw body, or
     * "" on any exception.
     */
    private String firmwareUpgrade(String version) {
        try {
            String lang = "zh";
            // Any default language whose code contains "zh" asks for "zh"; every other language
            // asks for "en".
            if (!Locale.getDefault().getLanguage().contains("zh")) {
                lang = "en";
            }

            String url = String.format("http://download.firmware-server.example/apps/smartband/com.lanratra.ibraceletplus.rswaves/fwupdater/%1$s/%2$s/update.json", lang, version);
            HttpPost post = new HttpPost(url);
            HttpClient client = new DefaultHttpClient();

            HttpResponse response = client.execute(post);
            return EntityUtils.toString(response.getEntity());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }
}
