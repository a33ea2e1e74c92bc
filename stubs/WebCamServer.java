/*
 * WebCamServer: a small working replacement for the WebCam server, the maker's own program, which
 * can't be had. It answers the viewer's two protocols, the direct socket and the HTTP tunnel, from
 * a picture that it cuts into tiles: it finds the tiles that changed since the revision that a
 * client holds, encodes them as PNG and sends them, or the whole frame. The camera is a device: a
 * plain stand-in here draws the time and a moving block with java.awt.
 *
 *     java stubs/WebCamServer.java [directPort [httpPort]]      (by default 3333 and 81)
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WebCamServer {

	static final int WIDTH = 160, HEIGHT = 120, GRID = 4;
	/** How many revisions of the picture are kept for clients that hold an older one. */
	static final int KEPT = 32;

	private final Map<Integer, int[]> revisions = new LinkedHashMap<>();
	private int revision = 0;
	private long captured = 0;

	public static void main(String[] args) throws IOException {
		int directPort = args.length > 0 ? Integer.parseInt(args[0]) : 3333;
		int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 81;
		WebCamServer server = new WebCamServer();
		server.serveHttp(httpPort);
		server.serveDirect(directPort);
	}

	/**
	 * The camera stand-in: the time at the top right, and a block that steps along the bottom each
	 * second, so that a second changes a few tiles and a new client needs a whole frame.
	 */
	static BufferedImage camera(long now) {
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0x204060));
		g.fillRect(0, 0, WIDTH, HEIGHT);
		g.setColor(Color.ORANGE);
		g.fillRect((int) (now / 1000 % 14) * 10, 95, 20, 20);
		g.setColor(Color.WHITE);
		String time = new SimpleDateFormat("HH:mm:ss").format(new Date(now));
		g.drawString(time, WIDTH - 4 - g.getFontMetrics().stringWidth(time), 20);
		g.dispose();
		return image;
	}

	/** Takes a new picture once a second has passed; a picture that differs is a new revision. */
	synchronized int latest() {
		long now = System.currentTimeMillis();
		if (revision == 0 || now - captured >= 1000) {
			captured = now;
			int[] pixels = camera(now).getRGB(0, 0, WIDTH, HEIGHT, null, 0, WIDTH);
			if (!Arrays.equals(pixels, revisions.get(revision))) {
				revisions.put(++revision, pixels);
				if (revisions.size() > KEPT) {
					revisions.remove(revisions.keySet().iterator().next());
				}
			}
		}
		return revision;
	}

	/*
	 * A cell [col][row] counts its rows from the bottom of the picture, as the viewer's
	 * TileGrid.computeOffsets does. Its four ints are x, y, width and height.
	 */
	static int[] cell(int col, int row) {
		int top = GRID - 1 - row;
		int x = col * WIDTH / GRID, y = top * HEIGHT / GRID;
		return new int[] {x, y, (col + 1) * WIDTH / GRID - x, (top + 1) * HEIGHT / GRID - y};
	}

	static void writeLayout(DataOutputStream out) throws IOException {
		out.writeInt(WIDTH);
		out.writeInt(HEIGHT);
		out.writeInt(GRID);
		for (int col = 0; col < GRID; col++) {
			for (int row = 0; row < GRID; row++) {
				for (int value : cell(col, row)) {
					out.writeInt(value);
				}
			}
		}
	}

	/**
	 * One packet for a client that holds the revisions held[col][row] (-2 for nothing), sent when
	 * more than ratio percent of a tile's pixels changed: a whole frame for a revision no longer
	 * kept or when splitLimit tiles changed, else the changed tiles, or 99 when none changed.
	 */
	synchronized byte[] packet(int ratio, int splitLimit, int[][] held) throws IOException {
		int current = latest();
		int[] pixels = revisions.get(current);
		boolean whole = false;
		List<int[]> changed = new ArrayList<>();
		for (int col = 0; col < GRID; col++) {
			for (int row = 0; row < GRID; row++) {
				int[] old = revisions.get(held[col][row]);
				int[] cell = cell(col, row);
				if (old == null) {
					whole = true;
				} else if (changedPixels(old, pixels, cell) * 100 > ratio * cell[2] * cell[3]) {
					changed.add(new int[] {col, row});
				}
			}
		}
		int type = !whole && changed.isEmpty() ? 99 : whole || changed.size() >= splitLimit ? 10 : 11;

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(type);
		out.writeByte(0); // flags
		out.writeByte(0); // reserved
		out.write(String.format("%-28s", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(captured))).getBytes("UTF-8"));
		if (type == 10) {
			byte[] png = png(pixels, new int[] {0, 0, WIDTH, HEIGHT});
			out.writeInt(current); // every tile's transfer limit becomes this revision
			out.writeInt(0);
			out.writeInt(0);
			out.writeInt(png.length);
			out.write(png);
		} else if (type == 11) {
			out.writeInt(changed.size());
			for (int[] tile : changed) {
				int[] cell = cell(tile[0], tile[1]);
				byte[] png = png(pixels, cell);
				out.writeInt(tile[0]);
				out.writeInt(tile[1]);
				out.writeInt(current); // transfer limit: the revision the client now holds
				out.writeInt(cell[0]); // index: the viewer's TileRenderer draws the tile at it
				out.writeInt(cell[0]);
				out.writeInt(cell[1]);
				out.writeInt(png.length);
				out.writeInt(current);
				out.writeInt(png.length);
				out.write(png);
			}
		}
		return bytes.toByteArray();
	}

	static int changedPixels(int[] old, int[] now, int[] cell) {
		int count = 0;
		for (int y = cell[1]; y < cell[1] + cell[3]; y++) {
			for (int x = cell[0]; x < cell[0] + cell[2]; x++) {
				if (old[y * WIDTH + x] != now[y * WIDTH + x]) {
					count++;
				}
			}
		}
		return count;
	}

	static byte[] png(int[] pixels, int[] cell) throws IOException {
		BufferedImage image = new BufferedImage(cell[2], cell[3], BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, cell[2], cell[3], pixels, cell[1] * WIDTH + cell[0], WIDTH);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	/** The direct protocol: 12 asks for the layout, 13 for a packet; each client on its own thread. */
	void serveDirect(int port) throws IOException {
		ServerSocket listener = new ServerSocket(port);
		System.out.println("WebCamServer: direct port " + port);
		while (true) {
			Socket socket = listener.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	void serve(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			while (true) {
				int command = in.readInt();
				if (command == 12) {
					out.writeInt(1);
					writeLayout(out);
				} else if (command == 13) {
					int grid = in.readInt();
					int ratio = in.readInt();
					int splitLimit = in.readInt();
					int[][] held = new int[grid][grid];
					for (int col = 0; col < grid; col++) {
						for (int row = 0; row < grid; row++) {
							held[col][row] = in.readInt();
						}
					}
					out.write(packet(ratio, splitLimit, held));
				} else {
					return;
				}
				out.flush();
			}
		} catch (IOException e) {
			// the client is gone
		}
	}

	/** The HTTP tunnel: va-hello, va-descriptor and va-request, each answered in one response. */
	void serveHttp(int port) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
		http.createContext("/", this::answer);
		http.start();
		System.out.println("WebCamServer: HTTP port " + port);
	}

	void answer(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/va-hello")) {
			out.writeInt(0x1690);
		} else if (path.equals("/va-descriptor")) {
			out.writeInt(1); // the picture is taken on demand, so it is always ready: no status 99 here
			writeLayout(out);
		} else if (path.equals("/va-request")) {
			Map<String, Integer> query = new LinkedHashMap<>();
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				String[] kv = pair.split("=");
				query.put(kv[0], Integer.valueOf(kv[1]));
			}
			int grid = query.get("s");
			int[][] held = new int[grid][grid];
			for (int col = 0; col < grid; col++) {
				for (int row = 0; row < grid; row++) {
					held[col][row] = query.get(col + "H" + row);
				}
			}
			out.write(packet(query.get("d"), query.get("t"), held));
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, bytes.size());
		try (OutputStream body = exchange.getResponseBody()) {
			bytes.writeTo(body);
		}
	}
}
