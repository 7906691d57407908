package de.calvito.inews.queue;

/**
 * Stand-in for the iNEWS client library: a queue or story could not be read.
 */
public class QueueIOException extends Exception
{
	/**
	 * @param message the message
	 */
	public QueueIOException(String message)
	{
		super(message);
	}
}
