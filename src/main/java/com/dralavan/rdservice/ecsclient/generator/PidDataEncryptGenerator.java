/*
 * Builds the encrypted payload for a PID block. A fresh 256-bit AES session key is generated,
 * wrapped with the public key from the supplied certificate, and used by Encryptor to encrypt both
 * the block and its SHA-256 hash. getBioEncryptedXmlData drives that order and Base64-encodes the
 * results into an EncryptedDataContainer. The container also gets the certificate identifier and
 * the transaction time, which is passed unchanged to both encryption calls.
 */
package com.dralavan.rdservice.ecsclient.generator;

import android.util.Base64;

import com.dralavan.rdservice.ecsclient.cryptoservice.Encryptor;
import com.dralavan.rdservice.ecsclient.models.EncryptedDataContainer;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class PidDataEncryptGenerator {
	/**
	 * Key length in bits, so generateSkey yields a 32-byte key.
	 */
	private static final int keySize = 256;     
	private static final String algorithmName = "AES";
	/**
	 * Provider name for Bouncy Castle; if it is not registered, generateSkey prints the exception
	 * and returns null.
	 */
	private static final String providerName = "BC";
	
	/**
	 * Returns the 32-byte SHA-256 digest of the whole block, or null when hashing throws.
	 */
	private byte[] generateSha256Hash(byte[] pidBlock){
		MessageDigest messageDigest;
		byte[] digest = null;
		try {
			
			messageDigest = MessageDigest.getInstance("SHA-256"); 
			
			messageDigest.update(pidBlock);  
			digest = messageDigest.digest();
			
		} catch (NoSuchAlgorithmException e) {	
			e.printStackTrace();
		}
		catch (Exception e) {
			if(e!=null){
				System.out.println("Exception at the time of hashing."+e.getMessage()+":"+e.getClass().getSimpleName());
				e.printStackTrace();
			}
		}
		return digest;
	}
	
    private byte[] generateSkey() {
    	byte[] skeyKeyValue = null;  // Byte array of the AES Symmetric skey value
    	KeyGenerator keyGenerator;
    	try {
    		keyGenerator = KeyGenerator.getInstance(algorithmName, providerName);
    		keyGenerator.init(keySize);
    		SecretKey normalSkey = keyGenerator.generateKey();
    		skeyKeyValue = normalSkey.getEncoded();
    	}
    	catch(NoSuchAlgorithmException e){
    		e.printStackTrace();
    	}catch (NoSuchProviderException e) {
    		e.printStackTrace();
    	}
        return skeyKeyValue;
    }	 
	
	/**
	 * Returns null if reading the certificate or any cryptographic step throws; otherwise every
	 * field of the container is set.
	 */
	public EncryptedDataContainer getBioEncryptedXmlData(byte[] pidBlockByteVal, InputStream certificate, String transactionTime){

		EncryptedDataContainer bioEncryptedData = null;  // This object contains the actual data to be sent to ECS

		try {	

			Encryptor crptr = new Encryptor(certificate);   // Creating an encryptor object for encrypting the data using the public key recieved
			byte[] skeyByteArray = generateSkey();
			// Only the wrapped key goes into the container; the raw key stays local and is used
			// for both encryptions below.
			byte[] encryptedSkey = crptr.encryptUsingPublicKey(skeyByteArray);  // encrypting the skeyvalue with the public key
			SessionKeyDetails skeyDetails = SessionKeyDetails.createNormalSkey(encryptedSkey);  // Creating a skeydetails object from the encrypted skey

			byte []encryptedPidBlock =crptr.encryptPid(skeyByteArray,pidBlockByteVal,transactionTime);
			// The hash is taken over the plaintext block, not the encrypted one.
			byte[] pidBlockHash = generateSha256Hash(pidBlockByteVal);

			byte[] encryptedHash =crptr.encryptHmac(skeyByteArray, pidBlockHash, transactionTime);
			String certificateIdentifier = crptr.getCertificateIdentifier();

			bioEncryptedData = new EncryptedDataContainer();

			// Base64.DEFAULT inserts a line break every 76 characters, while the session key below
			// uses NO_WRAP and stays on one line.
			bioEncryptedData.setEncryptedPid(Base64.encodeToString(encryptedPidBlock,Base64.DEFAULT));
			bioEncryptedData.setEncryptedHMAC(Base64.encodeToString(encryptedHash,Base64.DEFAULT));
			bioEncryptedData.setCertificateIdentifier(certificateIdentifier);
			bioEncryptedData.setSessionKey(Base64.encodeToString(skeyDetails.getSkeyValue(),Base64.NO_WRAP));
			bioEncryptedData.setPidTimeStamp(transactionTime);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}

		return bioEncryptedData;
	}

}
