package calvito.printmanager.server;

import de.calvito.inews.IINewsSystem;
import de.calvito.inews.INewsBuilder;
import de.calvito.inews.INewsStateException;
import de.calvito.inews.ftp.StoryFile;
import de.calvito.inews.queue.IQueue;
import de.calvito.inews.queue.QueueIOException;
import de.calvito.inews.story.IStory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The {@link SkipJob} renders the chosen stories of a queue once into one
 * output file. All stories of the queue are chosen when the job names none.
 */
public class SkipJob extends RenderJob
{
	/**
	 * Read the stories from the iNEWS queue and render them.
	 */
	@Override
	public void run()
	{
		String outputFileName = outputDirectory + "/" + getFileID();
		File outputFile = new File(outputFileName);
		File lockFile = new File(outputFileName + ".lck");

		IINewsSystem iNewsSystem = INewsBuilder.getInstance().getINewsSystem(system);
		if(iNewsSystem == null)
		{
			reportError("This iNEWS system does not exist: " + system,
					null, outputFile, lockFile);
			return;
		}
		try {
			IQueue iNewsQueue = iNewsSystem.getQueue(queue);
			List<IStory> selected = new ArrayList<IStory>();
			for(StoryFile sf : iNewsQueue.getStoryFiles())
			{
				if(stories == null || stories.contains(sf.getStoryID()))
					selected.add(iNewsQueue.getStory(sf));
			}
			renderStories(selected.toArray(new IStory[0]), outputFile, lockFile);
		} catch (INewsStateException e) {
			reportError(e.getMessage(), e, outputFile, lockFile);
		} catch (QueueIOException e) {
			reportError(e.getMessage(), e, outputFile, lockFile);
		}
	}
}
