/*
 * Checks the smaller parts the jobs rest on. DirectoryPoller must return files oldest first, skip
 * excluded names and forget deleted files. PollFile must keep the last date and the per-story
 * times across instances. TransletManager must compile only styles inside its XSL folder and write
 * <name>.class. A later manager must load those classes from the classpath, and concurrent
 * compiles must each keep their own name.
 */
package calvito.printmanager.server;

import static org.junit.jupiter.api.Assertions.*;

import de.calvito.inews.ftp.StoryFile;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.transform.TransformerConfigurationException;

import org.apache.xalan.xsltc.trax.TransformerFactoryImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules that the jobs rest on: {@link DirectoryPoller}, {@link PollFile}
 * and {@link TransletManager}.
 */
public class RulesTest
{
	@TempDir
	Path dir;

	@Test
	void directoryPollerReturnsEachFileOnceOldestFirst() throws Exception
	{
		// The constructor throws IOException for a path that is not a directory.
		assertThrows(Exception.class, () -> new DirectoryPoller(dir.resolve("none").toFile()));
		DirectoryPoller poller = new DirectoryPoller(dir.toFile());
		// String.matches must match the whole name, so b.job.heartbeat is skipped.
		poller.setExcludePatterns(new String[] {".*heartbeat"});
		File young = Files.writeString(dir.resolve("a.job"), "").toFile();
		File old = Files.writeString(dir.resolve("b.job"), "").toFile();
		Files.writeString(dir.resolve("b.job.heartbeat"), "");
		// b.job is made 10 s older than a.job, so it comes first although written later.
		old.setLastModified(young.lastModified() - 10000);
		assertEquals(old, poller.nextFile());
		assertEquals(young, poller.nextFile());
		assertNull(poller.nextFile());
		old.delete();
		// The deleted name drops out of the returned set through retainAll.
		assertNull(poller.nextFile());
		Files.writeString(dir.resolve("b.job"), "");
		// Written again under the forgotten name, so it is returned once more.
		assertEquals(old, poller.nextFile());
		assertNull(poller.nextFile());
	}

	@Test
	void pollFileKeepsLastDateAndRecordedTimes() throws Exception
	{
		File file = dir.resolve("x.poll.txt").toFile();
		PollFile pollFile = new PollFile(file);
		// With no lastDate key the default "-1" is parsed.
		assertEquals(-1, pollFile.getLastDate());
		pollFile.setLastDate(1000);
		// needsUpdate is strictly greater: 1000 is not after 1000, 1001 is.
		assertFalse(pollFile.needsUpdate(new StoryFile("old", 1000)));
		assertTrue(pollFile.needsUpdate(new StoryFile("new", 1001)));
		pollFile.markUpdated(new StoryFile("new", 5000));

		// A new instance reloads what setLastDate and markUpdated saved.
		PollFile again = new PollFile(file);
		assertEquals(1000, again.getLastDate());
		// The recorded 5000 overrides the last date for "new"; "other" has no record and 2000 >
		// 1000.
		assertFalse(again.needsUpdate(new StoryFile("new", 5000)));
		assertTrue(again.needsUpdate(new StoryFile("new", 5001)));
		assertTrue(again.needsUpdate(new StoryFile("other", 2000)));
	}

	@Test
	void transletManagerPrecompilesOnlyStylesOfItsXslDirectory() throws Exception
	{
		Path xsl = Files.createDirectories(dir.resolve("xsl"));
		Path precompiled = Files.createDirectories(dir.resolve("precompiled"));
		Files.copy(Path.of("example/xsl/print.xsl"), xsl.resolve("print.xsl"));
		Files.copy(Path.of("example/xsl/print.xsl"), xsl.resolve("other.xsl"));
		Files.copy(Path.of("example/xsl/print.xsl"), dir.resolve("x.xsl"));
		TransletManager manager = new TransletManager(xsl.toString(), precompiled.toString(),
				new TransformerFactoryImpl(), 0);
		// A style path leaving the XSL folder is refused.
		assertThrows(TransformerConfigurationException.class, () -> manager.getTemplates("../x.xsl"));
		assertNotNull(manager.getTemplates("print.xsl"));
		assertNotNull(manager.getTemplates("other.xsl"));
		assertTrue(Files.exists(precompiled.resolve("print.class")));
		assertTrue(Files.exists(precompiled.resolve("other.class")));
		Files.copy(Path.of("example/xsl/print.xsl"), xsl.resolve("plain"));
		// A style with no extension gives plain.class.
		assertNotNull(manager.getTemplates("plain"));
		assertTrue(Files.exists(precompiled.resolve("plain.class")));

		// the next server has the precompiled folder on its classpath and no style to compile
		Files.delete(xsl.resolve("print.xsl"));
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		// Adds the precompiled folder to the classpath; restored in finally so later tests keep
		// the original loader.
		thread.setContextClassLoader(new URLClassLoader(new URL[] {precompiled.toUri().toURL()}, loader));
		try {
			assertNotNull(new TransletManager(xsl.toString(), precompiled.toString(),
					new TransformerFactoryImpl(), 0).getTemplates("print.xsl"));
		} finally {
			thread.setContextClassLoader(loader);
		}
	}

	@Test
	void transletManagerNamesEachTransletAfterItsStyleWhenJobsRunAtOnce() throws Exception
	{
		Path xsl = Files.createDirectories(dir.resolve("xsl"));
		Files.copy(Path.of("example/xsl/print.xsl"), xsl.resolve("a.xsl"));
		Files.copy(Path.of("example/xsl/print.xsl"), xsl.resolve("b.xsl"));
		// Ten rounds, each with its own precompiled folder, to give the race chances to show.
		for(int i = 0; i < 10; i++)
		{
			Path precompiled = Files.createDirectories(dir.resolve("precompiled" + i));
			TransletManager manager = new TransletManager(xsl.toString(), precompiled.toString(),
					new TransformerFactoryImpl(), 0);
			// A failure here ends only this thread; the test rests on the class-file check below.
			Thread other = new Thread(() -> assertDoesNotThrow(() -> manager.getTemplates("b.xsl")));
			other.start();
			manager.getTemplates("a.xsl");
			other.join();
			assertTrue(Files.exists(precompiled.resolve("a.class")) && Files.exists(precompiled.resolve("b.class")));
		}
	}
}
