package de.calvito.inews.action;

import de.calvito.inews.queue.QueueChangedEvent;
import de.calvito.inews.queue.QueueIOException;

/**
 * Stand-in for the iNEWS client library: is told of the changes of a queue.
 */
public interface EventActionServer
{
	/**
	 * Stories were added to or updated in the queue.
	 */
	void queueChanged(QueueChangedEvent e);

	/**
	 * The queue could not be read.
	 */
	void exceptionChanged(QueueIOException e);
}
