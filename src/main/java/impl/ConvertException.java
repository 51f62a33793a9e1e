/*
 * Reports a conversion error by showing its text in a blocking SWT error dialog as soon as the
 * exception is constructed.
 */
package impl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class ConvertException extends Exception
{
	private static final long serialVersionUID = 5127370598428899108L;
	private Shell shell = new Shell(SimpleGUI.display);
	
	public ConvertException(String s)
	{
		super();
		
		MessageBox messageBox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
		messageBox.setMessage(s);
		messageBox.open();
		// Each instance's shell exists only until the dialog closes.
		shell.dispose();
	}
}
