/*
 * Program entry point whose only action is constructing a SimpleGUI; command-line arguments are
 * ignored.
 */
package main;

import impl.SimpleGUI;

public class BLPConvert 
{
	public static void main(String[] args)
	{
		new SimpleGUI();
	}
}
