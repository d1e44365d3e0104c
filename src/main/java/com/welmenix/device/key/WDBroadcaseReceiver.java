/*
 * Receives headset plug broadcasts once create registers it on the Activity. A state extra of 0,
 * Android's value for unplugged, marks the key as disconnected. Plugging the key back in does not
 * reconnect it.
 */
package com.welmenix.device.key;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.com.welmenix.apdu.DeviceConfig;

/**
 * 监听耳机插拔, 钥盾拔出时置为未连接
 */
public class WDBroadcaseReceiver extends BroadcastReceiver {

    public static boolean registered = false;

    public static WDBroadcaseReceiver create(Activity activity) {
        WDBroadcaseReceiver receiver = new WDBroadcaseReceiver();
        activity.registerReceiver(receiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        return receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getIntExtra("state", 0) == 0) {
            DeviceConfig.connectState = 0;
        }
    }
}
