package com.garribex.cuda;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class NativeUtils {

	private NativeUtils() {
	}

	/**
	 * Copies a native library held as a resource of this module to a temporary file and loads it.
	 */
	public static void loadLibraryFromJar(String path) throws IOException {
		String name = path.substring(path.lastIndexOf('/') + 1);
		File temp = File.createTempFile("native", name);
		temp.deleteOnExit();
		try (InputStream in = NativeUtils.class.getResourceAsStream(path)) {
			if (in == null) {
				throw new FileNotFoundException(path);
			}
			Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		System.load(temp.getAbsolutePath());
	}
}
