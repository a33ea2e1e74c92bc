/*
 * Gets the tile layout from the server, either by a direct stream handshake or through an HTTP
 * descriptor, and centres the image in the view. Both paths end in readLayout. gridSize and
 * offsetX/offsetY are package fields read by TileTransfer and ImageDrawer.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class TileGrid {
    
    private int viewWidth = 0;
    private int viewHeight = 0;
    int gridSize = -1;
    private int imageWidth = -1;
    private int imageHeight = -1;
    
    TileCell[][] cells = null;
    int offsetX = -1;
    int offsetY = -1;
    
    /** Creates a new instance of TileGrid */
    public TileGrid(int w, int h) {
        viewWidth = w;
        viewHeight = h;
    }
    
    public final boolean handshake(DataOutputStream dos, DataInputStream dis) throws IOException {
        
    	//Request Tile GrideLayout
        dos.writeInt(12);
        dos.flush();
        if (dis.readInt() != 1) {
           dis.close();
           return false;
        } else {
           readLayout(dis);
           return true;
        }
    }
    
    public final boolean readDescriptor(HttpTunnel tunnel) throws IOException {
        DataInputStream dis = null;
        int serverStatus = -1;
        
        dis = tunnel.openStream("va-descriptor", null);
        serverStatus = dis.readInt();
        Always7.logMessage("serverStatus: " + serverStatus);
        // Status 99 reports failure with no layout; otherwise the layout follows, and the stream
        // is closed either way.
        if (serverStatus == 99) {
            dis.close();
            return false;
        } else {
            try {
                readLayout(dis);
            } finally {
                dis.close();
            }
            return true;
        }
    }
    
    /** Reads the grid layout from the server. */
    private void readLayout(DataInputStream dis) throws IOException {
    
        imageWidth = dis.readInt();
        imageHeight = dis.readInt();
        gridSize = dis.readInt();
        Always7.logMessage(imageWidth + "X" + imageHeight + " " + gridSize);
        // Rejects a negative grid or one larger than either image side; for example, a 320x240
        // image allows up to 240.
        if (gridSize < 0 || gridSize > imageWidth || gridSize > imageHeight) {
            throw new IOException("Invalid grid size: " + gridSize);
        }
        
        cells = new TileCell[gridSize][gridSize];
        for (int y = 0; y < gridSize; y ++) { 
            for (int x = 0; x < gridSize; x ++) {
                cells[y][x] = new TileCell();
                cells[y][x].offset = dis.readInt();
                cells[y][x].offset = dis.readInt();
                cells[y][x].size = dis.readInt();
                cells[y][x].size = dis.readInt();
            }
        }
        
        // Centring example: a 240x320 view and a 160x120 image give offsetX 40 and offsetY 100. An
        // image larger than the view gives negative offsets.
        offsetX = (viewWidth - imageWidth) / 2;
        offsetY = (viewHeight - imageHeight) / 2;
    }
    
    /**
     * Needs cells from readLayout. Each row counts down from imageHeight by cell sizes; for
     * example, height 240 with sizes 80, 80, 80 gives offsets 160, 80, 0.
     */
    public final void computeOffsets() {

        for (int y = 0; y < gridSize; y ++) {
            int offset = imageHeight;
            for (int x = 0; x < gridSize; x ++) {
                offset -= cells[y][x].size;
                cells[y][x].offset = offset;
            }
        }
    }
	        
}
