/*
 * Calls a host makes on a key driver, in the order HostExample uses them: connect, query state and
 * certificate, change the PIN, sign, verify and disconnect. PINs go in encrypted together with the
 * iv. modifyPIN and sign also report through the BOCCallback.
 */
package com.welmenix.device.key;

import android.content.Context;

import java.security.PublicKey;

/**
 * 宿主应用调用钥盾驱动的接口
 */
public interface KeyDriver {

    int connectWithSN(Context context, String serialNumber, BockeyType type);

    int disconnect(BockeyType type);

    KeyInfo keyInfo();

    int modifyPIN(String oldPassWord, String newPassWord, String iv, String keyid, BOCCallback availableParamCallback);

    KeyCertInfo certInfo(String strBuff);

    String driverVerion();

    int sign(String plainData, String pin, String signPrivkeyID, String iv, String keyid, BockeyAlgorithm keyAlgrithm, BockeyAlgorithm signDataAlgrithm, BOCCallback availableParamCallback);

    int pinModifyRemainNumbers();

    void reverseKeyScreen();

    int VerifyData(String strSrcData, PublicKey publicKey, byte[] strSign, long keyid, byte Algorithm);

    int VerifyData0(String strSrcData, byte[] publickey, byte[] strSign, long keyid, byte Algorithm);
}
