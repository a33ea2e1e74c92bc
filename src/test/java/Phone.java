import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Drives the real Always7 inside MicroEmulator with no screen, as the tests' phone. Every start()
 * is a new emulator with record stores in memory; restart() starts the MIDlet again on the same
 * stores, as a later start on the same phone.
 */
final class Phone {

	static {
		System.setProperty("java.awt.headless", "true");
	}

	static void start() throws InterruptedException {
		Headless.main(new String[] {"--appclassloader", "system", "Always7"});
		started();
	}

	static void restart() throws InterruptedException {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		started();
	}

	private static void started() throws InterruptedException {
		for (int i = 0; i < 100 && !(MIDletBridge.getCurrentMIDlet() instanceof Always7 && current() != null); i++) {
			Thread.sleep(20);
		}
	}

	static DisplayAccess access() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		return access().getCurrent();
	}

	/** Waits up to ms for the current screen to have the given title, and returns it. */
	static Displayable waitForTitle(String title, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!title.equals(current().getTitle()) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		if (!title.equals(current().getTitle())) {
			throw new AssertionError("expected " + title + " but the phone shows " + current() + " " + current().getTitle());
		}
		return current();
	}

	/** Dismisses the splash screen with a key and returns the OPTIONS list. */
	static List options() throws InterruptedException {
		access().keyPressed('1');
		return (List) waitForTitle("OPTIONS", 2000);
	}

	/** Presses the command with this label on the current screen. */
	static void press(String label) {
		Vector commands = access().getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++) {
			Command c = ((CommandUI) commands.elementAt(i)).getCommand();
			if (c.getLabel().equals(label)) {
				access().commandAction(c, current());
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + current().getTitle());
	}

	/** Chooses an entry of the OPTIONS list with Select. */
	static void choose(String entry) throws InterruptedException {
		List list = (List) current();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(entry)) {
				list.setSelectedIndex(i, true);
			}
		}
		press("Select");
	}

	/** Opens the Setting form from the OPTIONS list and fills in the given values, in form order. */
	static Form setting(String... values) throws InterruptedException {
		choose("Setting");
		Form form = (Form) waitForTitle("WebCam Setting -", 1000);
		for (int i = 0; i < values.length; i++) {
			((TextField) form.get(i)).setString(values[i]);
		}
		return form;
	}
}
