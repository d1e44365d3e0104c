/*
 * Receives the outcomes of PIN change, PIN warning and signing, each with the keyid the host
 * passed in. Each flow has a need-confirm, confirm and cancel step plus success or failure.
 * keyDidSignSuccess carries the signature as Base64 PKCS#7.
 */
package com.welmenix.device.key;

/**
 * 宿主应用接收钥盾操作结果的回调
 */
public interface BOCCallback {

    void keyModifyPinNeedConfirm(int remainNumbers, String keyid);

    void keyModifyPinDidConfirm(String keyid);

    void keyModifyPinDidCancel(String keyid);

    void keyDidModifyPINSuccess(String keyid);

    void keyDidModifyPINFailWithError(int error, String keyid);

    void keyPinWarningNeedConfirm(String remainNumbers, String keyid);

    void keyPinWarningDidConfirm(String keyid);

    void keyPinWarningDidCancel(String keyid);

    void keyPinWarningFailWithError(int error, String keyid);

    void keySignNeedConfirm(String keyid);

    void keySignDidConfirm(String keyid);

    void keySignDidCancel(String keyid);

    void keyDidSignSuccess(String signature, String keyid);

    void keyDidSignFailWithError(int error, String keyid);
}
