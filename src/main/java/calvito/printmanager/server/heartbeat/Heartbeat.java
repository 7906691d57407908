package calvito.printmanager.server.heartbeat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The {@link Heartbeat} of a poll job. About once a second it writes the
 * server's heartbeat file {@code <outputDirectory>/<fileID>.heartbeat} and
 * looks at the client's one, {@code <pollingDirectory>/<fileID>.heartbeat}.
 * When the client's file was not modified for {@link #TIMEOUT_MS} (while it
 * is missing, counted from the start), the heartbeat is broken: the
 * listeners are told and the thread ends.
 */
public class Heartbeat extends Thread
{
	static final long TIMEOUT_MS = 10000;

	String fileID;
	File clientFile;
	File serverFile;
	List<HeartbeatListener> listeners = new ArrayList<HeartbeatListener>();
	volatile boolean stopped = false;
	Logger logger = Logger.getLogger(Heartbeat.class.getName());

	/**
	 * Create a new {@link Heartbeat}.
	 * @param pollingDirectory the directory of the client's heartbeat file
	 * @param outputDirectory the directory of the server's heartbeat file
	 * @param fileID the FILE of the poll job
	 */
	public Heartbeat(String pollingDirectory, String outputDirectory, String fileID)
	{
		super("Heartbeat " + fileID);
		this.fileID = fileID;
		clientFile = new File(pollingDirectory, fileID + ".heartbeat");
		serverFile = new File(outputDirectory, fileID + ".heartbeat");
	}

	/**
	 * Add a listener that is told when the heartbeat is broken.
	 */
	public void addListener(HeartbeatListener listener)
	{
		listeners.add(listener);
	}

	/**
	 * @return the FILE of the poll job
	 */
	public String getFileID()
	{
		return fileID;
	}

	/**
	 * End the heartbeat without telling the listeners.
	 */
	public void shutdown()
	{
		stopped = true;
		interrupt();
	}

	@Override
	public void run()
	{
		long start = System.currentTimeMillis();
		while(!stopped)
		{
			try {
				Files.write(serverFile.toPath(), Long.toString(System.currentTimeMillis()).getBytes());
			} catch (IOException ex) {
				logger.warn("Could not write the heartbeat file " + serverFile, ex);
			}
			long last = clientFile.exists() ? clientFile.lastModified() : start;
			if(System.currentTimeMillis() - last > TIMEOUT_MS)
			{
				for(HeartbeatListener listener : listeners)
					listener.onHeartbeatBroken(this);
				return;
			}
			try {
				sleep(1000);
			} catch (InterruptedException ex) {
				return;
			}
		}
	}
}
