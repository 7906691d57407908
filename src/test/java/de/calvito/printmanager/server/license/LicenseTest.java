/*
 * Points printmanager.license at a temporary file, then checks that a missing file and a signature
 * line that does not verify are both refused.
 */
package de.calvito.printmanager.server.license;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The license refuses a missing file and a signature that does not verify.
 */
public class LicenseTest
{
	@Test
	void refusesMissingAndForgedLicense(@TempDir Path dir) throws Exception
	{
		Path file = dir.resolve("printmanager.license");
		System.setProperty("printmanager.license", file.toString());
		assertFalse(License.isValid());
		assertEquals("No valid license found.", License.expirationString());

		// A far-off date with a made-up signature line, so signedDate returns null.
		Files.writeString(file, "2999-12-31\nAAAA" + "A".repeat(340) + "==\n");
		assertFalse(License.isValid());
		assertEquals("No valid license found.", License.expirationString());
	}
}
