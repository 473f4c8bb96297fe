// Stand-in for com.myqcloud.filecloud.FileCloudSign, Tencent's 万象优图 signing helper (no registry serves it):
// the sign is Base64(HMAC-SHA1(secretKey, "appId secretId expired userid")).
package com.myqcloud.filecloud;

import android.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class FileCloudSign {

	// 0 when signed, -1 without a secret key
	public static int appSign(String appId, String secretId, String secretKey, long expired, String userid,
			StringBuffer mySign) {
		if (secretKey == null || secretKey.length() == 0) {
			return -1;
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(secretKey.getBytes("UTF-8"), "HmacSHA1"));
			// Tencent's helper signs a query-style string of more fields and encodes the hash with
			// that string appended.
			byte[] hash = mac.doFinal((appId + " " + secretId + " " + expired + " " + userid).getBytes("UTF-8"));
			mySign.append(Base64.encodeToString(hash, Base64.NO_WRAP));
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}
}
