package com.rennofen.tokengenerator;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

/**
 * Generates time based tokens from an HMAC-SHA1 of the current time interval.
 */
public class TokenGenerator {

	//initializeable state
	private Long baseTime = null;
 	private long drift = 0;
 	private long interval = 30000;
 	private byte[] key;

 	static final String ENCRYPTION_ALGORITHM      = "HmacSHA1";        //the algorithm used for hashing
 	static final String INVALID_KEY_EXCEPTION     = "invalid key data";   //message for invalid key exception
 	static final String NO_SUCH_ALGORITHIM_EXCEPTION  = "no such Algorithim " + ENCRYPTION_ALGORITHM + " on this jvm.";
 	public static final int TOKEN_LENGTH						  = 8;					//the default length of a token

 	public Token generateToken() throws TokenGenerationException {
			return generateToken(TOKEN_LENGTH);
	}

 	public Token generateToken(int length) throws TokenGenerationException {
 		try {

			//test the base time
			long time = this.baseTime != null ? this.baseTime : new Date().getTime();

			//calculate the time period from the time given our interval configuration
			long intervalNumber = (this.drift + time) / this.interval;

			ByteBuffer b = initIntervalByteBuffer();
			b.order(ByteOrder.BIG_ENDIAN);
			b.putLong(intervalNumber); // computes # of intervals since beginning of time.
			((Buffer) b).rewind();

			ByteBuffer macBuf = initMacBuffer();
			macBuf.put(getFinalBytes(b, key));
			((Buffer) macBuf).rewind();

			// most of this just pulls 4 bytes off the final byte array
			int startPos = 0xF & macBuf.get(19);
			long code = macBuf.getInt(startPos) & 0xffffffffL;

			//calculate the expiration time.
			long expTime = ((intervalNumber + 1) * interval) - this.drift;
			return new Token(expTime, new DecimalFormat(StringUtils.repeat('0', length)).format(code % Math.pow(10, length)));

 		} catch (NoSuchAlgorithmException e) {

 			//we're probably not going to be able to handle this if we don't have ENCRYPTION_ALGORITHM
 			throw new TokenGenerationException().setMessage(NO_SUCH_ALGORITHIM_EXCEPTION);

 		} catch (InvalidKeyException e) {

 			//we definitely don't know how to handle this. Let them handle it by passing them a BadKeyException.
 			throw new BadKeyException().setMessage(INVALID_KEY_EXCEPTION);
 		}
 	}

 	byte[] getFinalBytes(ByteBuffer byteBuffer, byte[] secretKeyInBytes) throws NoSuchAlgorithmException, InvalidKeyException {
 		Mac mac = Mac.getInstance(ENCRYPTION_ALGORITHM);
 		mac.init(initSecretKey(secretKeyInBytes));
 		mac.update(byteBuffer);
 		return mac.doFinal();
 	}

 	SecretKeySpec initSecretKey(byte[] secretKeyInBytes) {
 		return new SecretKeySpec(secretKeyInBytes, ENCRYPTION_ALGORITHM);
 	}

 	ByteBuffer initMacBuffer() {
 		return ByteBuffer.allocate(20);
 	}

 	ByteBuffer initIntervalByteBuffer() {
 		return ByteBuffer.allocate(8);
 	}

 	public Long getBaseTime() {
		return baseTime;
	}

	public void setBaseTime(Long baseTime) {
		this.baseTime = baseTime;
	}

	public long getDrift() {
		return drift;
	}

	public void setDrift(long drift) {
		this.drift = drift;
	}

	public long getInterval() {
		return interval;
	}

	public void setInterval(long interval){
		this.interval = interval;
	}

	public byte[] getKey() {
		return this.key;
	}

	public void setKey(byte[] key) {
		this.key = key;
	}

}
