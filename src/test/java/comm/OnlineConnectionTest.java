/*
 * Tests OnlineConnection's login against the server process StandIn runs, and, through reflection,
 * how handleResultMessage turns RESULT causes into SSACommException codes. Every connection that
 * login opens reports into one shared queue, and nextEvent drains it in arrival order, so each
 * assertion consumes the next event. The test expects type 1 after a good login, 2 after a refusal
 * and 3 after cancel.
 */
package comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import main.StandIn;

import org.junit.Test;

public class OnlineConnectionTest {

	private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();

	/** starts a connection as the program does; its events (type, error) go to events */
	private OnlineConnection login(StandIn standIn, String password) throws Exception {
		OnlineConnection connection = new OnlineConnection("127.0.0.1", standIn.basePort, "admin", password, false, true, "");
		connection.addConnectionListener((type, error) -> events.add(new Object[] {type, error}));
		connection.start();
		return connection;
	}

	private int nextEvent(int expectedErrorCode) throws InterruptedException {
		Object[] event = events.poll(15, TimeUnit.SECONDS);
		// 0 skips the error check; otherwise event[1] must be an SSACommException carrying that
		// code.
		if(expectedErrorCode != 0)
			assertEquals(expectedErrorCode, ((SSACommException)event[1]).getCode());
		return (Integer)event[0];
	}

	@Test
	public void loginAndRefusals() throws Exception {
		try(StandIn standIn = new StandIn(StandIn.switchData())) {
			OnlineConnection connection = login(standIn, "secret");
			assertEquals(1, nextEvent(0));
			assertEquals(15, connection.getInterfaceVersion());
			// The first session is still active, so the server answers with RESULT cause 130,
			// which maps to code 16 as in the table of the next test.
			login(standIn, "secret");
			assertEquals(2, nextEvent(16)); // a session is active
			connection.cancel();
			assertEquals(3, nextEvent(0));
			// The server prints this line after it clears its active session; a login sent earlier
			// would be refused as in use rather than for the wrong password.
			StandIn.waitFor(() -> !standIn.lines("connection 1 closed").isEmpty());
			login(standIn, "wrong");
			assertEquals(2, nextEvent(6));
		}
	}

	@Test
	public void resultCausesMapToExceptions() throws Exception {
		// Port 0 and no start(): the connection only serves as the receiver of
		// handleResultMessage.
		OnlineConnection connection = new OnlineConnection("127.0.0.1", 0, "admin", "secret", false, false, "");
		Method handleResult = OnlineConnection.class.getDeclaredMethod("handleResultMessage", ByteBuffer.class);
		handleResult.setAccessible(true);
		int[][] causes = {{100, 6}, {130, 16}, {140, 10}, {150, 6}, {152, 22}, {160, 6}, {170, 21}, {200, 17}, {210, 17}, {99, 8}};
		for(int i = 0; i < causes.length; i++) {
			// RESULT after its type: connection id, length, status (not ok), cause, data
			ByteBuffer result = ByteBuffer.allocate(10).putShort((short)0).putShort((short)6).put((byte)0)
					.put((byte)causes[i][0]).putInt(0);
			// The buffer holds 2 + 2 + 1 + 1 + 4 = 10 bytes, and the length 6 counts status, cause
			// and the four data bytes; flip makes them readable from the start.
			result.flip();
			try {
				handleResult.invoke(connection, result);
				fail("cause " + causes[i][0]);
			}
			catch(InvocationTargetException e) {
				SSACommException error = (SSACommException)e.getCause();
				assertEquals("cause " + causes[i][0], causes[i][1], error.getCode());
				assertFalse(error.getMessage().startsWith("!"));
			}
		}
	}
}
