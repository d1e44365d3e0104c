/*
 * Base for the driver tests. Each test gets a fresh Activity and connects through system
 * properties that choose the key's serial, algorithm and battery reading, then reads back
 * callbacks and signatures. Driver calls that throw surface as KeyCodeException, so assertCode can
 * compare their codes. sign and modifyPIN encrypt PINs the way the host does, and assertSigned
 * checks the PKCS#7 that keyDidSignSuccess delivered.
 */
package com.welmenix.device.key;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;

import cn.com.welmenix.crypto.TripleDesCipher;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Before;
import org.junit.function.ThrowingRunnable;
import org.robolectric.Robolectric;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/** A host of BOCBank_wd, as the banking app joins it, over the stand-in key. */
abstract class KeyHost {

    static final String PIN = "abc12345";
    static final String IV = "12345678";
    final BOCBank_wd driver = new BOCBank_wd();
    /**
     * Records every callback as its method name plus arguments, in call order.
     */
    final List<String> calls = new ArrayList<>();
    /**
     * Holds the Base64 PKCS#7 from the last keyDidSignSuccess, which assertSigned reads.
     */
    String signature;
    /**
     * Set by assertSigned to the DER of the signing certificate.
     */
    byte[] signerCertificate;
    final BOCCallback callback = (BOCCallback) Proxy.newProxyInstance(BOCCallback.class.getClassLoader(),
            new Class<?>[]{BOCCallback.class}, (proxy, method, args) -> {
                calls.add(method.getName() + Arrays.toString(args));
                if (method.getName().equals("keyDidSignSuccess")) {
                    signature = (String) args[0];
                }
                return null;
            });
    Activity activity;

    @Before
    public void startActivity() {
        // A new Activity for each test; it is the Context passed to connectWithSN.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Plugs in the key keySn and connects to askedSn on a worker thread. */
    int connect(String keySn, String askedSn, String alg, int battery) throws Exception {
        // These properties choose the serial, algorithm and battery reading of the key plugged in
        // for this connection.
        System.setProperty("audiokey.sn", keySn);
        System.setProperty("audiokey.alg", alg);
        System.setProperty("audiokey.battery", Integer.toString(battery));
        // connectWithSN runs on its own thread, as in HostExample, and get waits for it to finish.
        FutureTask<Integer> task = new FutureTask<>(() -> driver.connectWithSN(activity, askedSn, BockeyType.BOCAUDIOKEY));
        new Thread(task).start();
        try {
            return task.get();
        } catch (ExecutionException e) {
            // A RuntimeException from connectWithSN, such as KeyCodeException, is rethrown
            // unwrapped so that assertCode sees it.
            throw e.getCause() instanceof RuntimeException cause ? cause : e;
        }
    }

    int connect(String sn, String alg) throws Exception {
        // Asks for the serial that is plugged in, with battery 3000, above the 1814 that
        // ConnectionTest shows still connects.
        return connect(sn, sn, alg, 3000);
    }

    /** The PIN as the host hands it over. */
    static String pin(String plain) throws Exception {
        // Uses the same scheme as HostExample.encryptPin, giving what decryptKeyPinFromData
        // accepts.
        return Base64.encodeToString(TripleDesCipher.encrypt3DesCbc(new byte[16], IV.getBytes(), plain.getBytes()), Base64.NO_WRAP);
    }

    int sign(String data, String plainPin, BockeyAlgorithm keyAlg, BockeyAlgorithm dataAlg) throws Exception {
        // Uses signing key id 1 and keyid k.
        return driver.sign(data, pin(plainPin), "1", IV, "k", keyAlg, dataAlg, callback);
    }

    int modifyPIN(String oldPin, String newPin) throws Exception {
        return driver.modifyPIN(pin(oldPin), pin(newPin), IV, "k", callback);
    }

    static void assertCode(int code, ThrowingRunnable call) {
        // Fails unless the call throws KeyCodeException with exactly this code.
        assertEquals(code, assertThrows(KeyCodeException.class, call).getCode());
    }

    /** The last signature: a PKCS#7 that holds data and verifies with the certificate of key sn. */
    SignerInformation assertSigned(String data, String sn) throws Exception {
        CMSSignedData p7 = new CMSSignedData(Base64.decode(signature, Base64.NO_WRAP));
        // The SignedData must carry the data itself, as wrapSignature encapsulates it.
        assertArrayEquals(data.getBytes(), (byte[]) p7.getSignedContent().getContent());
        X509CertificateHolder cert = (X509CertificateHolder) p7.getCertificates().getMatches(null).iterator().next();
        assertTrue(cert.getSubject().toString().contains(sn));
        signerCertificate = cert.getEncoded();
        SignerInformation signer = p7.getSignerInfos().getSigners().iterator().next();
        // Verification uses the certificate embedded in the PKCS#7 itself.
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(new BouncyCastleProvider()).build(cert)));
        return signer;
    }
}
