/*
 * Encrypts and decrypts strings and byte arrays with AES in ECB mode under a 16-byte key. Padding
 * is not done by the cipher: encrypt calls pad to a multiple of 16 bytes before doFinal, and
 * decrypt calls strip the padding after it. The Base64 methods wrap these byte paths. Every method
 * shares one Cipher object and re-initializes it first, so calls from several threads on one
 * instance must be serialized by the caller or by a synchronized subclass.
 */
package com.drabetec.common.crypto.symmetric;

import com.drabetec.common.crypto.exception.EncryptionException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AESECB {

	/**
	 * JCA algorithm name, used for the key spec and as the prefix of the default transformation.
	 */
	static final String ALGORITHM = "AES";

	final byte[] sharedKey_128;
	final SecretKeySpec secret;
	final String cipherTransformation;

	/**
	 * A Cipher holds state between init and doFinal and does not support concurrent use, which is
	 * why each method re-inits this one before using it.
	 */
	final Cipher cipher;

	public AESECB() {
		this.sharedKey_128 = new byte[16];
		new SecureRandom().nextBytes(sharedKey_128);
		this.secret = new SecretKeySpec(sharedKey_128, ALGORITHM);
		try {
			cipherTransformation = ALGORITHM + "/ECB/NoPadding";
			cipher = Cipher.getInstance(cipherTransformation);
		} catch (NoSuchAlgorithmException e) {
			// Java platforms are required to support AES/ECB/NoPadding, so these checked
			// exceptions are rethrown unchecked rather than declared.
			throw new RuntimeException(e);
		} catch (NoSuchPaddingException e) {
			throw new RuntimeException(e);
		}
	}

	/** PKCS #5 padding. */
	private static byte[] stripPadding(byte[] bytes) throws BadPaddingException {
		// The last byte gives the pad length, and the range check rejects anything outside 1 to
		// the array length. An empty array yields 0, which fails that check. Example: 32 bytes
		// ending in 0x04 leave 28.
		byte lastByte = bytes.length == 0 ? 0 : bytes[bytes.length - 1];
		if (lastByte < 1 || lastByte > bytes.length)
			throw new BadPaddingException("Invalid padding");
		byte[] result = new byte[bytes.length - lastByte];
		System.arraycopy(bytes, 0, result, 0, result.length);
		return result;
	}

	private static byte[] addPadding(byte[] bytes) {
		int orignialLength = bytes.length;
		// Always adds 1 to 16 bytes so the pad length can be read back. Five bytes become 16, with
		// eleven bytes of value 11; 16 bytes become 32, with a full block of 16.
		byte[] result = new byte[(orignialLength / 16 + 1) * 16];
		System.arraycopy(bytes, 0, result, 0, orignialLength);
		byte paddingByte = (byte) (result.length - orignialLength);
		for (int i = orignialLength; i < result.length; i++) {
			result[i] = paddingByte;
		}
		return result;
	}

	public AESECB(String sharedKey) {
		// The check counts chars, not bytes. getBytes uses the platform default charset, so the
		// key is 16 bytes only when each char encodes to one byte.
		if (StringUtils.isEmpty(sharedKey) || sharedKey.length() != 16)
			throw new RuntimeException("Invalid Shared Key");

		this.sharedKey_128 = sharedKey.getBytes();
		this.secret = new SecretKeySpec(sharedKey_128, ALGORITHM);
		try {
			cipherTransformation = ALGORITHM + "/ECB/NoPadding";
			cipher = Cipher.getInstance(cipherTransformation);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (NoSuchPaddingException e) {
			throw new RuntimeException(e);
		}
	}

	public AESECB(String sharedKey, String padding) {
		if (StringUtils.isEmpty(sharedKey) || sharedKey.length() != 16)
			throw new RuntimeException("Invalid Shared Key");

		this.sharedKey_128 = sharedKey.getBytes();
		this.secret = new SecretKeySpec(sharedKey_128, ALGORITHM);
		try {
			// The second argument becomes the whole transformation string. The methods below still
			// add and strip their own padding, whatever transformation it names.
			cipherTransformation = padding;
			cipher = Cipher.getInstance(cipherTransformation);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (NoSuchPaddingException e) {
			throw new RuntimeException(e);
		}
	}

	public String decrypt(byte[] bytes) throws EncryptionException {
		try {
			cipher.init(Cipher.DECRYPT_MODE, secret);
			// With NoPadding, the input must be a multiple of 16 bytes or doFinal throws
			// IllegalBlockSizeException, which is wrapped like the other failures.
			bytes = cipher.doFinal(bytes);
			bytes = stripPadding(bytes);
			return new String(bytes, "UTF-8");
		} catch (InvalidKeyException e) {
			throw new EncryptionException(e);
		} catch (IllegalBlockSizeException e) {
			throw new EncryptionException(e);
		} catch (BadPaddingException e) {
			throw new EncryptionException(e);
		} catch (UnsupportedEncodingException e) {
			throw new EncryptionException(e);
		}
	}

	public String decrypt64(String base64Data) throws EncryptionException {
		byte[] encrypted = Base64.decodeBase64(base64Data);
		return this.decrypt(encrypted);
	}

	public byte[] decryptByte(byte[] bytes) throws EncryptionException {
		try {
			cipher.init(Cipher.DECRYPT_MODE, secret);
			bytes = cipher.doFinal(bytes);
			bytes = stripPadding(bytes);
			return bytes;
		} catch (InvalidKeyException e) {
			throw new EncryptionException(e);
		} catch (IllegalBlockSizeException e) {
			throw new EncryptionException(e);
		} catch (BadPaddingException e) {
			throw new EncryptionException(e);
		}
	}

	public byte[] encrypt(String data) throws EncryptionException {
		try {
			cipher.init(Cipher.ENCRYPT_MODE, secret);
			// Padding to a multiple of 16 is what lets the NoPadding cipher take text of any
			// length; decrypt strips it again.
			byte[] bytes = addPadding(data.getBytes("UTF-8"));
			bytes = cipher.doFinal(bytes);
			return bytes;
		} catch (InvalidKeyException e) {
			throw new EncryptionException(e);
		} catch (UnsupportedEncodingException e) {
			throw new EncryptionException(e);
		} catch (IllegalBlockSizeException e) {
			throw new EncryptionException(e);
		} catch (BadPaddingException e) {
			throw new EncryptionException(e);
		}
	}

	public String encrypt64(String data) throws EncryptionException {
		byte[] bytes = this.encrypt(data);
		return Base64.encodeBase64String(bytes);
	}

	public byte[] encryptByte(byte[] data) throws EncryptionException {
		try {
			cipher.init(Cipher.ENCRYPT_MODE, secret);
			byte[] bytes = addPadding(data);
			bytes = cipher.doFinal(bytes);
			return bytes;
		} catch (InvalidKeyException e) {
			throw new EncryptionException(e);
		} catch (IllegalBlockSizeException e) {
			throw new EncryptionException(e);
		} catch (BadPaddingException e) {
			throw new EncryptionException(e);
		}
	}
}
