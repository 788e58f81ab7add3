/*
 * Runs a watch-face (dial) upgrade screen. Tapping the check button confirms the bracelet service
 * is connected, downloads a firmware file and verifies its MD5. After a delay it connects to the
 * band and pushes the file through the Bluetooth manager. Nearly every stage hands off to the next
 * by broadcasting an action that the single receiver `mUpdateReceiver` handles, so the order of
 * states lives in that receiver's switch. The fields `bluetoothDevice`, the two timeout handlers
 * and `bAuto` are shared across those stages. Any success or error ends in a dialog that closes
 * the activity.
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
import android.os.AsyncTask;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.lanratra.ibraceletplus.rswaves.BaseActivity;
import com.lanratra.ibraceletplus.rswaves.R;
import com.lanratra.ibraceletplus.rswaves.main.DupMainActivity;
import com.lanratra.ibraceletplus.rswaves.util.DownloadFile;
import com.lanratra.ibraceletplus.rswaves.util.MD5Util;
import com.lanratra.ibraceletplus.rswaves.util.SysUtil;
import com.lanratra.ibraceletplus.rswaves.widget.DialogLoading;
import com.lanratra.ibraceletplus.rswaves.widget.DialogPicker;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class OtaDialActivity extends BaseActivity {

	@BindView(R.id.tvDeviceVersion)
	TextView tvDeviceVersion;
	@BindView(R.id.tvServerVersion)
	TextView tvServerVersion;
	@BindView(R.id.pbOta)
	ProgressBar pbOta;
	@BindView(R.id.tvMessage)
	TextView tvMessage;
	@BindView(R.id.bCheck)
	Button bCheck;
	@BindView(R.id.dial_img)
	ImageView dial_img;
	private DialogLoading loadingDialog;
	/**
	 * Created in `initData` as a `SuotaManager`; it holds the target device, file and transfer
	 * settings, and every finish path resets it.
	 */
	public BluetoothManager bluetoothManager = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Non-null only while an upgrade is in progress; the success and error paths clear it, so a
	 * later disconnect no longer raises an error.
	 */
	private BluetoothDevice bluetoothDevice = null;
	private boolean bUpgrade = false;
	private String dialFileUrl = "";
	private String imageurl = "";
	private String imagefilename = "";
	private String dialname = "";
	/**
	 * Expected MD5 of the firmware file, compared case-insensitively against the downloaded copy.
	 */
	private String md5String = "";

	private Runnable stopLeDeviceRunnable = null;
	private Handler scanLeDeviceHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ota_dial);

		// Keeps the screen on for the whole transfer; `onDestroy` clears the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		initData();
		initView();
	}

	private void initData() {
		bluetoothManager = new SuotaManager(this);
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		scanLeDeviceHandler = new Handler();
		connectLeDeviceHandler = new Handler();

		// Both file URLs are built as `domain` plus a file name taken from the launching intent.
		String url = getIntent().getStringExtra("domain");
		dialFileUrl =  url + getIntent().getStringExtra("filename");
		imagefilename = getIntent().getStringExtra("imagefilename");
		imageurl = url + getIntent().getStringExtra("imagefilename");
		md5String = getIntent().getStringExtra("md5String");
		dialname = getIntent().getStringExtra("dialname");
		Log.i(TAG, "filename: " + dialFileUrl);
		Log.i(TAG, "md5String: " + md5String);
		Log.i(TAG, "imageurl: " + imageurl);

		// Without an adapter only a toast is shown; the fields above are already filled, so the
		// view still initializes.
		if (mBluetoothAdapter == null) {
			Toast.makeText(getApplicationContext(), R.string.app_device_unavailable, Toast.LENGTH_SHORT).show();
			return;
		}

		if (!mBluetoothAdapter.isEnabled()) {
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// With a negative request code, no result is delivered back to this activity.
			startActivityForResult(intent, -1);
		}
	}

	/**
	 * Becomes true once a download starts; from then on the back key is swallowed and the back
	 * arrow stays hidden.
	 */
	private boolean bAuto = false;
	@OnClick(R.id.bCheck)
	void OnClickbCheck() {
		try {
			// Reads the bracelet link state through the main activity's static service; when it is
			// down, the dialog's button just closes this screen.
			boolean result = DupMainActivity.mService.isConnectBt();
			if(!result) {
				String message = getResources().getString(R.string.state_disconnected_tips);
				new DialogPicker(this).showDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
						return;
					}
				}, false);
			} else {
				loadingDialog.show();
				Date date = new Date();
				// Appending the current time as `t` gives each download request a different URL,
				// so repeated requests never share one.
				String urlWithTime = dialFileUrl + "?t=" + String.valueOf(date.getTime());
				downloadFirmware(urlWithTime);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private void initView() {

		// One receiver handles every stage of the upgrade, and the stages are chained by these
		// actions; dropping an action here would stall the flow at that step.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_START");
		filter.addAction("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS");
		filter.addAction("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_START");
		filter.addAction("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_PROCEEDING");
		filter.addAction("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_SUCCESS");
		filter.addAction("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_ERROR");
		filter.addAction("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_ERROR_NOACTION");
		filter.addAction("BluetoothGattUpdate");
		filter.addAction("ProgressUpdate");
		filter.addAction("ConnectionState");
		// From API 33 a registration must state whether the receiver is exported; it is registered
		// as not exported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mUpdateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mUpdateReceiver, filter);
		}

		tvDeviceVersion.setText(bleDeviceItem.getNickname());

		loadingDialog = new DialogLoading(this);
		if(bAuto) {
			findViewById(R.id.ivBack).setVisibility(View.INVISIBLE);
			OnClickbCheck();
		} else {
			bCheck.setVisibility(View.VISIBLE);
		}

		// The preview is read from the local dial-image folder when a file of that name exists;
		// otherwise it is fetched over the network in the background.
		String dirPath = SysUtil.createSDCardDir("/RSWaveS/dailimgs");
		String imagePath = dirPath + "/" + imagefilename;
		java.io.File imagefile = new java.io.File(imagePath);
		if (!imagefile.exists()) {
			new DownLoadImageTask(dial_img).execute(imageurl);
		} else {
			Bitmap myBitmap = BitmapFactory.decodeFile(imagePath);
			if (myBitmap != null) {
				dial_img.setImageBitmap(myBitmap);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false for back while `bAuto` is set means the key is not handled here and does
		// not reach the default back handling.
		if((bAuto) && (keyCode == KeyEvent.KEYCODE_BACK)) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Cancels any pending scan or connect timeout so neither fires after the activity is gone.
		if (scanLeDeviceHandler != null)
			scanLeDeviceHandler.removeCallbacks(stopLeDeviceRunnable);

		if (connectLeDeviceHandler != null)
			connectLeDeviceHandler.removeCallbacks(stopConnectDeviceRunnable);

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		unregisterReceiver(mUpdateReceiver);
		super.onDestroy();
	}

	/**
	 * Starts the device connection only if the downloaded firmware file exists; otherwise it just
	 * drops the loading dialog.
	 */
	public void startOtaService() {
		String dirPath = SysUtil.createSDCardDir("/RSWaveS/firmware");
		String filename = dirPath + "/" + "firmware.bin";
		java.io.File file = new java.io.File(filename);
		if (!file.exists()) {
			loadingDialog.dismiss();
			return;
		}

		bluetoothManager.setDevice(bluetoothDevice);

		// Saves the device address (as both new and old), its name, and state "0" as running data
		// before connecting.
		iBraceletplusHelper.addRunningData("OTA_LAST_ADRESS_NEW", bleDeviceItem.getBleDeviceAddress());
		iBraceletplusHelper.addRunningData("OTA_LAST_ADRESS_OLD", bleDeviceItem.getBleDeviceAddress());
		iBraceletplusHelper.addRunningData("OTA_LAST_NAME", bleDeviceItem.getBleDeviceName());
		iBraceletplusHelper.addRunningData("OTA_LAST_STATE", "0");

		// Connects in the background; each GATT object the task publishes through progress updates
		// is stored in the shared singleton.
		new DeviceConnectTask(this, bluetoothManager.getDevice(), bluetoothManager) {

			@Override
			protected void onProgressUpdate(BluetoothGatt... values) {
				BluetoothGattSingleton.setGatt(values[0]);
			}
		}.execute();

		// Connection watchdog: after 25 seconds it broadcasts the error action, which resets the
		// manager and shows the closing dialog. The first `ProgressUpdate` with progress 0 cancels
		// it.
		stopConnectDeviceRunnable = new Runnable() {

			@Override
			public void run() {
				Log.i(TAG, "connect device timeout, stop device connect now.");
				stopDeviceConnect();
				Toast.makeText(getApplicationContext(),R.string.upgrade_new_wallpaper_failure,Toast.LENGTH_SHORT).show();
				Intent failed = new Intent("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_ERROR");
				failed.putExtra("error", getResources().getString(R.string.upgrade_new_wallpaper_failure));
				sendBroadcast(failed);
				return;
			}
		};
		connectLeDeviceHandler.postDelayed(stopConnectDeviceRunnable, 25000);
	}

	/**
	 * Cancels only the pending connect timeout; it does not close the connection.
	 */
	private void stopDeviceConnect() {
		connectLeDeviceHandler.removeCallbacks(stopConnectDeviceRunnable);
	}

	/**
	 * Runs after the MD5 check succeeds. It repeats the file check and running-data writes, then
	 * looks up the device from the stored address. `startOtaService` reads that device when it
	 * handles the start broadcast.
	 */
	public void startOtaServiceWithoutConnect() {
		String dirPath = SysUtil.createSDCardDir("/RSWaveS/firmware");
		String filename = dirPath + "/" + "firmware.bin";
		java.io.File file = new java.io.File(filename);
		if (!file.exists()) {
			loadingDialog.dismiss();
			return;
		}

		// `bluetoothDevice` is still null at this point on a first run; the device looked up a few
		// lines below is handed to the manager later by `startOtaService`.
		bluetoothManager.setDevice(bluetoothDevice);
		iBraceletplusHelper.addRunningData("OTA_LAST_ADRESS_NEW", bleDeviceItem.getBleDeviceAddress());
		iBraceletplusHelper.addRunningData("OTA_LAST_ADRESS_OLD", bleDeviceItem.getBleDeviceAddress());
		iBraceletplusHelper.addRunningData("OTA_LAST_NAME", bleDeviceItem.getBleDeviceName());
		iBraceletplusHelper.addRunningData("OTA_LAST_STATE", "0");
		bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bleDeviceItem.getBleDeviceAddress());
		Intent startMessage = new Intent(
				"com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_START");
		sendBroadcast(startMessage);
	}

	/**
	 * Loads the firmware into the manager and sets memory type, block size and pin numbers. It
	 * then broadcasts `BluetoothGattUpdate` with step 1, which the receiver hands to `processStep`
	 * to begin the transfer.
	 */
	private void startUpdate() {
		loadingDialog.dismiss();
		try {
			String dirPath = SysUtil.createSDCardDir("/RSWaveS/firmware");
			String filename = dirPath + "/" + "firmware.bin";
			// If reading the file fails, the exception is only printed and the remaining settings
			// and the step broadcast still go ahead.
			bluetoothManager.setFile(File.getByFileName(filename));
		} catch (IOException e) {
			e.printStackTrace();
		}

		bluetoothManager.setMemoryType(3);
		bluetoothManager.setFileBlockSize(240);

		bluetoothManager.setCS_GPIO(3);
		bluetoothManager.setMISO_GPIO(5);
		bluetoothManager.setMOSI_GPIO(6);
		bluetoothManager.setSCK_GPIO(0);

		Intent intent = new Intent();
		intent.setAction("BluetoothGattUpdate");
		intent.putExtra("step", 1);
		sendBroadcast(intent);
	}

	/**
	 * Runs on the main thread for each registered action and advances the upgrade one stage per
	 * broadcast.
	 */
	private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
			case "com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_START":

				final String code = intent.getStringExtra("code");
				// The `code` extra comes with the action passed to `DownloadFile`. "200" schedules
				// the success broadcast two seconds later; any other value dismisses the dialog
				// and raises the no-reset error.
				if (code.equals("200")) {
					setText(getString(R.string.download_new_firmware_version_file_success));
					handler.postDelayed(runnable, 2000);
				} else {
					loadingDialog.dismiss();
					setText(getString(R.string.download_new_firmware_version_file_error));
					Toast.makeText(getActivity(),R.string.download_new_firmware_version_file_error,Toast.LENGTH_SHORT).show();
					final Intent errorIntent = new Intent(
							"com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_ERROR_NOACTION");
					errorIntent.putExtra("error", getResources().getString(R.string.download_new_firmware_version_file_error));
					context.sendBroadcast(errorIntent);
				}
				break;
			case "BluetoothGattUpdate":

				// Every GATT step broadcast, including the step 1 sent from `startUpdate`, is
				// passed straight to the manager.
				bluetoothManager.processStep(intent);
				break;
			case "ConnectionState":
				int state = intent.getIntExtra("state", 0);
				if (state == BluetoothProfile.STATE_DISCONNECTED) {
					// A disconnect counts as a failure only while a device is set, so the
					// disconnect caused by finishing an upgrade raises no second dialog.
					if (bluetoothDevice != null) {
						final Intent errorIntent = new Intent(
								"com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_ERROR");
						errorIntent.putExtra("error",
								getResources().getString(R.string.state_disconnected_tips));
						onError(errorIntent, true);
					}
				}
				break;
			case "com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS":
				// Cancels the delayed re-send so this branch runs only once per download.
				handler.removeCallbacks(runnable);
				setText(getString(R.string.upgrade_new_firmware_version));
				try {
					String dirPath = SysUtil.createSDCardDir("/RSWaveS/firmware");
					if (dirPath.length() != 0) {
						String filename = dirPath + "/" + "firmware.bin";
						java.io.File downloadedFile = new java.io.File(filename);
						String downloadedMd5 = MD5Util.getFileMD5(downloadedFile);
						// A mismatch ends the flow through the no-reset error path; a match marks
						// the dial state as 1 and starts the device stage eight seconds later.
						if (!downloadedMd5.equalsIgnoreCase(md5String)) {
							Toast.makeText(getApplicationContext(), R.string.download_new_firmware_version_file_error, Toast.LENGTH_SHORT).show();

							final Intent errorIntent = new Intent(
									"com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_ERROR_NOACTION");
							errorIntent.putExtra("error", getResources().getString(R.string.download_new_firmware_version_file_error));
							context.sendBroadcast(errorIntent);
						} else {
							DupMainActivity.mService.setDeviceDialState(1);
							new Handler().postDelayed(new Runnable(){
								@Override
								public void run() {
									startOtaServiceWithoutConnect();
								}
							}, 8000);
						}
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					// Any exception during verification, such as a failure hashing the file, ends
					// the flow without resetting the band.
					onError(new Intent().putExtra("error", getString(R.string.upgrade_new_dial_failure)), false);
				}
				break;
			case "ProgressUpdate":
				int progress = intent.getIntExtra("progress", 0);
				setText(getString(R.string.Download_WaitingTip) + " : " + progress + "%");
				pbOta.setProgress(progress);
				if (connectLeDeviceHandler != null) {
					// Progress 0 means the transfer has begun, so the 25-second connect timeout is
					// cancelled.
					if(progress == 0) {
						connectLeDeviceHandler.removeCallbacks(stopConnectDeviceRunnable);
					}
				}
				break;
			case "com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_START":
				setText(getString(R.string.Download_WaitingTip));
				// Starts the connection; this action is sent from `startOtaServiceWithoutConnect`
				// and from the scan callback.
				startOtaService();
				break;
			case "com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_PROCEEDING":
				setText(getString(R.string.Download_WaitingTip));
				// Connection is set up, so the transfer parameters are loaded and step 1 begins.
				startUpdate();
				break;
			case "com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_SUCCESS":
				setText(getString(R.string.upgrade_new_dial_success));
				bCheck.setVisibility(View.VISIBLE);
				// Sends the reboot signal, then clears the device before disconnecting, so the
				// following `ConnectionState` disconnect is ignored.
				bluetoothManager.sendRebootSignal();
				bluetoothDevice = null;
				bluetoothManager.disconnect();
				bluetoothManager.reset();
				String message = getString(R.string.upgrade_new_dial_success);
				new DialogPicker(getActivity()).showDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
						return;
					}
				}, false);
				break;
			case "com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_ERROR":
				onError(intent, true);
				break;
			case "com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_ERROR_NOACTION":
				onError(intent, false);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Shared failure path. It shows the message from the intent's `error` extra and lets the
	 * dialog close the activity. The `bReset` flag is not read, so both error actions reboot,
	 * disconnect and reset the manager.
	 */
	private void onError(Intent intent, boolean bReset) {
		setText(getString(R.string.upgrade_new_wallpaper_failure));
		bCheck.setVisibility(View.VISIBLE);
		bluetoothManager.sendRebootSignal();
		bluetoothDevice = null;
		bluetoothManager.disconnect();
		bluetoothManager.reset();
		String error = intent.getStringExtra("error");
		new DialogPicker(this).showDialog(error, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
				return;
			}
		}, false);
	}

	/**
	 * Starts a background download to `firmware.bin` in the firmware folder and then locks
	 * navigation until the flow ends.
	 */
	private void downloadFirmware(String fileUrl) {
		String dirPath = SysUtil.createSDCardDir("/RSWaveS/firmware");
		// An empty dirPath skips the download and shows the error dialog, which closes the screen.
		if (dirPath.length() != 0) {
			String filename = dirPath + "/" + "firmware.bin";
			DownloadFile downloadFile = new DownloadFile(this, fileUrl, filename,
					"com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_START");
			downloadFile.execute();
			setText(getString(R.string.download_new_firmware_version_file_proceeding));
		} else {
			onError(new Intent().putExtra("error", getString(R.string.download_new_firmware_version_file_error)), false);
		}
		// This runs on both branches, so even a failed start hides the check button and sets
		// `bAuto`.
		bCheck.setVisibility(View.INVISIBLE);
		findViewById(R.id.ivBack).setVisibility(View.INVISIBLE);
		bAuto = true;
	}

	/**
	 * Fetches the dial preview bitmap off the main thread and sets it on the view.
	 */
	private class DownLoadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView imageView;

		public DownLoadImageTask(ImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			Date date = new Date();
			// Same time suffix as the firmware request, so repeated fetches use distinct URLs.
			String urlWithTime = urls[0] + "?t=" + String.valueOf(date.getTime());
			Bitmap bitmap = null;
			try {
				InputStream in = new URL(urlWithTime).openStream();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Null when the request or decoding fails; `setImageBitmap(null)` then leaves the view
			// empty.
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (imageView != null) {
				imageView.setImageBitmap(result);
			}
		}
	}

	/**
	 * Created on the main thread, so `runnable` posted here runs on the main thread as well.
	 */
	private Handler handler = new Handler();

	/**
	 * Re-broadcasts download success; posted with a 2-second delay after code "200", and cancelled
	 * when that broadcast is handled.
	 */
	private Runnable runnable=new Runnable() {
		public void run() {
			sendBroadcast(new Intent("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS"));
		}
	};

	private Handler connectLeDeviceHandler = null;
	private Runnable stopConnectDeviceRunnable = null;

	/**
	 * Scan results arrive on a Bluetooth thread, so all handling is moved to the UI thread.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice btDevice, final int rssi, final byte[] scanRecord) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The address test runs once per advertised service UUID, so a device that
					// advertises no UUIDs is never matched.
					List<UUID> uuids = Uuid.parseFromAdvertisementData(scanRecord);
					for (UUID uuid : uuids) {
						String name = btDevice.getName();
						setText(getString(R.string.device_mac) + " : " + name);
						Log.i(TAG, name + " " + btDevice.getAddress());
						// On a match it stores the device, ends the scan and timeout, and starts
						// the upgrade by broadcasting the start action.
						if (macid.equalsIgnoreCase(btDevice.getAddress())) {
							Log.i(TAG, "found device: " + name + " " + btDevice.getAddress());
							bluetoothDevice = btDevice;
							setText(getString(R.string.state_connected));
							stopDeviceScan();
							Intent startMessage = new Intent(
									"com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_START");
							sendBroadcast(startMessage);
							break;
						}
					}
				}
			});
		}
	};

	private boolean bScan = false;
	/**
	 * Starts a scan with a 10-second timeout that broadcasts the reset error if no device matches
	 * in time.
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
				Toast.makeText(getApplicationContext(),R.string.upgrade_new_dial_failure,Toast.LENGTH_SHORT).show();
				final Intent intent = new Intent("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_ERROR");
				intent.putExtra("error", getResources().getString(R.string.upgrade_new_dial_failure));
				sendBroadcast(intent);
			}
		};
		scanLeDeviceHandler.postDelayed(stopLeDeviceRunnable, 10000);
	}

	private void stopDeviceScan() {
		// The `bScan` flag makes repeat calls do nothing, so the timeout and a match cannot both
		// stop the scan.
		if (bScan) {
			bScan = false;
			Log.i(TAG, "stopDeviceScan");
			scanLeDeviceHandler.removeCallbacks(stopLeDeviceRunnable);
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	private void setText(String msg) {
		Log.i(TAG, msg);
		tvMessage.setText(msg);
	}

	/**
	 * Built with the main-thread looper, so the JSON result from the worker is handled where the
	 * dialog and broadcasts can run.
	 */
	private Handler firmwareUpgradeHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msgReceived) {
			Bundle bundle = msgReceived.getData();
			String result = bundle.getString("result");
			Log.i(TAG, "upgrade result:" + result);

			try {
				// Expects an `updateInfo` object with string `versionCode` and `fwUrl`, and
				// rebroadcasts both as extras.
				JSONObject jsonObject = new JSONObject(result);
				JSONObject updateInfo = jsonObject.getJSONObject("updateInfo");
				String versionCode = (String) updateInfo.get("versionCode");
				String fileUrl = (String) updateInfo.get("fwUrl");
				Intent intent = new Intent("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_VERSION");
				intent.putExtra("versionCode", versionCode);
				intent.putExtra("fwUrl", fileUrl);
				sendBroadcast(intent);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The loading dialog is dismissed whether parsing succeeds or not, including when
				// the request returned "".
				loadingDialog.dismiss();
			}
			return true;
		}

	});
	private Runnable firmwareUpgradeRunnable = new Runnable() {

		@Override
		public void run() {
			// Uses the first eight characters of the nickname as the version prefix, so the
			// nickname must be at least eight characters long.
			String versionPrefix = bleDeviceItem.getNickname().substring(0,8);
			String result = firmwareUpgrade(versionPrefix);

			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("result", result);
			msg.setData(bundle);
			firmwareUpgradeHandler.sendMessage(msg);
		}
	};

	private String firmwareUpgrade(String versionPrefix) {
		String lang = "zh";
		try {
			// Any locale language containing "zh" selects "zh", and every other language selects
			// "en"; for example "fr" becomes "en".
			if (Locale.getDefault().getLanguage().contains("zh")) {
				lang = "zh";
			} else {
				lang = "en";
			}

			// The update URL places the language and the version prefix as two path segments
			// before `update.json`.
			String url = String.format("http://download.vendor.example/apps/smartband/com.lanratra.ibraceletplus.rswaves/fwupdater/%1$s/%2$s/update.json", lang, versionPrefix);
			HttpPost request = new HttpPost(url);

			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(request);
			// A blocking HTTP POST, so this must run off the main thread; the response body is
			// returned as text.
			return EntityUtils.toString(response.getEntity());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any exception yields "", which then fails JSON parsing in the handler.
		return "";
	}

}
