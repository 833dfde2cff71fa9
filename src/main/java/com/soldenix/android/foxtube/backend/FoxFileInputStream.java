/*
 * Reads a cached video file and reverses the XOR encoding, using the FoxCrypt key for the same
 * video id. Decoding relies on currentOffset matching each byte's position in the file. skip
 * advances it by the bytes actually skipped, and read advances it by the bytes actually read.
 */
package com.soldenix.android.foxtube.backend;

import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FoxFileInputStream extends FileInputStream {

	public static final String TAG = FoxFileInputStream.class.getName();

	public int availableDataLength=0;
	public long fileLength=0;
	public long byteSkipped=0;
	private long currentOffset=0;
	private FoxCrypt crypt;
	private int errorCount=0;
	public String videoid;

	public FoxFileInputStream(File file, long fileSize, String videoid) throws FileNotFoundException {
		super(file);
		this.fileLength = fileSize;

		this.videoid = videoid; 
		this.availableDataLength = (int) fileSize;

		crypt = new FoxCrypt(videoid);
	}

	@Override
	public int available() throws IOException {
		// Reports the constructor's fileSize, truncated to int, and falls back to the underlying
		// stream only when that is 0.
		if(availableDataLength==0)
			return super.available();
		else
			return availableDataLength;
	}

	@Override
	public long skip(long byteCount) throws IOException {
		byteSkipped = super.skip(byteCount);
		currentOffset += byteSkipped; 
		return byteSkipped;
	}

	@Override
	public int read(byte[] buf, int offset, int byteCount) throws IOException {
		int readCount=0;
		while(true) {
			try {
				readCount = super.read(buf, offset, byteCount);
				errorCount=0;
				break;
			} catch (IOException e) {
				Log.d(TAG,"exception e:"+e);
				// Read errors are retried every 200 ms until the offset reaches fileLength or 50
				// retries in a row have failed; a successful read resets the counter.
				if (currentOffset >= fileLength || errorCount >= 50) {	// 50 * 200 = 10 sec
					throw e;
				}
				SystemClock.sleep(200);
				errorCount++;
			}
		}
		
		// A result of -1 at end of stream, or 0, leaves buf and currentOffset untouched.
		if(readCount>0) {
			// decrypt it.
			long offset_tmp = currentOffset;
			int i=0;
			final byte[] fullCryptBytes = crypt.getByteArray();
			final int byteArrayLen = fullCryptBytes.length;
			for(i=0;i<readCount;i++) {
				buf[offset + i] ^= fullCryptBytes[(int) (offset_tmp%byteArrayLen)];
				offset_tmp++;
			}
			currentOffset += readCount;
		}
		return readCount;
	}
}
