/*
 * Forwards numeric notifications from OnOpenDeviceListener to the host's BOCCallback. initcallback
 * must run before onOpen, or callback is still null.
 */
package com.welmenix.device.key;

import cn.com.welmenix.apdu.DeviceConfig;

/**
 * 将密钥协商过程的通知转给宿主的回调
 */
public class MyCallback implements OnOpenDeviceListener {

    private BOCCallback callback;
    private String keyid;

    public void initcallback(BOCCallback callback, String keyid) {
        this.callback = callback;
        this.keyid = keyid;
    }

    @Override
    public void onOpen(int code) {
        // Code 1 asks the host to confirm signing, 2 gives a PIN warning, 3 and 4 confirm or
        // cancel that warning, and any other code is reported as a signing failure.
        if (code == 1) {
            callback.keySignNeedConfirm(keyid);
        } else if (code == 2) {
            callback.keyPinWarningNeedConfirm(Integer.toString(DeviceConfig.pinRetries), keyid);
        } else if (code == 3) {
            callback.keyPinWarningDidConfirm(keyid);
        } else if (code == 4) {
            callback.keyPinWarningDidCancel(keyid);
        } else {
            callback.keyDidSignFailWithError(code, keyid);
        }
    }
}
