/*
 * Drives PIN changes through the driver, checking the returned code, the callback calls recorded
 * in calls, and pinModifyRemainNumbers. A wrong old PIN still returns 0, but it reports 5 through
 * the fail callback and costs one of five tries. The fifth wrong try returns 11 and locks both
 * changing the PIN and signing.
 */
package com.welmenix.device.key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cn.com.welmenix.apdu.DeviceConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModifyPinTest extends KeyHost {

    @Test
    public void theKeyTakesTheNewPinOnly() throws Exception {
        connect("WM0000000000MP01", "RSA");
        assertEquals(0, modifyPIN(PIN, "New12345"));
        assertEquals(List.of("keyModifyPinNeedConfirm[5, k]", "keyModifyPinDidConfirm[k]", "keyDidModifyPINSuccess[k]"), calls);

        // Reconnecting shows that the new PIN persisted: keyInfo no longer asks for a change, the
        // old PIN now fails, and New12345 signs.
        connect("WM0000000000MP01", "RSA");
        assertFalse(driver.keyInfo().isPinNeedModify());
        calls.clear();
        assertEquals(0, modifyPIN(PIN, "Other123"));
        assertEquals("keyDidModifyPINFailWithError[5, k]", calls.get(1));
        assertEquals(4, driver.pinModifyRemainNumbers());
        assertEquals(0, sign("data", "New12345", BockeyAlgorithm.BOCRSA, BockeyAlgorithm.BOCSHAH1));
        assertSigned("data", "WM0000000000MP01");
    }

    @Test
    public void badPinsAreRefused() throws Exception {
        connect("WM0000000000MP02", "RSA");
        // 12345678 as the new PIN gives 17. An old PIN that is null, or not in the encrypted form
        // pin() makes, gives 4.
        assertCode(17, () -> modifyPIN(PIN, "12345678"));
        assertCode(4, () -> driver.modifyPIN(null, pin("New12345"), IV, "k", callback));
        assertCode(4, () -> driver.modifyPIN("not encrypted", pin("New12345"), IV, "k", callback));
    }

    @Test
    public void aLockedPinGivesEleven() throws Exception {
        connect("WM0000000000MP03", "RSA");
        for (int i = 0; i < 4; i++) {
            modifyPIN("wrong123", "New12345");
        }
        calls.clear();
        assertEquals(11, modifyPIN("wrong123", "New12345"));
        assertEquals("keyDidModifyPINFailWithError[11, k]", calls.get(1));
        assertCode(11, () -> modifyPIN(PIN, "New12345"));
        assertCode(11, () -> sign("data", PIN, BockeyAlgorithm.BOCRSA, BockeyAlgorithm.BOCSHAH1));

        DeviceConfig.pinRetries = 1; // the driver's count is stale: the key answers 6983
        calls.clear();
        modifyPIN(PIN, "New12345");
        // With one try believed left, the failure comes third in calls rather than second, and the
        // count drops to 0 once the lock is reported.
        assertEquals("keyDidModifyPINFailWithError[11, k]", calls.get(2));
        assertEquals(0, driver.pinModifyRemainNumbers());
    }
}
