package com.drabetec.common.crypto.symmetric.concurrent;

import com.drabetec.common.crypto.exception.EncryptionException;
import com.drabetec.common.crypto.symmetric.AES;

import java.io.InputStream;
import java.io.OutputStream;

public class AESThreadSafe extends AES {

	public AESThreadSafe(String sharedKey, String padding) {
		super(sharedKey, padding);
	}

	public AESThreadSafe(String sharedKey, String padding, String ivSeed) {
		super(sharedKey, padding, ivSeed);
	}

	public AESThreadSafe(byte[] sharedKey, byte[] initialVector) {
		super(sharedKey, initialVector);
	}

	@Override
	public synchronized String decrypt(byte[] pCipherTextBytes, boolean pBase64Encoded) throws EncryptionException {
		return super.decrypt(pCipherTextBytes, pBase64Encoded);
	}

	@Override
	public synchronized String decrypt64(String pBase64Data) throws EncryptionException {
		return super.decrypt64(pBase64Data);
	}

	@Override
	public synchronized byte[] decryptByte(byte[] pCipherTextBytes, boolean pBase64Encoded) throws EncryptionException {
		return super.decryptByte(pCipherTextBytes, pBase64Encoded);
	}

	@Override
	public void decryptStreaming(InputStream from, OutputStream out, boolean pBase64Encoded, int pBuffSize) throws EncryptionException {
		super.decryptStreaming(from, out, pBase64Encoded, pBuffSize);
	}

	@Override
	public synchronized byte[] encrypt(String data) throws EncryptionException {
		return super.encrypt(data);
	}

	@Override
	public synchronized byte[] encrypt(String data, boolean encode) throws EncryptionException {
		return super.encrypt(data, encode);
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
	public synchronized byte[] encryptByte(byte[] data, boolean clientEncoded) throws EncryptionException {
		return super.encryptByte(data, clientEncoded);
	}

}
