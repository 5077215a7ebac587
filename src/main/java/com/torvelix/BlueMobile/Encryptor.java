/*
 * Encrypts and decrypts byte arrays with AES in CBC mode without padding, using the key passed to
 * the constructor. encrypt draws a fresh random 16-byte IV and keeps it in the iv field, which
 * decrypt then reuses. To decrypt data produced elsewhere, setIV must first be given that data's
 * IV; calling decrypt before either encrypt or setIV leaves iv null and makes it return null.
 */
package com.torvelix.BlueMobile;

import android.util.Log;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// Encrypt & Decrypt class
public class Encryptor {
  private byte[] key;
  private byte[] iv;
  private static final String ALGORITHM = "AES";


  public Encryptor(byte[] keysarray) {

    this.key = keysarray;
  }

  public byte[] encrypt(byte[] text) throws Exception {
    // AES accepts only 16-, 24- or 32-byte keys; any other length makes init throw.
    SecretKeySpec skeySpec = new SecretKeySpec(key, ALGORITHM);
    byte[] ivBytes = new byte[16];
    new SecureRandom().nextBytes(ivBytes);
    
    iv = ivBytes;
    IvParameterSpec paramSpec = new IvParameterSpec(iv);
    // With NoPadding the input length must be a multiple of 16 bytes, or doFinal throws; 32 bytes
    // in give exactly 32 bytes out.
    Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, skeySpec, paramSpec);
    byte[] encryptedResult = cipher.doFinal(text);
    Log.d("Plain Text Size ", "" + text.length);
    Log.d("Enc Test Size ", "" + encryptedResult.length);
   
    return encryptedResult;
  }

     // Decrypt; returns null when decryption fails
    public byte[] decrypt(byte[] text) throws Exception {
    	try{
    		// A null iv throws here and is turned into a null result by the catch below, like a
    		// wrong key length or a wrong input size.
    		IvParameterSpec paramSpec = new IvParameterSpec(iv);
    		SecretKeySpec decskeySpec = new SecretKeySpec(this.key, ALGORITHM);
    		Cipher decipher = Cipher.getInstance("AES/CBC/NoPadding");
    		
    		decipher.init(Cipher.DECRYPT_MODE,decskeySpec, paramSpec);
    		return decipher.doFinal(text);
    		
    	}
    	catch(Exception e){                       		
    		return null;
    	}
    }
    
    
    /**
     * Returns the IV of the latest encrypt or setIV as the stored array itself, not a copy.
     */
    public byte[] getIV() {
    	return this.iv;
    }

    public void setIV(byte[] initvector) {
    	this.iv = initvector;    	
    	
    }

}
