/*
 * Runs one rendering job on its own thread, from NSML to PDF. The translet turns the NSML into
 * XSL-FO, which is held in memory. If an FO file name is set, the FO is also written there. A
 * plain transformer from the factory then feeds the FO to FOP as SAX events, and FOP writes the
 * PDF to the output file. If any step fails, the output file gets an error line instead, and the
 * lock file is deleted in either case.
 */
package calvito.printmanager.server;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;
import org.apache.log4j.Logger;

/**
 * The {@link TransformThread} transforms NSML with a translet into XSL-FO
 * and renders the FO with FOP into a PDF file. The lock file stands while it works.
 */
public class TransformThread extends Thread
{
	/**
	 * Read once by run, which consumes the stream.
	 */
	InputStream nsml;
	Templates translet;
	File outputFile;
	TransformerFactory factory;
	String workingDirectory;
	File lockFile;
	String foOutputFile;
	Logger logger = Logger.getLogger(TransformThread.class.getName());

	/**
	 * Create a new {@link TransformThread}.
	 */
	public TransformThread(InputStream nsml, Templates translet, File outputFile,
			TransformerFactory factory, String workingDirectory, File lockFile)
	{
		this.nsml = nsml;
		this.translet = translet;
		this.outputFile = outputFile;
		this.factory = factory;
		this.workingDirectory = workingDirectory;
		this.lockFile = lockFile;
	}

	/**
	 * Set the file that the FO is written to as well.
	 */
	public void setFoOutputFile(String foOutputFile)
	{
		this.foOutputFile = foOutputFile;
	}

	@Override
	public void run()
	{
		try {
			// createNewFile returns false when the lock already exists; the result is ignored, and
			// the lock is still deleted at the end.
			lockFile.createNewFile();
			// Kept as bytes so the same FO can be written to the FO file and read again by FOP.
			ByteArrayOutputStream fo = new ByteArrayOutputStream();
			translet.newTransformer().transform(new StreamSource(nsml), new StreamResult(fo));
			if(foOutputFile != null)
				Files.write(Paths.get(foOutputFile), fo.toByteArray());
			try(OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile))) {
				// Relative references in the FO resolve against the working directory.
				FopFactory fopFactory = FopFactory.newInstance(new File(workingDirectory).toURI());
				Fop fop = fopFactory.newFop(MimeConstants.MIME_PDF, out);
				// newTransformer() without a style copies its input unchanged, here into FOP's SAX
				// handler.
				factory.newTransformer().transform(new StreamSource(new ByteArrayInputStream(fo.toByteArray())),
						new SAXResult(fop.getDefaultHandler()));
			}
		} catch (Exception ex) {
			logger.error("Could not render " + outputFile.getName() + ".", ex);
			// FileWriter truncates the file, so any partial PDF is replaced by one line starting
			// with "ERROR ".
			try(FileWriter fw = new FileWriter(outputFile)) {
				fw.write("ERROR " + ex.getMessage());
			} catch (IOException ioe) {
				logger.error("Error occured while printing error in output file.", ioe);
			}
		}
		// Reached after success and after failure, so a missing lock means the output file is
		// final.
		lockFile.delete();
	}
}
