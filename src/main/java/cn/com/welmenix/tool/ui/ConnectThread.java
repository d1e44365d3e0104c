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
        String nPacResult;

        nPacResult = checkConnection(owner, owner.serialNumber);

        owner.postResult(nPacResult);
    }

    private static String checkConnection(final ConnectUI connectUI, final String sn) {
        String result = "";
        String strSn;

        final AudioKeyDevice device = connectUI.deviceLink.device;

        // get last error
        int nPacResult2 = 0;
        nPacResult2 = AudioKeyDevice.getLastError();
        if (nPacResult2 != 0) {
            if (nPacResult2 == 49160) {
                result = "POWEROFF";
            } else {
                result = "CONNECTERROR";
            }
        } else {
            if (sn != null) {
                final int[] nResult = new int[2];
                byte[] info = null;
                info = connectUI.deviceLink.readDeviceInfo(nResult);
                if (info == null) {
                    if (nResult[0] == 27013) {
                        result = "DEVICEBUSY";
                    } else if (nResult[0] == 49160) {
                        result = "POWEROFF";
                    } else {
                        result = "CONNECTERROR";
                    }
                } else {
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
