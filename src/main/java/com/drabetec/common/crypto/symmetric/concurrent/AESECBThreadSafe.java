/*
 * Serializes use of an AESECB instance across threads. Every public operation is overridden as
 * synchronized and delegates to the parent, so no thread can re-init the shared cipher while
 * another is between init and doFinal. Only the key-string constructors are offered.
 */
package com.drabetec.common.crypto.symmetric.concurrent;

import com.drabetec.common.crypto.exception.EncryptionException;
import com.drabetec.common.crypto.symmetric.AESECB;

public class AESECBThreadSafe extends AESECB {

	public AESECBThreadSafe(String sharedKey) {
		super(sharedKey);
	}

	public AESECBThreadSafe(String sharedKey, String padding) {
		super(sharedKey, padding);
	}

	@Override
	public synchronized String decrypt(byte[] bytes) throws EncryptionException {
		return super.decrypt(bytes);
	}

	@Override
	public synchronized String decrypt64(String base64Data) throws EncryptionException {
		return super.decrypt64(base64Data);
	}

	@Override
	public synchronized byte[] decryptByte(byte[] bytes) throws EncryptionException {
		return super.decryptByte(bytes);
	}

	@Override
	public synchronized byte[] encrypt(String data) throws EncryptionException {
		return super.encrypt(data);
	}

	@Override
	public synchronized String encrypt64(String data) throws EncryptionException {
		return super.encrypt64(data);
	}

	@Override
	public synchronized byte[] encryptByte(byte[] data) throws EncryptionException {
		return super.encryptByte(data);
	}

}
