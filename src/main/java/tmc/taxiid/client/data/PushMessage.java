package tmc.taxiid.client.data;

import java.io.Serializable;

/**
 * A message about a ride, from C2DM or from the poll's pushmessage block. The ride is looked up
 * by rit_id when the message is shown.
 */
public class PushMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	public long id;
	public long rit_id;
	public String title;
	public String body;
	public String loc_args;
	public Ride ride;
}
