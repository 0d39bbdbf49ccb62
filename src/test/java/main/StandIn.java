package main;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The stand-in SSA server, started as the README says (java stubs/SSAServerStub.java ...)
 * on a free port with its own copy of the data file.
 */
public class StandIn implements Closeable {

	public final Path dataFile;

	public final int basePort;

	private final Process process;

	private final List<String> output = new ArrayList<String>();

	public StandIn(String data) throws Exception {
		dataFile = Files.createTempFile("switch", ".txt");
		setData(data);
		ServerSocket socket = new ServerSocket(0);
		// The server listens on basePort + 4, so a free port found here, minus 4, makes the server
		// bind to that port.
		basePort = socket.getLocalPort() - 4;
		socket.close();
		// This runs the server source with this JVM's own java; the relative paths need the
		// project root as the working directory.
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SSAServerStub.java",
				dataFile.toString(), "admin", "secret", String.valueOf(basePort)).redirectErrorStream(true).start();
		Thread reader = new Thread() {
			public void run() {
				try(BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
					for(String line; (line = in.readLine()) != null;)
						synchronized(output) {
							output.add(line);
						}
				}
				catch(IOException e) {
				}
			}
		};
		// The thread is a daemon so that the reader never keeps the test JVM alive.
		reader.setDaemon(true);
		reader.start();
		// The server prints its listening line once its socket is bound.
		waitFor(() -> !lines("listening").isEmpty());
	}

	/** stubs/switch.txt */
	public static String switchData() throws IOException {
		return new String(Files.readAllBytes(Paths.get("stubs/switch.txt")), StandardCharsets.UTF_8);
	}

	/**
	 * The server reads the file anew for each GET, so new data shows on the next request.
	 */
	public void setData(String data) throws IOException {
		Files.write(dataFile, data.getBytes(StandardCharsets.UTF_8));
	}

	/** the lines printed so far that start with prefix */
	public List<String> lines(String prefix) {
		List<String> lines = new ArrayList<String>();
		synchronized(output) {
			for(String line : output)
				if(line.startsWith(prefix))
					lines.add(line);
		}
		return lines;
	}

	/** opens the program's window on this stand-in and waits until the session has loaded the switch into the tree */
	public SSAViewer startViewer() throws Exception {
		SSAViewer viewer = new SSAViewer("127.0.0.1", basePort, "admin", "secret");
		viewer.connection.start();
		waitFor(() -> viewer.mainPane.getTreePathForIdent("Avaya SIP Endpoints") != null);
		return viewer;
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// 300 tries, 50 ms apart, give 15 s.
		for(int i = 0; i < 300; i++) {
			if(condition.call())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("not reached within 15 s");
	}

	public void close() {
		process.destroy();
	}
}
