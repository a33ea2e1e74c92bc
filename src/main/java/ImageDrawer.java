/*
 * Decodes one received image on its own thread, draws it at the grid's offset into
 * canvas.graphics, then asks the canvas to repaint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageDrawer extends Thread {
    
    private WebCamCanvas canvas;
    private TileGrid layout;
    private byte[] data;
    
    /** Creates a new instance of ImageDrawer */
	public ImageDrawer(WebCamCanvas aCanvas, TileGrid aLayout, byte[] aData) {
    	canvas = aCanvas;
    	layout = aLayout;
    	data = aData;
    }
    
    public final void run(){	
		Image image;
		
		image = Image.createImage(data, 0, data.length); 
		// Holding canvas.buffer's lock keeps this draw from interleaving with other code that
		// locks it.
		synchronized (canvas.buffer) {
		    canvas.graphics.drawImage(image, layout.offsetX, layout.offsetY, Graphics.TOP | Graphics.LEFT);
		}
		canvas.repaint();
    }
}
