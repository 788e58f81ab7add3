// Stand-in for the bracelet SDK (BLE service library).
package com.sxr.sdk.ble.keepfit.aidl;

parcelable DeviceProfile;
