package de.calvito.inews.queue;

import de.calvito.inews.ftp.StoryFile;
import de.calvito.inews.story.IStory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for the iNEWS client library: a queue that is a folder holding
 * one file per story, named by the story's ID, in file name order.
 */
public class FolderQueue implements IQueue
{
	File folder;

	/**
	 * @param folder the queue folder
	 */
	public FolderQueue(File folder)
	{
		this.folder = folder;
	}

	@Override
	public ArrayList<StoryFile> getStoryFiles() throws QueueIOException
	{
		File[] files = folder.listFiles();
		if(files == null)
			throw new QueueIOException("Can not read the queue " + folder.getName());
		Arrays.sort(files);
		ArrayList<StoryFile> result = new ArrayList<StoryFile>();
		for(File file : files)
		{
			if(file.isFile()) result.add(new StoryFile(file.getName(), file.lastModified()));
		}
		return result;
	}

	@Override
	public IStory getStory(StoryFile sf) throws QueueIOException
	{
		try {
			String xml = new String(Files.readAllBytes(new File(folder, sf.getStoryID()).toPath()),
					StandardCharsets.UTF_8);
			return () -> xml;
		} catch (IOException e) {
			throw new QueueIOException("Can not read the story " + sf.getStoryID());
		}
	}
}
