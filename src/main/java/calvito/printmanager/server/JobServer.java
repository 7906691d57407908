package calvito.printmanager.server;

import de.calvito.printmanager.server.license.License;

import calvito.printmanager.server.config.ServerConfig;
import calvito.printmanager.server.heartbeat.Heartbeat;
import calvito.printmanager.server.heartbeat.HeartbeatListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.transform.TransformerFactory;

import org.apache.log4j.Logger;

/**
 * The {@link JobServer} checks the contents of the polling directory and starts
 * a {@link RenderJob} for each job file that is found. During render
 * processing the {@link JobServer} can get new poll job definitions. 
 */
public class JobServer extends Thread implements HeartbeatListener
{
	static String systemKey = "SYTEM";
	static String queueKey = "QUEUE";
	static String styleKey = "STYLE";
	static String fileKey = "FILE";
	static String userKey = "USER";
	static String passwordKey = "PASSWORD";
	static String pollingKey = "POLLING";
	static String storiesKey = "STORIES";

	TransletManager transletManager;
	ServerConfig config;
	TransformerFactory transformerFactory;
	boolean stopped = false;
	DirectoryPoller directoryPoller = null;
	Logger logger;
	boolean deleteTempFiles = true;
	boolean precompile = true;
	boolean xmlOutput = false;
	String foOutputFile = null;
	boolean verbose = false;
	ThreadGroup threadGroup;
	List<INewsJob> jobs = new ArrayList<INewsJob>();
	List<Heartbeat> heartbeats = new ArrayList<Heartbeat>();
	
	/**
	 * Create a new {@link JobServer}.
	 * @param conf
	 * @param precompile
	 */
	public JobServer(ServerConfig conf, boolean precompile)
	{
		logger = Logger.getLogger(JobServer.class.getName());
		this.config = conf;
		this.precompile = precompile;
		init();
	}
	
	/**
	 * Start the {@link JobServer}.
	 * @param args &lt;config.properties&gt; [-noprecompile] [-xml] [-fo &lt;file&gt;] [-keeptemp]
	 */
	public static void main(String[] args) throws IOException
	{
		if(args.length == 0)
		{
			System.out.println("Usage: JobServer <config.properties> [-noprecompile] [-xml] [-fo <file>] [-keeptemp]");
			System.exit(1);
		}
		List<String> options = Arrays.asList(args);
		JobServer server = new JobServer(new ServerConfig(args[0]), !options.contains("-noprecompile"));
		server.setXmlOutput(options.contains("-xml"));
		int fo = options.indexOf("-fo");
		if(fo != -1 && fo + 1 < args.length) server.setFoOutputFile(args[fo + 1]);
		server.setDeleteTempFiles(!options.contains("-keeptemp"));
		server.start();
	}
	
	/**
	 * Initialize the {@link JobServer}
	 */
	private void init()
	{		
		if(this.precompile) {
			// precompile: use the XSLT compiler
			String key = "javax.xml.transform.TransformerFactory";
			String value = "org.apache.xalan.xsltc.trax.TransformerFactoryImpl";
			Properties props = System.getProperties();
			props.put(key, value);
			System.setProperties(props);
		}
		
		transformerFactory = TransformerFactory.newInstance();
		
		transletManager = new TransletManager(config.getXslDirectory(),
											(precompile ? config.getPrecompiledDirectory() : null), 
											transformerFactory,
											0);
		
		if(config.getPollingDirectory() != null)
		{
			try {
				directoryPoller = new DirectoryPoller(new File(config.getPollingDirectory()));
				directoryPoller.setExcludePatterns(new String[] {".*heartbeat"});
			} catch (IOException ex) {
				ex.printStackTrace();
				System.exit(1);
			}
		}
		else {
			System.out.println("No polling Directory specified.");
			System.exit(1);
		}
		
		threadGroup = new ThreadGroup("ServerThreadGroup"); 
	}
	
	/**
	 * Poll the input directory and start a new render job for each job file that exists.
	 */
	@Override
	public void run()
	{	
		while(!stopped) {
			File sourceFile = directoryPoller.nextFile();
			if(sourceFile == null) {
				// no file found. Keep going... 
			}
			else
			{	
				// Check the license.
				if(!License.isValid()){
					System.out.println(License.expirationString());
					logger.fatal(License.expirationString());
					continue;
				}
				processJobFile(sourceFile);
			}
			
			// wait a moment before checking the dir again
			try { synchronized(this){ wait(100); } } catch(InterruptedException ie) {
				logger.error("The server thread was interrupted.", ie);
			}
		}
	}
	
	/**
	 * Read a job file and start the job that it defines.
	 * @param sourceFile the job file
	 */
	protected void processJobFile(File sourceFile)
	{
		// read queue and style name from the *.job file
		Hashtable<String, String> params = readJobFile(sourceFile);
		
		// New jobs are either poll jobs (INewsJob) or a SkipJob
		RenderJob job = null;
	
		if(params.get(pollingKey) != null && params.get(pollingKey).trim().toUpperCase().equals("STOP"))
		{
			stopJobById(params.get(fileKey));
			sourceFile.delete();
		}
		else if(params.get(pollingKey) != null && (params.get(pollingKey).length() != 0))					
		{
			INewsJob pj = new INewsJob();
			
			// Create the .poll.txt filename (pollFile)
			File pollFile = new File(config.getWorkingDirectory() + System.getProperty("file.separator")
					+ params.get(fileKey) + ".poll.txt");

			// set the start date in the poll file if it has no last date yet,
			// else leave it
			PollFile pollFileHandler = new PollFile(pollFile);
			if(pollFileHandler.getLastDate() == -1)
			{
				pollFileHandler.setLastDate(System.currentTimeMillis());
			}
			
			// set the default handler
			pj.setPollFileHandler(pollFileHandler);
			job = pj;
			job.setFileID(params.get(fileKey));
			
			startJob(pj);
		}
		else
		{
			job = new SkipJob();
			sourceFile.delete();
		}
		
		if(job != null)
		{
			job.setOutputDirectory(config.getOutputDirectory());
			job.setFileID(params.get(fileKey));
			job.setSystem(params.get(systemKey));
			job.setUser(params.get(userKey));
			job.setPassword(params.get(passwordKey));
			job.setQueue(params.get(queueKey));
			job.setStories(parseStories(params.get(storiesKey)));
			job.setWorkingDirectory(config.getWorkingDirectory());
			job.setStyle(params.get(styleKey));
			job.setTransletManager(transletManager);
			job.setTransformerFactory(transformerFactory);
			job.setXmlOutput(xmlOutput);
			job.setFoOutputFile(foOutputFile);
			job.setDeleteTempFiles(deleteTempFiles);
			job.setSourceFile(sourceFile);
			
			// Start the thread
			Thread t = new Thread(threadGroup, job, sourceFile.getName());
			t.start();
		}
	}
	
	/**
	 * Register a poll job and start its heartbeat.
	 */
	protected void startJob(INewsJob job)
	{
		jobs.add(job);
		Heartbeat hb = new Heartbeat(config.getPollingDirectory(), config.getOutputDirectory(), job.getFileID());
		heartbeats.add(hb);
		hb.addListener(this);
		hb.setDaemon(true);
		hb.start();
	}
	
	/**
	 * Stop a poll job, delete its source file and stop its heartbeat.
	 */
	protected void stopJob(INewsJob job)
	{
		job.stop();
		File f = job.getSourceFile();
		f.delete();
		jobs.remove(job);
		Heartbeat[] hb = heartbeats.toArray(new Heartbeat[0]);
		for(int i = 0; i < hb.length; i++)
		{
			if(hb[i].getFileID().equals(job.getFileID())) {
				hb[i].shutdown();
				heartbeats.remove(hb[i]);
			}
		}
	}
	
	/**
	 * Stop processing job that are polling. 
	 * @param id
	 */
	protected void stopJobById(String id)
	{
		INewsJob[] pj = new INewsJob[jobs.size()];
		jobs.toArray(pj);
		for(int i = 0; i < pj.length; i++)
		{
			if(pj[i].getFileID().equals(id)) {
				stopJob(pj[i]);
				break;
			}
		}
	}
	
	/**
	 * Read the job file. 
	 * @param file The job file that was found in the polling directory and
	 * 				that defines the next job.
	 * @return the hashtable with job parameters.
	 */
	private static Hashtable<String, String> readJobFile(File file)
	{
		Hashtable<String, String> props = new Hashtable<String, String>();  
		
		try {
			// read queue and style name from the *.job file			
			FileReader fileReader = new FileReader(file);
			BufferedReader reader = new BufferedReader(fileReader);
			String read;
			int index = 0;  
			while ((read = reader.readLine()) != null)
			{
				switch(index)
				{
					case 0: props.put(fileKey, read); break;
					case 1: props.put(queueKey, read); break;
					case 2: props.put(styleKey, read); break;
					case 3: props.put(systemKey, read); break;
					case 4: props.put(userKey, read); break;
					case 5: props.put(passwordKey, read); break;
					case 6: props.put(pollingKey, read); break;
					default: {
						if(read != null && (read.trim().length() > 0))
						{
							String stories = props.get(storiesKey);
							if(stories == null) props.put(storiesKey, read); 
							else props.put(storiesKey, stories + "\n" + read);
						}
					}
				}
				index++;
			}
			reader.close();
			fileReader.close();	
			return props;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return props;
	}	
	
	/** 
	 * Retrieves stories from props. 
	 * Every story ID is written in a separate line.
	 */
	public List<String> parseStories(String stories) {
		if(stories != null)
		{
			// separate the story IDs line by line
			StringTokenizer st = new StringTokenizer(stories, "\n");
			List<String> selectedStoriesList = new ArrayList<String>();
			
			while(st.hasMoreElements())
				selectedStoriesList.add(st.nextToken().trim());
			
			return selectedStoriesList;
		}
		return null;			
	}
	
	/**
	 * Stop the JobServer.
	 */
	public void stopServer()
	{
		stopped = true;
	}

	/**
	 * The the 'deleteTempFiles' property.
	 * @return boolean deleteTempFiles
	 */
	public boolean isDeleteTempFiles() {
		return deleteTempFiles;
	}

	/**
	 * Set the 'deleteTempFiles' property.
	 * Set to true if temp files should be deleted.
	 * @param boolean deleteTempFiles
	 */
	public void setDeleteTempFiles(boolean deleteTempFiles) {
		this.deleteTempFiles = deleteTempFiles;
	}

	/**
	 * Get the 'xmlOutput' property.
	 */
	public boolean isXmlOutput() {
		return xmlOutput;
	}

	/**
	 * Set the 'xmlOutput' property.
	 * Should xml output be written
	 */
	public void setXmlOutput(boolean xmlOutput) {
		this.xmlOutput = xmlOutput;
	}

	/**
	 * Get the 'foOutput' property.
	 * @return String foOutputFile
	 */
	public String getFoOutputFile() {
		return foOutputFile;
	}

	/**
	 * set the 'foOutput' property.
	 * Output the FO (Formatting Object) file
	 * @param String outputFile
	 */
	public void setFoOutputFile(String foOutputFile) {
		this.foOutputFile = foOutputFile;
	}
	
	/**
	 * This class is used as a FilenameFilter. 
	 */
	class PrefixFilter implements FilenameFilter
	{
		String prefix;
		public PrefixFilter(String prefix)
		{
			this.prefix = prefix;
		}
		
		@Override
		public boolean accept(File dir, String name) {
			if(name.startsWith(prefix))
				return true;
			return false;
		}
	}

	/**
	 * This event is invoked, if a heartbeat was broken. 
	 */
	@Override
	public void onHeartbeatBroken(Heartbeat hb) 
	{
		String id = hb.getFileID();
		logger.warn("Stop poll job due to broken heartbeat for " + id);
		stopJobById(id);
		
		File output = new File(config.getOutputDirectory());
		if(!output.isDirectory()) {
			logger.warn("Could not clean output directory. No directory " +
					output.getName());
			return;
		}
		
		int pos = id.indexOf(".");
		String prefix = id;
		if(pos != -1) {
			prefix = id.substring(0, pos);
		}
		File[] contents = output.listFiles(new PrefixFilter(prefix));
		for(File file : contents)
		{
			file.delete();
		}
	}
}
