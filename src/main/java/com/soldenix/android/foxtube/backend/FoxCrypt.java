/*
 * Builds a 256-byte XOR key for one video from a UUID stored in SharedPreferences and the video
 * id. Because that UUID is reused, the same install and video always rebuild the same key.
 */
package com.soldenix.android.foxtube.backend;

import android.content.Context;
import android.content.SharedPreferences;

import com.soldenix.android.foxtube.MainActivity;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.UUID;

public class FoxCrypt {
	private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
	private static String uniqueID = null;
	
	private int byteArrayLen = 0;
	private String videoid;
	private byte[] byteArray;
	
	public FoxCrypt(String videoid) {
		this.videoid = videoid;
		String seed = id(MainActivity.mainActivity) + "_" +videoid;
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(seed.getBytes());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		byte[] digest = md.digest();
		// The first 8 bytes of the MD5 digest seed java.util.Random, which is deterministic for a
		// given seed; this lets the writing and reading streams regenerate identical key bytes.
		long val = ByteBuffer.wrap(digest).getLong();
		
		byteArray = new byte[256];
		Random rnd = new Random(val);
		rnd.nextBytes(byteArray);
		byteArrayLen = byteArray.length;
	}

	public byte[] getByteArray() {
		return byteArray;
	}

	/**
	 * The key cycles every 256 bytes, so offset 1000 uses index 1000 % 256 = 232.
	 */
	public byte getByte(long currentOffset) {
		return byteArray[(int) (currentOffset % byteArrayLen)];
	}


	/**
	 * synchronized, so concurrent first calls cannot each create and store a different UUID.
	 */
	synchronized public static String id(Context context) {
		if (uniqueID == null) {
			SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
			uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
			if (uniqueID == null) {
				uniqueID = UUID.randomUUID().toString();
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putString(PREF_UNIQUE_ID, uniqueID);
				editor.commit();
			}
		}
		return uniqueID;
	}	

}
