package de.calvito.inews;

import java.io.File;

/**
 * Stand-in for the iNEWS client library: builds the {@link IINewsSystem}s,
 * which are folders under the root folder named by the system property
 * {@code inews.root} (default {@code inews}).
 */
public class INewsBuilder
{
	static final INewsBuilder instance = new INewsBuilder();

	/**
	 * Get the builder.
	 * @return the builder
	 */
	public static INewsBuilder getInstance()
	{
		return instance;
	}

	/**
	 * Get an iNEWS system by its name.
	 * @param name the system name
	 * @return the system of folder {@code <root>/<name>}, or null when there is none
	 */
	public IINewsSystem getINewsSystem(String name)
	{
		File folder = new File(System.getProperty("inews.root", "inews"), String.valueOf(name));
		return (name != null && folder.isDirectory()) ? new INewsSystem(folder) : null;
	}
}
