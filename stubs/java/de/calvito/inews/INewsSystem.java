package de.calvito.inews;

import de.calvito.inews.action.EventActionServer;
import de.calvito.inews.ftp.StoryFile;
import de.calvito.inews.queue.FolderQueue;
import de.calvito.inews.queue.IQueue;
import de.calvito.inews.queue.QueueChangedEvent;
import de.calvito.inews.queue.QueueIOException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the iNEWS client library: an iNEWS system that is a folder
 * holding one folder per queue. Each action server gets a daemon thread
 * that looks at its queue folder for added and updated story files.
 */
public class INewsSystem implements IINewsSystem
{
	File folder;
	Map<EventActionServer, Thread> watchers = new HashMap<EventActionServer, Thread>();

	/**
	 * Create the system of a folder.
	 * @param folder the system folder
	 */
	public INewsSystem(File folder)
	{
		this.folder = folder;
	}

	@Override
	public IQueue getQueue(String queue) throws INewsStateException, QueueIOException
	{
		File dir = new File(folder, queue);
		if(!dir.isDirectory())
			throw new QueueIOException("This queue does not exist: " + queue);
		return new FolderQueue(dir);
	}

	@Override
	public synchronized void addActionServer(EventActionServer server, String queue, int timeoutMs)
		throws INewsStateException, QueueIOException
	{
		if(watchers.containsKey(server))
			throw new INewsStateException("The action server is already registered.");
		IQueue q = getQueue(queue);
		Thread watcher = new Thread(() -> watch(server, q, timeoutMs), "iNEWS " + queue);
		watcher.setDaemon(true);
		watchers.put(server, watcher);
		watcher.start();
	}

	@Override
	public synchronized void removeActionServer(EventActionServer server)
	{
		Thread watcher = watchers.remove(server);
		if(watcher != null) watcher.interrupt();
	}

	/**
	 * Look at the queue every timeoutMs and report what was added or updated.
	 */
	void watch(EventActionServer server, IQueue queue, int timeoutMs)
	{
		Map<String, Long> known = new HashMap<String, Long>();
		while(!Thread.currentThread().isInterrupted())
		{
			ArrayList<StoryFile> added = new ArrayList<StoryFile>();
			ArrayList<StoryFile> updated = new ArrayList<StoryFile>();
			Map<String, Long> now = new HashMap<String, Long>();
			try {
				for(StoryFile sf : queue.getStoryFiles())
				{
					Long before = known.get(sf.getStoryID());
					if(before == null) added.add(sf);
					else if(sf.getModificationTime() > before) updated.add(sf);
					now.put(sf.getStoryID(), sf.getModificationTime());
				}
			} catch (QueueIOException e) {
				server.exceptionChanged(e);
				return;
			}
			known = now;
			if(!added.isEmpty() || !updated.isEmpty())
				server.queueChanged(new QueueChangedEvent(added, updated));
			try {
				Thread.sleep(timeoutMs);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
