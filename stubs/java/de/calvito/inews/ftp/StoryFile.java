package de.calvito.inews.ftp;

/**
 * Stand-in for the iNEWS client library: the entry of a story in its queue.
 */
public class StoryFile
{
	String storyID;
	long modificationTime;

	/**
	 * Create an empty entry.
	 */
	public StoryFile()
	{
	}

	/**
	 * @param storyID the story's ID
	 * @param modificationTime the time of the story's last change in ms
	 */
	public StoryFile(String storyID, long modificationTime)
	{
		this.storyID = storyID;
		this.modificationTime = modificationTime;
	}

	/**
	 * @return the story's ID
	 */
	public String getStoryID()
	{
		return storyID;
	}

	/**
	 * @return the time of the story's last change in ms
	 */
	public long getModificationTime()
	{
		return modificationTime;
	}
}
