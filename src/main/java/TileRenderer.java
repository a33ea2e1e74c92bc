/*
 * Paints one received tile batch on its own thread: decodes each ready tile, then draws them into
 * the canvas's off-screen buffer at the grid origin plus each tile's offset, and asks the canvas
 * to repaint.
 */
import javax.microedition.lcdui.Graphics;

public final class TileRenderer extends Thread 
{
	private WebCamCanvas canvas;
	private TileGrid grid;
	private TileTransfer splitter;

	public TileRenderer(WebCamCanvas canvas, TileGrid grid, TileTransfer splitter) 
	{
		this.canvas = canvas;
		this.grid = grid;
		this.splitter = splitter;
	}

	public final void run() 
	{
		TileFrame[][] tiled = splitter.getTiles();
		
		for(int x = 0; x < grid.gridSize; x++) 
		{
			for(int y = 0; y < grid.gridSize; y++) 
			{
				if(tiled[x][y].ready) {
					tiled[x][y].decodeImage();
				}
			}
		}

		// Decoding is kept outside the lock so paint() and other buffer writers wait only for the
		// drawing pass.
		synchronized(canvas.buffer)
		{
			for(int x = 0; x < grid.gridSize; x++) 
			{
				for(int y = 0; y < grid.gridSize; y++) 
				{
					if(tiled[x][y].ready) {
						TileCell cell = grid.cells[x][y];
						TileFrame frame = tiled[x][y];
						
						canvas.graphics.drawImage(frame.image, grid.offsetX+frame.index, 
		        		        					   grid.offsetY+cell.offset,
		        		        					   (Graphics.TOP | Graphics.LEFT));
					}
				}
			}
		}
		
		canvas.repaint();
	}
}
