/*
 * Holds one tile's state between request and display: the header fields and raw bytes read by
 * readFrame, a ready flag, and an Image built by decodeImage. readFrame must run before
 * decodeImage, since decoding uses imageData and dataLength from the last read. The copying
 * constructor duplicates everything except the decoded image, so a copy must be decoded again
 * before drawing.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class TileFrame {
    
    public boolean ready = false;
    public Image image = null;
    
    /**
     * Starts at -2 and is sent as is in the first request; readFrame and updateLimit replace it.
     */
    public int transferLimit = -2;
    private int revision = 0;
    
    public int index = -1;
    private int offsetX = -1;
    private int offsetY = -1;
    private int frameSize = -1;
    private int dataLength = 0;
    public byte[] imageData = null;
    
    public TileFrame() { }
    
    /** Clones the tile frame */
    public TileFrame(TileFrame other){

        ready = other.ready;
        image = null; //We don't need copy image data.
        transferLimit = other.transferLimit;
        index = other.index;
        offsetX = other.offsetX;
        offsetY = other.offsetY;
        frameSize = other.frameSize;
        revision = other.revision;
        dataLength = other.dataLength;
        
        if (other.imageData != null) {
            imageData = new byte[other.imageData.length];
            System.arraycopy(other.imageData, 0, imageData, 0, other.imageData.length);
        }
    }
    
    /** Reads frame header and data. */
    public final int readFrame(DataInputStream dis) throws IOException {
        
        int bytesRead = 0;
        // The header is seven 4-byte big-endian ints, so 28 is counted before the data; for
        // example, dataLength 1000 returns 1028.
        transferLimit = dis.readInt();
        bytesRead += 4;
        index = dis.readInt();
        bytesRead += 4;
        offsetX = dis.readInt();
        bytesRead += 4;
        offsetY = dis.readInt();
        bytesRead += 4;
        frameSize = dis.readInt();
        bytesRead += 4;
        revision = dis.readInt();
        bytesRead += 4;
        dataLength = dis.readInt();
        bytesRead += 4;
        
        //Read the image data.    
        imageData = readData(dis, dataLength);
        bytesRead += dataLength;
        return bytesRead;
    }
    
    /** Reads the given number of bytes, growing the buffer as data arrives. */
    private static byte[] readData(DataInputStream dis, int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid frame data length: " + length);
        }
        // Capacity starts at no more than 4096 and grows as chunks arrive, so a large declared
        // length allocates nothing until its bytes exist.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 4096));
        byte[] chunk = new byte[4096];
        int remaining = length;
        while (remaining > 0) {
            // read may return fewer bytes than asked, so the loop repeats until remaining reaches
            // 0; -1 before that means the stream ended mid-frame.
            int n = dis.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }
    
    public final int getDataLength() { return dataLength; }
    
    public final void decodeImage() {
        image = Image.createImage(imageData, 0, dataLength);
    }
}
