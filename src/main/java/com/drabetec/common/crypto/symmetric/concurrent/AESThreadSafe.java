/*
 * Wraps the AES class so that the overrides marked synchronized hold this object's monitor for one
 * call before delegating to the parent implementation. The lock covers a single call only, so a
 * sequence such as encrypt then decrypt is not atomic as a pair. Because the monitor is the
 * instance itself, outside code that synchronizes on the same object will also block these calls.
 */
package com.drabetec.common.crypto.symmetric.concurrent;

import com.drabetec.common.crypto.exception.EncryptionException;
import com.drabetec.common.crypto.symmetric.AES;

import java.io.InputStream;
import java.io.OutputStream;

public class AESThreadSafe extends AES {

	/**
	 * The constructors pass their IV, key and optional transformation through to AES unchanged.
	 */
	public AESThreadSafe(String iv, String shared128) {
		super(iv, shared128);
	}

	public AESThreadSafe(String iv, String shared128, String cipherTransformation) {
		super(iv, shared128, cipherTransformation);
	}

	public AESThreadSafe(byte[] iv, byte[] shared128) {
		super(iv, shared128);
	}

	@Override
	public synchronized String decrypt(byte[] pCipherTextBytes, boolean isPadded) throws EncryptionException {
		return super.decrypt(pCipherTextBytes, isPadded);
	}

	@Override
	public synchronized String decrypt64(String pBase64Data) throws EncryptionException {
		return super.decrypt64(pBase64Data);
	}

	@Override
	public synchronized byte[] decryptByte(byte[] pCipherTextBytes, boolean removePadding) throws EncryptionException {
		return super.decryptByte(pCipherTextBytes, removePadding);
	}

	@Override
	public void decryptStreaming(InputStream from, OutputStream out, boolean removePadding, int totalInputLength) throws EncryptionException {
		super.decryptStreaming(from, out, removePadding, totalInputLength);
	}

	@Override
	public synchronized byte[] encrypt(String data) throws EncryptionException {
		return super.encrypt(data);
	}

	@Override
	public synchronized byte[] encrypt(String data, boolean isPadded) throws EncryptionException {
		return super.encrypt(data, isPadded);
	}

	@Override
	public synchronized String encrypt64(String pData) throws EncryptionException {
		return super.encrypt64(pData);
	}

	@Override
	public synchronized String encrypt64URLSafe(String pData) throws EncryptionException {
		return super.encrypt64URLSafe(pData);
	}

	@Override
	public synchronized byte[] encryptByte(byte[] data, boolean isPadded) throws EncryptionException {
		return super.encryptByte(data, isPadded);
	}

}
