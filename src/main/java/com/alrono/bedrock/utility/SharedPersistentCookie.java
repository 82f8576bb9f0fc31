/*
 * A login cookie as the maker's apps share it on external storage: its fields, and the string it is
 * stored as, which is the fields serialized and then encrypted with AES (a fresh IV in front of
 * each string) and Base64-encoded. A string that does not decrypt gives no cookie.
 */
package com.alrono.bedrock.utility;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * The string layout is fixed by the pair below: the fields are written and read in the same order
 * (name, value, domain, expiry, secure flag), so a change to one method must be mirrored in the
 * other or stored cookies stop reading back.
 */
public class SharedPersistentCookie
{
	/**
	 * CBC needs a fresh IV for each encryption and pads the data to whole 16-byte blocks.
	 */
	private static final String kCipher = "AES/CBC/PKCS5Padding";
	/**
	 * The AES block size, and so the number of bytes the IV takes at the front of the decoded
	 * string.
	 */
	private static final int kIVLength = 16;

	public String cookieName;
	public String cookieValue;
	public String cookieDomain;
	public Date cookieExpiryDate;
	public boolean cookieIsSecure;

	/**
	 * Only these five attributes are kept; anything else the HttpClient cookie carries, such as
	 * its path, is not copied.
	 */
	public void initializeFromCookie(BasicClientCookie cookie)
	{
		cookieName = cookie.getName();
		cookieValue = cookie.getValue();
		cookieDomain = cookie.getDomain();
		cookieExpiryDate = cookie.getExpiryDate();
		cookieIsSecure = cookie.isSecure();
	}

	public static String convertCookieToSerializedEncryptedString(SharedPersistentCookie cookie)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// writeUTF throws on a null name or value and on text over 65535 encoded bytes; the
			// catch below then turns that into a null result.
			out.writeUTF(cookie.cookieName);
			out.writeUTF(cookie.cookieValue);
			// A missing domain is stored as an empty string, and it is read back as that empty
			// string, not as null.
			out.writeUTF(cookie.cookieDomain != null ? cookie.cookieDomain : "");
			// -1 marks a cookie with no expiry date; the reader turns -1 back into null.
			out.writeLong(cookie.cookieExpiryDate != null ? cookie.cookieExpiryDate.getTime() : -1);
			out.writeBoolean(cookie.cookieIsSecure);
			out.close();

			byte[] iv = new byte[kIVLength];
			new SecureRandom().nextBytes(iv);
			byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(bytes.toByteArray());
			// IV first, then the ciphertext: for example 40 serialized bytes pad to 48 encrypted
			// bytes, giving 64 stored bytes and 88 Base64 characters.
			byte[] stored = Arrays.copyOf(iv, kIVLength + encrypted.length);
			System.arraycopy(encrypted, 0, stored, kIVLength, encrypted.length);
			return Base64.encodeToString(stored, Base64.NO_WRAP);
		}
		catch (Exception e)
		{
			Log.w("SharedPersistentCookie", e);
			// Callers get null on any failure and must check for it.
			return null;
		}
	}

	public static SharedPersistentCookie convertEncryptedSerializedStringToCookie(String serialized)
	{
		try
		{
			byte[] stored = Base64.decode(serialized, Base64.NO_WRAP);
			// Bad Base64, input too short for the IV, a wrong length or bad padding all throw here
			// or in decode, and the result is null.
			byte[] decrypted = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(stored, kIVLength))
					.doFinal(stored, kIVLength, stored.length - kIVLength);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(decrypted));
			SharedPersistentCookie cookie = new SharedPersistentCookie();
			cookie.cookieName = in.readUTF();
			cookie.cookieValue = in.readUTF();
			cookie.cookieDomain = in.readUTF();
			long expiry = in.readLong();
			// Maps the -1 marker back to no date.
			cookie.cookieExpiryDate = expiry != -1 ? new Date(expiry) : null;
			cookie.cookieIsSecure = in.readBoolean();
			return cookie;
		}
		catch (Exception e)
		{
			Log.w("SharedPersistentCookie", e);
			return null;
		}
	}

	/**
	 * Every app that shares the cookies derives the same key from this class's name.
	 */
	private static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException
	{
		// A SHA-256 digest is 32 bytes, so this is an AES-256 key; it is derived again on every
		// call.
		byte[] key = MessageDigest.getInstance("SHA-256").digest(SharedPersistentCookie.class.getName().getBytes());
		Cipher cipher = Cipher.getInstance(kCipher);
		// When decrypting, the IV must be the one that was stored in front of the data.
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}
