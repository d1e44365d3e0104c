/*
 * Runs certInfo for an RSA key and an SM2 key and checks the fields it returns and the cached
 * certificate file. It also checks that a second call works from the cache alone.
 */
package com.welmenix.device.key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.welmenix.apdu.AudioKeyDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class CertInfoTest extends KeyHost {

    @Test
    public void rsaCertificate() throws Exception {
        checkCertificate("WM0000000000CIR1", "RSA");
    }

    @Test
    public void sm2Certificate() throws Exception {
        checkCertificate("WM0000000000CIS2", "SM2");
    }

    /** certInfo names the key's serial, gives yyyyMMdd dates, and the second call reads the cache. */
    private void checkCertificate(String sn, String alg) throws Exception {
        connect(sn, alg);
        KeyCertInfo info = driver.certInfo(null);
        assertTrue(info.getOwner().contains("CN=" + sn));
        assertTrue(info.getPublisher().contains("CN=" + sn));
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // The start date must not be after today and the expiry must be after it; plain text
        // comparison works because yyyyMMdd sorts by date.
        assertTrue(info.getStartDate().matches("\\d{8}") && info.getStartDate().compareTo(today) <= 0);
        assertTrue(info.getExpiredDate().matches("\\d{8}") && info.getExpiredDate().compareTo(today) > 0);
        // The cache directory is named by the hex codes of the serial's last two characters: R1
        // gives 5231 and S2 gives 5332.
        String hex = String.format("%02X%02X", (int) sn.charAt(14), (int) sn.charAt(15));
        assertTrue(new File(activity.getFilesDir(), hex + "/1/SIGNCERT.bin").isFile());

        // With the key released, transmit fails, so the matching owner can only come from the
        // cached file.
        AudioKeyDevice.release(); // the key no longer answers
        assertEquals(info.getOwner(), driver.certInfo(null).getOwner());
    }
}
