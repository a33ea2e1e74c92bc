/*
 * Checks the Always7 MIDlet through Phone, which runs it headless in MicroEmulator. Each test
 * starts a fresh emulator, dismisses the splash with a key to reach the OPTIONS list, then presses
 * commands by label and waits for screen titles. Settings are checked both on the Setting form and
 * in the "MySetting" record store. Phone.restart runs the MIDlet again on the same stores, so what
 * a later start shows can be compared. The link and Exit tests see the MIDlet end through
 * MIDletBridge's current MIDlet, and the trial test counts five restarts before the Activation
 * form appears.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** The MIDlet's start-up, OPTIONS, Setting, About, licence and Exit jobs, each from a fresh phone. */
public class Always7Test {

	/**
	 * Phone.start builds a new emulator whose record stores live in memory, so no test sees
	 * another's settings or trial count.
	 */
	@Before
	public void freshPhone() throws Exception {
		Phone.start();
	}

	@Test
	public void splashShowsLogoAndTitleThenOptionsAtAKey() throws Exception {
		assertTrue(Phone.current() instanceof SplashCanvas);
		// The splash is painted into a 176 x 220 image, and only its top 16 rows are read back for
		// the title check.
		Image screen = Image.createImage(176, 220);
		Phone.access().paint(screen.getGraphics());
		assertNotNull(SplashCanvas.logo);
		int[] top = new int[176 * 16];
		screen.getRGB(top, 0, 176, 0, 0, 176, 16);
		boolean title = false;
		for (int i = 0; i < top.length; i++) {
			// Masking drops the alpha byte so that only pure blue counts; one such pixel anywhere
			// in the top 16 rows is enough.
			title |= (top[i] & 0xFFFFFF) == 0x0000FF;
		}
		assertTrue("the blue title is drawn at the top", title);

		List list = Phone.options();
		assertEquals(3, list.size());
		assertEquals("Start", list.getString(0));
		assertEquals("Setting", list.getString(1));
		assertEquals("About", list.getString(2));
		// press throws when no command has this label, so this also checks that OPTIONS carries
		// Exit.
		Phone.press("Exit");
	}

	@Test
	public void splashGivesWayToOptionsAfterFiveSeconds() throws Exception {
		// After 4 s the splash must still show, and OPTIONS must follow within 3 s more, which
		// puts the switch between 4 and 7 s after start.
		Thread.sleep(4000);
		assertTrue(Phone.current() instanceof SplashCanvas);
		Phone.waitForTitle("OPTIONS", 3000);
		Phone.press("Exit");
	}

	@Test
	public void settingSavesAllFiveAndTheNextStartShowsThem() throws Exception {
		Phone.options();
		// setting with no values leaves the form as loaded, so these are the values a fresh phone
		// shows.
		assertFields(Phone.setting(), "203.0.113.10", "3333", "81", "500", "10");
		Phone.press("Set");
		Phone.waitForTitle("OPTIONS", 1000);
		Phone.setting("127.0.0.1", "4444", "8080", "250", "20");
		Phone.press("Set");
		Phone.waitForTitle("OPTIONS", 1000);
		// With create false this fails unless Set made the store.
		RecordStore rs = RecordStore.openRecordStore("MySetting", false);
		assertEquals(5, rs.getNumRecords());
		// Record ids start at 1, one record per field in form order, so record 3 holds the third
		// field.
		assertEquals("8080", new String(rs.getRecord(3)));
		rs.closeRecordStore();

		Phone.restart();
		Phone.options();
		assertFields(Phone.setting(), "127.0.0.1", "4444", "8080", "250", "20");
	}

	@Test
	public void anEmptyNumericFieldSavesNothing() throws Exception {
		Phone.options();
		Phone.setting("127.0.0.1", "4444", "8080", "250", "20");
		Phone.press("Set");
		Phone.waitForTitle("OPTIONS", 1000);
		// Only the third field is empty, yet the restart below must still show all five earlier
		// values: Set stores none of them.
		Phone.setting("10.9.9.9", "5555", "", "100", "30");
		Phone.press("Set");
		// The alert's title lacks the form's trailing " -", so this wait can tell the alert from
		// the form.
		Alert alert = (Alert) Phone.waitForTitle("WebCam Setting", 1000);
		assertEquals("Ports, UpdateDelay and DropDiffRatio should be numbers", alert.getString());
		Phone.waitForTitle("WebCam Setting -", 4000);

		Phone.restart();
		Phone.options();
		assertFields(Phone.setting(), "127.0.0.1", "4444", "8080", "250", "20");
	}

	@Test
	public void aStoredSettingThatFailsToParseKeepsTheRestAndStarts() throws Exception {
		Phone.options();
		RecordStore rs = RecordStore.openRecordStore("MySetting", true);
		// The empty third record cannot parse as a number.
		for (String value : new String[] {"127.0.0.1", "4444", "", "250", "20"}) {
			rs.addRecord(value.getBytes(), 0, value.length());
		}
		rs.closeRecordStore();
		Phone.restart();
		Phone.options();
		// Fields before the bad record keep their stored values, while it and every later field
		// fall back to the fresh-phone values.
		assertFields(Phone.setting(), "127.0.0.1", "4444", "81", "500", "10");
	}

	private static void assertFields(Form form, String... values) {
		// Checking the count as well makes an extra or missing field fail.
		assertEquals(values.length, form.size());
		for (int i = 0; i < values.length; i++) {
			assertEquals(values[i], ((TextField) form.get(i)).getString());
		}
	}

	@Test
	public void aboutShowsVersionDateLogoAndLinkThenBack() throws Exception {
		Phone.options();
		Phone.choose("About");
		Form about = (Form) Phone.waitForTitle("About", 1000);
		assertEquals("WebCam v1.0\n", ((StringItem) about.get(0)).getText());
		assertEquals("Nov 15, 2009\n", ((StringItem) about.get(1)).getText());
		// The About form must reuse the very logo object the splash loaded.
		assertSame(SplashCanvas.logo, ((ImageItem) about.get(2)).getImage());
		StringItem link = (StringItem) about.get(3);
		assertEquals("\nhttp://www.vendor.example\n", link.getText());
		Phone.press("Back");
		Phone.waitForTitle("OPTIONS", 1000);
	}

	@Test
	public void linkAsksThePlatformForThePageAndExits() throws Exception {
		final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
		final String[] requested = new String[1];
		// A dynamic proxy records the URL passed to platformRequest and forwards every call to the
		// real emulator, so behaviour is unchanged.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {MicroEmulator.class}, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if (method.getName().equals("platformRequest")) {
							requested[0] = (String) args[0];
						}
						return method.invoke(emulator, args);
					}
				}));
		try {
			Phone.options();
			Phone.choose("About");
			Form about = (Form) Phone.waitForTitle("About", 1000);
			// MicroEmulator's forms give a StringItem no focus, so the link is selected as a key would.
			Method select = Item.class.getDeclaredMethod("select");
			select.setAccessible(true);
			select.invoke(about.get(3));
			assertEquals("http://www.vendor.example", requested[0]);
			// Selecting the link also ends the MIDlet.
			assertTrue(!(MIDletBridge.getCurrentMIDlet() instanceof Always7));
		} finally {
			// Puts the real emulator back so that later tests don't run through the proxy.
			MIDletBridge.setMicroEmulator(emulator);
		}
	}

	@Test
	public void eachStartCountsOneTrialStartThenActivationIsAsked() throws Exception {
		// Starts 1 to 5 each show the splash and are counted; the restart after the fifth is the
		// sixth start, which must ask for activation.
		for (int start = 1; start <= 5; start++) {
			assertTrue("start " + start + " runs the trial", Phone.current() instanceof SplashCanvas);
			Phone.options();
			Phone.restart();
		}
		Form activation = (Form) Phone.waitForTitle("Activation", 1000);
		String pid = ((StringItem) activation.get(1)).getText();
		// The product id is "AL" and eight capital letters, followed by a newline.
		assertTrue(pid, pid.matches("PID: AL[A-Z]{8}\n"));

		((TextField) activation.get(0)).setString("1234567");
		Phone.press("Activate");
		Alert alert = (Alert) Phone.waitForTitle("Activation Code", 1000);
		assertEquals("Activation Code should be 8 digits", alert.getString());
		Phone.waitForTitle("Activation", 4000);

		((TextField) activation.get(0)).setString("12345678");
		Phone.press("Activate");
		alert = (Alert) Phone.waitForTitle("Activation Code", 1000);
		assertEquals("Invalid activation code", alert.getString());
		Phone.waitForTitle("Activation", 3000);

		// A failed activation leaves the trial spent, so the next start opens on Activation again.
		Phone.restart();
		Phone.waitForTitle("Activation", 1000);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		Phone.options();
		Phone.press("Exit");
		assertTrue(!(MIDletBridge.getCurrentMIDlet() instanceof Always7));
	}
}
