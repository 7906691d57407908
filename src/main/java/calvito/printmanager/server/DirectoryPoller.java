package calvito.printmanager.server;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * The {@link DirectoryPoller} returns the files of a directory, oldest first,
 * each file once for as long as it stays in the directory.
 */
public class DirectoryPoller
{
	File directory;
	String[] excludePatterns = new String[0];
	Set<String> returned = new HashSet<String>();

	/**
	 * Create a new {@link DirectoryPoller}.
	 * @param directory the directory to poll
	 * @throws IOException when it is not a directory
	 */
	public DirectoryPoller(File directory) throws IOException
	{
		if(!directory.isDirectory())
			throw new IOException("Not a directory: " + directory);
		this.directory = directory;
	}

	/**
	 * Set the regular expressions of the file names that are never returned.
	 */
	public void setExcludePatterns(String[] excludePatterns)
	{
		this.excludePatterns = excludePatterns;
	}

	/**
	 * Get the oldest file that was not returned before.
	 * Files that are gone from the directory are forgotten.
	 * @return the file, or null
	 */
	public File nextFile()
	{
		File[] files = directory.listFiles();
		if(files == null) return null;
		Set<String> present = new HashSet<String>();
		File next = null;
		for(File file : files)
		{
			if(!file.isFile() || isExcluded(file.getName())) continue;
			present.add(file.getName());
			if(!returned.contains(file.getName())
					&& (next == null || file.lastModified() < next.lastModified()))
				next = file;
		}
		returned.retainAll(present);
		if(next != null) returned.add(next.getName());
		return next;
	}

	boolean isExcluded(String name)
	{
		for(String pattern : excludePatterns)
		{
			if(name.matches(pattern)) return true;
		}
		return false;
	}
}
