package de.calvito.inews.queue;

import de.calvito.inews.ftp.StoryFile;

import java.util.ArrayList;

/**
 * Stand-in for the iNEWS client library: the stories added to and updated in a queue.
 */
public class QueueChangedEvent
{
	ArrayList<StoryFile> added;
	ArrayList<StoryFile> updated;

	/**
	 * @param added the added stories
	 * @param updated the updated stories
	 */
	public QueueChangedEvent(ArrayList<StoryFile> added, ArrayList<StoryFile> updated)
	{
		this.added = added;
		this.updated = updated;
	}

	/**
	 * @return the added stories
	 */
	public ArrayList<StoryFile> getAddedStories()
	{
		return added;
	}

	/**
	 * @return the updated stories
	 */
	public ArrayList<StoryFile> getUpdatedStories()
	{
		return updated;
	}
}
