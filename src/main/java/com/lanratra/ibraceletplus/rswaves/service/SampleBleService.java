package com.lanratra.ibraceletplus.rswaves.service;

import com.sxr.sdk.ble.keepfit.service.BluetoothLeService;

// The app's declaration of the bracelet SDK's service (named in the manifest, started and bound by DupMainActivity).
public class SampleBleService extends BluetoothLeService {
}
