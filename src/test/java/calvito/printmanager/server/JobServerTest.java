/*
 * Drives JobServer jobs end to end inside a temporary directory tree. setUp builds the poll,
 * output, working, XSL and precompiled folders, plus system NEWS with queue SHOW.RUNDOWN holding
 * three stories. It also writes server.properties. job() writes job files into the poll folder,
 * and waitFor polls a condition for up to about 30 seconds. While it waits, waitFor keeps the
 * client heartbeat of live.pdf fresh.
 */
package calvito.printmanager.server;

import static org.junit.jupiter.api.Assertions.*;

import calvito.printmanager.server.config.ServerConfig;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the {@link JobServer}, started behind the license check
 * through {@link JobServer#processJobFile(File)}, on stand-in iNEWS folders.
 */
public class JobServerTest
{
	/**
	 * A fresh directory per test, so each test starts with empty poll and output folders.
	 */
	@TempDir
	Path dir;
	File poll, output, working, queue;

	@BeforeEach
	void setUp() throws Exception
	{
		// INewsBuilder resolves a system as <inews.root>/<name>, so this gives system NEWS with
		// queue folder SHOW.RUNDOWN.
		for(String d : new String[] {"poll", "output", "working", "xsl", "precompiled", "inews/NEWS/SHOW.RUNDOWN"})
			Files.createDirectories(dir.resolve(d));
		poll = dir.resolve("poll").toFile();
		output = dir.resolve("output").toFile();
		working = dir.resolve("working").toFile();
		queue = dir.resolve("inews/NEWS/SHOW.RUNDOWN").toFile();
		// A relative path, so the tests must run from the project root.
		Files.copy(Paths.get("example/xsl/print.xsl"), dir.resolve("xsl/print.xsl"));
		// Story IDs are the file names 0001, 0002 and 0003.
		story("0001", "First");
		story("0002", "Second");
		story("0003", "Third");
		// INewsBuilder reads this property at each lookup, so NEWS resolves to this test's folder.
		System.setProperty("inews.root", dir.resolve("inews").toString());
		// The keys are the ones the ServerConfig getters read.
		Files.writeString(dir.resolve("server.properties"), "pollingDirectory=" + poll
				+ "\noutputDirectory=" + output + "\nworkingDirectory=" + working
				+ "\nxslDirectory=" + dir.resolve("xsl") + "\nprecompiledDirectory=" + dir.resolve("precompiled"));
	}

	File story(String id, String title) throws Exception
	{
		return Files.writeString(queue.toPath().resolve(id), "<nsml><fields><f id=\"title\">" + title
				+ "</f></fields><body><p>Text of " + title + ".</p></body></nsml>").toFile();
	}

	JobServer server() throws Exception
	{
		return new JobServer(new ServerConfig(dir.resolve("server.properties").toString()), true);
	}

	/**
	 * Lines in order: file ID, queue, style, system, user, password, polling mode, then one story
	 * ID per line. An empty mode is a one-off job, START a poll job and STOP a stop job.
	 */
	File job(String name, String file, String style, String system, String polling, String... stories) throws Exception
	{
		return Files.writeString(poll.toPath().resolve(name), String.join("\n", file, "SHOW.RUNDOWN", style,
				system, "user", "password", polling, String.join("\n", stories)) + "\n").toFile();
	}

	/** Wait until the condition holds, touching the client's heartbeat file of live.pdf. */
	void waitFor(BooleanSupplier condition) throws Exception
	{
		// 300 rounds of 100 ms; the condition is asserted once more so a timeout fails the test.
		for(int i = 0; i < 300 && !condition.getAsBoolean(); i++)
		{
			// Heartbeat breaks after 10000 ms without a modification; on a missing file this call
			// changes nothing.
			new File(poll, "live.pdf.heartbeat").setLastModified(System.currentTimeMillis());
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	String read(File file) throws Exception
	{
		return Files.readString(file.toPath());
	}

	@Test
	void withoutLicenseTheJobFileStays() throws Exception
	{
		// A path that does not exist, so License.isValid() is false.
		System.setProperty("printmanager.license", dir.resolve("none.license").toString());
		JobServer server = server();
		server.start();
		File job = job("news.job", "news.pdf", "print.xsl", "NEWS", "");
		// Gives the running server time to poll; the job file must stay and no output appear.
		Thread.sleep(1000);
		server.stopServer();
		assertTrue(job.exists());
		assertEquals(0, output.list().length);
	}

	@Test
	void oneOffJobRendersTheChosenStoriesIntoOnePdf() throws Exception
	{
		JobServer server = server();
		File fo = dir.resolve("news.fo").toFile();
		// These options keep the intermediate files that the loop below reads.
		server.setXmlOutput(true);
		server.setFoOutputFile(fo.toString());
		server.setDeleteTempFiles(false);
		File job = job("news.job", "news.pdf", "print.xsl", "NEWS", "", "0001", "0003");
		server.processJobFile(job);
		File pdf = new File(output, "news.pdf");
		// The lock must be gone too, since TransformThread deletes it only after writing.
		waitFor(() -> pdf.exists() && !new File(output, "news.pdf.lck").exists());
		assertFalse(job.exists());
		// ISO-8859-1 maps every byte to one char, so binary PDF content decodes without error.
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
		for(File f : new File[] {fo, new File(output, "news.pdf.xml"), new File(working, "temp_news.pdf")})
		{
			String text = read(f);
			// Stories 0001 and 0003 were chosen, so First and Third appear but Second does not.
			assertTrue(text.contains("First") && text.contains("Third") && !text.contains("Second"), text);
		}
	}

	@Test
	void oneOffJobWritesAnErrorFile() throws Exception
	{
		JobServer server = server();
		// UNKNOWN has no folder, so getINewsSystem returns null and SkipJob reports the error.
		server.processJobFile(job("a.job", "a.pdf", "print.xsl", "UNKNOWN", ""));
		server.processJobFile(job("b.job", "b.pdf", "../x.xsl", "NEWS", ""));
		for(String name : new String[] {"a.pdf", "b.pdf"})
		{
			File out = new File(output, name);
			waitFor(() -> out.exists() && !new File(output, name + ".lck").exists());
			assertTrue(read(out).startsWith("ERROR "), read(out));
		}
		assertEquals("ERROR This iNEWS system does not exist: UNKNOWN", read(new File(output, "a.pdf")));
		// no file handle stays open on the NSML of the failed style
		for(File fd : new File("/proc/self/fd").listFiles())
			try {
				// On Linux each open descriptor is a link here; a link closed after listing throws
				// NoSuchFileException, which is caught.
				assertFalse(Files.readSymbolicLink(fd.toPath()).toString().contains("temp_b.pdf"));
			} catch(NoSuchFileException ex) {
				// closed meanwhile
			}
	}

	@Test
	void pollJobRendersEachNewStoryOnce() throws Exception
	{
		// Makes the three stories a minute older, so only 0004, written after the job starts, is
		// expected to be recorded and rendered.
		for(File f : queue.listFiles()) f.setLastModified(System.currentTimeMillis() - 60000);
		File pollFile = new File(working, "live.pdf.poll.txt");
		JobServer first = server();
		File job = job("live.job", "live.pdf", "print.xsl", "NEWS", "START");
		first.processJobFile(job);
		// Lets the job start before 0004 is written.
		Thread.sleep(50);
		story("0004", "Fourth");
		// readQuietly gives "" while the poll file is missing or unreadable.
		waitFor(() -> pollFile.exists() && readQuietly(pollFile).contains("story.0004="));
		assertTrue(new File(output, "live_0.pdf").exists());
		assertFalse(new File(output, "live_1.pdf").exists());

		// a restart: the job file is still there, the poll file keeps what was rendered
		first.jobs.get(0).stop();
		first.heartbeats.get(0).shutdown();
		// Both threads must have ended before the second server reads the poll file.
		waitFor(() -> first.threadGroup.activeCount() == 0);
		// Deleted so that a new live_0.pdf can only come from the second server.
		new File(output, "live_0.pdf").delete();
		story("0005", "Fifth");
		JobServer second = server();
		second.processJobFile(job);
		// 0001 to 0004 are either recorded or older than the saved last date, so by needsUpdate
		// only 0005 is rendered.
		waitFor(() -> readQuietly(pollFile).contains("story.0005="));
		assertTrue(new File(output, "live_0.pdf").exists());
		assertFalse(new File(output, "live_1.pdf").exists());
		second.stopJobById("live.pdf");
	}

	/**
	 * Lambdas in waitFor cannot throw checked exceptions.
	 */
	static String readQuietly(File file)
	{
		try {
			return Files.readString(file.toPath());
		} catch(Exception ex) {
			return "";
		}
	}

	@Test
	void stopJobFileEndsThePollJob() throws Exception
	{
		JobServer server = server();
		File job = job("live.job", "live.pdf", "print.xsl", "NEWS", "START");
		server.processJobFile(job);
		// Waits until the job holds its iNEWS system, so the stop meets a running job.
		waitFor(() -> server.jobs.get(0).iNewsSystem != null);
		File unknown = job("other.stop", "other.pdf", "print.xsl", "NEWS", "STOP");
		// A stop file whose FILE matches no job is still removed and leaves live.job alone.
		server.processJobFile(unknown);
		assertFalse(unknown.exists());
		assertTrue(job.exists());
		File stop = job("live.stop", "live.pdf", "print.xsl", "NEWS", "STOP");
		// A matching stop file removes itself, the job file and the job's entries.
		server.processJobFile(stop);
		assertFalse(stop.exists());
		assertFalse(job.exists());
		assertTrue(server.jobs.isEmpty() && server.heartbeats.isEmpty());

		// a poll job on an unknown system ends with its error file and can still be stopped
		File unknownSystem = job("bad.job", "bad.pdf", "print.xsl", "UNKNOWN", "START");
		// A poll job on an unknown system writes its error file yet stays stoppable by its FILE.
		server.processJobFile(unknownSystem);
		waitFor(() -> new File(output, "bad.pdf").exists() && !new File(output, "bad.pdf.lck").exists());
		server.processJobFile(job("bad.stop", "bad.pdf", "print.xsl", "UNKNOWN", "STOP"));
		assertFalse(unknownSystem.exists());
		assertTrue(server.jobs.isEmpty() && server.heartbeats.isEmpty());
	}

	@Test
	void brokenHeartbeatStopsThePollJobAndCleansItsOutput() throws Exception
	{
		// live_7.pdf follows the poll job's output naming and other.pdf does not; only the first
		// must be removed.
		File mine = new File(output, "live_7.pdf"), other = new File(output, "other.pdf");
		mine.createNewFile();
		other.createNewFile();
		// Created now and never touched, so it goes stale after 10000 ms.
		new File(poll, "live.pdf.heartbeat").createNewFile();
		JobServer server = server();
		File job = job("live.job", "live.pdf", "print.xsl", "NEWS", "START");
		server.processJobFile(job);
		// At 8 s the timeout has not passed, so the job file must still exist.
		Thread.sleep(8000);
		assertTrue(job.exists());
		// Up to 15 more seconds for the break and the cleanup.
		for(int i = 0; i < 150 && job.exists(); i++) Thread.sleep(100);
		assertFalse(job.exists());
		assertFalse(mine.exists());
		assertFalse(new File(output, "live.pdf.heartbeat").exists());
		assertTrue(other.exists());
		assertTrue(server.jobs.isEmpty());
	}
}
