package calvito.printmanager.server.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The configuration of the job server, read from a properties file.
 * A getter returns null where its key is missing.
 */
public class ServerConfig
{
	Properties properties = new Properties();

	/**
	 * Load the configuration.
	 * @param fileName the properties file
	 * @throws IOException
	 */
	public ServerConfig(String fileName) throws IOException
	{
		try(FileInputStream in = new FileInputStream(fileName)) {
			properties.load(in);
		}
	}

	/**
	 * @return the directory that is polled for job files
	 */
	public String getPollingDirectory() {
		return properties.getProperty("pollingDirectory");
	}

	/**
	 * @return the directory of the output files
	 */
	public String getOutputDirectory() {
		return properties.getProperty("outputDirectory");
	}

	/**
	 * @return the directory of the temporary and poll files
	 */
	public String getWorkingDirectory() {
		return properties.getProperty("workingDirectory");
	}

	/**
	 * @return the directory of the XSLT styles
	 */
	public String getXslDirectory() {
		return properties.getProperty("xslDirectory");
	}

	/**
	 * @return the directory of the precompiled translets
	 */
	public String getPrecompiledDirectory() {
		return properties.getProperty("precompiledDirectory");
	}
}
