/*
 * Tracks the transfer limit the client asks for on each tile and the frames the server sends back.
 * writeRequest writes a request to a stream, while sendRequest sends it through an HttpTunnel and
 * returns the reply stream. Both clear every tile's ready flag and data before sending each tile's
 * transferLimit. readTiles then fills the tiles named in the reply and marks them ready, and
 * updateLimit sets one new limit for all tiles. Sent and received size averages drive splitLimit,
 * which goes out with each request. The tile array's shape follows the grid's gridSize at
 * construction.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class TileTransfer {
    
    private TileGrid layout = null;
    private int gridSize = 0;
    private int splitLimit = 4;
    private TileFrame[][] tiles;
    
    //For Statistics
    private long sentSum = 0;
    private long sentCount = 0;
    private long receivedSum = 0;
    private long receivedCount = 0;
    private long sentBytes = 0;
    private long receivedBytes = 0;
    
    /** Creates a new instance of TileTransfer */
    public TileTransfer(TileGrid g) {
     
        layout = g;
        gridSize = layout.gridSize;
        
        //Init Tiles 
        tiles = new TileFrame[gridSize][gridSize];
        for (int y = 0; y < gridSize; y ++) {
            for (int x = 0; x < gridSize; x ++) {
                tiles[y][x] = new TileFrame();
            }
        }
    }
    
    /** Clones the given tile transfer state. */
    public TileTransfer(TileTransfer other){ 
        
        layout = other.layout; //immutable
        gridSize = other.gridSize;
        splitLimit = other.splitLimit;
        if (other.tiles != null) {
            tiles = new TileFrame[gridSize][gridSize];
            for (int y = 0; y < gridSize; y ++) {
                for (int x = 0; x < gridSize; x ++) {
                    tiles[y][x] = new TileFrame(other.tiles[y][x]);
                }
            }
        }
        
        //For Statistics
        sentSum = other.sentSum;
        sentCount = other.sentCount;
        receivedSum = other.receivedSum;
        receivedCount = other.receivedCount;
    }
    
    public final TileFrame[][] getTiles() { return tiles; }
    
    /** Sets the new transfer limit of tiles. */
    public final void updateLimit(int limit, int size) {
        for (int y = 0; y < gridSize; y ++) {
            for (int x = 0; x < gridSize; x ++) {
                tiles[y][x].transferLimit = limit;
                tiles[y][x].imageData = null; //free image data
            }
        }
        
        //For statistics
        sentSum += size;
        sentCount ++;
        //Check split transfer limit
        int newSplit = computeSplitLimit();
        // A non-positive result means one of the averages is not yet known, so the previous split
        // limit stays.
        if ((splitLimit != newSplit) && (newSplit > 0)) {
            splitLimit = newSplit;
            Always7.logMessage(">>> split transfer limit set to " + splitLimit);
        }
    }
    
    public final void writeRequest(DataOutputStream dos, int diffRatio) throws IOException {
        
        //Turn into Binary Stream
        dos.writeInt(13);
        dos.writeInt(gridSize);
        dos.writeInt(diffRatio); //DropDiffRatio setting, in percent
        dos.writeInt(splitLimit);
        for (int y = 0; y < gridSize; y ++) {
            for (int x = 0; x < gridSize; x ++) {
                // Clearing here means that, after the next reply, only the tiles it contains will
                // be ready.
                tiles[y][x].ready = false;
                tiles[y][x].image = null;
                tiles[y][x].imageData = null;
                dos.writeInt(tiles[y][x].transferLimit);
            }
        }
        dos.flush();
        
        // For example, gridSize 3 adds 16 + 36 = 52.
        sentBytes += (16 + 4*gridSize*gridSize);        
    }
    
    public final DataInputStream sendRequest(HttpTunnel tunnel, int diffRatio) throws IOException {

        StringBuffer params = new StringBuffer();
        
        // For example, gridSize 2, ratio 10 and split 4 give s=2&d=10&t=4 followed by 0H0, 0H1,
        // 1H0 and 1H1 limits.
        params.append("s=" + gridSize);
        params.append("&d=" + diffRatio);
        params.append("&t=" + splitLimit);
        for (int y = 0; y < gridSize; y ++) {
            for (int x = 0; x < gridSize; x ++) {
                tiles[y][x].ready = false;
                tiles[y][x].image = null;
                tiles[y][x].imageData = null;
                params.append("&" + y + "H" + x + "=" + tiles[y][x].transferLimit);
            }
        }
        //For Statistics
        sentBytes += params.length();       

        return tunnel.openStream("va-request", params.toString());
    }
    
    /** Reads tiles from network and returns the maximum transfer limit of acquired tiles. */
    public final int readTiles(DataInputStream dis) throws IOException {
     
        int maxTransferLimit = 0;
        // Reply layout: a tile count, then for each tile its row, its column and a frame read by
        // TileFrame.readFrame. A count of 0 reads nothing more and returns 0.
        int count = dis.readInt();
        receivedBytes += 4;

        for (int n = 0; n < count; n ++) {
            int ty = dis.readInt();
            int tx = dis.readInt();
            if (ty < 0 || ty >= gridSize || tx < 0 || tx >= gridSize) {
                throw new IOException("Invalid tile index: " + ty + "," + tx);
            }
            receivedBytes += 8;
            receivedBytes += tiles[ty][tx].readFrame(dis);
            if (tiles[ty][tx].transferLimit > maxTransferLimit) {
                maxTransferLimit = tiles[ty][tx].transferLimit;
            }
            tiles[ty][tx].ready = true;            
        
            //For Statistics
            receivedSum += tiles[ty][tx].getDataLength(); 
            receivedCount ++;
            //Check split transfer limit
            int newSplit = computeSplitLimit();
            if ((splitLimit != newSplit) && (newSplit > 0)) {
                splitLimit = newSplit;
                Always7.logMessage(">>> split transfer limit set to " + splitLimit);
            }
        }
       
        return maxTransferLimit;
    }
        
    /** Gets the total number of transfered bytes. */
    public final long totalBytes() { return sentBytes + receivedBytes; }
    
    /**
     * Returns -1 until at least one tile with data has been received.
     */
    public final int averageReceivedSize() {
        
        if ((receivedSum == 0) || (receivedCount == 0)) {
            return -1;
        } else {
            return (int) (receivedSum / receivedCount);
        }
    }
    
    /** Computes the number of transfer limits on which the received tiles should be split. */
    private final int computeSplitLimit(){
    
        int sentAvg = -1;
        if ((sentSum == 0) || (sentCount == 0)) {
            sentAvg = -1;
        } else {
            sentAvg = (int) (sentSum / sentCount);
        }
        
        int recvAvg = averageReceivedSize();
        if ((sentAvg > 0) && (recvAvg > 0)) { //Greater Than 0 is necessary 
            // For example, a sent average of 2000 and a received average of 500 give 2000/500+1 =
            // 5. With integer division, a received average above the sent one yields 1.
            return sentAvg/recvAvg + 1;
        } else {
            return -1;
        }
    }        
}
