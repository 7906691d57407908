package calvito.printmanager.server;

import de.calvito.inews.story.IStory;
import de.calvito.printmanager.util.FileUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerFactory;

import org.apache.log4j.Logger;

/**
 * The {@link RenderJob} processes INews stories and creates an output 
 * file.
 */
public abstract class RenderJob implements Runnable 
{
	// Properties of INews server
	String system;
	String queue;
	String user;
	String password;
	
	/**
	 * The style file is one of:
	 * 1. a XSLT template
	 * 2. the name of a precompiled XSLT template
	 * 3. a full path name to a XSLT file.
	 */
	String style;
	boolean poll = false;
	List<String> stories;
	String fileID;
	String outputDirectory;
	Logger logger;
	String workingDirectory;
	TransletManager transletManager;
	TransformerFactory transformerFactory;
	boolean xmlOutput = false;
	String foOutputFile;
	boolean deleteTempFiles = true;
	File sourceFile;
	
	/**
	 * Create a new {@link RenderJob}
	 */
	public RenderJob()
	{
		logger = Logger.getLogger(RenderJob.class.getName());
	}
	
	/**
	 * Create a new {@link TransformThread}, start it and wait until it finishes.
	 */
	protected void renderStories(IStory[] stories, File outputFile, File lockFile)
	{	
		// This is the temporary name of the NSML file 
		File data = new File(workingDirectory + "/temp_" + fileID);
		try {
			writeStories(stories, data);
		} catch (FileNotFoundException ex) {
			reportError(ex.getMessage(), ex, outputFile, lockFile);
			return;
		} catch (IOException ex) {
			reportError(ex.getMessage(), ex, outputFile, lockFile);
			return;
		}
		
		if(!data.exists())
		{
			reportError("No data file. Cancel rendering of " + fileID, null, 
					outputFile, lockFile);
			return;
		}
		FileInputStream inputStream;
		try
		{
			inputStream = new FileInputStream(data);
		}catch (FileNotFoundException ex) {
			reportError("Can not read the temporary file '" + data + "'.", ex, 
					outputFile, lockFile);
			return;
		}

		// The stylesheet is retrieved with the translet manager
		Templates translet;
		try {
			translet = transletManager.getTemplates(style);
		} catch (Exception ex) {
			try { inputStream.close(); } catch(IOException e) { logger.warn("Couldn't close input stream.", e); }
			reportError("Could not retrieve stylesheet.", ex, 
					outputFile, lockFile);
			return;
		}
		if(translet == null)
		{
			try { inputStream.close(); } catch(IOException e) { logger.warn("Couldn't close input stream.", e); }
			reportError("Could not retrieve stylesheet.", null, 
					outputFile, lockFile);
			return;
		}
		
		logger.debug("Transformation von " + outputFile.getName());
		TransformThread trafo = 
				new TransformThread(inputStream, translet, 
						outputFile, transformerFactory, workingDirectory, lockFile);
		
		// If the xmlOutput flag is set, a XML file with the output file name
		// and the extension .xml is created and the input data are written.
		if(xmlOutput)
		{
			File xmlOutputFile = new File(outputFile.toString() + ".xml");
			try{
			FileUtil.copy(data, xmlOutputFile);
			}catch(IOException ex)
			{
				logger.error("Could not create xml output file: " + 
						xmlOutputFile.toString());
			}
		}

		// If the FO output file is set, the FO document is saved to a file
		// with the given name.
		if(getFoOutputFile() != null)
			{
				trafo.setFoOutputFile(getFoOutputFile());
			}
		
		// start transformation process and wait until it finishes
		trafo.start();
		try {
			trafo.join();
		} catch (InterruptedException ex) {
			logger.error("Interrupted.", ex);
		}
		
		if(inputStream != null) {
			try {
				inputStream.close();
			}catch(IOException ex)
			{
				logger.warn("Couldn't close intput stream.", ex);
			}
		}
		
		deleteTempFile();
	}
	
	/**
	 * Delete the temporary NSML file.
	 * The file is only deleted, if the {@code deleteTempFiles} flag is set.
	 */
	protected void deleteTempFile()
	{
		if(deleteTempFiles)
		{
			File data = new File(workingDirectory + "/temp_" + fileID);
			if(data.exists()) data.delete();
		}
	}
	
	/**
	 * Error handling. Delete the temporary NSML file and write an error file.
	 * @param msg The error message
	 * @param ex The cause, may be null
	 * @param outputFile The output file
	 * @param lockFile The lock file
	 */
	protected void reportError(String msg, Exception ex,
			File outputFile, File lockFile)
	{
		logger.error(msg, ex);
		deleteTempFile();
		
		if(outputFile == null || lockFile == null) return;
		writeErrorFile(outputFile, lockFile, msg);
	}
	
	/**
	 * Write an Error file.
	 * @param outputFile The output file
	 * @param lockFile The lock file
	 * @param msg The error message
	 */
	protected void writeErrorFile(File outputFile, File lockFile, String msg)
	{
		createLockFile(lockFile); 	// lock the output file.
		
		try {
			FileWriter fw = new FileWriter(outputFile);			
			fw.write("ERROR " + msg);
			fw.close();
		} catch (IOException ioe) {
			logger.error("Error occured while printing error in output file.", ioe);
		}
		
		lockFile.delete();
	}
	
	/**
	 * Create a lock file.
	 * @param lockFile The lock file
	 */
	protected void createLockFile(File lockFile)
	{
		try{
			lockFile.createNewFile();
			FileWriter fw = new FileWriter(lockFile);
			fw.write("Lock file");
			fw.close();
			if(!lockFile.exists()) logger.error("No lock file was created.");					
		} catch (IOException ex) {
			logger.error("Could not create lock file " + lockFile.getName() + ".", ex);
		}
	}

	/**
	 * This method writes all given stories to a file.
	 * @param stories
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public void writeStories(IStory[] stories, File data) throws IOException, FileNotFoundException
	{
		FileOutputStream os = new FileOutputStream(data);
		OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
		BufferedWriter bw = new BufferedWriter(osw);

		String start = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
						"<NSMLRoot>";
		String end = "</NSMLRoot>";
		
		try {
			// write the start section
			bw.write(start);
				
			// write the XML Data of all stories
			for(IStory story : stories)
			{
				if(story != null) bw.write(story.getXML());
			}
				
			// write the end section
			bw.write(end);
		} finally {
			bw.close();
			osw.close();
			os.close();
		}
	}

	/**
	 * Get INews system property
	 * @return the system
	 */
	public String getSystem() {
		return system;
	}

	/**
	 * Set INews system.
	 * @param system the system to set
	 */
	public void setSystem(String system) {
		this.system = system;
	}

	/**
	 * Get the INews queue property
	 * @return the INews queue
	 */
	public String getQueue() {
		return queue;
	}

	/**
	 * Set the INews queue.
	 * @param queue the queue to set
	 */
	public void setQueue(String queue) {
		this.queue = queue;
	}

	/**
	 * Get the INews user.
	 * @return the user
	 */
	public String getUser() {
		return user;
	}

	/**
	 * Set the INews user
	 * @param user the user to set
	 */
	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * Get the INews password.  
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Set the INews password.
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Get the XSLT style name
	 * @return the style
	 */
	public String getStyle() {
		return style;
	}

	/**
	 * Set the XSLT style name 
	 * @param style the style to set
	 */
	public void setStyle(String style) {
		this.style = style;
	}

	/**
	 * Get the poll property: Defines if this is a poll job 
	 * @return the poll
	 */
	public boolean isPoll() {
		return poll;
	}

	/**
	 * Set the poll property.
	 * @param poll the poll to set
	 */
	public void setPoll(boolean poll) {
		this.poll = poll;
	}

	/**
	 * Get the List of stories to render.
	 * @return the stories
	 */
	public List<String> getStories() {
		return stories;
	}

	/**
	 * Set the List of stories to render.
	 * @param stories the stories to set
	 */
	public void setStories(List<String> stories) {
		this.stories = stories;
	}

	/**
	 * Get the file ID property  
	 * @return the fileID
	 */
	public String getFileID() {
		return fileID;
	}

	/**
	 * Set the file ID.
	 * @param fileID the fileID to set
	 */
	public void setFileID(String fileID) {
		this.fileID = fileID;
	}

	/**
	 * Get the name of the output directory.
	 * @return the outputDirectory
	 */
	public String getOutputDirectory() {
		return outputDirectory;
	}

	/**
	 * Set the name of the output directory.
	 * @param outputDirectory the outputDirectory to set
	 */
	public void setOutputDirectory(String outputDirectory) {
		this.outputDirectory = outputDirectory;
	}

	/**
	 * Get the name of the working directory.
	 * @return the workingDirectory
	 */
	public String getWorkingDirectory() {
		return workingDirectory;
	}

	/**
	 * Set the name of the working directory.
	 * @param workingDirectory the workingDirectory to set
	 */
	public void setWorkingDirectory(String workingDirectory) {
		this.workingDirectory = workingDirectory;
	}

	/**
	 * Set the Transletmanager.
	 * @param transletManager
	 */
	public void setTransletManager(TransletManager transletManager) {
		this.transletManager = transletManager;
	}

	/**
	 * Set the transformerFactory.
	 * @param transformerFactory
	 */
	public void setTransformerFactory(TransformerFactory transformerFactory) {
		this.transformerFactory = transformerFactory;
	}

	/**
	 * Set the xmlOutput property
	 * @param xmlOutput
	 */
	public void setXmlOutput(boolean xmlOutput) {
		this.xmlOutput = xmlOutput;
	}

	/**
	 * Get the foOutputFile property. 
	 * @return the foOutputFile
	 */
	public String getFoOutputFile() {
		return foOutputFile;
	}

	/**
	 * Set the foOutputFile property.
	 * @param foOutputFile the foOutputFile to set
	 */
	public void setFoOutputFile(String foOutputFile) {
		this.foOutputFile = foOutputFile;
	}
	/**
	 * Get deleteTempFiles property. 
	 * @return boolean deleteTempFiles
	 */
	public boolean isDeleteTempFiles() {
		return deleteTempFiles;
	}

	/**
	 * Set to delete the temp files after processing.
	 * @param boolean deleteTempFiles
	 */
	public void setDeleteTempFiles(boolean deleteTempFiles) {
		this.deleteTempFiles = deleteTempFiles;
	}

	/**
	 * Get the job source file.
	 * @return the source file
	 */
	public File getSourceFile() {
		return sourceFile;
	}

	/**
	 * Set the job source file.
	 * @param sourceFile the source file
	 */
	public void setSourceFile(File sourceFile) {
		this.sourceFile = sourceFile;
	}
}
