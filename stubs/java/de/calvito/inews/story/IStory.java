package de.calvito.inews.story;

/**
 * Stand-in for the iNEWS client library: a story.
 */
public interface IStory
{
	/**
	 * @return the story's NSML element
	 */
	String getXML();
}
