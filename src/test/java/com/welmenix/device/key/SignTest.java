/*
 * Signs text and XML with RSA and SM2 keys through the driver. Each run is judged either by a
 * PKCS#7 that assertSigned verifies or by the callback calls recorded in calls. It also covers a
 * headset unplug during confirmation, refusal codes, the warning and lock on the last PIN tries,
 * recovery from a corrupt cached certificate, and the driver's VerifyData checks. Each test
 * connects to its own serial, so no wrong tries carry over between tests.
 */
package com.welmenix.device.key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import static com.welmenix.device.key.BockeyAlgorithm.BOCRSA;
import static com.welmenix.device.key.BockeyAlgorithm.BOCSHA256;
import static com.welmenix.device.key.BockeyAlgorithm.BOCSHAH1;
import static com.welmenix.device.key.BockeyAlgorithm.BOCSM2;

import android.content.Intent;
import android.os.Looper;

import org.bouncycastle.cms.SignerInformation;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignTest extends KeyHost {

    static final String TEXT = "Pay 100.00 to account 6217000010001234 ".repeat(3);
    /**
     * TEXT is signed with BOCSHAH1 and XML with BOCSHA256; an RSA key given TEXT with BOCSHA256
     * refuses it with 4.
     */
    static final String XML = "<?xml version=\"1.0\"?><pay><to>6217000010001234</to><memo>" + "m".repeat(400) + "</memo></pay>";

    /** Key sn, made with alg, signs data: a PKCS#7 that holds it and verifies. */
    private void signs(String sn, String alg, String data, BockeyAlgorithm keyAlg, BockeyAlgorithm dataAlg) throws Exception {
        connect(sn, alg);
        assertEquals(0, sign(data, PIN, keyAlg, dataAlg));
        assertSigned(data, sn);
    }

    /** No headset receiver is left registered. */
    private void assertNoReceiver() {
        // This is checked after both a successful and a failed sign, so the driver must unregister
        // its headset receiver on either path.
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)));
    }

    @Test
    public void rsaSha1() throws Exception {
        signs("WM0000000000SG01", "RSA", TEXT, BOCRSA, BOCSHAH1);
        assertNoReceiver();
    }

    @Test
    public void rsaSha256OnXmlThenUnplug() throws Exception {
        connect("WM0000000000SG02", "RSA");
        assertCode(4, () -> sign(TEXT, PIN, BOCRSA, BOCSHA256));
        // The proxy forwards every call to the recording callback. On keySignNeedConfirm it first
        // broadcasts a headset unplug (state 0) and idles the main looper, so any receiver runs
        // before the confirmation goes on.
        BOCCallback unplugging = (BOCCallback) Proxy.newProxyInstance(BOCCallback.class.getClassLoader(),
                new Class<?>[]{BOCCallback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("keySignNeedConfirm")) {
                        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
                        shadowOf(Looper.getMainLooper()).idle();
                    }
                    return method.invoke(callback, args);
                });
        // The unplug does not stop this signature, which completes and verifies; only afterwards
        // does keyInfo fail with 2.
        assertEquals(0, driver.sign(XML, pin(PIN), "1", IV, "k", BOCRSA, BOCSHA256, unplugging));
        assertSigned(XML, "WM0000000000SG02");
        assertEquals("keySignNeedConfirm[k]", calls.get(0));
        assertCode(2, driver::keyInfo);
    }

    @Test
    public void sm2() throws Exception {
        signs("WM0000000000SG03", "SM2", TEXT, BOCSM2, BOCSHA256);
    }

    @Test
    public void sm2OnXml() throws Exception {
        signs("WM0000000000SG04", "SM2", XML, BOCSM2, BOCSHA256);
    }

    @Test
    public void refusals() throws Exception {
        connect("WM0000000000SG05", "RSA");
        sign(TEXT, "wrong123", BOCRSA, BOCSHAH1);
        // A wrong PIN gives only the fail callback with 5 and costs a try. BOCRSA as the data
        // algorithm gives 13, and a null PIN or null data gives 4.
        assertEquals(List.of("keyDidSignFailWithError[5, k]"), calls);
        assertEquals(4, driver.pinModifyRemainNumbers());
        calls.clear();
        sign(TEXT, PIN, BOCRSA, BOCRSA);
        assertEquals(List.of("keyDidSignFailWithError[13, k]"), calls);
        assertCode(4, () -> driver.sign(TEXT, null, "1", IV, "k", BOCRSA, BOCSHAH1, callback));
        assertCode(4, () -> driver.sign(null, pin(PIN), "1", IV, "k", BOCRSA, BOCSHAH1, callback));
    }

    @Test
    public void theLastWrongPinLocks() throws Exception {
        for (String data : new String[]{TEXT, XML}) {
            connect(data == XML ? "WM0000000000SL02" : "WM0000000000SL01", "RSA");
            for (int i = 0; i < 4; i++) {
                sign(TEXT, "wrong123", BOCRSA, BOCSHAH1);
            }
            calls.clear();
            // The fifth wrong try first warns with 1 left and then reports the lock as 11. It does
            // so through keyPinWarningFailWithError for TEXT with BOCSHAH1, but through
            // keyDidSignFailWithError for XML with BOCSHA256.
            sign(data, "wrong123", BOCRSA, data == XML ? BOCSHA256 : BOCSHAH1);
            assertEquals(List.of("keyPinWarningNeedConfirm[1, k]", data == XML ? "keyDidSignFailWithError[11, k]"
                    : "keyPinWarningFailWithError[11, k]"), calls);
            assertEquals(0, driver.pinModifyRemainNumbers());
        }
    }

    @Test
    public void aBadCachedCertificateIsDropped() throws Exception {
        connect("WM0000000000SG08", "RSA");
        // certInfo runs first so the cache folder exists, since Files.write creates no parent
        // folders; the file is then overwritten with bytes that are not a certificate.
        driver.certInfo(null);
        Files.write(new File(activity.getFilesDir(), "3038/1/SIGNCERT.bin").toPath(), "AAAA".getBytes());
        // The bad cache gives 9, and the following sign succeeds, so the bad file is not kept.
        assertCode(9, () -> sign(TEXT, PIN, BOCRSA, BOCSHAH1));
        assertNoReceiver();
        assertEquals(0, sign(TEXT, PIN, BOCRSA, BOCSHAH1));
        assertSigned(TEXT, "WM0000000000SG08");
    }

    @Test
    public void warnsWhenTwoTriesAreLeft() throws Exception {
        connect("WM0000000000SG07", "RSA");
        for (int i = 0; i < 3; i++) {
            sign(TEXT, "wrong123", BOCRSA, BOCSHAH1);
        }
        calls.clear();
        assertEquals(0, sign(XML, PIN, BOCRSA, BOCSHA256));
        // With two tries left, a warning with 2 comes ahead of the usual confirm pair, and the
        // correct PIN resets the count to 5.
        assertEquals(List.of("keyPinWarningNeedConfirm[2, k]", "keySignNeedConfirm[k]", "keySignDidConfirm[k]"), calls.subList(0, 3));
        assertEquals(5, driver.pinModifyRemainNumbers());
    }

    @Test
    public void verifyData() throws Exception {
        connect("WM0000000000SG06", "RSA");
        sign(XML, PIN, BOCRSA, BOCSHA256);
        SignerInformation signer = assertSigned(XML, "WM0000000000SG06");
        byte[] der = signerCertificate;
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        byte[] sig = signer.getSignature();
        byte[] bad = sig.clone();
        bad[10] ^= 1;
        // Both verifiers return 0 on a match and 1 on changed data, a signature with one bit
        // flipped, or an unreadable certificate. The last argument must fit the signing: 5 passes
        // for this BOCSHA256 signature and 4 for the BOCSHAH1 one below, while 7 fails.
        assertEquals(0, driver.VerifyData(XML, cert.getPublicKey(), sig, 1, (byte) 5));
        assertEquals(1, driver.VerifyData(XML + " ", cert.getPublicKey(), sig, 1, (byte) 5));
        assertEquals(1, driver.VerifyData(XML, cert.getPublicKey(), bad, 1, (byte) 5));
        assertEquals(1, driver.VerifyData(XML, cert.getPublicKey(), sig, 1, (byte) 7));
        assertEquals(0, driver.VerifyData0(XML, der, sig, 1, (byte) 5));
        assertEquals(1, driver.VerifyData0(XML + " ", der, sig, 1, (byte) 5));
        assertEquals(1, driver.VerifyData0(XML, der, bad, 1, (byte) 5));
        assertEquals(1, driver.VerifyData0(XML, "not a certificate".getBytes(), sig, 1, (byte) 5));

        sign(TEXT, PIN, BOCRSA, BOCSHAH1);
        assertEquals(0, driver.VerifyData0(TEXT, der, assertSigned(TEXT, "WM0000000000SG06").getSignature(), 1, (byte) 4));
    }
}
