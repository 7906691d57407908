package de.calvito.inews;

import de.calvito.inews.action.EventActionServer;
import de.calvito.inews.queue.IQueue;
import de.calvito.inews.queue.QueueIOException;

/**
 * Stand-in for the iNEWS client library: an iNEWS system with its queues.
 */
public interface IINewsSystem
{
	/**
	 * Get a queue of this system.
	 * @param queue the queue name, e.g. SHOW.RUNDOWN
	 * @return the queue
	 */
	IQueue getQueue(String queue) throws INewsStateException, QueueIOException;

	/**
	 * Register an action server that is told of the queue's added and updated stories.
	 * @param server the action server
	 * @param queue the queue name
	 * @param timeoutMs the time between two looks at the queue
	 */
	void addActionServer(EventActionServer server, String queue, int timeoutMs)
		throws INewsStateException, QueueIOException;

	/**
	 * Unregister an action server.
	 * @param server the action server
	 */
	void removeActionServer(EventActionServer server);
}
