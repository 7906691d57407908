package calvito.printmanager.server.heartbeat;

/**
 * Is told when the heartbeat of a poll job's client is broken.
 */
public interface HeartbeatListener
{
	/**
	 * The client's heartbeat file was not touched for the timeout.
	 * @param hb the broken heartbeat
	 */
	void onHeartbeatBroken(Heartbeat hb);
}
