/*
 * Shows a live webcam view on a full-screen canvas. A background thread connects by raw socket or,
 * if that fails, through HttpTunnel, negotiates a TileGrid, then loops sending a request and
 * reading one packet per pass. Full frames go to an ImageDrawer thread and tile batches to a
 * TileRenderer thread, both drawing into the off-screen buffer image that paint() copies to the
 * screen. After each packet the footer marker, the top status line and the rate statistics are
 * updated. Pressing 5 or END sets stopped and returns to the previous screen.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WebCamCanvas extends Canvas implements Runnable
{
   
	private Timer timer = new Timer();
	private boolean active = true;

	private int timeout = 10000;
	private int counter = 0;

    private static int black		= 0x000000;
    private static int white		= 0xFFFFFF;
    private static int lightBlue	= 0x66CCFF;
    private static int red			= 0xFF0000;
    private static int blue			= 0x3300FF;
    private static int lightYellow	= 0xFFFFCC;

	private Image welcomeImage = null;
	private Image logoImage = null;
	private Displayable previous;	
	
	private int width;
	private int height;
	
	/**
	 * Off-screen image that drawing here and in the renderer threads goes to; it is also the lock
	 * object that paint() and those threads synchronize on.
	 */
	public Image buffer = null;
	public Graphics graphics = null;
	
	private DataInputStream input = null;
	private DataOutputStream output = null;
	private SocketConnection socket = null;
	
	/**
	 * These defaults are replaced by the constructor arguments.
	 */
	private String host = "www.camhost.example";
	private int port = 3333;
	private int httpPort = 81;
	private String lastStatus = "";
	private Font font;
	private int fontHeight = 20;
	/**
	 * Number of 7-pixel frame markers that fit in the footer left of the logo; recomputed in the
	 * constructor.
	 */
	private int markerCount = 25;

	/**
	 * Static, so each new canvas overwrites the values used by any other instance.
	 */
	private static long frameInterval = 500;
	private static int diffRatio = 2;
	
	private int kbPerSec = 0;
	private int fps = 0;
	private int queued = 0;
	private int skipped = 0;
	private long totalBytes = 0;
	
	/**
	 * Written by keyPressed on the UI thread and polled by the run() loops, so it is volatile to
	 * make the write visible there.
	 */
	private volatile boolean stopped = false;
	
	public WebCamCanvas(Displayable previous, String server, int directPort, int httpPort, long interval, int ratio, int fullWidth, int fullHeight) 
	{
		setFullScreenMode( true );
		setTitle("WebCam");

		this.previous = previous;

		host = server;
		port = directPort;
		this.httpPort = httpPort;
		frameInterval = interval;
		diffRatio = ratio;
		width = fullWidth;
		height = fullHeight;
        
		// The buffer is sized from the passed dimensions, not from getWidth()/getHeight().
		buffer = Image.createImage(width, height);
        graphics = buffer.getGraphics();
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		graphics.setFont(font);
		
		try {
			welcomeImage = Image.createImage("/icons/welcome.jpg");
			logoImage = Image.createImage("/icons/drhu.png");
		}
		catch(Exception e) {
		}
		
       	graphics.drawImage(welcomeImage,width/2,height/2, Graphics.HCENTER|Graphics.VCENTER);

		// The footer band is one font line high; with a 176-pixel width and a 40-pixel logo the
		// marker count below is (176 - 40 - 2) / 7 = 19.
		fontHeight = font.getHeight();
		
		// each frame marker takes 7 pixels of the footer
		markerCount = (width - logoImage.getWidth() - 2) / 7;
		
		drawMessage("connecting to WebCam ...");
		Always7.logMessage(width + "x" + height + " " + fontHeight + " " + markerCount);
		// Check the license status.
		LicenseStore.checkLicense(false);

		// The worker thread starts here, before the canvas is shown; run() waits for isShown()
		// before connecting.
		Thread webCamThread = new Thread(this);
		webCamThread.start();	
	}	
	
	/**
	 * Holding the buffer lock ensures the copy never shows a half-drawn frame or tile batch.
	 */
	public final void paint(Graphics g) {
		synchronized (buffer)
		{
			g.drawImage(buffer, 0, 0, Graphics.TOP|Graphics.LEFT);
		}
	}
	
	/**
	 * Returns false without drawing when the timestamp equals the last one; lastStatus starts
	 * empty, so the first call always draws. The text takes characters 11 to 19 of the timestamp,
	 * so status must be at least 20 characters long.
	 */
	private boolean updateStatus(String status) {
		if (status.compareTo(lastStatus) == 0) return false;
		
		String s = status.substring(11,20) + " " + fps + "F/S " + kbPerSec + "kB/S " + totalBytes/1024 + "kB";
		
		synchronized (buffer)
		{
			graphics.setColor(lightYellow);
			graphics.fillRect(0, 0, width, font.getHeight());
			graphics.setFont(font);
			graphics.setColor(blue);
			graphics.drawString(s, this.getWidth(), 0, Graphics.RIGHT|Graphics.TOP);
		}

		lastStatus = status;
		return true;
	}
	
	/**
	 * Fills the bottom band of fontHeight pixels and draws the logo in the bottom-right corner.
	 */
	private void drawFooter(int color) {
		synchronized (buffer)
		{
			graphics.setColor(color);
			graphics.fillRect(0, height-fontHeight, width, fontHeight);
			graphics.drawImage(logoImage, width, height, Graphics.RIGHT|Graphics.BOTTOM);
		}
	}
	
	/**
	 * Shows a message as white text centred on a red footer.
	 */
	private void drawMessage(String message) {
		drawFooter(red);
		synchronized (buffer)
		{
			graphics.setColor(white);
			graphics.drawString(message, width/2, height, Graphics.HCENTER|Graphics.BOTTOM);
		}
	}
	
	/**
	 * Reads exactly size bytes in chunks of at most 4096: size 10000 reads 4096, 4096, then 1808.
	 * Size 0 returns an empty array, a negative size throws, and readFully throws if the stream
	 * ends early.
	 */
	private static byte[] readFrame(DataInputStream in, int size) throws IOException {
		if (size < 0) {
			throw new IOException("error: invalid frame size received: " + size);
		}
		ByteArrayOutputStream frameData = new ByteArrayOutputStream(Math.min(size, 4096));
		byte[] chunk = new byte[Math.min(size, 4096)];
		int remaining = size;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			in.readFully(chunk, 0, n);
			frameData.write(chunk, 0, n);
			remaining -= n;
		}
		return frameData.toByteArray();
	}
	
	/**
	 * Markers wrap every markerCount frames and the footer is cleared at each wrap. With
	 * markerCount 19, frame 30 gives index 11 and x = 79; y centres the 6-pixel square in the
	 * footer. A full frame gets a filled square, a tile batch an outline of the same size.
	 */
	private void drawFrameMarker(int frameCount, boolean gotImage) {
		int index = frameCount%markerCount;
		
		if (index == 0) {
			drawFooter(lightYellow);
		}
		int y = fontHeight/2 - 3 + (height-fontHeight);
		int x = index*7 + 2;
		
		synchronized (buffer)
		{
			graphics.setColor(lightBlue);
			if (gotImage) {
				graphics.fillRect(x, y, 6, 6);
			}
			else {
				graphics.drawRect(x, y, 5, 5);
			}
		}
	}
	
	public final void run() 
	{
		boolean directConnection = false;
		HttpTunnel http = null;
		int result = 0;
        long lastFrameTime = -1;
        int frameCount = 0;
        // 0 when no drawing thread has been started, 1 when the last one was an ImageDrawer, 2
        // when it was a TileRenderer.
        int lastFrameThread = 0;
        ImageDrawer iThread = null;
        TileRenderer rThread = null;
        long transferTotal = 0;
        long frames = 0;
        boolean connected = false;
		
		// The thread starts before Always7 shows this canvas, so an error alert waits for that.
		while (!isShown()) {
			try {
				Thread.sleep(50);
			} catch (Exception e) {}
		}
		
		// Each pass of this loop is one connection session; any error ends the session, resets the
		// statistics and retries after three seconds.
		while (stopped == false) {
			if (!connected) {
				try {
					socket = (SocketConnection)Connector.open("socket://" + host + ":" + port);
					input = new DataInputStream(socket.openInputStream());
					output = new DataOutputStream(socket.openOutputStream());
					Always7.logMessage(">>>Direct Connection Ok");
					directConnection = true;
					
					drawMessage("connected - direct");
					connected = true;
					repaint();
				}
				catch (Exception e) {
					Always7.logMessage(e.toString());
					
					// The socket failed, so the HTTP route is tried with a hello request.
					http = new HttpTunnel(host,httpPort);
					
					try {
						input = http.openStream("va-hello", null);
						result = input.readInt();
						input.close();
						input = null;
						
						// Any reply other than this fixed value counts as a failed connection.
						if (result != 0x1690) {
							throw new IOException("error: invalid hello response " + result + " received from http server");
						}
							
						Always7.logMessage(">>>HTTP Connection Ok");
						directConnection = false;
						drawMessage("connected - http");
						connected = true;
						repaint();
					}
					catch (Exception ex) {
						Always7.logMessage(ex.toString());
						Alert alert = new Alert(
                                "Error Info",
                                ex.toString() + "\n Please check HostName (or IP), DirectPort, or HTTPPort in the setting menu. Press 5 key go back to previous page. Press # key to debug.",
                                null, 
                                AlertType.ERROR);
                        alert.setTimeout(15000);
                        Always7.display.setCurrent(alert);
						
						// After the alert the worker thread ends; no further connection attempts
						// are made.
						return;
					}					
				}
			}

			try {
				TileGrid grid = new TileGrid(width, height);
				Always7.logMessage("directConnection: " + directConnection);
				
				if(directConnection) {
					// Retries every three seconds until the server has grid metadata ready.
					while (grid.handshake(output, input) == false) {
						Always7.logMessage(">>> no server metadata ready. waiting ...");
						try {
							Thread.currentThread().sleep(3000);
						} catch (Exception e) {}
					}
				}
				else {
					while (grid.readDescriptor(http) == false) {
						Always7.logMessage(">>> no server metadata ready. waiting ...");
						try {
							Thread.currentThread().sleep(3000);
						} catch(Exception e) {}
					}
				}

				Always7.logMessage("FM: " + Runtime.getRuntime().freeMemory());
                System.gc();
                Runtime.getRuntime().gc();
                Always7.logMessage("FM: " + Runtime.getRuntime().freeMemory());

				// TileRenderer draws at grid.offsetX, grid.offsetY and the cell offsets, so these
				// are set before any tile arrives.
				grid.computeOffsets();
				TileTransfer splitter = new TileTransfer(grid);
				
				// Clears the screen to red, draws a black footer and two blue separator lines just
				// above it.
				graphics.setColor(red);
				graphics.fillRect(0, 0, width, height);
				drawFooter(black);
				
				graphics.setColor(blue);
				graphics.drawLine(0,height-fontHeight-2,width,height-fontHeight-2);
				graphics.drawLine(0,height-fontHeight-1,width,height-fontHeight-1);
				graphics.setColor(white);
				
				long startTime = System.currentTimeMillis();
				
				while (stopped == false) {
					if (directConnection) {
						// On a direct connection the request goes out on the open socket; over
						// HTTP each request opens a new connection whose stream replaces input and
						// is closed after the packet.
						splitter.writeRequest(output, diffRatio);
					}
					else {
						try {
							input = splitter.sendRequest(http, diffRatio);
						}
						catch (IOException ee) {
							Always7.logMessage("Error: http makeSplitRequest-: " + ee);
							try {
								Thread.currentThread().sleep(1000);
							} catch (Exception ex) {}
							// A failed HTTP request skips the frame delay and tries again after
							// one second.
							continue;
						}
					}
					
					// delay to hold frame rate
					if (lastFrameTime != -1) {
						// With frameInterval 500, last frame at 1000 ms and now 1300 ms the thread
						// sleeps 200 ms; at 1600 ms the delay is negative, so it sleeps only 10
						// ms.
						long delayTime = lastFrameTime + frameInterval - System.currentTimeMillis();
						if (delayTime > 0) {
							try {
								Thread.currentThread().sleep(delayTime);
							} catch (Exception e) {}
						}
						else {
							delayTime = 10;
							try {
								Thread.currentThread().sleep(delayTime);
							} catch (Exception e) {}
						}
					}

					lastFrameTime = System.currentTimeMillis();
					
					int size = 0;
					
					// Get the packet type.
					int packetType = input.readInt();

					// get the flags and reserved byte
					int flags = input.readByte();
					// The header is a 4-byte type, a flag byte, a reserved byte and a 28-byte
					// timestamp; each must be read to keep the stream aligned.
					int reservedByte = input.readByte();
					
					byte[] timeStampBuf = new byte[28];

					for (int i = 0; i < 28; i++) {
						timeStampBuf[i] = input.readByte();
					}
					String timeStamp = new String(timeStampBuf, "UTF-8");
					
					int index = 0;

					byte[] data = null;
					
					// Type 10 is a full frame, 11 a tile batch and 99 a status-only packet; any
					// other type ends the session.
					switch (packetType) {
						case 10:
							frames++;
							index = input.readInt();
							int x = input.readInt();
							int y = input.readInt();
							size = input.readInt();
	
							data = readFrame(input, size);
							
							// 16 counts the four ints read before the payload.
							transferTotal = transferTotal + 16 + size;
							
							splitter.updateLimit(index, size);
							
							// Waiting for the previous drawing thread means at most one draws at a
							// time and updates land in order.
							if (lastFrameThread == 1) {
								if (iThread != null) {
									try {
										iThread.join();
									}
									catch (InterruptedException ie) {}
								}
							}
							
							if (lastFrameThread == 2) {
								if (rThread != null) {
									try {
										rThread.join();
									}
									catch (InterruptedException ie) {}
								}
							}
	
							iThread = new ImageDrawer(this, grid, data);
							lastFrameThread = 1;
							iThread.start();
	
							drawFrameMarker(frameCount, true);
							updateStatus(timeStamp);
							frameCount++;
	
							break;
							
						case 11:
							frames++;
							splitter.readTiles(input);
	
							if(lastFrameThread == 1) {
								if(iThread != null) {
									try {
										iThread.join();
									} catch(InterruptedException ie) {}
								}
							}
							
							if(lastFrameThread == 2) {
								if(rThread != null) {
									try {
										rThread.join();
									} catch(InterruptedException ie) {}
								}
							}
	
							// The renderer gets a TileTransfer built from splitter, not splitter
							// itself, while the loop goes on to read the next batch.
							rThread = new TileRenderer(this, grid, new TileTransfer(splitter));
							lastFrameThread = 2;
							rThread.start();
	
							drawFrameMarker(frameCount, false);
							updateStatus(timeStamp);
							frameCount++;
	
							break;
	
						case 99:
							frames++;
							// Only this case repaints directly; for frames and tiles the drawing
							// threads handle the screen update.
							if(updateStatus(timeStamp)) {
								repaint();
							}
	
							break;
							
						default:
							throw new IOException("error: invalid server command received: " + packetType);
					}
					
					// Over HTTP every packet uses its own connection, so both the stream and the
					// connection are closed here.
					if (!directConnection) {
						try {
							input.close();
							input = null;
							http.connection.close();
						}
						catch (Exception e) {}
					}
					
					// update the statistics
					totalBytes = splitter.totalBytes() + transferTotal;
					long totalTime = System.currentTimeMillis() - startTime;
					
					// Bytes per millisecond roughly equal kB per second: 300000 bytes in 60000 ms
					// give 5.
					kbPerSec = (int)(totalBytes/totalTime);
					// Frames per second from the session start: 120 frames in 60000 ms give 2.
					fps = (int)(frames*1000/totalTime);
					queued = splitter.averageReceivedSize();
					
					if (queued < 0) {
						queued = 0;
					}
				}
			}
			catch (Exception e) {
                    Always7.logMessage("Error: " + e);
			} catch (OutOfMemoryError e) {
                Always7.logMessage(e.toString() + " " + Runtime.getRuntime().freeMemory());
            }
			
			// Close errors are ignored so the session state below is always reset.
			try {
				if (input != null) {
					input.close();
				}
				
				if (output != null) {
					output.close();
				}

				if (socket != null) {
					socket.close();
				}
			}
			catch (Exception e) {}
			
			input = null;
			output = null;
			socket = null;
			connected = false;

			// Statistics are per session and start again from zero on reconnect.
			transferTotal = 0;
			kbPerSec = 0;
			frames = 0;
			fps = 0;
			queued = 0;
			skipped = 0;
			totalBytes = 0;
			
			try {
				Thread.currentThread().sleep(3000);
			} catch (Exception e) {}
		}
	}
	
   /**
    * The # key opens the log. Key 5 or a key named END stops the worker and closes the connection;
    * close errors are ignored, so the switch back to the previous screen still happens.
    */
   protected final void keyPressed( int keyCode )    
{
	   String s = getKeyName(keyCode);
	   if (keyCode==KEY_POUND)
	   {
		   Always7.showLog();
	   }
	   if( (keyCode == KEY_NUM5) || (s.equals("END")) ) 
		{		
			stopped = true;
			timer.cancel();
			try 
			{
				if (socket != null) socket.close();
				input.close();
				output.close();
			}
			catch (Exception e){ }
			Always7.display.setCurrent(previous);
		}

}
   
}
