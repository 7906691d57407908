package de.calvito.printmanager.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers.
 */
public class FileUtil
{
	/**
	 * Copy a file. An existing target file is replaced.
	 * @param from the source file
	 * @param to the target file
	 * @throws IOException
	 */
	public static void copy(File from, File to) throws IOException
	{
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
