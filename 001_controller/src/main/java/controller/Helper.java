package controller;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Helper {

	/**
	 * The file's bytes, or null when it can't be read.
	 */
	public static byte[] read(String path)
	{
		try {
			return Files.readAllBytes(Paths.get(path));
		} catch (IOException | RuntimeException ex) {
			return null;
		}
	}
}
