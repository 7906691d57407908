package calvito.printmanager.server;

import de.calvito.inews.IINewsSystem;
import de.calvito.inews.INewsBuilder;
import de.calvito.inews.INewsStateException;
import de.calvito.inews.action.EventActionServer;
import de.calvito.inews.ftp.StoryFile;
import de.calvito.inews.queue.IQueue;
import de.calvito.inews.queue.QueueChangedEvent;
import de.calvito.inews.queue.QueueIOException;
import de.calvito.inews.story.IStory;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The INewsJob processes given INews Stories and creates an output file.
 * The INewsJob registers itself as action server at the INews system.
 * If a queue event is sent by INews, the changed stories are stored in an internal buffer.
 * This buffer is read at the job-run-thread. If it finds a story not equal
 * to the {@link INewsJob#STOP_MARKER}, it checks the poll status of the story
 * with the poll file handler and renders the story if necessary.
 */
public class INewsJob extends RenderJob
	implements EventActionServer, Runnable
{
	static final int TIMEOUT_MS = 5000;
	
	/**
	 * Default separator between filenames.
	 */
	public static final String SEPARATOR = "_";
	
	BlockingQueue<StoryFile> storyQueue = new LinkedBlockingQueue<StoryFile>();
	IINewsSystem iNewsSystem;
	PollFile pollFileHandler;
	
	/**
	 * Marker for the stop a thread
	 */
	protected static final StoryFile STOP_MARKER = new StoryFile();
	boolean finished = false;
	
	public INewsJob()
	{		
	}
	
	/**
	 * Registers this job as action server for the INews queue.
	 * Every added or updated story of the queue is taken from the internal
	 * buffer and rendered with {@link RenderJob#renderStories(IStory[], File, File)}.
	 */
	@Override
	public void run() 
	{
		String outputFileName = outputDirectory + "/" + getFileID();
		File outputFile = new File(outputFileName);
		File lockFile = new File(outputFileName + ".lck");
				
		// lock the output file
		createLockFile(lockFile);	
		
		// Get the INews system object with the help of the iNewsBuilder 
		iNewsSystem = INewsBuilder.getInstance().getINewsSystem(system);

		if(iNewsSystem == null)
		{
			reportError("This iNEWS system does not exist: " + system, 
					null, outputFile, lockFile);
			return;
		}
		logger.debug("Establish connection to " + system + ", " + user);
		
		// INews actions should be received by this action server.
		// The queueChanged method is notified, if a queue event is received.
		try {
			iNewsSystem.addActionServer(this, queue, TIMEOUT_MS);
		} catch (INewsStateException e) {
			iNewsSystem.removeActionServer(this);
			reportError(e.getMessage(), e, outputFile, lockFile);
			return;
		} catch (QueueIOException e) {
			iNewsSystem.removeActionServer(this);
			reportError(e.getMessage(), e, outputFile, lockFile);
			return;
		}
		
		if(outputFile.exists())
			outputFile.delete();	

		if(lockFile.exists()) lockFile.delete();
		
		IQueue iNewsQueue = null;
		int counter = 0;
		try{
			iNewsQueue = iNewsSystem.getQueue(queue);
		} catch (INewsStateException e) {
			reportError(e.getMessage(), e, outputFile, lockFile);
			return;
		} catch (QueueIOException e) {
			reportError(e.getMessage(), e, outputFile, lockFile);
			return;
		}
		
		while(true)
		{
			// stopped
			if(finished) break;

			StoryFile sf = null;
			IStory s = null;
			try {
				sf = storyQueue.take();
				if(sf == STOP_MARKER)
				{
					pollFileHandler.close();
					continue;
				}
			} catch (InterruptedException e) {
				// nothing to do.
				logger.warn(e.getMessage(), e);
			}

			if(sf == null)
			{
				// no story in queue 
			}
			else
			{
				if(pollFileHandler.needsUpdate(sf))
				{
					// allow multiple stories from one source file.
					String suffix = SEPARATOR + Integer.toString(counter++);
					int dot = outputFileName.lastIndexOf(".");
					String fileName;
					if(dot != -1)
					{
						fileName = outputFileName.substring(0, dot) 
									+ suffix 
									+ outputFileName.substring(dot , outputFileName.length());
					}
					else
					{
						fileName = outputFileName+ suffix;
					}
					outputFile = new File(fileName);
					lockFile = new File(outputFileName + suffix + ".lck");
					try {
						s = iNewsQueue.getStory(sf);
					} catch (QueueIOException e) {
						reportError(e.getMessage(), e, outputFile, lockFile);
					}
					if(s != null) {
						renderStories(new IStory[] {s}, outputFile, lockFile);
					}
					
					pollFileHandler.markUpdated(sf);
				}
			}
		}
		// a stop that came before the registration above did not remove it
		iNewsSystem.removeActionServer(this);
	}
	
	/**
	 * Stop the job processing.
	 */
	public void stop()
	{
		finished = true;
		if(iNewsSystem != null) iNewsSystem.removeActionServer(this);
		storyQueue.add(STOP_MARKER);
	}
	
	@Override
	public void exceptionChanged(QueueIOException e) {
	}

	/**
	 * Add new or updated stories to the render queue.
	 */
	@Override
	public void queueChanged(QueueChangedEvent e) {
		ArrayList<StoryFile> s = e.getAddedStories();
		for(StoryFile sf : s)
			storyQueue.add(sf);
		s = e.getUpdatedStories();
		for(StoryFile sf : s)
			storyQueue.add(sf);
	}

	/**
	 * Get the poll file handler used by this {@link INewsJob}
	 * @return the pollFileHandler
	 */
	public PollFile getPollFileHandler() {
		return pollFileHandler;
	}

	/**
	 * Set the poll file handler.
	 * @param pollFileHandler the pollFileHandler to set
	 */
	public void setPollFileHandler(PollFile pollFileHandler) {
		this.pollFileHandler = pollFileHandler;
	}
}
