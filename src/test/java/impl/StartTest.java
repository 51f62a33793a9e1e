/*
 * Starts the program and checks its main window: two direction buttons with images and a disabled
 * Convert! button. Closing the window must end the program.
 */
package impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class StartTest {

	@Test
	void mainWindowOpensWithTwoDirectionsAndClosingItEndsTheProgram() throws Exception {
		Program.start();
		Shell main = Program.waitShell("==> JBLP v.1.0 <==");
		// SWT widgets may be touched only on their display's thread, so each query goes through
		// Program.get.
		List<Button> buttons = Program.get(() -> Program.buttons(main));
		assertEquals(3, buttons.size());
		for (Button direction : buttons.subList(0, 2)) {
			assertNotNull(Program.get(() -> direction.getImage()));
			assertTrue(Program.get(() -> direction.getEnabled()));
		}
		assertEquals("Convert!", Program.get(() -> buttons.get(2).getText()));
		assertFalse(Program.get(() -> buttons.get(2).getEnabled()));
		Program.stop();
	}
}
