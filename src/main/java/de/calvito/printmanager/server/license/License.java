package de.calvito.printmanager.server.license;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.util.Base64;
import java.util.List;

/**
 * The license of the print manager server: a file (system property
 * {@code printmanager.license}, default {@code printmanager.license}) whose
 * first line is the expiry date (yyyy-MM-dd) and whose second line is the
 * Base64 SHA256withRSA signature of the first line.
 */
public class License
{
	static final String PUBLIC_KEY =
		"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtSxcr7YMtbz8u82fQS3e4/bQGE350/zpJ96//CpGEalyRH+xecH9iLj9fTyfEHlguyxlkqwjDEIEj3FKENpzzvN2JOeNBELzqXJ1xHXs5ZgNu8ant2Bme3g+/uo5K5AEy0QrAYk3R+g9mHYbvewFWcO36VxkqNZhBXFuSY0T+7clEKWFMheUxukbDHrXeRYdV50Are0qx/q33rWk+uFyEhJgzsGIbelt6ym8tqeqVVYO1z3hkRtmSCSQehj8o3EYwl2DTxIzECrNz8lX7cJxK1qhAuOyFsjpPu4bi/VFQ4XBodL4JzYwy12QiRKqhXf4aZoZ/XkyNhsjXyBtdelGEwIDAQAB";

	/**
	 * Read the expiry date of a license file whose signature verifies.
	 * @return the expiry date, or null when there is no such file
	 */
	static LocalDate signedDate()
	{
		File file = new File(System.getProperty("printmanager.license", "printmanager.license"));
		try {
			List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY))));
			signature.update(lines.get(0).getBytes(StandardCharsets.UTF_8));
			if(!signature.verify(Base64.getDecoder().decode(lines.get(1).trim())))
				return null;
			return LocalDate.parse(lines.get(0).trim());
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Check the license.
	 * @return true when the license file is signed and has not expired
	 */
	public static boolean isValid()
	{
		LocalDate date = signedDate();
		return date != null && !LocalDate.now().isAfter(date);
	}

	/**
	 * Tell why the license is not valid.
	 * @return the message
	 */
	public static String expirationString()
	{
		LocalDate date = signedDate();
		if(date == null) return "No valid license found.";
		return "The license expired on " + date + ".";
	}
}
