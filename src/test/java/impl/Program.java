package impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import main.BLPConvert;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TypedListener;

/**
 * Runs the program as BLPConvert.main starts it, on a thread of its own, and drives its windows
 * the way a user would. Native dialogs: a file dialog's answer is set as the dialog would set it,
 * a message box is answered with the Enter key.
 */
class Program {

	static Thread ui;
	/** The messages of the boxes answered so far. */
	static List<String> messages = new ArrayList<>();

	static void start() throws Exception {
		if (ui != null && ui.isAlive()) {
			stop(); // left running by a failed test
		}
		SimpleGUI.convert = null;
		messages.clear();
		ui = new Thread(() -> BLPConvert.main(new String[0]));
		ui.start();
		for (int i = 0; i < 200 && (SimpleGUI.convert == null || !ui.isAlive()); i++) {
			Thread.sleep(50);
		}
		assertFalse(SimpleGUI.convert == null, "main window did not open");
	}

	/** Closes the main window as a user would and waits for the program to end. */
	static void stop() throws Exception {
		if (ui.isAlive()) {
			Display display = SimpleGUI.display;
			try {
				display.asyncExec(() -> shell("==> JBLP").close());
			} catch (Exception e) {
				// already disposed
			}
			answerBoxesWhile(() -> ui.isAlive());
		}
		assertFalse(ui.isAlive(), "program still running after its main window closed");
	}

	/** Runs callable in the program's thread, answering the boxes that open meanwhile. */
	static <T> T get(Callable<T> callable) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Throwable> error = new AtomicReference<>();
		AtomicBoolean done = new AtomicBoolean();
		SimpleGUI.display.asyncExec(() -> {
			try {
				result.set(callable.call());
			} catch (Throwable e) {
				error.set(e);
			}
			done.set(true);
		});
		answerBoxesWhile(() -> !done.get());
		if (error.get() != null) {
			throw new AssertionError(error.get());
		}
		return result.get();
	}

	/** The shell whose title starts with title, waiting for it to open. */
	static Shell shell(String title) {
		for (Shell s : SimpleGUI.display.getShells()) {
			if (!s.isDisposed() && s.isVisible() && s.getText().startsWith(title)) {
				return s;
			}
		}
		return null;
	}

	static Shell waitShell(String title) throws Exception {
		for (int i = 0; i < 200; i++) {
			Shell s = get(() -> shell(title));
			if (s != null) {
				return s;
			}
			Thread.sleep(50);
		}
		fail("no window " + title);
		return null;
	}

	/** The buttons under c, in the order they were made. */
	static List<Button> buttons(Composite c) {
		List<Button> list = new ArrayList<>();
		for (Control child : c.getChildren()) {
			if (child instanceof Button) {
				list.add((Button) child);
			}
			if (child instanceof Composite) {
				list.addAll(buttons((Composite) child));
			}
		}
		return list;
	}

	static Button button(Shell s, String text) throws Exception {
		return get(() -> {
			for (Button b : buttons(s)) {
				if (b.getText().equals(text)) {
					return b;
				}
			}
			throw new AssertionError("no button " + text);
		});
	}

	/** Clicks b as a user would, without waiting for what the click opens. */
	static void click(Button b) {
		SimpleGUI.display.asyncExec(() -> {
			if ((b.getStyle() & SWT.CHECK) != 0) {
				b.setSelection(!b.getSelection());
			}
			b.notifyListeners(SWT.Selection, new Event());
		});
	}

	/** Sets what the file dialog of a direction button returns, then presses Convert!. */
	static void convert(String path) throws Exception {
		get(() -> {
			Object listener = ((TypedListener) SimpleGUI.convert.getListeners(SWT.Selection)[0])
					.getEventListener();
			Field gui = listener.getClass().getDeclaredField("this$0");
			gui.setAccessible(true);
			boolean blp = path.endsWith(".blp");
			set(gui.get(listener), blp ? "pathToBlp" : "pathToPicture", path);
			set(null, blp ? "isblp" : path.endsWith(".bmp") ? "isbmp" : "istga", true);
			SimpleGUI.convert.setEnabled(true);
			return null;
		});
		click(SimpleGUI.convert);
	}

	private static void set(Object o, String name, Object value) throws Exception {
		Field f = SimpleGUI.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	/** Waits for a new box with message, answers it with Enter. */
	static void expect(String message) throws Exception {
		int before = messages.size();
		answerBoxesWhile(() -> messages.size() == before || modal() != null);
		assertEquals(message, messages.get(messages.size() - 1));
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	/** The dialog the program shows now, or null. */
	static Object modal() throws Exception {
		Field modal = Display.class.getDeclaredField("modalDialog");
		modal.setAccessible(true);
		Display display = SimpleGUI.display;
		return display.isDisposed() ? null : modal.get(display);
	}

	static Object answered;

	/** Answers each message box that opens while condition holds, for 20 seconds at most. */
	static void answerBoxesWhile(Condition condition) throws Exception {
		for (int i = 0; i < 400 && condition.holds(); i++) {
			Object dialog = modal();
			if (dialog instanceof MessageBox) {
				if (dialog != answered) {
					messages.add(((MessageBox) dialog).getMessage());
					answered = dialog;
				}
				press(SWT.CR);
			}
			Thread.sleep(50);
		}
		if (condition.holds()) {
			fail("still waiting; boxes so far: " + messages + "; program at "
					+ Arrays.toString(ui.getStackTrace()));
		}
	}

	/** Presses and releases a key, as the keyboard would. */
	static void press(char character) {
		for (int type : new int[] {SWT.KeyDown, SWT.KeyUp}) {
			Event key = new Event();
			key.type = type;
			key.character = character;
			key.keyCode = character;
			SimpleGUI.display.post(key);
		}
	}

	/** Reads a little-endian int. */
	static int le(byte[] data, int pos) {
		return (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff) << 16
				| (data[pos + 3] & 0xff) << 24;
	}

	static void putLe(byte[] data, int pos, int value) {
		for (int i = 0; i < 4; i++) {
			data[pos + i] = (byte) (value >> (8 * i));
		}
	}

	/** A BLP2 file: flag 1 palette or 2 DXT, dxt 8 for DXT3; the first mipmap is data. */
	static byte[] blp2(int width, int height, int flag, int dxt, byte[] palette, byte[] data) {
		byte[] blp = new byte[1172 + data.length];
		System.arraycopy("BLP2".getBytes(), 0, blp, 0, 4);
		putLe(blp, 4, 1);
		blp[8] = (byte) flag;
		blp[9] = (byte) dxt;
		putLe(blp, 12, width);
		putLe(blp, 16, height);
		putLe(blp, 20, 1172);
		putLe(blp, 84, data.length);
		System.arraycopy(palette, 0, blp, 148, palette.length);
		System.arraycopy(data, 0, blp, 1172, data.length);
		return blp;
	}

	/** A BLP1 (or BLP0) file of picture type 5: palette at 156, indices at 1180. */
	static byte[] blp1(String magic, int width, int height, byte[] palette, byte[] indices) {
		byte[] blp = new byte[1180 + indices.length];
		System.arraycopy(magic.getBytes(), 0, blp, 0, 4);
		putLe(blp, 4, 1);
		putLe(blp, 12, width);
		putLe(blp, 16, height);
		putLe(blp, 20, 5);
		putLe(blp, 24, 1);
		putLe(blp, 28, 1180);
		putLe(blp, 92, indices.length);
		System.arraycopy(palette, 0, blp, 156, palette.length);
		System.arraycopy(indices, 0, blp, 1180, indices.length);
		return blp;
	}

	/**
	 * Converts the BLP file at blp through the program to ext ("bmp" or "tga"); a paletted
	 * picture passes the RLE window. Returns the written file.
	 */
	static byte[] decode(Path blp, byte[] contents, String ext, boolean paletted) throws Exception {
		Files.write(blp, contents);
		start();
		convert(blp.toString());
		Shell choice = waitShell("BMP or TGA");
		if (ext.equals("tga")) {
			click(button(choice, "to TGA"));
		}
		click(button(choice, "Ok"));
		if (paletted) {
			click(button(waitShell("RLE"), "Ok"));
		}
		expect("Succesfully decoded!");
		stop();
		String path = blp.toString();
		return Files.readAllBytes(Path.of(path.substring(0, path.length() - 3) + ext));
	}

	/**
	 * Converts the picture through the program's compression window, whose title starts with
	 * title, clicking boxes ("BLP1" for a format icon, else a box's text). Returns the BLP.
	 */
	static byte[] encode(Path picture, String title, String... boxes) throws Exception {
		start();
		convert(picture.toString());
		Shell window = waitShell(title);
		List<Button> all = get(() -> buttons(window));
		for (String box : boxes) {
			click(box.startsWith("BLP") ? all.get(box.charAt(3) - '0') : button(window, box));
		}
		click(button(window, "OK"));
		expect("Succesfully Encoded!");
		stop();
		String path = picture.toString();
		return Files.readAllBytes(Path.of(path.substring(0, path.length() - 3) + "blp"));
	}
}
