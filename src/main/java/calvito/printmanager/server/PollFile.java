package calvito.printmanager.server;

import de.calvito.inews.ftp.StoryFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The {@link PollFile} keeps the state of a poll job across restarts:
 * the last date and the modification time of each rendered story.
 */
public class PollFile
{
	static final String LAST_DATE = "lastDate";
	static final String STORY = "story.";

	File file;
	Properties properties = new Properties();
	Logger logger = Logger.getLogger(PollFile.class.getName());

	/**
	 * Create a new {@link PollFile} and read the file if it exists.
	 * @param pollFile the file
	 */
	public PollFile(File pollFile)
	{
		file = pollFile;
		if(file.exists())
		{
			try(FileInputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException ex) {
				logger.error("Could not read the poll file " + file, ex);
			}
		}
	}

	/**
	 * @return the last date in ms, -1 while there is none
	 */
	public long getLastDate()
	{
		return Long.parseLong(properties.getProperty(LAST_DATE, "-1"));
	}

	/**
	 * Set and save the last date.
	 * @param lastDate the date in ms
	 */
	public void setLastDate(long lastDate)
	{
		properties.setProperty(LAST_DATE, Long.toString(lastDate));
		save();
	}

	/**
	 * Check if a story must be rendered: it was modified after the time
	 * recorded for it or, if there is none, after the last date.
	 */
	public boolean needsUpdate(StoryFile sf)
	{
		String recorded = properties.getProperty(STORY + sf.getStoryID());
		long since = (recorded == null) ? getLastDate() : Long.parseLong(recorded);
		return sf.getModificationTime() > since;
	}

	/**
	 * Record the story's modification time and save.
	 */
	public void markUpdated(StoryFile sf)
	{
		properties.setProperty(STORY + sf.getStoryID(), Long.toString(sf.getModificationTime()));
		save();
	}

	/**
	 * Save the poll file.
	 */
	public void close()
	{
		save();
	}

	synchronized void save()
	{
		try(FileOutputStream out = new FileOutputStream(file)) {
			properties.store(out, "poll file");
		} catch (IOException ex) {
			logger.error("Could not write the poll file " + file, ex);
		}
	}
}
