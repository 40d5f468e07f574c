/*
 * Encrypts and decrypts text with AES using a key derived from a secret string, carrying the
 * ciphertext as single-line Base64. Each public method first hashes the secret into a raw key,
 * then runs the cipher on the bytes; decrypt reverses encrypt only when given the same secret. All
 * methods are synchronized on the instance.
 */
package com.calrotec.sysscan.etc;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Crypto
{
	private static final String ALGORITME = "AES";

	public synchronized String encrypt(String SECRET, String textOriginal) throws Exception
	{
		// The text goes in as UTF-8 bytes and comes out as Base64 with NO_WRAP, so the result has
		// no line breaks and can be sent as one println line.
		return new String( Base64.encode( encrypt(  getRawKey(SECRET), textOriginal.getBytes("UTF-8") ), Base64.NO_WRAP ) );
	}
	
	public synchronized String decrypt( String SECRET, String textEncriptat ) throws Exception
	{
		// Base64 or cipher failures propagate as exceptions to the caller.
		return new String( decrypt( getRawKey(SECRET), Base64.decode(textEncriptat, Base64.NO_WRAP) ) );
	}

	private synchronized byte[] getRawKey(String SECRET) throws Exception
	{
		// An MD5 digest is always 16 bytes, so a secret of any length yields a 128-bit AES key.
		return MessageDigest.getInstance("MD5").digest(SECRET.getBytes("UTF-8"));
	}

	private synchronized byte[] encrypt(byte[] raw, byte[] text) throws Exception
	{
		SecretKeySpec secretKey = new SecretKeySpec(raw, ALGORITME);
		// The bare name "AES" leaves the cipher mode and padding to the provider's default for
		// that transformation.
		Cipher cipher = Cipher.getInstance(ALGORITME);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		return cipher.doFinal( text );
	}

	private synchronized byte[] decrypt(byte[] raw, byte[] encrypted) throws Exception
	{
		SecretKeySpec secretKey = new SecretKeySpec(raw, ALGORITME);
		Cipher cipher = Cipher.getInstance(ALGORITME);
		cipher.init(Cipher.DECRYPT_MODE, secretKey);
		return cipher.doFinal(encrypted);
	}
}
