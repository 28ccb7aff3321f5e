/*
 * Reports two device facts for reading logs as fixed strings: which kind of microphone input is
 * present, and whether the device is a Chromebook, tablet or phone. Both functions read only from
 * the given Context and Build, keep no state, and can be called in any order.
 */
package com.garreno.readability.reading.logs

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

import com.garreno.readability.R

object DeviceLogsUtils {

    fun getMicSource(context: Context): String {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // On API 23 and newer the input device list is checked; older versions fall back to
        // AudioManager's wired-headset flag and the default Bluetooth adapter state.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check for different audio devices
            val devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
            for (device in devices) {
                // The first matching device in list order wins, so a Bluetooth input listed before
                // a wired one yields "bluetoothHeadset"; if no input matches, the result is
                // "phoneMicrophone".
                if (device.type == (AudioDeviceInfo.TYPE_WIRED_HEADSET) || device.type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                    return "wiredHeadset"
                } else if (device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    return "bluetoothHeadset"
                }
            }
            "phoneMicrophone"
        } else {
            if (audioManager.isWiredHeadsetOn) {
                "wiredHeadset"
            } else if (BluetoothAdapter.getDefaultAdapter().state == 3) {
                "bluetoothHeadset"
            } else {
                "phoneMicrophone"
            }
        }
    }

    fun getDeviceType(context: Context): String {
        val displayMetrics = context.resources.displayMetrics
        val screenWidthInPixels = displayMetrics.widthPixels
        val device = Build.MODEL

        // The model name is checked first, so a Chromebook whose isTablet resource is true still
        // reports "chromebook".
        return if (device.contains("Chromebook", ignoreCase = true)) {
            "chromebook"
        } else if (context.resources.getBoolean(R.bool.isTablet)) {
            "tablet"
        } else {
            "phone"
        }
    }
}
