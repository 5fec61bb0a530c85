/*
 * Static helpers that read a whole stream into memory and write a byte array to a file path.
 */
package com.veltario.solutions.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

	public static byte[] getBytesFromStream(InputStream is) throws IOException {
		int byteSize = 1024;
		// initialise byte array output stream
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// read stream into byte array created with byte_size argument
		byte[] buf = new byte[byteSize];
		// Reads up to 1024 bytes per pass until read returns -1. The stream stays open for the
		// caller to close, and an empty stream yields an empty array.
		while (true) {
			int len = is.read(buf, 0, byteSize);
			if (len == -1) {
				break;
			}
			bos.write(buf, 0, len);
		}
		return bos.toByteArray();
	}

	public static void saveBytesToFile(byte[] bytes, String path) {

		FileOutputStream fos = null;

		try

		{
			// Creates or overwrites the file. Failures are only printed, so the caller gets no
			// signal; the stream is closed in finally whenever opening succeeded.
			fos = new FileOutputStream(path);

			// write the bytes to a file
			fos.write(bytes);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

	}

}
