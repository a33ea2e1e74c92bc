import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas
{
	// the parent who creates this splash screen object
	private Displayable parent;

	public static Image logo = null;
	private Timer timer = new Timer();

	public int width;
	public int height;

	public SplashCanvas(Display display, Displayable parent) 
	{
		setFullScreenMode(true);
		
		// stores the next screen
		this.parent = parent;
	}

	protected final void keyPressed(int keyCode) 
	{
		dismiss();
	}


	protected final void paint(Graphics g) 
	{
		// Draw the splash screen
		try
		{
			width = getWidth();
			height = getHeight();

			g.setColor( 255, 255, 255);
			g.fillRect(0, 0, width, height);
			
			logo = Image.createImage("/icons/logo.jpg");
			if (getWidth() >= 180) 
			{
				logo = Image.createImage("/icons/logo1.jpg");
			}

			g.drawImage(logo,getWidth()/2,getHeight()/2,Graphics.HCENTER|Graphics.VCENTER);

			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
			g.setColor(0,0,255);
		
			g.drawString("WebCam v1.0",getWidth()/2,2,Graphics.TOP|Graphics.HCENTER);
			g.drawString("www.camhost.example",getWidth()/2,getHeight(),Graphics.BOTTOM|Graphics.HCENTER);
		}
		catch( IOException e )
		{
			// Handle an exception that occurs in loading the logo image
			System.out.println( "Can't find logo!\n" + e.toString() );
		}
		
	}
	
	protected final void pointerPressed(int x, int y) 
	{
		dismiss();
	}

	protected final void showNotify() 
	{
		// Schedule the splash task to run after 5 seconds
		timer.schedule(new RefreshTask(this), 5000L);
	}
	
	// Close the splash screen and show the GUI
	private void dismiss() 
	{
		timer.cancel();
		Always7.display.setCurrent(parent);
	}
	
	// package-private accessor
	static void dismissSplash(SplashCanvas splash) 
	{
		splash.dismiss();
	}
}
