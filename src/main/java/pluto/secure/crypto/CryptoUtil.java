package pluto.secure.crypto;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import pluto.config.eMsSystem;

/**
 * 회원 정보 복호화. 값은 AES/ECB/PKCS5Padding 으로 암호화하여 Base64 로 적은 것이고,
 * 키는 UTF-8 로 16, 24 또는 32 바이트이다. 키를 주지 않으면 설정 crypto.key.&lt;kind&gt; 를 쓴다
 * (전화번호 TELNO_ENCR, 이메일 EMAIL_ENCR).
 */
public class CryptoUtil {
	public static String decrypt(String value, String kind) throws Exception {
		return decrypt(value, kind, eMsSystem.getProperty("crypto.key." + kind));
	}

	public static String decrypt(String value, String kind, String key) throws Exception {
		if (value == null || value.length() == 0) return value;
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
		return new String(cipher.doFinal(Base64.getDecoder().decode(value.trim())), "UTF-8");
	}

	public static String deEmailAddr(String value) throws Exception {
		return decrypt(value, "EMAIL_ENCR");
	}
}
