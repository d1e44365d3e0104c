/*
 * Example host: plays the banking app's part for BOCBank_wd under Robolectric and prints every
 * result, callback and KeyCodeException. Run it with the README's start command.
 */
import android.app.Activity;
import android.util.Base64;

import cn.com.welmenix.crypto.TripleDesCipher;
import com.welmenix.device.key.BOCBank_wd;
import com.welmenix.device.key.BOCCallback;
import com.welmenix.device.key.BockeyAlgorithm;
import com.welmenix.device.key.BockeyType;
import com.welmenix.device.key.KeyCertInfo;
import com.welmenix.device.key.KeyCodeException;
import com.welmenix.device.key.KeyInfo;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.security.cert.CertificateFactory;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /** The transport key the host shares with BOCMAKeyPinSecurity (a placeholder). */
    static final byte[] PIN_KEY = new byte[16];
    /**
     * Its first 8 bytes are the CBC IV for encryptPin, and the same string goes to modifyPIN and
     * sign so the driver can decrypt with it.
     */
    static final String IV = "12345678";

    @Test
    public void run() throws Exception {
        // Robolectric builds and resumes a real Activity, which connectWithSN receives as its
        // Context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The host steps run on a separate thread, and join keeps run() from returning before they
        // finish.
        Thread worker = new Thread(() -> host(activity));
        worker.start();
        worker.join();
    }

    /**
     * Produces the PIN form that BOCMAKeyPinSecurity.decryptKeyPinFromData reverses: 3DES-CBC
     * under PIN_KEY with IV, then Base64 without line breaks.
     */
    static String encryptPin(String pin) throws Exception {
        return Base64.encodeToString(TripleDesCipher.encrypt3DesCbc(PIN_KEY, IV.getBytes(), pin.getBytes()), Base64.NO_WRAP);
    }

    /**
     * Runs one driver call and prints its result, or the code and message of a KeyCodeException,
     * or any other exception. It returns null on every failure, so a call that succeeds with null
     * looks the same as one that fails.
     */
    static Object step(String name, Callable<Object> call) {
        try {
            Object result = call.call();
            System.out.println(name + " -> " + result);
            return result;
        } catch (KeyCodeException e) {
            System.out.println(name + " -> KeyCodeException " + e.getCode() + " " + e.getMessage());
        } catch (Exception e) {
            System.out.println(name + " -> " + e);
        }
        return null;
    }

    static void host(Activity activity) {
        // The serial falls back to the audiokey.sn property, which KeyHost also sets, and then to
        // a fixed default.
        String sn = System.getProperty("sn", System.getProperty("audiokey.sn", "WM00000000001234"));
        String pin = System.getProperty("pin", "abc12345");
        // There is no default, so without newPin the modifyPIN steps are skipped.
        String newPin = System.getProperty("newPin");
        String data = System.getProperty("data", "Pay 100.00 to account 6217000010001234");
        String alg = System.getProperty("alg", "SHA1");
        // A one-element array lets the callback lambda store the signature while the local stays
        // effectively final.
        String[] signed = new String[1];
        // A dynamic proxy that prints every BOCCallback call; since all its methods return void,
        // returning null is enough.
        BOCCallback callback = (BOCCallback) Proxy.newProxyInstance(BOCCallback.class.getClassLoader(),
                new Class<?>[]{BOCCallback.class}, (proxy, method, args) -> {
                    System.out.println("  callback " + method.getName() + Arrays.toString(args));
                    if (method.getName().equals("keyDidSignSuccess")) {
                        signed[0] = (String) args[0];
                    }
                    return null;
                });
        BOCBank_wd driver = new BOCBank_wd();
        // connectWithSN's int result is boxed, so null here means it threw; every later call needs
        // a connected key and would fail with code 2.
        if (step("connectWithSN(" + sn + ")", () -> driver.connectWithSN(activity, sn, BockeyType.BOCAUDIOKEY)) == null) {
            return;
        }
        step("keyInfo", () -> {
            KeyInfo info = driver.keyInfo();
            return "serial " + info.getKeySN() + ", battery " + info.getBatteryStatus() + ", PIN still to be changed "
                    + info.isPinNeedModify() + ", PIN tries left " + info.getPinStatus();
        });
        step("pinModifyRemainNumbers", driver::pinModifyRemainNumbers);
        step("certInfo", () -> {
            KeyCertInfo cert = driver.certInfo(null);
            return "owner " + cert.getOwner() + ", from " + cert.getStartDate() + " to " + cert.getExpiredDate()
                    + ", publisher " + cert.getPublisher();
        });
        String currentPin = pin;
        if (newPin != null) {
            // Both PINs are encrypted the same way, and the retry count is read again afterwards
            // to show the change.
            step("modifyPIN", () -> driver.modifyPIN(encryptPin(pin), encryptPin(newPin), IV, "1", callback));
            step("pinModifyRemainNumbers", driver::pinModifyRemainNumbers);
            currentPin = newPin;
        }
        // A copy of currentPin, because currentPin is reassigned above and so cannot be captured
        // by the lambda.
        String signPin = currentPin;
        // alg picks both algorithms: SM2 gives BOCSM2 with BOCSHA256, SHA1 gives BOCRSA with
        // BOCSHAH1, and any other value gives BOCRSA with BOCSHA256.
        boolean sm2 = alg.equalsIgnoreCase("SM2");
        step("sign(" + alg + ")", () -> driver.sign(data, encryptPin(signPin), "1", IV, "1",
                sm2 ? BockeyAlgorithm.BOCSM2 : BockeyAlgorithm.BOCRSA,
                alg.equalsIgnoreCase("SHA1") ? BockeyAlgorithm.BOCSHAH1 : BockeyAlgorithm.BOCSHA256, callback));
        // signed[0] is set only if the driver called keyDidSignSuccess.
        if (signed[0] != null) {
            // Holds the raw signature and the signer certificate's DER, both filled inside the
            // lambda for the VerifyData steps.
            Object[] parts = new Object[2];
            step("PKCS#7 verifies", () -> {
                CMSSignedData p7 = new CMSSignedData(Base64.decode(signed[0], Base64.NO_WRAP));
                SignerInformation signer = p7.getSignerInfos().getSigners().iterator().next();
                // getMatches(null) selects every certificate in the SignedData, and the first is
                // taken as the signer's.
                X509CertificateHolder holder = (X509CertificateHolder) p7.getCertificates().getMatches(null).iterator().next();
                parts[0] = signer.getSignature();
                parts[1] = holder.getEncoded();
                return signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(new BouncyCastleProvider()).build(holder));
            });
            // Runs only for RSA, and only if the PKCS#7 step got far enough to store the
            // certificate.
            if (!sm2 && parts[1] != null) {
                // 4 and 5 are the same codes that wrapSignature takes for SHA-1 and SHA-256 with
                // RSA.
                byte algorithm = (byte) (alg.equalsIgnoreCase("SHA1") ? 4 : 5);
                // VerifyData gets the public key parsed from the certificate, while VerifyData0
                // gets the certificate bytes themselves.
                step("VerifyData", () -> driver.VerifyData(data, CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream((byte[]) parts[1])).getPublicKey(), (byte[]) parts[0], 1, algorithm));
                step("VerifyData0", () -> driver.VerifyData0(data, (byte[]) parts[1], (byte[]) parts[0], 1, algorithm));
            }
        }
        // reverseKeyScreen returns nothing, so the lambda returns a value for step to print.
        step("reverseKeyScreen", () -> {
            driver.reverseKeyScreen();
            return "done";
        });
        step("driverVerion", driver::driverVerion);
        step("disconnect", () -> driver.disconnect(BockeyType.BOCAUDIOKEY));
    }
}
