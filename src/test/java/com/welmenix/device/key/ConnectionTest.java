/*
 * Checks connection rules against keys set up through KeyHost. The serial asked for must match the
 * plugged-in key, and a low battery reading refuses the connection. Every call fails with code 2
 * when no key is connected.
 */
package com.welmenix.device.key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.welmenix.apdu.DeviceConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends KeyHost {

    @Test
    public void connectTakesOnlyTheKeysSerial() throws Exception {
        assertEquals(0, connect("WM0000000000CN01", "RSA"));
        // Asking for CN99 while CN01 is plugged in gives code 15, and the earlier connection is
        // gone as well.
        assertCode(15, () -> connect("WM0000000000CN01", "WM0000000000CN99", "RSA", 3000));
        assertCode(2, driver::keyInfo);
    }

    @Test
    public void keyInfoReportsTheKeysState() throws Exception {
        // A battery reading of 1814 gives batteryStatus 1, while 1813 gives 0.
        connect("WM0000000000KI01", "WM0000000000KI01", "RSA", 1814);
        KeyInfo info = driver.keyInfo();
        assertEquals("WM0000000000KI01", info.getKeySN());
        assertEquals(5, info.getPinStatus());
        assertTrue(info.isPinNeedModify());
        assertEquals(1, info.getBatteryStatus());
        assertEquals(5, driver.pinModifyRemainNumbers());
        assertEquals("1.0.0", driver.driverVerion());

        connect("WM0000000000KI01", "WM0000000000KI01", "RSA", 1813);
        assertEquals(0, driver.keyInfo().getBatteryStatus());
    }

    @Test
    public void reverseKeyScreenAndDisconnect() throws Exception {
        connect("WM0000000000RD01", "RSA");
        driver.reverseKeyScreen();
        assertEquals(0, driver.disconnect(BockeyType.BOCAUDIOKEY));
        assertCode(2, driver::keyInfo);
        // A second disconnect finds no connection.
        assertCode(2, () -> driver.disconnect(BockeyType.BOCAUDIOKEY));
    }

    @Test
    public void everyCallNeedsAConnectedKey() throws Exception {
        // A battery reading of 1400 refuses the connection with code 14.
        assertCode(14, () -> connect("WM0000000000NC01", "WM0000000000NC01", "RSA", 1400));
        assertCode(2, driver::keyInfo);
        assertCode(2, driver::pinModifyRemainNumbers);
        assertCode(2, () -> driver.certInfo(null));
        assertCode(2, driver::reverseKeyScreen);
        // The refused reverseKeyScreen must leave the reversing flag unset.
        assertFalse(DeviceConfig.reversing);
        assertCode(2, () -> modifyPIN(PIN, "New12345"));
        assertCode(2, () -> sign("data", PIN, BockeyAlgorithm.BOCRSA, BockeyAlgorithm.BOCSHAH1));
        assertCode(2, () -> driver.disconnect(BockeyType.BOCAUDIOKEY));
    }
}
