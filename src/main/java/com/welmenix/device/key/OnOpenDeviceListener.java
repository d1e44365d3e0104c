/*
 * A single numeric notification; MyCallback maps the code to a BOCCallback method.
 */
package com.welmenix.device.key;

public interface OnOpenDeviceListener {

    void onOpen(int code);
}
