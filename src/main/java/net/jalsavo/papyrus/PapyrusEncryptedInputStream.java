/*
 * Decrypts the AES-CBC prefix of a stream laid out as in the structure above, then passes the
 * remaining bytes through unchanged. The constructor reads and checks the header, decrypts the
 * whole chunk up front and keeps the plaintext, trimmed to dataSize, in memory. read and available
 * drain that buffer first and only then delegate to the wrapped stream.
 */
package net.jalsavo.papyrus;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
struct EncryptedData {
    int32_t dataSize;       // little-endian
    int32_t chunkSize;      // little-endian, a multiple of the block size
    char iv[16];
    char encrypted[chunkSize]; // AES-CBC; the decrypted chunk is cut to dataSize when it is longer
    char rest[];               // read as is
}
*/

public class PapyrusEncryptedInputStream extends InputStream implements Closeable
{
	public static class InputStreamError extends IOException {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Builds an AES-CBC cipher with no padding from the "BC" provider; any failure in lookup or
	 * init returns null instead of throwing.
	 */
	public static Cipher makeCipher(int mode, byte[] keyBytes, byte[] iv) {
		Cipher cipher = null;
		SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
		AlgorithmParameterSpec ivParamSpec = new IvParameterSpec(iv);
		try {
			cipher = Cipher.getInstance("AES/CBC/NoPadding", "BC");
			cipher.init(mode, key, ivParamSpec);
		} catch (Exception e) {
			cipher = null;
		}
		return cipher;
	}
	
	public PapyrusEncryptedInputStream(InputStream stream, String pwHash) throws IOException {
		this(stream, pwHash.getBytes("UTF-8"));
	}

	public PapyrusEncryptedInputStream(InputStream stream, byte[] pwHash) throws IOException {
		if (pwHash.length != KEYLEN) {
			throw new InputStreamError();
		}
				
		mStream = stream;
		// The count from available() at construction is taken as the total input length; 24 is the
		// 8-byte header plus the 16-byte IV.
		int filesize = mStream.available();
		if (filesize < 24) {
			throw new InputStreamError();
		}
		
		byte[] buffer = new byte[8];
		forceRead(buffer);
		int dataSize = makeInt32(buffer, 0);
		int chunkSize = makeInt32(buffer, 4);
		
		// Perform sanity check of encrypted data
		if (dataSize > (filesize - 24)) {
			throw new InputStreamError();
		}
		if ((chunkSize % BLKSIZ) != 0) { // Forces to have a chunkSize which is a multiple of BLKSIZ
			throw new InputStreamError();
		}
		// A chunk longer than the data must be exactly the data rounded up to the next full block,
		// with a whole extra block when the data is already aligned: dataSize 20 needs 32, and
		// dataSize 32 needs 48. A chunk shorter than the data leaves the rest to be read raw.
		if ((chunkSize > dataSize) && (chunkSize != (dataSize + BLKSIZ - (dataSize % BLKSIZ)))) {
			throw new InputStreamError();
		}
		if ((filesize - 24) < chunkSize) { // extra space check to ensure there's no packing error...
			throw new InputStreamError();
		}
		
		byte[] iv = new byte[BLKSIZ];
		forceRead(iv);
		
		if (chunkSize > 0 && mStream.available() < chunkSize) {
			throw new InputStreamError();
		}
		try {
			if (chunkSize > 0) {
				// Any failure here, including a cipher that could not be made, is reported as
				// InputStreamError.
				Cipher cipher = makeCipher(Cipher.DECRYPT_MODE, pwHash, iv);
				byte[] encrypted = new byte[chunkSize];
				forceRead(encrypted);
				mDecryptedChunk = cipher.doFinal(encrypted);
				mDecryptedChunkOffset = 0;
				// Drops the block padding by keeping the first dataSize bytes; a dataSize of 0
				// leaves no buffer, so reads go straight to the wrapped stream.
				if (chunkSize > dataSize) {
					byte[] temp = new byte[dataSize];
					for (int i = 0; i < temp.length; i++) {
						temp[i] = mDecryptedChunk[i];
					}
					mDecryptedChunk = (temp.length > 0) ? temp : null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new InputStreamError();
		}
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (mDecryptedChunk != null) {
			// A single call never mixes plaintext and raw bytes: it returns at most what remains
			// of the chunk, and the next call reads the wrapped stream.
			int readLen = Math.min(len, (mDecryptedChunk.length - mDecryptedChunkOffset));
			for (int i = 0; i < readLen; i++) {
				b[off + i] = mDecryptedChunk[mDecryptedChunkOffset + i];
			}
			mDecryptedChunkOffset += readLen;
			if (mDecryptedChunkOffset == mDecryptedChunk.length) {
				mDecryptedChunk = null;
			}
			return readLen;
		}
		return mStream.read(b, off, len);
	}


	
	@Override
	public int read() throws IOException {
		if (mDecryptedChunk != null) {
			int data = mDecryptedChunk[mDecryptedChunkOffset++] & 0xFF;
			if (mDecryptedChunkOffset == mDecryptedChunk.length) {
				mDecryptedChunk = null;
			}
			return data;
		}
		return mStream.read();
	}

	@Override
	public int available() throws IOException {
		int avail = 0;
		if (mDecryptedChunk != null) {
			avail += (mDecryptedChunk.length - mDecryptedChunkOffset);
		}
		return avail + mStream.available();
	}

	@Override
	public void close() throws IOException {
		mStream.close();
	}

	@Override
	protected void finalize() throws IOException {
		close();
	}

	/**
	 * Little-endian: the bytes 01 02 00 00 give 0x0201, which is 513.
	 */
	private static int makeInt32(byte[] buf, int index) {
		return  (((buf[index + 0] & 0xFF) << 0) + 
				((buf[index + 1] & 0xFF) << 8) + 
				((buf[index + 2] & 0xFF) << 16) + 
				((buf[index + 3] & 0xFF) << 24));
	}

	private void forceRead(byte[] buf) throws IOException {
		int inLen = buf.length;
		
		while (inLen > 0)
		{
			// Loops because read may return fewer bytes than asked for; reaching the end of the
			// stream before the buffer is full is an error.
			int readSize = mStream.read(buf, buf.length - inLen, inLen);
			
			if (readSize < 0) {
				throw new InputStreamError();
			}
			inLen -= readSize;
		}
	}

	private final int KEYLEN = 16;
	private final int BLKSIZ = 16;
	private final InputStream mStream;
	private byte[] mDecryptedChunk;
	private int mDecryptedChunkOffset;
}
