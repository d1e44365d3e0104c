/*
 * Runs on the thread that called ConnectUI.connect; it throws on any message so that
 * ConnectUI.connect can leave its Looper.loop.
 */
package cn.com.welmenix.tool.ui;

import android.os.Handler;
import android.os.Message;

final class ConnectHandler extends Handler {
    final ConnectUI owner;

    ConnectHandler(final ConnectUI ui) {
        super();
        this.owner = ui;
    }

    @Override
    public final void handleMessage(final Message msg) {
        // Any message ends the loop. ConnectUI.connect catches this exception and then returns the
        // stored result.
        throw new RuntimeException();

    }
}
