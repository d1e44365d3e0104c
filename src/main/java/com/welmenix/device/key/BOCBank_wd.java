/*
 * Drives an audio-jack signing key. connectWithSN raises the music-stream volume, gets the shared
 * helper singletons and runs a connection dialog, which sets DeviceConfig.connectState; every
 * other device operation refuses to run unless that value is 1. Each device operation opens
 * audioKey around its own exchange and closes it afterwards. Results come back either as
 * KeyCodeException codes or as BOCCallback calls. Connection state, PIN retries, volume and device
 * info live in static DeviceConfig fields, so all callers share them. certInfo and sign cache the
 * signing certificate in CertStore, keyed by a device serial suffix and the key index, while
 * VerifyData and VerifyData0 check RSA signatures locally without the device.
 */
package com.welmenix.device.key;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import cn.com.welmenix.apdu.AudioKeyDevice;
import cn.com.welmenix.apdu.ByteUtil;
import cn.com.welmenix.apdu.CardCommander;
import cn.com.welmenix.apdu.CertStore;
import cn.com.welmenix.apdu.Constants;
import cn.com.welmenix.apdu.DeviceConfig;
import cn.com.welmenix.apdu.DeviceSession;
import cn.com.welmenix.crypto.CipherHelper;
import cn.com.welmenix.crypto.RsaPublicDecryptor;
import cn.com.welmenix.tool.ui.ConnectUI;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Implements KeyDriver on top of the AudioKeyDevice, CardCommander, Constants, DeviceSession and
 * CertStore singletons, which are fetched in connectWithSN. Any operation other than VerifyData or
 * VerifyData0 called before a connect dereferences null fields.
 */
public class BOCBank_wd implements KeyDriver {

    private Context context;
    private AudioKeyDevice audioKey = null;
    private Constants constants = null;
    private DeviceSession deviceSession = null;
    private CardCommander cardCommander = null;
    private CertStore certStore = null;
    private Activity activity = null;
    private AlertDialog.Builder builder;
    /**
     * Direction value passed to Constants.reverseKey. Being static, it is shared by all instances,
     * and reverseKeyScreen resets it to 0x04 after every device call.
     */
    private static byte g_reverse = 0x04;
    /**
     * When 1, PINs handed to modifyPIN and sign are decrypted with BOCMAKeyPinSecurity using iv
     * and keyid before use. No code in this class assigns it again.
     */
    private int pinEncryption = 1;

    public BOCBank_wd() {
    }

    /**
     * Connects to the key and checks that its serial matches. It returns 0 on success and
     * otherwise throws a KeyCodeException whose code comes from the marker text in the connection
     * dialog's reply.
     */
    public int connectWithSN(Context context, String serialNumber, BockeyType type) {
        DeviceConfig.mode = 1;
        // The context must be an Activity, because sign later registers and unregisters a
        // broadcast receiver on it; any other Context fails this cast.
        activity = (Activity) context;
        this.context = context;
        // The pre-connect volume is stored in DeviceConfig.savedVolume before the stream is forced
        // to its maximum. Every later operation forces the maximum again but does not save the
        // volume.
        DeviceConfig.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // 保存之前的音量
        DeviceConfig.savedVolume = DeviceConfig.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // 获取最大音量值
        DeviceConfig.maxVolume = DeviceConfig.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // 设置为最大音量
        DeviceConfig.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, DeviceConfig.maxVolume, 0);

        audioKey = AudioKeyDevice.getInstance(context);
        constants = Constants.getInstance(audioKey);
        cardCommander = CardCommander.getInstance(audioKey);
        certStore = CertStore.getInstance(context);

        deviceSession = DeviceSession.getInstance(audioKey);

        // The device is initialized and given a 500 ms pause before the looper setup and open, so
        // the connection dialog starts against a device that is ready.
        AudioKeyDevice.initialize();

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The dialog needs a Looper on this thread. Looper.prepare throws a RuntimeException if
        // the thread already has one, so those exceptions are swallowed and a repeat call does not
        // fail here.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
            try {
                Looper.prepare();
            } catch (RuntimeException e) {

            }
        } else {
            try {
                Looper.prepareMainLooper();
            } catch (RuntimeException e) {

            }
        }

        // The device stays open only for the length of the dialog exchange and is closed right
        // after connect returns, whatever the outcome.
        audioKey.open(context);

        ConnectUI connectUI = new ConnectUI(context);

        connectUI.setSerialNumber(serialNumber);

        String str = connectUI.connect();
        audioKey.close();
        // A null reply means the dialog got no answer at all. The device is released and the call
        // fails with code 2, the same as an unrecognized reply.
        if (str == null) {

            AudioKeyDevice.release();
            DeviceConfig.connectState = 0;
            throw new KeyCodeException(2, "BOC_NO_DEVICE");
        } else if (str.contains("CONNECTOK")) {
            DeviceConfig.connectState = 1;
            return 0;
        } else {
            AudioKeyDevice.release();
            if (str.contains("SNERROR")) {
                DeviceConfig.connectState = 0;
                throw new KeyCodeException(15, "BOC_KEYSN_NOTMATCH");
            } else if (str.contains("POWEROFF")) {
                DeviceConfig.connectState = 0;
                throw new KeyCodeException(14, "BOC_ENERGY_LOW");
            } else if (str.contains("DEVICEBUSY")) {
                DeviceConfig.connectState = 0;
                throw new KeyCodeException(3, "BOC_DEVICE_BUSY");
            } else {
                DeviceConfig.connectState = 0;
                throw new KeyCodeException(2, "BOC_NO_DEVICE");
            }
        }

    }

    /**
     * Closes the device and releases it if AudioKeyDevice.status reports 1. connectState is
     * cleared on both branches, so a failed disconnect still leaves every other operation refusing
     * to run.
     */
    public int disconnect(BockeyType type) {
        audioKey.close();
        audioKey = AudioKeyDevice.getInstance(context);
        if (AudioKeyDevice.status() == 1) {
            AudioKeyDevice.release();
            DeviceConfig.connectState = 0;
            return 0;
        } else {
            DeviceConfig.connectState = 0;
            throw new KeyCodeException(2, "BOC_NO_DEVICE");
        }

    }

    /**
     * Reads the battery level from the device. The PIN and serial fields are filled from cached
     * DeviceConfig values and not from this exchange.
     */
    public KeyInfo keyInfo() {
        KeyInfo info = new KeyInfo();
        // Fixed command bytes sent as-is; the reply goes into the 125-byte bstate buffer and the
        // status word comes back as the return value.
        byte[] Command = {0x50, 0x4F, 0x57, 0x45, 0x52};
        byte[] bstate = new byte[125];
        int state[] = new int[2];
        DeviceConfig.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // 获取最大音量值
        DeviceConfig.maxVolume = DeviceConfig.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // 设置为最大音量
        DeviceConfig.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, DeviceConfig.maxVolume, 0);

        if (DeviceConfig.connectState == 1) {
            audioKey.open(context);
            int result = AudioKeyDevice.transmit(Command, Command.length, bstate, state, Constants.TIMEOUT);
            audioKey.close();
            if (result == 0x9000) {

                // The first two reply bytes are placed in the low half of a four-byte buffer whose
                // high bytes are zero, so bytesToInt sees a value that fits in 16 bits.
                byte[] head = new byte[4];
                head[0] = 0;
                head[1] = 0;
                head[2] = bstate[0];
                head[3] = bstate[1];

                int valid = ByteUtil.bytesToInt(head);

                int bt = 0;// no power
                // The battery counts as sufficient only above 1813; a reading equal to 1813 still
                // reports 0.
                if (valid > 1813) {
                    bt = 1;// power enough
                }

                info.setBatteryStatus(bt);

                // A pinModifyFlag of 0 means the PIN still has to be changed, so the flag is
                // inverted into the boolean KeyInfo expects.
                if (DeviceConfig.pinModifyFlag == 0) {
                    info.setPinNeedModify(true);
                } else {
                    info.setPinNeedModify(false);
                }

                info.setPinStatus(DeviceConfig.pinRetries);

                info.setKeySN(DeviceConfig.keySerial);
                return info;
            } else if (result == 0xC008) {
                throw new KeyCodeException(14, "ENERGY LOW");
            } else {
                throw new KeyCodeException(13, "COMM FAILED");
            }
        } else {
            throw new KeyCodeException(2, "CONNECT ERROR");
        }
    }

    /**
     * Changes the PIN on the device. Argument and state errors are thrown, while device outcomes
     * go to availableParamCallback. The method returns 0 in almost every device case and 11 only
     * when a wrong old PIN uses up the last retry.
     */
    public int modifyPIN(String oldPassWord, String newPassWord, String iv, String keyid, BOCCallback availableParamCallback) {
        DeviceConfig.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // 获取最大音量值
        DeviceConfig.maxVolume = DeviceConfig.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // 设置为最大音量
        DeviceConfig.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, DeviceConfig.maxVolume, 0);

        // Both PINs are checked for null before decryption, because decryptKeyPinFromData is
        // called on their bytes.
        if (oldPassWord == null || newPassWord == null) {
            throw new KeyCodeException(4, "BOC_INVALID_PARAMETER");
        }
        if (pinEncryption == 1) {
            oldPassWord = BOCMAKeyPinSecurity.decryptKeyPinFromData(oldPassWord.getBytes(), iv, keyid);

            newPassWord = BOCMAKeyPinSecurity.decryptKeyPinFromData(newPassWord.getBytes(), iv, keyid);
        }

        int result = -1;
        if (DeviceConfig.connectState == 1) {

            // A cached retry count of 0 rejects the change before the device is touched. Only the
            // new PIN is checked for strength; the old one is left for the device to verify.
            if (DeviceConfig.pinRetries == 0) {
                throw new KeyCodeException(11, "BOC_PIN_LOCK");
            }
            if (CardCommander.isStrongPassword(newPassWord.getBytes()) == false) {
                throw new KeyCodeException(17, "BOC_KEYPIN_FORMATERROR");
            }
            // The callback is told the remaining retries before the device exchange starts, so the
            // caller can prompt the user ahead of the on-key confirmation.
            availableParamCallback.keyModifyPinNeedConfirm(DeviceConfig.pinRetries, keyid);
            audioKey.open(context);

            result = cardCommander.changePassword(oldPassWord, newPassWord);

            audioKey.close();
            if (result == 0) {
                // Success resets the cached retry count to 5, which is the value every success
                // path in this class uses.
                DeviceConfig.pinRetries = 5;
                availableParamCallback.keyModifyPinDidConfirm(keyid);
                availableParamCallback.keyDidModifyPINSuccess(keyid);
                return 0;
            } else if ((result >> 4) == 0x63C) {
                DeviceConfig.pinRetries = result & 0x0F;
                if (DeviceConfig.pinRetries == 0) {
                    availableParamCallback.keyDidModifyPINFailWithError(11, keyid);
                    return 11;
                }
                availableParamCallback.keyDidModifyPINFailWithError(5, keyid);
                return 0;
            } else if (result == 0x63C0 || result == 0x6983) {
                DeviceConfig.pinRetries = 0;
                availableParamCallback.keyModifyPinDidConfirm(keyid);
                availableParamCallback.keyDidModifyPINFailWithError(11, keyid);
                return 0;
            } else if (result == 0x6201) {
                availableParamCallback.keyDidModifyPINFailWithError(7, keyid);
                return 0;
            } else if (result == 0x6202) {
                availableParamCallback.keyModifyPinDidCancel(keyid);
                return 0;
            } else if (result == 0xC008) {
                availableParamCallback.keyDidModifyPINFailWithError(14, keyid);
                return 0;
            } else {
                availableParamCallback.keyDidModifyPINFailWithError(13, keyid);
                return 0;
            }

        } else {
            throw new KeyCodeException(2, "BOC_NO_DEVICE");
        }
    }

    /**
     * Returns owner, issuer and validity dates of the key's signing certificate. It reads from the
     * CertStore cache when possible and from the device otherwise, then stores what the device
     * returned.
     */
    public KeyCertInfo certInfo(String strBuff) {
        boolean b_read = false;
        byte[] e_signcerNew = null;
        KeyCertInfo info = new KeyCertInfo();
        int state[] = new int[2];
        DeviceConfig.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // 获取最大音量值
        DeviceConfig.maxVolume = DeviceConfig.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // 设置为最大音量
        DeviceConfig.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, DeviceConfig.maxVolume, 0);

        if (DeviceConfig.connectState != 1) {
            throw new KeyCodeException(2, "BOC_NO_DEVICE");
        }

        int nindex = Constants.keyIndex();

        // The cache key is the last four characters of the hex form of DeviceConfig.deviceId,
        // combined with the current key index.
        String strSN = ByteUtil.toHexString(DeviceConfig.deviceId, DeviceConfig.deviceId.length);
        strSN = strSN.substring(strSN.length() - 4);
        // If there is no cache directory for this serial and key index, everything cached under
        // the serial is deleted, so a stale entry for another key index is not kept.
        if (certStore.exists(strSN, nindex)) {
            String strName = "SIGNCERT";
            String strsigncerpath = certStore.directory(strSN, nindex) + "/" + strName + ".bin";
            if (CertStore.fileExists(strsigncerpath)) {
                e_signcerNew = this.certStore.readFile(strsigncerpath);
            }
            if (e_signcerNew != null) {
                b_read = true;
            }
        } else {
            b_read = false;
            certStore.delete(strSN);
        }
        if (b_read == false) {
            audioKey.open(context);
            // Certificate slot 0 is tried first and slot 1 only if slot 0 returns nothing. The
            // state of the last read is what the error mapping below sees.
            e_signcerNew = constants.readCertificate((byte) 0, state);
            if (e_signcerNew == null) {
                e_signcerNew = constants.readCertificate((byte) 1, state);
            }

            if (e_signcerNew != null) {
                String strName = "SIGNCERT";
                // The cache directory is created on demand before the certificate is written. A
                // device read that returns nothing leaves the cache untouched.
                if (certStore.exists(strSN, nindex) == false) {
                    certStore.create(strSN, nindex);
                }
                String strsigncerpath = certStore.directory(strSN, nindex) + "/" + strName + ".bin";
                certStore.writeFile(strsigncerpath, e_signcerNew);
            }
            audioKey.close();
        }
        // When the certificate came from the cache, state stays at its initial zeros, so this
        // mapping only reflects device reads. 0x6A82 gives code 8 (no certificate), 0xC008 gives
        // 14 and anything else gives 13.
        if (e_signcerNew == null) {
            if (state[0] == 0x6A82) {
                throw new KeyCodeException(8, "BOC_NO_CERT");
            } else if (state[0] == 0xC008) {
                throw new KeyCodeException(14, "BOC_ENERGY_LOW");
            }

            throw new KeyCodeException(13, "BOC_COMM_FAILED");
        }

        X509Certificate cert = null;

        // Both the device and the cache hold the certificate as Base64 text, which is decoded to
        // DER before parsing.
        byte[] derCert = Base64.decode(e_signcerNew, Base64.NO_WRAP);
        try {
            ByteArrayInputStream inStream = new ByteArrayInputStream(derCert);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            cert = (X509Certificate) cf.generateCertificate(inStream);

            info.setOwner(cert.getSubjectDN().toString());
            Date notBegin = cert.getNotBefore();
            // Dates use the yyyyMMdd pattern, so a notBefore on the fifth of March in some year
            // 'YYYY' becomes YYYY0305. A parse or format failure of any kind is reported as code
            // 9.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

            String begin = sdf.format(notBegin);
            Date end = cert.getNotAfter();
            String endStr = sdf.format(end);

            info.setStartDate(begin);
            info.setExpiredDate(endStr);
            info.setPublisher(cert.getIssuerDN().toString());


        } catch (Exception ex) {
            throw new KeyCodeException(9, "BOC_CERT_INVALID");
        }
        return info;
    }

    public String driverVerion() {
        return "1.0.0";
    }

    /**
     * Signs plainData with the key. Argument and connection problems are thrown, while device
     * outcomes go to availableParamCallback. The method returns 0 on every callback path, so the
     * caller has to read the result from the callbacks. Each path that leaves after the receiver
     * is registered closes the device and tries to unregister it.
     */
    public int sign(String plainData, String pin, String signPrivkeyID, String iv, String keyid, BockeyAlgorithm keyAlgrithm, BockeyAlgorithm signDataAlgrithm, BOCCallback availableParamCallback) {
        DeviceConfig.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // 获取最大音量值
        DeviceConfig.maxVolume = DeviceConfig.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // 设置为最大音量
        DeviceConfig.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, DeviceConfig.maxVolume, 0);

        // Cleared at the start of each call, so later branches know whether this call showed the
        // low-retry warning and has already reported through the keyPinWarning callbacks.
        DeviceConfig.pinWarningShown = 0;
        if (pin == null || plainData == null) {
            throw new KeyCodeException(4, "BOC_INVALID_PARAMETER");
        }

        if (pinEncryption == 1) {
            pin = BOCMAKeyPinSecurity.decryptKeyPinFromData(pin.getBytes(), iv, keyid);
        }

        if (DeviceConfig.connectState != 1) {
            throw new KeyCodeException(2, "BOC_NO_DEVICE");
        }
        // The retry and strength checks run on the decrypted PIN and before the device is opened,
        // so a locked key or a malformed PIN costs no device exchange.
        if (DeviceConfig.pinRetries == 0) {
            throw new KeyCodeException(11, "BOC_PIN_LOCK");
        }
        if (CardCommander.isStrongPassword(pin.getBytes()) == false) {
            throw new KeyCodeException(17, "BOC_KEYPIN_FORMATERROR");
        }

        int state[] = new int[2];
        byte[] signResult = null;
        byte[] encryptedPin = null;
        // 启动广播接收器
        WDBroadcaseReceiver wd = WDBroadcaseReceiver.create(activity);
        // The static registered flag tracks the receiver. The cleanup blocks below check it and
        // ignore the receiver-not-registered error so that a double unregister does not fail the
        // call.
        WDBroadcaseReceiver.registered = true;

        boolean containsXmlDeclaration = false;
        boolean bSMSign = false;
        int keylength = 0;
        // An SM2 key algorithm fixes the key length at 256. RSA key lengths are decided later from
        // the certificate.
        if (keyAlgrithm == BockeyAlgorithm.BOCSM2) {
            bSMSign = true;
            keylength = 256;
        } else {
            bSMSign = false;
        }

        // 数据中是否含有 XML 声明
        containsXmlDeclaration = plainData.contains("<?");

        audioKey.open(context);

        int nkeyt = Constants.keyIndex();
        byte[] e_derSign = null;
        boolean b_exite_cert = false;
        String strSN = ByteUtil.toHexString(DeviceConfig.deviceId, DeviceConfig.deviceId.length);
        strSN = strSN.substring(strSN.length() - 4);
        // Same cache lookup and cleanup as in certInfo. On a cache miss, only one slot is read,
        // which is slot 1 for SM2 and slot 0 otherwise.
        if (certStore.exists(strSN, nkeyt)) {
            String strsignPath = certStore.directory(strSN, nkeyt) + "/" + "SIGNCERT" + ".bin";
            if (CertStore.fileExists(strsignPath)) {
                e_derSign = this.certStore.readFile(strsignPath);
            }
            if (e_derSign != null) {
                b_exite_cert = true;
            }
        } else {
            b_exite_cert = false;
            certStore.delete(strSN);
        }
        if (b_exite_cert == false) {
            if (bSMSign)
                e_derSign = constants.readCertificate((byte) 1, state);
            else
                e_derSign = constants.readCertificate((byte) 0, state);

            if (e_derSign == null) {
                if (WDBroadcaseReceiver.registered == true) {
                    try {
                        activity.unregisterReceiver(wd);
                    } catch (IllegalArgumentException e) {
                        if (e.getMessage().contains("Receiver not registered")) {
                            // Ignore this exception. This is exactly what is desired
                        } else {
                            audioKey.close();

                            throw new KeyCodeException(10, "BOC_ENERGY_LOW");
                        }
                    }
                    WDBroadcaseReceiver.registered = false;
                }

                audioKey.close();
                throw new KeyCodeException(13, "BOC_COMM_FAILED");
            } else {
                if (!certStore.exists(strSN, nkeyt)) {
                    certStore.create(strSN, nkeyt);
                }
                String strsignPath = certStore.directory(strSN, nkeyt) + "/" + "SIGNCERT" + ".bin";
                certStore.writeFile(strsignPath, e_derSign);
            }
        }

        X509Certificate cert = null;
        byte[] sCert = null;
        if (e_derSign != null) {
            sCert = Base64.decode(e_derSign, Base64.NO_WRAP);
            try {
                ByteArrayInputStream inStream = new ByteArrayInputStream(sCert);
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                cert = (X509Certificate) cf.generateCertificate(inStream);
            } catch (Exception ex) {

                // A cached certificate that fails to parse is deleted together with the rest of
                // this serial's cache, so the next call reads it again from the device.
                if (b_exite_cert == true) {
                    certStore.delete(strSN);
                }
                audioKey.close();
                activity.unregisterReceiver(wd);
                WDBroadcaseReceiver.registered = false;

                throw new KeyCodeException(9, "BOC_COMM_FAILED");
            }
            if (bSMSign == false) {
                try {
                    // RSA key length is judged from the length of the public key's toString text:
                    // more than 400 characters counts as 2048 bits, anything else as 1024.
                    String strPublicK = cert.getPublicKey().toString();
                    if (strPublicK.length() > 400)
                        keylength = 2048;
                    else
                        keylength = 1024;
                } catch (Exception ex) {

                    if (WDBroadcaseReceiver.registered == true) {
                        try {
                            activity.unregisterReceiver(wd);
                        } catch (IllegalArgumentException e) {
                            if (e.getMessage().contains("Receiver not registered")) {
                                // Ignore this exception. This is exactly what is desired
                            } else {
                                audioKey.close();

                                throw new KeyCodeException(10, "BOC_ENERGY_LOW");
                            }
                        }
                        WDBroadcaseReceiver.registered = false;
                    }
                    audioKey.close();
                    throw new KeyCodeException(9, "BOC_CERT_INVALID");
                }
            }
        } else {
            // Reachable only when e_derSign is null after the reads above. It reports code 9
            // through the callback without unregistering the receiver.
            audioKey.close();
            availableParamCallback.keyDidSignFailWithError(9, keyid);
            return 0;
        }

        int alg_type;

        // The algorithm byte sent to the device and to wrapSignature is 0x08 for SM2, 0x04 for
        // SHA-1 and 0x05 for SHA-256. Any other digest choice fails with code 14 or 13, depending
        // on the status left over from the certificate read.
        if (bSMSign) {
            alg_type = 0x08;
        } else if (signDataAlgrithm == BockeyAlgorithm.BOCSHAH1) {
            alg_type = 0x04;
            containsXmlDeclaration = false;
        } else if (signDataAlgrithm == BockeyAlgorithm.BOCSHA256) {
            alg_type = 0x05;
        } else {
            audioKey.close();

            if (WDBroadcaseReceiver.registered == true) {
                try {
                    activity.unregisterReceiver(wd);
                } catch (IllegalArgumentException e) {
                    if (e.getMessage().contains("Receiver not registered")) {
                        // Ignore this exception. This is exactly what is desired
                    } else {
                        throw e;
                    }
                }
                WDBroadcaseReceiver.registered = false;
            }

            if (state[0] == 0xC008) {
                availableParamCallback.keyDidSignFailWithError(14, keyid);
                return 0;
            }
            availableParamCallback.keyDidSignFailWithError(13, keyid);
            return 0;
        }

        // SM2 signing first loads device info into DeviceConfig.deviceInfo. If that read fails,
        // code 4 is reported and nothing is signed.
        if (keylength == 256) {
            DeviceConfig.deviceInfo = DeviceSession.readDeviceInfo(state);
            if (DeviceConfig.deviceInfo == null) {
                audioKey.close();

                if (WDBroadcaseReceiver.registered == true) {
                    try {
                        activity.unregisterReceiver(wd);
                    } catch (IllegalArgumentException e) {
                        if (e.getMessage().contains("Receiver not registered")) {
                            // Ignore this exception. This is exactly what is desired
                        } else {
                            throw e;
                        }
                    }
                    WDBroadcaseReceiver.registered = false;
                }

                availableParamCallback.keyDidSignFailWithError(4, keyid);
                return 0;
            }
        }

        // The PIN is encrypted by the card before signing. A 0x6985 status is reported as code 3,
        // 0xC008 as 14 and anything else as 13.
        encryptedPin = cardCommander.encryptData(pin, state);
        if (encryptedPin == null) {
            audioKey.close();

            if (WDBroadcaseReceiver.registered == true) {
                try {
                    activity.unregisterReceiver(wd);
                } catch (IllegalArgumentException e) {
                    if (e.getMessage().contains("Receiver not registered")) {
                        // Ignore this exception. This is exactly what is desired
                    } else {
                        throw e;
                    }
                }
                WDBroadcaseReceiver.registered = false;
            }

            if (state[0] == 0x6985) {
                availableParamCallback.keyDidSignFailWithError(3, keyid);
            } else if (state[0] == 0xC008) {
                availableParamCallback.keyDidSignFailWithError(14, keyid);
            } else {
                availableParamCallback.keyDidSignFailWithError(13, keyid);
            }

            return 0;
        }

        if (containsXmlDeclaration == false) {
            // With two or fewer retries left the user is warned first. For example, pinRetries 2
            // passes "2" to keyPinWarningNeedConfirm and sets pinWarningShown, so later failures
            // go to the warning callbacks instead of the sign ones.
            if (DeviceConfig.pinRetries <= 2) {
                String str = Integer.toString(DeviceConfig.pinRetries);
                DeviceConfig.pinWarningShown = 1;
                availableParamCallback.keyPinWarningNeedConfirm(str, keyid);
            }
            // Without an XML declaration, SHA-1 signs through signHash with the encrypted PIN, and
            // SM2 goes through uploadFile with the plain PIN. A SHA-256 RSA request has no route
            // here and throws code 4.
            if (alg_type == 0x04) {
                signResult = DeviceSession.signHash(encryptedPin, plainData.getBytes().length, plainData.getBytes(), state);

            } else if (keylength == 256) {
                signResult = DeviceSession.uploadFile(pin, plainData.getBytes(), state);

            } else {
                audioKey.close();

                if (WDBroadcaseReceiver.registered == true) {
                    try {
                        activity.unregisterReceiver(wd);
                    } catch (IllegalArgumentException e) {
                        if (e.getMessage().contains("Receiver not registered")) {
                            // Ignore this exception. This is exactly what is desired
                        } else {
                            throw e;
                        }
                    }
                    WDBroadcaseReceiver.registered = false;
                }

                throw new KeyCodeException(4, "INVALID PARAMETER");
            }

            if (state[0] == 0) {
                if (DeviceConfig.pinWarningShown == 1) {
                    availableParamCallback.keyPinWarningDidConfirm(keyid);
                }
            } else {
                audioKey.close();
                if (DeviceConfig.pinWarningShown == 1) {
                    // After a warning, a failure is reported only through keyPinWarning callbacks
                    // and the method returns at once. A 0x63Cx status updates the cached retries
                    // and gives 11 when the count hits 0 and 5 otherwise.
                    if (state[0] == 0x6202 || state[0] == 0xD102) {
                        availableParamCallback.keyPinWarningDidCancel(keyid);
                    } else if (state[0] == 0x6201) {
                        availableParamCallback.keyPinWarningFailWithError(7, keyid);
                    } else if ((state[0] >> 4) == 0x63C) {
                        DeviceConfig.pinRetries = state[0] & 0x0F;
                        availableParamCallback.keyPinWarningFailWithError(DeviceConfig.pinRetries == 0 ? 11 : 5, keyid);
                    } else {
                        availableParamCallback.keyPinWarningFailWithError(13, keyid);
                    }

                    if (WDBroadcaseReceiver.registered == true) {
                        try {
                            activity.unregisterReceiver(wd);

                        } catch (IllegalArgumentException e) {
                            if (e.getMessage().contains("Receiver not registered")) {
                                // Ignore this exception. This is exactly what is desired
                            } else {
                                throw e;
                            }
                        }
                        WDBroadcaseReceiver.registered = false;
                    }

                    return 0;
                }
            }


        } else {
            // MyCallback relays the device's interim events for this keyid to
            // availableParamCallback. keySignDidConfirm is called only when the command returns
            // status 0.
            MyCallback cb = new MyCallback();
            cb.initcallback(availableParamCallback, keyid);
            signResult = DeviceSession.sendEncryptedCommand(keylength, alg_type, encryptedPin, plainData.getBytes(), plainData.getBytes().length, state, cb);
            if (state[0] == 0) {
                availableParamCallback.keySignDidConfirm(keyid);
            }
        }

        // On success the cached retry count is reset to 5. The raw signature is wrapped by
        // wrapSignature together with the DER certificate, the signed data and the algorithm byte,
        // then Base64-encoded without line breaks and passed to keyDidSignSuccess.
        if (state[0] == 0) {
            audioKey.close();
            activity.unregisterReceiver(wd);
            WDBroadcaseReceiver.registered = false;
            DeviceConfig.pinRetries = 5;
            signResult = AudioKeyDevice.wrapSignature(sCert, sCert.length, plainData.getBytes(), plainData.getBytes().length, signResult, signResult.length, alg_type);
            String p7dSign = Base64.encodeToString(signResult, Base64.NO_WRAP);
            availableParamCallback.keyDidSignSuccess(p7dSign, keyid);
            return 0;
        } else {
            audioKey.close();

            if (WDBroadcaseReceiver.registered == true) {

                try {
                    activity.unregisterReceiver(wd);
                } catch (IllegalArgumentException e) {
                    if (e.getMessage().contains("Receiver not registered")) {
                        // Ignore this exception. This is exactly what is desired
                    } else {
                        throw e;
                    }
                }
                WDBroadcaseReceiver.registered = false;
            }

            if (state[0] == 0xC008) {
                if (DeviceConfig.pinWarningShown != 1) {
                    availableParamCallback.keyDidSignFailWithError(14, keyid);
                }
                return 0;
            } else if ((state[0] >> 4) == 0x63C && state[0] != 0x63C0) {
                DeviceConfig.pinRetries = state[0] & 0x0F;
                if (DeviceConfig.pinWarningShown != 1) {
                    availableParamCallback.keyDidSignFailWithError(5, keyid);
                }
                return 0;
            } else if (state[0] == 0x9403 || state[0] == 0x6988
                    || state[0] == 0x6984 || state[0] == 0x6981) {
                availableParamCallback.keyDidSignFailWithError(4, keyid);
                return 0;
            } else if (state[0] == 0x63C0 || state[0] == 0x6983) {
                DeviceConfig.pinRetries = 0;
                if (DeviceConfig.pinWarningShown != 1) {
                    availableParamCallback.keyDidSignFailWithError(11, keyid);

                }
                return 0;
            } else if (state[0] == 0xD107) {
                if (DeviceConfig.pinWarningShown != 1) {
                    availableParamCallback.keyDidSignFailWithError(7, keyid);
                }
                return 0;
            } else if (state[0] == 0xD102) {
                Log.i("boc_wd", "state[0] == 0xD102,keySignDidCancel");
                availableParamCallback.keySignDidCancel(keyid);
                return 0;
            } else if (state[0] == 0x6202) {
                Log.i("boc_wd", "state[0] == 0x6202,keyPinWarningDidCancel");
                availableParamCallback.keyPinWarningDidCancel(keyid);
                return 0;
            } else {

                availableParamCallback.keyDidSignFailWithError(13, keyid);
                return 0;
            }
        }
    }

    /**
     * Returns the cached retry count without talking to the device. The value is only as current
     * as the last PIN-related exchange in this class.
     */
    public int pinModifyRemainNumbers() {
        if (DeviceConfig.connectState == 1) {
            return DeviceConfig.pinRetries;
        } else {
            throw new KeyCodeException(2, "BOC_NO_DEVICE");
        }
    }

    /**
     * Flips the key's screen with the current g_reverse value. DeviceConfig.reversing is true only
     * for the length of the exchange and is cleared on both the connected and the not-connected
     * paths.
     */
    public void reverseKeyScreen() {
        DeviceConfig.reversing = true;
        DeviceConfig.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // 获取最大音量值
        DeviceConfig.maxVolume = DeviceConfig.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // 设置为最大音量
        DeviceConfig.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, DeviceConfig.maxVolume, 0);

        int result = 0;
        if (DeviceConfig.connectState == 1) {
            audioKey.open(context);
            result = constants.reverseKey(g_reverse);
            audioKey.close();
            DeviceConfig.reversing = false;
            g_reverse = 0x04;
            // 0xC008 maps to code 14; any other nonzero result maps to 13, and 0 returns normally.
            if (result == 0xC008) {
                throw new KeyCodeException(14, "BOC_ENERGY_LOW");
            } else if (result != 0) {
                throw new KeyCodeException(13, "BOC_COMM_FAILED");
            }
        } else {
            DeviceConfig.reversing = false;
            throw new KeyCodeException(2, "BOC_NO_DEVICE");
        }
    }

    /**
     * Verifies an RSA signature over the platform-default bytes of strSrcData using the JCA
     * Signature API. It returns 0 when the signature is valid and 1 otherwise; the keyid argument
     * takes no part in the check.
     */
    public int VerifyData(String strSrcData, PublicKey publicKey, byte[] strSign, long keyid, byte Algorithm) {

        Signature signatureTest;

        String signAlgorithm = null;

        // Algorithm 3, 4 and 5 select MD5, SHA-1 and SHA-256 with RSA, matching the algorithm
        // bytes sign uses for 4 and 5. Any other value returns 1 without checking anything.
        if (Algorithm == 3) {
            signAlgorithm = "MD5WithRSA";
        }

        if (Algorithm == 4) {
            signAlgorithm = "SHA1WithRSA";
        }

        if (Algorithm == 5) {
            signAlgorithm = "SHA256WithRSA";
        }
        if (signAlgorithm == null) {
            return 1;
        }
        try {
            signatureTest = Signature.getInstance(signAlgorithm);
        } catch (NoSuchAlgorithmException e) {

            e.printStackTrace();
            return 1;
        }

        // Failures in initVerify and update are only printed, so verification continues. It then
        // returns 1 if verify throws or returns false.
        try {
            signatureTest.initVerify(publicKey);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        try {
            signatureTest.update(strSrcData.getBytes());
        } catch (SignatureException ex) {
            ex.printStackTrace();
        }

        boolean Verify = false;
        try {
            Verify = signatureTest.verify(strSign);
        } catch (SignatureException ex) {
            ex.printStackTrace();
        }
        if (Verify == true) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Checks an RSA signature by hand. publickey must hold a whole X.509 certificate, whose public
     * key decrypts strSign, and the result must equal the DigestInfo built from a fresh hash of
     * strSrcData. It returns 0 on a match and 1 otherwise.
     */
    public int VerifyData0(String strSrcData, byte[] publickey, byte[] strSign, long keyid, byte Algorithm) {
        X509Certificate cert = null;
        CertificateFactory cf = null;
        String publickString = ByteUtil.toHexString(publickey, publickey.length);
        Log.d("mylog", "cert:::::::::::::::" + publickString);
        try {
            cf = CertificateFactory.getInstance("X.509");
        } catch (CertificateException e3) {

            e3.printStackTrace();
        }
        ByteArrayInputStream inStream = new ByteArrayInputStream(publickey);
        try {
            // Bytes that do not parse as an X.509 certificate make the method return 1.
            cert = (X509Certificate) cf.generateCertificate(inStream);
        } catch (CertificateException e3) {
            e3.printStackTrace();
            return 1;
        }
        PublicKey publicKey = cert.getPublicKey();

        byte[] decrypted = null;


        byte[] byteSrc = strSrcData.getBytes(); //需要验证的数据

        // RsaPublicDecryptor recovers the block the signer encrypted. The hex strings below exist
        // only for the debug log lines.
        decrypted = RsaPublicDecryptor.decrypt(publicKey, strSign);
        String sign = ByteUtil.toHexString(strSign, strSign.length);
        // Algorithm 3 keeps MD5 and 4 keeps SHA-1, while every other value, including unknown
        // ones, falls back to SHA-256 (5). The same hashType also picks the DigestInfo prefix
        // below.
        byte hashType = Algorithm == 3 || Algorithm == 4 ? Algorithm : 5; // MD5, SHA-1, 其余 SHA-256
        byte[] digest = CipherHelper.hash(hashType, byteSrc, byteSrc.length);
        String digest2 = ByteUtil.toHexString(digest, digest.length);
        String strdoce = ByteUtil.toHexString(decrypted, decrypted.length);
        Log.d("mylog", "digest2:::::::::::::::" + digest2);
        Log.d("mylog", "sign:::::::::::::::" + sign);
        Log.d("mylog", "verifydata::::::::::::::::" + strdoce);

        // DigestInfo 前缀
        byte[] asn1 = hashType == 3 ? new byte[]{0x30, 0x20, 0x30, 12, 6, 8, 42, (byte) 0x86, 72, (byte) 0x86, (byte) 0xF7, 13, 2, 5, 5, 0, 4, 16}
                : hashType == 4 ? new byte[]{0x30, 0x21, 0x30, 9, 6, 5, 43, 14, 3, 2, 26, 5, 0, 4, 20}
                : new byte[]{0x30, 0x31, 0x30, 13, 6, 9, 96, (byte) 0x86, 72, 1, 101, 3, 4, 2, 1, 5, 0, 4, 32};
        // An empty or missing digest, or a decrypted block shorter than the digest, cannot match,
        // so it returns 1 before the comparison is built.
        if (digest == null || digest.length == 0 || decrypted.length < digest.length) {
            return 1;
        }
        // The expected value is the prefix followed by the digest. For example, the SHA-1 prefix
        // is 15 bytes and a SHA-1 digest 20, so a 35-byte block is expected.
        byte[] digestInfo = Arrays.copyOf(asn1, asn1.length + digest.length);
        System.arraycopy(digest, 0, digestInfo, asn1.length, digest.length);
        // MessageDigest.isEqual needs equal lengths and equal contents, so any extra bytes left in
        // decrypted give 1.
        if (MessageDigest.isEqual(decrypted, digestInfo)) {
            return 0;
        } else {
            return 1;
        }
    }

}
