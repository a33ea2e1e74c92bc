/*
 * Runs the Always7 viewer in the headless Phone against stubs/WebCamServer.java, which is started
 * once for the class as a separate java process on two free ports and polled until both accept.
 * Each test saves the host, both ports, 100 and ratio 0 on the Setting form, presses Start, and
 * then watches WebCamCanvas's buffer. The buffer's pixels are compared with a whole frame fetched
 * separately over the server's HTTP tunnel. Footer markers tell whole frames from tile updates,
 * and the INFO log counts connections. Key 5 leaves the viewer for OPTIONS, and # opens the log.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The viewer against the WebCam server stand-in in stubs/, on local ports. */
public class WebCamCanvasTest {

	/**
	 * Colours the viewer draws: light blue for the frame markers in the footer, light yellow and
	 * blue in the status bar.
	 */
	private static final int LIGHT_BLUE = 0x66CCFF, LIGHT_YELLOW = 0xFFFFCC, BLUE = 0x3300FF;
	private static Process server;
	private static int directPort, httpPort;

	@BeforeClass
	public static void startServer() throws Exception {
		directPort = closedPort();
		httpPort = closedPort();
		// The server file is run straight from source by this JVM's java, with the two ports as
		// its arguments.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/WebCamServer.java",
				"" + directPort, "" + httpPort).inheritIO().start();
		for (int port : new int[] {directPort, httpPort}) {
			// Up to 301 tries, 100 ms apart, which is about 30 s per port; after that the last
			// connection error is thrown.
			for (int i = 0; ; i++) {
				try {
					new Socket("127.0.0.1", port).close();
					break;
				} catch (IOException e) {
					if (i == 300) {
						throw e;
					}
					Thread.sleep(100);
				}
			}
		}
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	/** A local port that nothing answers, at most 4 digits as the Setting form takes. */
	private static int closedPort() throws IOException {
		Random random = new Random();
		while (true) {
			// 5000 plus 0 to 4999 keeps the port at four digits; the socket binds and is closed
			// again, so nothing answers on the port it returns.
			try (ServerSocket socket = new ServerSocket(5000 + random.nextInt(5000))) {
				return socket.getLocalPort();
			} catch (IOException e) {
				// taken: try another
			}
		}
	}

	@Before
	public void freshPhone() throws Exception {
		Phone.start();
		Phone.options();
	}

	/** Points the app at 127.0.0.1 with these ports, every tile sent on any change, and presses Start. */
	private static void start(int direct, int http) throws Exception {
		// With ratio 0, one changed pixel sends a tile, since the server sends it when changed *
		// 100 > ratio * area.
		Phone.setting("127.0.0.1", "" + direct, "" + http, "100", "0");
		Phone.press("Set");
		Phone.waitForTitle("OPTIONS", 1000);
		Phone.choose("Start");
	}

	private static WebCamCanvas viewer(int direct, int http) throws Exception {
		start(direct, http);
		return (WebCamCanvas) Phone.waitForTitle("WebCam", 1000);
	}

	/** The log on the INFO form, from the last start of the MIDlet on. */
	private static String log() throws Exception {
		String log = ((StringItem) ((Form) Phone.waitForTitle("INFO", 1000)).get(0)).getText();
		// The log spans every start of the MIDlet; cutting at the last "webcamHostname: " keeps
		// only this run's part.
		return log.substring(log.lastIndexOf("webcamHostname: "));
	}

	/** The server's picture now, as a new client's whole frame over HTTP. */
	private static int[] serverPicture(int[] size) throws IOException {
		// s=4 is the server's grid, d=0 the ratio and t=4 the split limit; every tile held as -2
		// makes the server send type 10, a whole frame.
		StringBuilder query = new StringBuilder("s=4&d=0&t=4");
		for (int col = 0; col < 4; col++) {
			for (int row = 0; row < 4; row++) {
				query.append("&" + col + "H" + row + "=-2");
			}
		}
		DataInputStream in = new DataInputStream(new URL("http://127.0.0.1:" + httpPort + "/va-request?" + query).openStream());
		assertEquals(10, in.readInt());
		// Skips the 2 flag bytes, the 28-byte time text and three ints (revision and two zeros)
		// before the PNG length.
		in.readFully(new byte[2 + 28 + 12]);
		byte[] png = new byte[in.readInt()];
		in.readFully(png);
		in.close();
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
		size[0] = image.getWidth();
		size[1] = image.getHeight();
		return image.getRGB(0, 0, size[0], size[1], null, 0, size[0]);
	}

	private static int[] pixels(Image image, int x, int y, int w, int h) {
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, x, y, w, h);
		for (int i = 0; i < rgb.length; i++) {
			// Forcing full alpha makes these equal to BufferedImage.getRGB's values, which are
			// opaque.
			rgb[i] |= 0xFF000000;
		}
		return rgb;
	}

	/** Waits until the server's picture stands centred in the canvas buffer. */
	private static void assertShowsServerPicture(WebCamCanvas viewer) throws Exception {
		int[] size = new int[2];
		int[] picture, shown;
		int tries = 0;
		do {
			Thread.sleep(100);
			picture = serverPicture(size);
			int w = viewer.buffer.getWidth(), h = viewer.buffer.getHeight();
			// Centring as the viewer does: a 160 x 120 picture in a 176 x 220 buffer starts at (8,
			// 50).
			shown = pixels(viewer.buffer, (w - size[0]) / 2, (h - size[1]) / 2, size[0], size[1]);
		} while (!Arrays.equals(picture, shown) && ++tries < 100);
		assertArrayEquals("the server's picture in the canvas buffer", picture, shown);
	}

	private static boolean contains(int[] pixels, int color) {
		for (int p : pixels) {
			if ((p & 0xFFFFFF) == color) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Waits for the frame markers in the footer, filled for a whole frame and outlined for tiles,
	 * then for the server's picture, which after tiles shows that they landed where they belong.
	 */
	private static void assertWholeFrameThenTilesShowThePicture(WebCamCanvas viewer) throws Exception {
		Image buffer = viewer.buffer;
		int width = buffer.getWidth(), height = buffer.getHeight();
		boolean whole = false, tiles = false;
		// Up to 200 rounds of 50 ms, about 10 s, until both kinds of marker have been seen.
		for (int i = 0; i < 200 && !(whole && tiles); i++) {
			Thread.sleep(50);
			// Every seventh column of the bottom 20 rows is scanned for its first light blue
			// pixel. The pixel two right and two down shows whether that marker is filled (a whole
			// frame) or only outlined (tiles).
			for (int x = 2; x + 6 < width; x += 7) {
				int[] column = pixels(buffer, x, height - 20, 1, 20);
				for (int y = 0; y < column.length; y++) {
					if ((column[y] & 0xFFFFFF) == LIGHT_BLUE) {
						boolean filled = (pixels(buffer, x + 2, height - 20 + y + 2, 1, 1)[0] & 0xFFFFFF) == LIGHT_BLUE;
						whole |= filled;
						tiles |= !filled;
						break;
					}
				}
			}
		}
		assertTrue("a whole frame arrived", whole);
		assertTrue("changed tiles arrived", tiles);
		assertShowsServerPicture(viewer);
	}

	@Test
	public void directStreamDrawsWholeFrameThenChangedTiles() throws Exception {
		// A closed HTTP port means that only the direct socket can feed the viewer.
		WebCamCanvas viewer = viewer(directPort, closedPort());
		assertWholeFrameThenTilesShowThePicture(viewer);
		int[] status = pixels(viewer.buffer, 0, 0, viewer.buffer.getWidth(), 10);
		assertTrue("the status bar", contains(status, LIGHT_YELLOW) && contains(status, BLUE));
		Phone.access().keyPressed('5');
		Phone.waitForTitle("OPTIONS", 1000);
	}

	@Test
	public void aDroppedStreamConnectsAgain() throws Exception {
		WebCamCanvas viewer = viewer(directPort, closedPort());
		assertShowsServerPicture(viewer);
		// Reflection reaches the viewer's private socket, so the test can drop the stream from
		// outside.
		Field socket = WebCamCanvas.class.getDeclaredField("socket");
		socket.setAccessible(true);
		((SocketConnection) socket.get(viewer)).close();
		// 4 s gives the viewer time to notice the drop and connect again before the picture is
		// checked.
		Thread.sleep(4000);
		assertShowsServerPicture(viewer);
		Phone.access().keyPressed('#');
		String log = log();
		// Splitting with limit -1 keeps trailing empties, so the count is exactly the number of
		// occurrences: the first connection and the reconnect.
		assertEquals(log, 2, log.split(">>>Direct Connection Ok\n", -1).length - 1);
		// # left INFO on screen, so the viewer must be current again for key 5 to reach it.
		Phone.access().setCurrent(viewer);
		Phone.access().keyPressed('5');
		Phone.waitForTitle("OPTIONS", 1000);
	}

	@Test
	public void httpTunnelWhenTheDirectPortIsClosed() throws Exception {
		// A closed direct port leaves only the HTTP tunnel.
		WebCamCanvas viewer = viewer(closedPort(), httpPort);
		assertWholeFrameThenTilesShowThePicture(viewer);
		Phone.access().keyPressed('#');
		String log = log();
		assertTrue(log, log.contains(">>>HTTP Connection Ok\n"));
		Phone.access().setCurrent(viewer);
		Phone.access().keyPressed('5');
		Phone.waitForTitle("OPTIONS", 1000);
	}

	@Test
	public void noServerShowsTheErrorAndTheHint() throws Exception {
		// With both ports closed, the viewer must raise an alert that shows the exception and a
		// hint about the settings.
		start(closedPort(), closedPort());
		Alert alert = (Alert) Phone.waitForTitle("Error Info", 5000);
		assertTrue(alert.getString(), alert.getString().startsWith("java.net.ConnectException"));
		assertTrue(alert.getString().contains("Please check HostName (or IP), DirectPort, or HTTPPort in the setting menu."));
	}

	@Test
	public void keysFiveStopsAndHashShowsTheLog() throws Exception {
		WebCamCanvas viewer = viewer(directPort, httpPort);
		assertShowsServerPicture(viewer);
		Phone.access().keyPressed('#');
		String log = log();
		assertTrue(log, log.contains(">>>Direct Connection Ok\n"));
		Phone.press("Ok");
		Phone.waitForTitle("OPTIONS", 1000);

		Phone.access().setCurrent(viewer);
		Phone.access().keyPressed('5');
		Phone.waitForTitle("OPTIONS", 1000);
		// 300 ms lets any drawing in flight finish; the buffer must then stay the same for 2.5 s
		// even though the server's picture changes each second.
		Thread.sleep(300);
		int[] stopped = pixels(viewer.buffer, 0, 0, viewer.buffer.getWidth(), viewer.buffer.getHeight());
		Thread.sleep(2500);
		assertArrayEquals("no frame after 5", stopped,
				pixels(viewer.buffer, 0, 0, viewer.buffer.getWidth(), viewer.buffer.getHeight()));
	}
}
