/*
 * Blocks the calling thread until a background device check finishes and returns its status
 * string. connect fetches the shared device objects, binds a ConnectHandler to the current thread,
 * starts ConnectThread, and runs Looper.loop. ConnectThread calls postResult, which stores the
 * string and sends a message; the handler throws on that message, the loop exits, and connect
 * returns the stored value.
 */
package cn.com.welmenix.tool.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.com.welmenix.apdu.AudioKeyDevice;
import cn.com.welmenix.apdu.CardCommander;
import cn.com.welmenix.apdu.Constants;
import cn.com.welmenix.apdu.DeviceSession;

public class ConnectUI extends Dialog {

    private Activity hostActivity;
    private AudioKeyDevice device = null;
    private DeviceSession deviceSession = null;

    Constants         deviceLink = null;
    private CardCommander cardCommander = null;

    private int               state = 0;
    private String            result = null;
    private static ProgressDialog progressDialog = null;
    private Activity activity;
    String serialNumber = null;
    Handler handler;

    public ConnectUI(Context context) {
        super(context);
    }

    public final void setSerialNumber(final String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public final String connect() {

        hostActivity = null;
        activity = null;
        device = AudioKeyDevice.getInstance(null);
        deviceLink = Constants.getInstance(device);
        cardCommander = CardCommander.getInstance(device);
        deviceSession = DeviceSession.getInstance(device);
        // A Handler made with no Looper argument binds to the calling thread's Looper, so connect
        // must run on a thread that already has one.
        handler = new ConnectHandler(this);

        new ConnectThread(this).start();

        try {
            // Blocks here, handling messages, until ConnectHandler throws.
            Looper.loop();
        } catch (RuntimeException ex) {
            // the handler throws to leave the loop
        }

        // Holds the value stored by postResult, or null if the loop ended some other way.
        return result;
    }

    public final void postResult(final String result) {
        // Stored before the message is sent, so connect reads it after the loop exits.
        this.result = result;
        final Message msg = new Message();
        handler.sendMessage(msg);
    }
}
