package cn.com.welmenix.apdu;

/**
 * 会话密钥
 */
public final class SessionKey {
}
