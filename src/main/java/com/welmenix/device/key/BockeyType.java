/*
 * The only key type, passed to connectWithSN and disconnect.
 */
package com.welmenix.device.key;

public enum BockeyType {
    BOCAUDIOKEY
}
