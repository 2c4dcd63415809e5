package com.drabetec.common.crypto.symmetric;

import com.drabetec.common.crypto.exception.EncryptionException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This implements AES-128 algorithm with Cipher FeedBack Mode.
 */
public class AES {
	static final String ALGORITHM = "AES";
    
    final String cipherTransformation;
    final Cipher cipher;
    final IvParameterSpec ips;
    final byte[] sharedKey_128;
    final SecretKeySpec secret;
    
    public AES() {
    	byte[] random = new byte[32];
    	new SecureRandom().nextBytes(random);
    	this.ips = new IvParameterSpec(random, 0, 16);
        this.sharedKey_128 = Arrays.copyOfRange(random, 16, 32);
        this.secret = new SecretKeySpec(sharedKey_128, ALGORITHM);
        try {
			this.cipherTransformation = "AES/CFB/NoPadding"; //Used default transformation
			this.cipher = Cipher.getInstance(cipherTransformation);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (NoSuchPaddingException e) {
			throw new RuntimeException(e);
		}
    }
    
    public AES(String iv, String shared128) {
    	if(StringUtils.isEmpty(iv) || iv.length() != 16) {
    		throw new RuntimeException("Invalid Initialization Vector");
    	}
    	if(StringUtils.isEmpty(shared128) || shared128.length() != 16) {
    		throw new RuntimeException("Invalid Shared Key");
    	}
    	this.ips = new IvParameterSpec(iv.getBytes());
        this.sharedKey_128 = shared128.getBytes();
        this.secret = new SecretKeySpec(sharedKey_128, ALGORITHM);
        try {
			this.cipherTransformation = "AES/CFB/NoPadding"; //Used default transformation
			this.cipher = Cipher.getInstance(cipherTransformation);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (NoSuchPaddingException e) {
			throw new RuntimeException(e);
		}
    }
    
    public AES(String iv, String shared128, String cipherTransformation) {
    	if(StringUtils.isEmpty(iv) || iv.length() != 16) {
    		throw new RuntimeException("Invalid Initialization Vector");
    	}
    	if(StringUtils.isEmpty(shared128) || shared128.length() != 16) {
    		throw new RuntimeException("Invalid Shared Key");
    	}
    	this.ips = new IvParameterSpec(iv.getBytes());
        this.sharedKey_128 = shared128.getBytes();
        this.secret = new SecretKeySpec(sharedKey_128, ALGORITHM);
        try {
			this.cipherTransformation = cipherTransformation;
			this.cipher = Cipher.getInstance(this.cipherTransformation);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (NoSuchPaddingException e) {
			throw new RuntimeException(e);
		}
    }
    
    public AES(byte[] iv, byte[] shared128) {
    	this.ips = new IvParameterSpec(iv);
        this.sharedKey_128 = shared128;
        this.secret = new SecretKeySpec(sharedKey_128, ALGORITHM);
        try {
			this.cipherTransformation = "AES/CFB/NoPadding"; //Used default transformation
			this.cipher = Cipher.getInstance(cipherTransformation);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (NoSuchPaddingException e) {
			throw new RuntimeException(e);
		}
    } 
    
    private static byte[] pad(byte[] toBeEnc) {
    	int arraySize = toBeEnc.length;
    	int blockSize = 16;
        byte[] blockPadded = new byte[((arraySize / blockSize)+1) * blockSize];
        System.arraycopy(toBeEnc, 0, blockPadded, 0, arraySize);
        byte neededPadding = (byte)(blockPadded.length - arraySize);
        for(int x = arraySize; x < blockPadded.length; x++) {
        	blockPadded[x] = neededPadding;
        }
        return blockPadded;
    }
    
    private static byte[] unpad(byte[] decrypted) throws EncryptionException {
    	byte lastByte = decrypted.length == 0 ? 0 : decrypted[decrypted.length-1];
    	if (lastByte < 1 || lastByte > decrypted.length) {
    		throw new EncryptionException("Invalid padding", null);
    	}
    	int unpaddedArrayLength = decrypted.length - lastByte;
    	byte[] unpadded = new byte[unpaddedArrayLength];
    	System.arraycopy(decrypted, 0, unpadded, 0, unpaddedArrayLength);
    	return unpadded;
    }

    /**
     * Decrypts an array of utf-8 chars encoded in a byte array.
     * Removes padding-tags on the byte array if isPadded is set.
     * @param encrypted
     * @return String
     * @throws EncryptionException
     */
    public String decrypt(byte[] encrypted, boolean isPadded) throws EncryptionException {
        String decrypted;
        try {
            decrypted = new String(decryptByte(encrypted, isPadded),"UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new EncryptionException(ex);
        }
        return decrypted;
    }
    
    /**
     * Decrypts a base64 encoded String by first converting it into
     * a byte array and decrypting thru byte arrays.
     * Removes padding-tags on the result.
     * @param str64
     * @return String
     * @throws EncryptionException
     */
    public String decrypt64(String str64) throws EncryptionException {
        return decrypt(Base64.decodeBase64(str64), true);
    }

    /**
     * Decrypts a byte array.
     * If the removePadding flag is set, the padding tags on the decrypted
     * array will be removed. 
     * Returns the decrypted array inclusive of the padding if the flag is not set.
     * @param encrypted
     * @param removePadding
     * @return byte[]
     * @throws EncryptionException
     */
    public byte[] decryptByte(byte[] encrypted, boolean removePadding) throws EncryptionException {
        byte[] decrypted;
        try {
        	cipher.init(Cipher.DECRYPT_MODE, secret,ips);
            decrypted = cipher.doFinal(encrypted);
        } catch (InvalidKeyException ex) {
            throw new EncryptionException(ex);
        } catch (InvalidAlgorithmParameterException ex) {
            throw new EncryptionException(ex);
        } catch (IllegalBlockSizeException ex) {
            throw new EncryptionException(ex);
        } catch (BadPaddingException ex) {
            throw new EncryptionException(ex);
        }
        if(removePadding) {
        	decrypted = unpad(decrypted);
        }
        return decrypted;
    }
    
    /**
     * Decrypt a byte stream into an output stream with the configured cipher.
     * Writes the result to the specified byte output stream.
     * @param totalInputLength
     * @param is                    - Byte input stream to be decrypted
     * @param os                    - Byte output stream to write the decrypted input streams
     * @param removePadding         - Padding will be unpadded if set to true.
     * @throws EncryptionException
     */
    public void decryptStreaming(InputStream is, OutputStream os, boolean removePadding, int totalInputLength) throws EncryptionException {
        int length = 512;
        byte[] data = new byte[length];
        CipherInputStream cis = null;
        try {
        	// a cipher of its own, as a stream may be read for long and beside others
        	Cipher cipher = Cipher.getInstance(cipherTransformation);
        	cipher.init(Cipher.DECRYPT_MODE, secret,ips);
        	cis = new CipherInputStream(is, cipher);
            
            int read = readChunk(cis, data, length);
            byte[] trimmedArray;
            int iteration = 0;
            while(read != -1) {
            	if(read < length && read != -1) {
            		//last one.  Chunks are read whole, so only the last one can be shorter
            		trimmedArray = new byte[read];
            		System.arraycopy(data, 0, trimmedArray, 0, read);
            		if(removePadding) {
            			trimmedArray = unpad(trimmedArray);
            		}
            		os.write(trimmedArray, 0, trimmedArray.length);
            	} else {
            		if(removePadding && totalInputLength % length == 0) { //Input length is an exact multiple of the chunk size.
            			if(iteration == (totalInputLength / length) - 1) {
            				//Unpad the last chunk
            				data = unpad(data);
            				os.write(data, 0, data.length);
            			} else {
            				os.write(data, 0, data.length);
            				iteration++;
            			}
            		} else {
            			os.write(data, 0, data.length);
            		}	
            	}
            	read = readChunk(cis, data, length);
            }

        } catch (IOException ex) {
            throw new EncryptionException(ex);
        } catch (InvalidKeyException ex) {
            throw new EncryptionException(ex);
        } catch (InvalidAlgorithmParameterException ex) {
            throw new EncryptionException(ex);
        } catch (NoSuchAlgorithmException ex) {
            throw new EncryptionException(ex);
        } catch (NoSuchPaddingException ex) {
            throw new EncryptionException(ex);
        } finally {
        	if(os != null) {
        		try {
        			os.flush();
        			os.close();
        		} catch (IOException e) {
        			throw new EncryptionException(e);
        		}
        	}
        	if(cis != null) {
	        	try {
	        		cis.close();
	        	} catch (IOException e) {
	        		throw new EncryptionException(e);
				}
        	}
        }
    }

    // Fills data up to length, as the cipher stream may return fewer bytes before its end; -1 at the end.
    private static int readChunk(InputStream in, byte[] data, int length) throws IOException {
        int total = 0;
        int read;
        while (total < length && (read = in.read(data, total, length - total)) != -1) {
            total += read;
        }
        return total == 0 ? -1 : total;
    }

    /**
     * Encrypts a string with UTF-8 encoding.  Will pad the clear text with
     * ending bytes to signify the length of padding to be removed.
     * @param toBeEnc
     * @return byte[]
     * @throws EncryptionException
     */
    @Deprecated // Use with boolean parameter isPadded
    public byte[] encrypt(String toBeEnc) throws EncryptionException {
    	return encrypt(toBeEnc, true);
    }
    
    /**
     * Only difference between this and the standard encrypt is that the output is encoded in URL-safe Base64.
     * (see {@link #encrypt64(String)})
     * @param toBeEnc
     * @return String
     * @throws EncryptionException
     */
    public String encrypt64URLSafe(String toBeEnc) throws EncryptionException {
    	return Base64.encodeBase64URLSafeString(encrypt(toBeEnc));
    }
    
    /**
     * Only difference between this and the standard encrypt is that the output is encoded in Base64.
     * @param toBeEnc
     * @return String
     * @throws EncryptionException
     */
    public String encrypt64(String toBeEnc) throws EncryptionException {
    	return Base64.encodeBase64String(encrypt(toBeEnc));
    }

    // This encrypts the string into an encrypted byte array.
    /**
     * Encrypts a string with UTF-8 encoding and performs padding on the byte array if isPadded is set to true.
     * Will pad the clear text with ending bytes to signify the length of padding to be removed.
     * @param toBeEnc
     * @param isPadded
     * @return byte[]
     * @throws EncryptionException
     */
    public byte[] encrypt(String toBeEnc, boolean isPadded) throws EncryptionException {
        byte[] encrypted;
        try {
			encrypted = encryptByte(toBeEnc.getBytes("UTF-8"), isPadded);
		} catch (UnsupportedEncodingException e) {
			throw new EncryptionException(e);
		}
        
        
        return encrypted;
    }

    // This encrypts the pure byte array to add padding to its final block.
    /**
     * Encrypts a pure byte array.  If isPadded flag is set to true
     * byte padding will be added.
     * @param toBeEnc
     * @param isPadded
     * @return byte[]
     * @throws EncryptionException
     */
    public byte[] encryptByte(byte[] toBeEnc, boolean isPadded) throws EncryptionException {
    	byte[] encryptedCipher;
    	try {
    		cipher.init(Cipher.ENCRYPT_MODE, secret, ips);
			byte[] blockPadded;
	    	if(isPadded) {
	    		blockPadded = pad(toBeEnc);
	    	} else {
	    		blockPadded = toBeEnc;
	    	}
	    	encryptedCipher = cipher.doFinal(blockPadded);
		} catch (InvalidKeyException e) {
			throw new EncryptionException(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new EncryptionException(e);
		} catch (IllegalBlockSizeException e) {
            throw new EncryptionException(e);
		} catch (BadPaddingException e) {
            throw new EncryptionException(e);
		}
    	return encryptedCipher;
    }
}
