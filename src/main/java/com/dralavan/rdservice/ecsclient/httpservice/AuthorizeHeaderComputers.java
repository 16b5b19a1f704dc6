/*
 * Builds an authorization token for an HTTP request. getAuthorizationInformationHeader hashes the
 * body, then joins that hash with the request type, byte length, content type, current time and a
 * resource path into newline-separated text. That text is hashed, the hash is encrypted with the
 * tenant key, and the result is formatted as a token. Both hashes use 1024 rounds, and each
 * encryption draws a fresh random IV, so repeated calls with the same input give different tokens.
 */
package com.dralavan.rdservice.ecsclient.httpservice;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

	  
public class AuthorizeHeaderComputers {

	/**
	 * 16 bytes, the AES block size that CBC needs for its IV.
	 */
	static byte[] generateIv() {
	      byte[] iv = new byte[16];
	      createSecureRandom().nextBytes(iv);
	      return iv;
	}
	
	/**
	 * Returns null if the SHA1PRNG algorithm is unavailable.
	 */
	static SecureRandom createSecureRandom() {
	      SecureRandom secureRandom=null;
	      try {
	         secureRandom = SecureRandom.getInstance("SHA1PRNG");
	      } catch (NoSuchAlgorithmException e) {
	         e.printStackTrace();
	      }
	      return secureRandom;
    }
	
	/**
	 * The output is Base64 of the IV followed by the ciphertext, so the first 16 decoded bytes are
	 * the IV; returns null on any exception. Example: a 128-character hex hash pads to 144 bytes,
	 * and the 16 IV bytes bring it to 160, which Base64 renders as 216 characters.
	 */
	private String encrypt(String message,String encKey){
		String encryptedMessage = null;
		try {
			byte[] iv = generateIv();
	        IvParameterSpec ivSpec =new IvParameterSpec(iv);
	        
	        // The decoded key must be 16, 24 or 32 bytes long, or cipher.init throws.
	        byte[] encodedlkey = Base64.decode(encKey);
	        SecretKeySpec skeySpec = new SecretKeySpec(encodedlkey,"AES");

	        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

	        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
	        byte[] encrypted = cipher.doFinal(message.getBytes());
	        // IV is prepended to the cipher text
	        byte[] encryptedIVAndText = new byte[iv.length + encrypted.length];
	        System.arraycopy(iv, 0, encryptedIVAndText, 0, iv.length);
	        System.arraycopy(encrypted, 0, encryptedIVAndText, iv.length, encrypted.length);

	        encryptedMessage =  Base64.encode(encryptedIVAndText);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return encryptedMessage;
	}
	
	/**
	 * One initial digest plus 1023 re-hashes makes 1024 SHA-256 rounds. BigInteger.toString(16)
	 * drops leading zeros, so the hex string can be shorter than 64 characters.
	 */
	private String generateSha256Hash(String message){
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		byte[] digest = messageDigest.digest(message.getBytes());
		int k = 0;
		while(k < 1023) {
			messageDigest.reset();
			digest = messageDigest.digest(digest);
			k++;
		}
		BigInteger bigInt = new BigInteger(1,digest);
		
		return bigInt.toString(16);
	}
	
	/**
	 * Same 1024-round scheme with SHA-512, giving up to 128 hex characters.
	 */
	private String generateSha512Hash(String message){
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("SHA-512");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		byte[] digest = messageDigest.digest(message.getBytes());
		int k = 0;
		while(k < 1023) {
			messageDigest.reset();
			digest = messageDigest.digest(digest);
			k++;
		}
		BigInteger bigInt = new BigInteger(1,digest);
		
		return bigInt.toString(16);
	}
	
	private String getCanonicalizedResource(String requestId,String url){
		//rdm/:requestId/:topic/
				
		StringTokenizer st = new StringTokenizer(url);
		int count = st.countTokens();
		String[] parts = new String[count];
		
		int indexCount = 0 ;
		
		while (st.hasMoreTokens()) {
		     parts[indexCount] = st.nextToken();
		}
		
		String topic = parts[0].split("//")[1].split("/",2)[1];
				
		String resource = "rdm/"+requestId+"/"+topic+"/";
		
		return resource;
	}
	
	public String[] getAuthorizationInformationHeader(String requestBody,String requestUrl,String tenantLK,String requestId,String requestType){


		// Counts bytes in the platform default charset, the same encoding the body hash uses.
		long contentLength = requestBody.getBytes().length;

		// The time is signed and also returned to the caller.
		SimpleDateFormat formatter= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); 
		Date date = new Date(System.currentTimeMillis());

		// Formatted in the device's default time zone with no zone suffix. It is returned at index
		// 1 so the caller can send the same value that was signed.
		String currentTime = formatter.format(date);

		String contentType = "application/json; charset=utf-8";

		String payLoadHash = generateSha256Hash(requestBody);

		String canonicalizedResource = getCanonicalizedResource(requestId ,requestUrl);

		// Any change in field order or separators changes the SHA-512 hash and therefore the
		// token.
		String statetoSign = requestType + "\n"
				+ contentLength + "\n"
				+ payLoadHash + "\n"
				+ contentType + "\n"
				+ currentTime + "\n"
				+ canonicalizedResource;

		String hashValue = generateSha512Hash(statetoSign);
		
		String encryptedState = encrypt(hashValue,tenantLK);
		
		// Token form: "auth rdm:<requestId>:<Base64 of IV and ciphertext>".
		String authorizationToken = "auth" +" "+"rdm"+":" + requestId + ":" + encryptedState;

		String[] authorizationInformationHeaderAndTime = new String[2];
		authorizationInformationHeaderAndTime[1] = currentTime;
		authorizationInformationHeaderAndTime[0] = authorizationToken;
		
		return authorizationInformationHeaderAndTime;
	}
	
}
