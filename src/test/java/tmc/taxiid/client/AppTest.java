package tmc.taxiid.client;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A job run as a user runs it: the stub server up, the app on a Robolectric phone, closed after. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected final Host host = new Host();

	@Before
	public void server() throws Exception {
		Host.freshServer();
		HostContext.clearBroadcasts();
	}

	@After
	public void close() {
		host.close();
	}
}
