package de.calvito.inews;

/**
 * Stand-in for the iNEWS client library: the system is not in a state for the call.
 */
public class INewsStateException extends Exception
{
	/**
	 * @param message the message
	 */
	public INewsStateException(String message)
	{
		super(message);
	}
}
