/*
 * Keeps one string per key in the "mrgs.storage" preferences file, encrypted with AES-GCM. The
 * constructor hashes the given string with SHA-256 into the AES key. save writes Base64 of a fresh
 * IV followed by the ciphertext and tag, and load splits that layout apart again. A storage built
 * with a different string cannot read the value and gets null.
 */
package ru.pelraro.mrgservice;

import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One value kept in the service's preferences, encrypted with AES-GCM under a key made from the
 * given string.
 */
class EncryptedStorage
{
	private static final String PREF_NAME = "mrgs.storage";
	/**
	 * The usual 12-byte GCM nonce; load uses this same length to find where the ciphertext starts.
	 */
	private static final int IV_LENGTH = 12;

	private final String key;
	private final SecretKeySpec secret;

	EncryptedStorage(String key, String encryptString)
	{
		this.key = key;
		try
		{
			// SHA-256 always yields 32 bytes, so the key is AES-256 whatever the string's length.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(encryptString.getBytes(StandardCharsets.UTF_8));
			secret = new SecretKeySpec(digest, "AES");
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private SharedPreferences preferences()
	{
		return MRGService.getSharedPreferences(PREF_NAME);
	}

	void save(String value)
	{
		try
		{
			byte[] iv = new byte[IV_LENGTH];
			// GCM must not reuse an IV under one key, so each save draws a new random one.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, secret, new GCMParameterSpec(128, iv));
			byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
			// Stored layout is the IV and then the sealed bytes, which are the plaintext plus a
			// 16-byte tag; a 100-byte value gives 128 bytes, or 172 Base64 characters.
			byte[] stored = new byte[iv.length + sealed.length];
			System.arraycopy(iv, 0, stored, 0, iv.length);
			System.arraycopy(sealed, 0, stored, iv.length, sealed.length);
			// apply writes to disk in the background, but the in-memory preferences see the new
			// value at once.
			preferences().edit().putString(key, Base64.encodeToString(stored, Base64.NO_WRAP)).apply();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Null when nothing is kept, or when it cannot be read with this key.
	 */
	String load()
	{
		String stored = preferences().getString(key, null);
		if (stored == null)
			return null;
		try
		{
			byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// The first 12 stored bytes are the IV, and the 128-bit tag length matches save.
			cipher.init(Cipher.DECRYPT_MODE, secret, new GCMParameterSpec(128, bytes, 0, IV_LENGTH));
			// doFinal checks the tag, so a wrong key, altered bytes or a value shorter than the IV
			// all throw and land in the catch below.
			return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			MRGSLog.error("EncryptedStorage: cannot read " + key, e);
			return null;
		}
	}

	void clear()
	{
		preferences().edit().remove(key).apply();
	}
}
