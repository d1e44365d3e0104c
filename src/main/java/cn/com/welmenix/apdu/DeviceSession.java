/*
 * Drives a key device through APDU exchanges over one shared static transport, which the private
 * constructor sets on the first getInstance call; every static command method uses that transport,
 * so getInstance must run before any of them. sendEncryptedCommand may prefix data derived from
 * DeviceConfig.keyMaterial and then calls sendKeyExchange. That method sends a negotiation APDU
 * carrying the encrypted PIN, the lengths and a MAC of the data digest, streams the data in
 * 192-byte packets, and then polls readKeyResponse for the result. readDeviceInfo, signHash and
 * uploadFile are independent commands. On failure each method returns null and writes the status
 * word into lpnStatus[0].
 */
package cn.com.welmenix.apdu;

import cn.com.welmenix.crypto.CipherHelper;
import cn.com.welmenix.crypto.DesMac;
import com.welmenix.device.key.OnOpenDeviceListener;

import java.util.Arrays;

public final class DeviceSession {

	/**
	 * Shared by every call: computeToken builds the key chain and hash produces digests for the
	 * non-0x08 key types and for signHash.
	 */
	public static CipherHelper cipher = new CipherHelper();
	public byte[] cachedResponse = null;
	private static DeviceSession instance = null;
	/**
	 * Set by uploadFile to the CardCommander built on the shared transport, just before that
	 * object authenticates the PIN.
	 */
	private static CardCommander pinVerifier = null;


	public static SessionKey sessionKey = null;//会话密钥
	public int maxPacketSize = 240;

	/**
	 * The constructor only runs once because of the singleton check, so this keeps the transport
	 * from the first getInstance call for the life of the process.
	 */
	public static AudioKeyDevice transport = null;//通讯对象

	private DeviceSession(AudioKeyDevice transport){//构造方法
		this.transport = transport;//通讯对象
	}


	/**
	 * 创建会话控制对象
	 *
	 * @param transport 通讯对象
	 * @return 返回会话控制对象
	 */
	public static DeviceSession getInstance(AudioKeyDevice transport) {
		// After the first call the transport argument is ignored and the existing session, with
		// its original transport, is returned.
		if (instance == null) {
			instance = new DeviceSession(transport);
		}
		return instance;
	}

	/*密钥协商*/
	private static byte[] sendKeyExchange(int keyLength, byte keyType,
			byte[] encryptedPin, byte[] plainData, int plainDataLength,
			int[] lpnStatus, OnOpenDeviceListener listener) {
        int exchangeRc;
        byte[] apdu = new byte[512];
        byte[] businessData = new byte[512];
        byte[] returnData = new byte[512];
        int[] lpnReturnLength = new int[2];
        int apduLength;
        byte[] Headers = { (byte) 0x80, (byte) 0x2a, (byte) 0x9e, (byte) 0xee, 0x00 };
        int i, num, curPos;
        // Holds exactly plainDataLength bytes, so plainData must be at least that long or the copy
        // throws; callers may pass an oversized buffer.
        byte[] plainData1 = new byte[plainDataLength];
        int nIndex = 0;

        /* 复制数据 */
        System.arraycopy(plainData, 0, plainData1, 0, plainDataLength);
        // 1组装序号+加密的PIN
        businessData[0] = 0x06;
        businessData[1] = 0x23;
        System.arraycopy(encryptedPin, 0, businessData, 2, encryptedPin.length);
        nIndex = 2 + encryptedPin.length;
        // 1.1算法标识
        int keyType1 = 0;

        // Any keyLength/keyType pair other than these three leaves the algorithm byte at 0.
        if (keyLength == 1024 && keyType == (byte) 0x05)
        	keyType1=1;//1024 RSA
        if (keyLength == 2048 && keyType == (byte) 0x05)
        	keyType1=4;//2048 RSA
        if (keyLength == 256 && keyType == (byte) 0x08)
        	keyType1=7;//SM2
        businessData[nIndex++] =(byte)keyType1;

        // 1.2最大应答包长度//180
        for (i = 0; i < 2; i++) {
        	byte t=(byte) (180 >> ((1 - i) * 8) & 0xFF);
            businessData[nIndex + i] = t;
        }
        nIndex = nIndex + 2;

        // 1.3应答分包总数
        int a=plainDataLength / 192;
        int b=plainDataLength % 192;
        num = a + (b != 0 ? 1 : 0);
        for (i = 0; i < 2; i++) {
        	byte t=(byte) ((num >> ((1 - i) * 8)) & 0xFF);
            businessData[nIndex + i] = t;
        }

        nIndex = nIndex + 2;

        // 1.4原文长度
        for (i = 0; i < 4; i++) {
        	byte t=(byte) ((plainDataLength >> ((3 - i) * 8)) & 0xFF);
            businessData[nIndex + i] = t;
        }
        nIndex = nIndex + 4;

        // 2.由默认密钥逐级计算M1 M2 M3
        byte[] defaultKey=DeviceConfig.defaultKey;
        // Each token is computed from the previous one, so m3 is three steps from the default key,
        // and only m3 keys the MAC.
        byte[] m1 = cipher.computeToken(defaultKey,defaultKey.length);
        byte[] m2 = cipher.computeToken(m1,m1.length);
        byte[] m3 = cipher.computeToken(m2,m2.length);

        // 3.初始向量全零
        byte[] iv = new byte[8];
        Arrays.fill(iv, (byte) 0);

        // 4.摘要
        byte[] digest = null;

        // Key type 0x08 takes its digest from the device class; every other type goes through
        // cipher.hash with the same type byte.
        if (keyType == (byte) 0x08) {
        	digest =AudioKeyDevice.digest(plainData1, plainDataLength);
        }else {
        	digest =cipher.hash(keyType, plainData1, plainDataLength);
		}
        // 5.用M3计算摘要的MAC
        byte[] digestMac = null;
        try {
			// Retail MAC over the digest under the zero IV, keyed by m3; only its first 8 bytes go
			// into the message.
			digestMac = DesMac.retailMac(iv, digest,digest.length, m3);
		} catch (Exception e) {
			e.printStackTrace();
		}

        // 5.1复制MAC的前8字节到业务数据
        System.arraycopy(digestMac, 0, businessData, nIndex, 8);
        nIndex += 8;

        // 6.固定字节 01
        businessData[nIndex++] = (byte) 0x01;
        // 7.固定字节 01
        businessData[nIndex++] = (byte) 0x01;

        // 8.回填业务数据长度(不含前两字节)
        businessData[1] = (byte) (nIndex - 2);

        // 9.组装apdu: 5字节报文头+业务数据, 第5字节为业务数据长度
        System.arraycopy(Headers, 0, apdu, 0, 5);
        System.arraycopy(businessData, 0, apdu, 5, nIndex);
        apdu[4] = (byte) nIndex;
        apduLength = nIndex + 4;

        // 剩余重试次数不超过2次时通知
        if (DeviceConfig.pinRetries <= 2) {
        	 if(null!=listener){
             	listener.onOpen(2);
             }
        }
        apduLength += 1;
        /* 发送apdu */
        if ((exchangeRc = transport.transmit(apdu,apduLength, returnData, lpnReturnLength, Constants.TIMEOUT)) == 0x9000 )
        {
           	if (DeviceConfig.callbacksEnabled == 1) {
           		if(null!=listener)
             			listener.onOpen(3);
           	}
        }
        else
        {
        	 // 按返回状态码通知监听器
        	 if (exchangeRc == 0x6202) {
               	if (DeviceConfig.callbacksEnabled == 1) {
             			if(null!=listener)
							listener.onOpen(4);
               	}
             } else if (exchangeRc == 0x6201) {
              	if (DeviceConfig.callbacksEnabled == 1) {
             			if(null!=listener)
             				 listener.onOpen(7);
           		}
             } else if ((exchangeRc >> 4) == 0x63c && exchangeRc != 0x63c0) {
            	if (DeviceConfig.callbacksEnabled == 1) {
            		DeviceConfig.pinRetries = exchangeRc & 0x0f;
            		if(null!=listener)
            			listener.onOpen(5);
            	}
             } else if ((exchangeRc == 0x6983) || (exchangeRc == 0x63c0)) {
             	if (DeviceConfig.callbacksEnabled == 1) {
             		DeviceConfig.pinRetries = 0;
             		if(null!=listener)
             			listener.onOpen(11);
             	}
             }else if (exchangeRc == 0xc008) {
                	if (DeviceConfig.callbacksEnabled == 1) {
                		if(null!=listener)
                			listener.onOpen(14);
                	}
             }  else {
            	 if (DeviceConfig.callbacksEnabled == 1) {
             		if(null!=listener)
             			listener.onOpen(13);
             	}
             }
    		 // A rejected negotiation ends the call, and the data packets are never sent.
    		 lpnStatus[0]=exchangeRc;
             return null;//不再进行重复
        }
        /*发送业务报文*/
        byte[] bal_transApdu = new byte[512];
        byte[] recvBuffer = new byte[512];
        byte[] balHeader = { (byte) 0x80, (byte) 0x2a, (byte) 0x9e, (byte) 0xee, 0x00 };

        int nCount, ret, fullPacketLength, nLastNeed;
        // Data longer than one packet is split; each packet is tag 0x08, a length byte (chunk +
        // 2), a two-byte sequence number from 1, then the chunk.
        if (plainDataLength > 192) {
            if (plainDataLength % 192 == 0) {
                nCount = plainDataLength / 192;
            } else {
                nCount = plainDataLength / 192 + 1;
            }
            for (ret = 0; ret < nCount; ret++) {
                bal_transApdu[0] = (byte) 0x08;
                if (ret == nCount - 1) {
                    // 计算剩余需要组包的数据长度
                    if (plainDataLength % 192 == 0) {
                        nLastNeed = 192 + 2;
                        bal_transApdu[1] = ByteUtil.toBytes(nLastNeed)[0];
                    } else {
                        nLastNeed = plainDataLength % 192 + 2;
                        bal_transApdu[1] = ByteUtil.toBytes(nLastNeed)[0];
                    }
                    // 分包序号(从1开始)
                    byte[] packetNumber=ByteUtil.toBytes((short) (ret+1));
                    bal_transApdu[2] = packetNumber[1];
                    bal_transApdu[3] = packetNumber[0];
                    System.arraycopy(plainData1, ret * 192,bal_transApdu, 4, nLastNeed-2);

                    System.arraycopy(balHeader, 0, recvBuffer, 0, 5);
                    // Copies nLastNeed + 2 bytes (tag, length, sequence number, chunk); for a
                    // 16-byte tail nLastNeed is 18, 20 bytes are copied and the frame is 25 bytes.
                    System.arraycopy(bal_transApdu, 0, recvBuffer, 5,nLastNeed - 2 + 2 + 2);
                    curPos = nLastNeed + 2 + 5;
                } else {
                    bal_transApdu[1] = ByteUtil.toBytes(194)[0] ;
                    byte[] packetNumber=ByteUtil.toBytes((short) (ret+1));
                    bal_transApdu[2] = packetNumber[1];
                    bal_transApdu[3] = packetNumber[0];
                    System.arraycopy(plainData1, ret * 192,
                            bal_transApdu, 4, 192);
                    System.arraycopy(balHeader, 0, recvBuffer, 0, 5);
                    System.arraycopy(bal_transApdu, 0, recvBuffer, 5,
                            192 + 2 + 2);
                    // A full packet frame is the 5-byte header plus 4 bytes of packet header plus
                    // 192 data bytes, giving 201 bytes and an Lc of 196.
                    fullPacketLength = 192 + 2 + 5 + 2;
                    curPos = fullPacketLength;
                }
                // Lc is always the frame length minus the 5-byte header.
                recvBuffer[4] = ByteUtil.toBytes(curPos-5)[0] ;
                // The first non-9000 status aborts the remaining packets and is reported in
                // lpnStatus.
                if ((exchangeRc = transport.transmit(recvBuffer,curPos, returnData, lpnReturnLength, Constants.TIMEOUT)) != 0x9000) {
                    lpnStatus[0] = exchangeRc;
                    return null;
                }
            }
        } else {

            // A single packet always carries sequence number 00 01; with at most 192 data bytes
            // its length byte stays at or below 194.
            bal_transApdu[0] = (byte) 0x08;
            bal_transApdu[1] = (byte) (plainDataLength + 2);
            bal_transApdu[2] = (byte) 0x00;
            bal_transApdu[3] = (byte) 0x01;

            System.arraycopy(plainData1, 0, bal_transApdu, 4,plainDataLength);

            System.arraycopy(balHeader, 0, recvBuffer, 0, 5);
            System.arraycopy(bal_transApdu, 0, recvBuffer, 5, plainDataLength+4);

            int curPos1 = 5+plainDataLength+4;
            recvBuffer[4] = (byte)(plainDataLength+4);
            if ((exchangeRc = transport.transmit(recvBuffer,curPos1, returnData, lpnReturnLength, Constants.TIMEOUT)) != 0x9000) {
            	lpnStatus[0] = exchangeRc;
                return null;
            }
        }
        // Reported once every packet is accepted, whatever callbacksEnabled holds.
        if(null!=listener){
        	listener.onOpen(1);
        }
        // The negotiated result is not in the packet replies; it is fetched by polling.
        return readKeyResponse(lpnStatus);
	}

	/**
	 * Resends the same read command until it succeeds or gets a status other than 0xD100; while
	 * DeviceConfig.busy is set it sleeps 500 ms per turn without sending, and a success sets
	 * lpnStatus[0] to 0.
	 */
	private static byte[] readKeyResponse(int[] lpnStatus) {//读取密钥协商结果, 设备忙或返回D100时重试
        byte[] ppData79 = new byte[256];	//应答数据
        int[] plRet79 = new int[2];		//应答数据长度
        byte[] spData = null;
        byte[] apdu = new byte[8];		//发送指令
        int rc;

        apdu[0] = (byte) 0x80;
        apdu[1] = (byte) 0x2a;
        apdu[2] = (byte) 0x9e;
        apdu[3] = (byte) 0xee; /* p1p2 */
        // Lc of 3 covers bytes 09, 01 and the trailing byte, which stays zero from allocation.
        apdu[4] = (byte) 0x03;
        apdu[5] = (byte) 0x09;
        apdu[6] = (byte) 0x01;

        do {
            // The flag is read again on every turn, so the loop starts sending as soon as another
            // thread clears it.
            if (DeviceConfig.busy) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            } else {
                /* 发送apdu */
                if ((rc = transport.transmit(apdu,
                        8, ppData79, plRet79, Constants.TIMEOUT)) == 0x9000) {
                    lpnStatus[0] = 0;
                    // Only the reported length is copied out of the 256-byte receive buffer.
                    spData = new byte[plRet79[0]];
                    System.arraycopy(ppData79, 0, spData, 0, plRet79[0]);
                    return spData;
                } else {
                	lpnStatus[0] = rc;
                    if (rc != 0xd100) {
						return null;
					}
                }
            }
        } while (true);

    }

	/*
	* 读取钥盾信息
	--命令报文: 00 BB 03 01 03 00 00 44
	* @param lpnStatus 失败时写入状态码
	* @return 应答数据, 失败返回null
	*/
	public static byte[] readDeviceInfo(int[] lpnStatus) {
        byte[] ppData79 = new byte[256];	//应答数据
        int[] plRet79 = new int[2];		//应答数据长度
        byte[] spData = null;
        byte[] apdu = new byte[8];		//发送指令
        int rc;

        // Bytes 0, 5 and 6 stay zero from allocation, which gives the frame shown in the method
        // comment.
        apdu[1] = (byte) 0xBB;
        apdu[2] = (byte) 0x03;
        apdu[3] = (byte) 0x01;
        apdu[4] = (byte) 0x03;
        apdu[7] = (byte) 0x44;

        /* 发送apdu */
        if ((rc = transport.transmit(apdu,
                8, ppData79, plRet79, Constants.TIMEOUT)) == 0x9000) {
            // The result is trimmed to the length the transport reported.
            spData = new byte[plRet79[0]];
            System.arraycopy(ppData79, 0, spData, 0, plRet79[0]);
            return spData;
        } else {
        	lpnStatus[0] = rc;
        }
        return null;
    }

	/*
	keyLength为256时, 在原文前附加由keyMaterial派生的数据, 再发起密钥协商
	*/
	public static byte[] sendEncryptedCommand(int keyLength, int keyType,
			byte[] encryptedPin, byte[] plainData, int plainDataLength,
			int[] lpnStatus, OnOpenDeviceListener listener) {

	        // Leaves 100 bytes of room for the derived prefix placed ahead of the data.
	        byte[] plainData1 = new byte[plainDataLength + 100];
	        int plainDataLength1;

	        // Only a key length of 256 gets the derived prefix; other lengths pass the data
	        // through unchanged.
	        if (keyLength == 256) {
		        byte[] ppPublicKey = new byte[32];
		        byte[] ppKeyA = new byte[32];
		        byte[] cardID = new byte[]{0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37,0x38,0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37,0x38};

	            // Without key material nothing is sent, and status 1 is reported.
	            if (DeviceConfig.keyMaterial == null) {
	                lpnStatus[0] = 1;
	                return null;
	            }

	            //convert publicKey and keyA
	            System.arraycopy(DeviceConfig.keyMaterial, 2, ppPublicKey, 0, 32);
	            System.arraycopy(DeviceConfig.keyMaterial, 36, ppKeyA, 0, 32);

	            byte[] ppSessionKey = transport.deriveKey(ppPublicKey, ppKeyA, cardID);
	            System.arraycopy(ppSessionKey, 0, plainData1, 0, ppSessionKey.length); //derive SessionKey
	            System.arraycopy(plainData, 0, plainData1, ppSessionKey.length, plainDataLength); //append plain data
	            plainDataLength1 = plainDataLength + ppSessionKey.length;
	        } else {
	            System.arraycopy(plainData, 0, plainData1, 0, plainDataLength);
	            plainDataLength1 = plainDataLength;
	        }

	        // plainData1 may be longer than plainDataLength1; sendKeyExchange copies only the
	        // first plainDataLength1 bytes.
	        return sendKeyExchange(keyLength, (byte)keyType, encryptedPin, plainData1, plainDataLength1, lpnStatus, listener);
	}

	/**
     * 对数据做摘要后签名
     *
     * @param encryptedPin  加密的PIN
     * @param dataLength   参与摘要的数据长度
     * @param data     待摘要的数据
     * @param lpnStatus  失败时写入状态码
     * @return 返回卡片应答数据, 失败返回null
     */
	public static byte[] signHash(byte[] encryptedPin, int dataLength, byte[] data, int[] lpnStatus) {
		byte[] lpRspData = new byte[256];
		int[] lSRspLen = new int[2];
		int rc;
		// SHA-1 DigestInfo 前缀
		byte[] asn1 = new byte[]{0x30, 0x21, 0x30, 9, 6, 5, 43, 14, 3, 2, 26, 5, 0, 4, 20};
		// Hash type 4 is hard-wired, and the fixed prefix before it matches that type.
		byte[] hash = cipher.hash(4,data, dataLength);

	    // The frame is a 5-byte header followed by PIN, prefix and hash; the single Lc byte at
	    // index 4 limits these three to 255 bytes in total.
	    byte[] toSignature = new byte[encryptedPin.length + asn1.length + hash.length + 5] ;

	    toSignature[0] = (byte)0x80;
	    toSignature[1] = (byte)0xc2;
	    toSignature[2] = (byte)0x01;
	    toSignature[3] = 0x00;
	    toSignature[4] = (byte)(encryptedPin.length + asn1.length + hash.length);
	    System.arraycopy(encryptedPin, 0, toSignature, 5, encryptedPin.length);
	    System.arraycopy(asn1, 0, toSignature, 5 + encryptedPin.length, asn1.length);
	    System.arraycopy(hash, 0, toSignature, 5 + encryptedPin.length + asn1.length, hash.length);

		// This uses a fixed 15000 timeout rather than Constants.TIMEOUT, and it sends the whole
		// frame.
		if ((rc = transport.transmit(toSignature, 5+encryptedPin.length+hash.length+asn1.length, lpRspData, lSRspLen, 15000)) == 0x9000) {
			byte[] signature = new byte[lSRspLen[0]];
			System.arraycopy(lpRspData, 0, signature, 0, lSRspLen[0]);
			return signature;
		} else {
			lpnStatus[0] = rc;
			return null;
	    }
	}


	/**
    *	先认证, 再分段发送附加派生数据后的data, 最后取回结果
    * @param pin  认证时使用的PIN
    * @param data  要发送的数据
    * @param lpnStatus  失败时写入状态码
    * @return 返回卡片应答数据, 失败返回null
    */
	public static byte[] uploadFile(String pin, byte[] data, int[] lpnStatus) {

		byte[] header = new byte[5];
		header[1] = (byte)0xc0;

		byte[] lpRspData = new byte[256];
		int[] lSRspLen = new int[2];
	    int rc, chunk;
		byte[] plainData1=new byte[data.length + 100];
		int plainData1Length=data.length;
	    /*
	     *  先做认证
	     */
		if ((rc = (pinVerifier = CardCommander.getInstance(DeviceSession.transport)).authenticate(pin))!= 0) {
			lpnStatus[0] = rc;
			return null;
		}

		byte[] ppPublicKey = new byte[32];
		byte[] ppKeyA = new byte[32];
		/*默认*/
		byte[] card_id = new byte[]{0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37,0x38,
				0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37,0x38};

		// A missing keyMaterial is only detected after a successful authentication; it reports
		// status 1.
		if (DeviceConfig.keyMaterial == null) {
			lpnStatus[0] = 1;
			return null;
		}

		//convert publicKey and keyA
		System.arraycopy(DeviceConfig.keyMaterial, 2, ppPublicKey, 0, 32);
		System.arraycopy(DeviceConfig.keyMaterial, 36, ppKeyA, 0, 32);

		byte[] ppSessionKey = transport.deriveKey(ppPublicKey, ppKeyA, card_id);
		System.arraycopy(ppSessionKey, 0, plainData1, 0, ppSessionKey.length); //derive SessionKey
		// All of data goes in after the derived prefix, so plainData1Length becomes data.length
		// plus the prefix length.
		System.arraycopy(data, 0, plainData1, ppSessionKey.length, plainData1Length); //append data
		plainData1Length += ppSessionKey.length;


	    /* 组帧、发送 */
	    byte[] pkt = new byte[500];

	    pkt[0] = (byte)0x80;
	    pkt[1] = (byte)0xab;
		pkt[2] = (byte)0x01;

	    // Full 64-byte chunks are sent with P2 0x3F on the first and 0xBF on the rest; 150 bytes
	    // gives two full chunks and a 22-byte tail.
	    for (chunk = 0; chunk < plainData1Length/64; chunk++) {
	    	if (chunk != 0)
	    		pkt[3] = (byte)0xbf;
	    	else
	    		pkt[3] = (byte)0x3f;

	    	pkt[4] = (byte)0x40;
	    	System.arraycopy(plainData1, chunk * 64, pkt, 5, 64);

	    	if ((rc = transport.transmit(pkt, 5 + 64, lpRspData, lSRspLen, 15000)) == 0x9000) {
	        	continue;
	    	} else {
	    		lpnStatus[0] = rc;
	            return null;
	        }
	    }

	    // The tail frame uses P2 0x80 and carries length % 64 bytes; when the length is an exact
	    // multiple of 64, this frame carries zero bytes.
	    if (plainData1Length >= 64) {
	        pkt[3] = (byte)0x80;
	        pkt[4] = (byte)((plainData1Length) % 64);
	        System.arraycopy(plainData1, chunk * 64, pkt, 5, pkt[4]);

	        if ((rc = transport.transmit(pkt, 5 + ((plainData1Length) % 64), lpRspData, lSRspLen, 15000)) != 0x9000 ) {
	        	lpnStatus[0] = rc;
	            return null;
	        }
	    } else {
	        // Data shorter than 64 bytes goes in one frame with P2 0x00, and the loop above never
	        // runs.
	        pkt[3] = 0x00;
	        pkt[4] = (byte)plainData1Length;
	        System.arraycopy(plainData1, 0, pkt, 5, pkt[4]);

	        if ((rc = transport.transmit(pkt, 5 + plainData1Length, lpRspData, lSRspLen, 15000)) != 0x9000) {
	        	lpnStatus[0] = rc;
	            return null;
	        }
	   }

	    /* recv ret */
	    byte[] pktRet = new byte[lSRspLen[0] + 5];

	    pktRet[0] = (byte)0x80;
	    pktRet[1] = (byte)0x42;
	    pktRet[2] = (byte)0x02;
	    pktRet[3] = 0x00;
	    pktRet[4] = 0x00;
	    System.arraycopy(lpRspData, 0, pktRet, 5, lSRspLen[0]);

	    if ((rc = transport.transmit(pktRet, 5 + lSRspLen[0], lpRspData, lSRspLen, 15000)) ==  0x9000 ) {
			byte[] ret = new byte[lSRspLen[0]];
			System.arraycopy(lpRspData, 0, ret, 0, lSRspLen[0]);
			return ret;
	    } else {
	    	lpnStatus[0] = rc;
	        return null;
	    }
	}

}
