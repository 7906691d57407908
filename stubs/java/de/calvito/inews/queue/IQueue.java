package de.calvito.inews.queue;

import de.calvito.inews.ftp.StoryFile;
import de.calvito.inews.story.IStory;

import java.util.ArrayList;

/**
 * Stand-in for the iNEWS client library: a queue of stories.
 */
public interface IQueue
{
	/**
	 * @return the entries of the queue's stories in queue order
	 */
	ArrayList<StoryFile> getStoryFiles() throws QueueIOException;

	/**
	 * @param sf the entry of a story
	 * @return the story
	 */
	IStory getStory(StoryFile sf) throws QueueIOException;
}
