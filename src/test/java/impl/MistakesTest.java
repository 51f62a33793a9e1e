/*
 * Drives the running program into error cases and checks the message of each box: cancelled file
 * dialogs, a non-BLP file and a BMP with another header size. It ends by checking that the program
 * survives the last box.
 */
package impl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MistakesTest {

	@TempDir
	Path dir;

	@Test
	void cancelledDialogNoBlpAndOtherBmpHeaderAreReported() throws Exception {
		Program.start();
		List<Button> buttons = Program.get(() -> Program.buttons(Program.shell("==> JBLP")));
		// cancel the file dialog of each direction with Escape
		for (Button direction : buttons.subList(0, 2)) {
			Program.click(direction);
			// The native file dialog blocks the UI thread. Its stack shows when the dialog is
			// open, and the sleep after it gives the dialog time before Escape is posted.
			while (!Arrays.toString(Program.ui.getStackTrace()).contains("FileDialog.open")) {
				Thread.sleep(50);
			}
			Thread.sleep(500);
			Program.press(SWT.ESC);
			Program.expect("Error : Empty path !");
			assertTrue(Program.get(() -> buttons.get(0).getEnabled() && buttons.get(1).getEnabled()));
		}

		Path blp = dir.resolve("a.blp");
		Files.write(blp, "not a texture".getBytes());
		Program.convert(blp.toString());
		Program.expect(blp + "is not a blp file!");

		Bitmap bmp = new Bitmap(dir.resolve("a.bmp").toString());
		bmp.width = 4;
		bmp.height = 4;
		bmp.indexlist = new int[48];
		bmp.write(24);
		byte[] data = Files.readAllBytes(dir.resolve("a.bmp"));
		// Byte 14 is the low byte of the info header size; 108 replaces the 40 of the written
		// header.
		data[14] = 108; // a BITMAPV4HEADER
		Files.write(dir.resolve("a.bmp"), data);
		Program.convert(dir.resolve("a.bmp").toString());
		Program.expect("Corrupt BMP file header (header size)");
		Thread.sleep(500);
		// Answering the box must leave the UI thread running.
		assertTrue(Program.ui.isAlive(), "the program ended after the box");
		Program.stop();
	}
}
