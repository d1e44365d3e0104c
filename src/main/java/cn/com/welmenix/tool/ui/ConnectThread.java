/*
 * Checks the audio key device on a background thread and reports a status word to ConnectUI. The
 * check first reads AudioKeyDevice.getLastError; if no serial number was set, a clean state counts
 * as connected. Otherwise the device information is read and must contain the serial number. The
 * string goes to postResult, which wakes the waiting connect call.
 */
package cn.com.welmenix.tool.ui;

import cn.com.welmenix.apdu.AudioKeyDevice;

final class ConnectThread extends Thread {
    final ConnectUI owner;

    ConnectThread(final ConnectUI ui) {
        super();
        this.owner = ui;
    }

    @Override
    public final void run() {
        // serialNumber is read only when the thread runs, so setSerialNumber must be called before
        // connect.
        owner.postResult(checkConnection(owner, owner.serialNumber));
    }

    private static String checkConnection(final ConnectUI connectUI, final String sn) {
        String result = "";
        String strSn;

        final AudioKeyDevice device = connectUI.deviceLink.device;

        // get last error
        int lastError = AudioKeyDevice.getLastError();
        if (lastError != 0) {
            // 0xC008 is reported as "POWEROFF" both here and when it comes back from
            // readDeviceInfo.
            if (lastError == 0xC008) {
                result = "POWEROFF";
            } else {
                result = "CONNECTERROR";
            }
        } else {
            if (sn != null) {
                final int[] status = new int[2];
                // status[0] receives the device status word when no information comes back.
                byte[] info = connectUI.deviceLink.readDeviceInfo(status);
                if (info == null) {
                    if (status[0] == 0x6985) {
                        result = "DEVICEBUSY";
                    } else if (status[0] == 0xC008) {
                        result = "POWEROFF";
                    } else {
                        result = "CONNECTERROR";
                    }
                } else {
                    // Decodes with the platform default charset; the serial number only has to
                    // appear somewhere in the text.
                    strSn = new String(info);
                    // contain SN
                    if (strSn.contains(sn)) {
                        result = "CONNECTOK";
                    } else {
                        result = "SNERROR";
                    }
                }
            } else {
                result = "CONNECTOK";
            }
        }
        return result;
    }
}
