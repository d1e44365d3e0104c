/*
 * Checks CardCommander.isStrongPassword: 7 or 9 characters, a symbol, all digits and all letters
 * are rejected, while 8 characters mixing letters and digits pass.
 */
package cn.com.welmenix.apdu;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CardCommanderTest {

    @Test
    public void isStrongPasswordRules() {
        for (String weak : new String[]{"abc1234", "abc123456", "abc1234!", "13572468", "qwertyui", "QWERTYUI"}) {
            assertFalse(weak, CardCommander.isStrongPassword(weak.getBytes()));
        }
        assertTrue(CardCommander.isStrongPassword("abc12345".getBytes()));
    }
}
