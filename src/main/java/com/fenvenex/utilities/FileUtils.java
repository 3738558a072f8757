/*
 * Moves bytes between streams, byte arrays and files. A stream is read to its end in 8192-byte
 * chunks, either into a String or into a file made by FileUtil.createTempFile. Byte arrays are
 * written to a fresh temporary file, to a named file, or appended to an existing file, and each
 * writer returns the File it wrote.
 */
package com.fenvenex.utilities;

import com.lorrevex.cloudjdbc.coreutil.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {
	/**
	 * Blocks until the source reports end of stream; the stream itself is left open for the
	 * caller.
	 */
	public static String getStringFromInputStream(InputStream is) throws IOException{
		byte[] buffer = new byte[8192];
		int bytesRead;
		try (ByteArrayOutputStream output = new ByteArrayOutputStream()){
			while ((bytesRead = is.read(buffer)) != -1) {
				output.write(buffer, 0, bytesRead);
			}
			// The bytes are decoded with the platform default charset.
			return new String(output.toByteArray());
		}
	}

	public static File getBytesFromInputStream(InputStream is) throws IOException{
		// Copies the stream into a temporary file and returns that file
		File b = FileUtil.createTempFile("resp","bin");
		FileOutputStream fos = new FileOutputStream(b);

		byte[] buffer = new byte[8192];
		int bytesRead;
		try (ByteArrayOutputStream output = new ByteArrayOutputStream()){
			while ((bytesRead = is.read(buffer)) != -1) {
				fos.write(buffer,0,bytesRead);
			}
			fos.close();
			return b;
		}
	}

	public static File writeBytesToFile(byte[] content) throws IOException{
		File b = FileUtil.createTempFile("FileUtil","tmp");
		FileOutputStream fos = new FileOutputStream(b);
		fos.write(content);
		fos.close();
		return b;
	}

	public static File writeBytesToFile(String fullFileName, byte[] content) throws IOException{
		File f = new File(fullFileName);
		return writeBytesToFile(f, content);
	}
	/**
	 * Replaces any existing content of b; the String overload resolves the path and delegates
	 * here.
	 */
	public static File writeBytesToFile(File b, byte[] content) throws IOException{
		FileOutputStream fos = new FileOutputStream(b);
		fos.write(content);
		fos.close();
		return b;
	}

	public static File appendBytesToFile(File b, byte[] content) throws IOException{
		// true says append
		FileOutputStream fos = new FileOutputStream(b, true);
		fos.write(content);
		fos.close();
		return b;
	}

}
