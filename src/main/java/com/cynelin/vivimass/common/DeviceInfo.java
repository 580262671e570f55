/*
 * Builds a per-device identifier by concatenating the secure Android ID, the Wi-Fi MAC address
 * and, when an adapter exists, the Bluetooth address, then hashing the whole string with MD5 into
 * hex. Failures while reading Bluetooth are swallowed so an identifier is still returned.
 */
package com.cynelin.vivimass.common;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceInfo {

    public static String getDeviceID(Context context){

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String uniqueID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        uniqueID += wifiManager.getConnectionInfo().getMacAddress();
        try {
            // getDefaultAdapter returns null on devices without Bluetooth, so its address is
            // simply left out of the identifier.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                String bluetoothMacAddress = bluetoothAdapter.getAddress();
                uniqueID += bluetoothMacAddress;
            }
        } catch (Exception e ) {}
        return md5(uniqueID);
    }

    public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the same input text hashes the same
            // only under that charset.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // toHexString does not zero-pad, so a byte below 0x10 adds one character and the
                // hex string can be shorter than 32.
                hexString.append((Integer.toHexString(0xFF & messageDigest[i])));
            }
            return hexString.toString();
        }catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // When MD5 is unavailable, the class name is returned instead of a hash.
        return DeviceInfo.class.getName().toString();
    }
}
