/*
 * XORs each byte with the video's FoxCrypt key byte at its stream offset before writing, so
 * FoxFileInputStream can decode it with the same key. The caller's buffer is changed in place.
 */
package com.soldenix.android.foxtube.backend;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FoxFileOutputStream extends FileOutputStream {
	public String videoid;
	public long currentOffset=0;
	private FoxCrypt crypt;

	public FoxFileOutputStream(String filename, boolean append, String videoid) throws FileNotFoundException {
		super(filename, append);
		this.videoid = videoid;
		crypt = new FoxCrypt(videoid);
	}

	@Override
	public void write(byte[] buf, int offset, int byteCount) throws IOException {
		long offset_tmp = currentOffset;
		int i=0;
		final byte[] fullCryptBytes = crypt.getByteArray();
		final int byteArrayLen = fullCryptBytes.length; 
		while(i<byteCount) {
			buf[offset + i] ^= fullCryptBytes[(int) (offset_tmp%byteArrayLen)];
			offset_tmp++;
			i++;
		}
		currentOffset += byteCount;

		super.write(buf, offset, byteCount);
	}

}
