// Stand-in for com.myqcloud.filecloud.FileCloudSign, Tencent's 万象优图 signing helper (no registry serves it):
// appends Base64(HMAC-SHA1(secretKey, plain) + plain), plain being "a=appid&k=secretId&e=expired&t=now&r=rand&u=userid&f=".
package com.myqcloud.filecloud;

import android.util.Base64;

import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class FileCloudSign {

	// 0 when signed, -1 without a secret key
	public static int appSign(String appId, String secretId, String secretKey, long expired, String userid,
			StringBuffer mySign) {
		if (secretKey == null || secretKey.length() == 0) {
			return -1;
		}
		String plain = "a=" + appId + "&k=" + secretId + "&e=" + expired + "&t=" + System.currentTimeMillis() / 1000
				+ "&r=" + new Random().nextInt(Integer.MAX_VALUE) + "&u=" + userid + "&f=";
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(secretKey.getBytes("UTF-8"), "HmacSHA1"));
			byte[] hash = mac.doFinal(plain.getBytes("UTF-8"));
			byte[] text = plain.getBytes("UTF-8");
			byte[] all = new byte[hash.length + text.length];
			System.arraycopy(hash, 0, all, 0, hash.length);
			System.arraycopy(text, 0, all, hash.length, text.length);
			mySign.append(Base64.encodeToString(all, Base64.NO_WRAP));
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}
}
