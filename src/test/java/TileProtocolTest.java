/*
 * Tests TileGrid, TileTransfer and TileFrame on in-memory byte streams. ints packs big-endian ints
 * into a stream that stands for a server reply, and sent unpacks what the code wrote back into
 * ints. grid runs a handshake to build a shared 2 x 2 layout and checks that it sent command 12.
 * The tests then check the layout offsets, the request before and after one tile arrives, and the
 * errors raised for bad indices and lengths.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

/** The rules of the tile protocol that the viewer's stream rests on, on byte streams. */
public class TileProtocolTest {

	private static DataInputStream ints(int... values) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int value : values) {
			out.writeInt(value);
		}
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	private static int[] sent(ByteArrayOutputStream bytes) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		// Every write here is a whole int, so size / 4 counts them exactly.
		int[] values = new int[bytes.size() / 4];
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readInt();
		}
		return values;
	}

	/** A 2 x 2 layout of a 160 x 120 picture in a 176 x 220 view, rows 50 and 70 high from the bottom. */
	private static TileGrid grid() throws IOException {
		TileGrid grid = new TileGrid(176, 220);
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		// Reply 1, picture 160 x 120, grid 2, then x, y, width and height for each cell, column by
		// column and row 0 first; row 0 is the lower one, at y 70.
		assertTrue(grid.handshake(new DataOutputStream(request), ints(1, 160, 120, 2,
				0, 70, 80, 50, 0, 0, 80, 70, 80, 70, 80, 50, 80, 0, 80, 70)));
		assertEquals(12, sent(request)[0]);
		return grid;
	}

	@Test
	public void theLayoutCentresThePictureAndCountsRowsFromTheBottom() throws IOException {
		TileGrid grid = grid();
		// Centring gives (176 - 160) / 2 = 8 and (220 - 120) / 2 = 50.
		assertEquals(8, grid.offsetX);
		assertEquals(50, grid.offsetY);
		grid.computeOffsets();
		// These match the y values the layout gave column 1: row 0 at 70, row 1 at 0.
		assertEquals(70, grid.cells[1][0].offset);
		assertEquals(0, grid.cells[1][1].offset);

		assertFalse("a reply other than 1 reads no layout", new TileGrid(176, 220).handshake(
				new DataOutputStream(new ByteArrayOutputStream()), ints(0)));
		try {
			// A grid of 3 does not fit a 2 x 2 picture, so the handshake must throw.
			new TileGrid(176, 220).handshake(new DataOutputStream(new ByteArrayOutputStream()), ints(1, 2, 2, 3));
			fail("a grid larger than the picture");
		} catch (IOException expected) {
		}
	}

	@Test
	public void requestsCarryEachTilesRevisionAndTheSplitLimit() throws IOException {
		TileTransfer transfer = new TileTransfer(grid());
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		transfer.writeRequest(new DataOutputStream(request), 10);
		// Before any tile arrives, each of the four tiles is sent as -2, meaning nothing is held.
		assertEquals("13, grid, ratio, split limit, nothing held", "[13, 2, 10, 4, -2, -2, -2, -2]",
				Arrays.toString(sent(request)));

		transfer.updateLimit(7, 900);
		// one tile, row 1 and column 0: revision 9, index, x, y, size, revision and 3 bytes
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(packet);
		for (int value : new int[] {1, 1, 0, 9, 0, 0, 0, 3, 9, 3}) {
			out.writeInt(value);
		}
		out.write(new byte[] {1, 2, 3});
		transfer.readTiles(new DataInputStream(new ByteArrayInputStream(packet.toByteArray())));
		assertTrue(transfer.getTiles()[1][0].ready);
		assertFalse(transfer.getTiles()[0][0].ready);

		request.reset();
		transfer.writeRequest(new DataOutputStream(request), 10);
		// After updateLimit(7, 900) the limit is 900 / 3 + 1 = 301 for the 3-byte tile; each tile
		// holds 7 except the one just read at 9.
		assertEquals("the split limit is a whole frame's size over a tile's, plus one", "[13, 2, 10, 301, 7, 7, 9, 7]",
				Arrays.toString(sent(request)));
		// Two 8-int requests of 32 bytes each, plus the 43 bytes the packet held: 40 bytes of ints
		// and 3 bytes of tile data.
		assertEquals(2 * (16 + 16) + 4 + 8 + 28 + 3, transfer.totalBytes());
	}

	@Test
	public void badTilesAreRefused() throws IOException {
		TileTransfer transfer = new TileTransfer(grid());
		try {
			// Count 1, then index 2, which is outside a 2 x 2 grid.
			transfer.readTiles(ints(1, 2, 0));
			fail("a row outside the grid");
		} catch (IOException expected) {
			assertEquals("Invalid tile index: 2,0", expected.getMessage());
		}
		try {
			// Length -1 must be refused before any read is tried.
			new TileFrame().readFrame(ints(9, 0, 0, 0, 0, 9, -1));
			fail("a negative length");
		} catch (IOException expected) {
			assertEquals("Invalid frame data length: -1", expected.getMessage());
		}
		try {
			// A length of 5 with only 4 bytes left ends the stream mid-frame.
			new TileFrame().readFrame(ints(9, 0, 0, 0, 0, 9, 5, 1));
			fail("a frame cut short");
		} catch (EOFException expected) {
		}
	}
}
