package org.selrivo.crop;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtil {

	/** Copies the whole input to the output; neither stream is closed. */
	public static void copyStream(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		// read returns -1 only at the end of the stream. A short read writes only the bytes it
		// got.
		while ((read = input.read(buffer)) != -1) {
			output.write(buffer, 0, read);
		}
	}
}
