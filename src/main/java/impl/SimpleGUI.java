/*
 * Builds an SWT desktop window for converting pictures between the BLP format and BMP or TGA
 * files. Each of the two direction buttons opens a file dialog, records the chosen path and a flag
 * taken from its extension, enables Convert and disables the other direction. Convert either
 * passes the BLP path to DecodeBLP, or reads the picture into an ImageReader and opens a
 * compression window whose checkboxes set the compression, picture type and format values handed
 * to EncodeBLP. The static BMPOrTGAWindow and RLEDecodeWindow ask for the output format and
 * optional RLE encoding, then write through Bitmap or Targa. Display, shell, buttons, flags and
 * choices live in static fields shared by all of these, so the constructor must run before any
 * static window method is called.
 */
package impl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

/**
 * One instance drives the whole interface, and its constructor does not return while the main
 * window is open; the static fields and methods let BMPOrTGAWindow be called without a reference
 * to that instance while still using the same display, shell and buttons.
 */
public class SimpleGUI {

    /**
     * Assigned once in the constructor; every shell and image in this class is created on it, so a
     * static method that runs before construction gets a NullPointerException from center or the
     * Shell constructor.
     */
    public static   Display display;
    private static  Shell shell;
    /**
     * The two direction buttons: picking a file with one disables the other, and refresh turns
     * both back on.
     */
    private static  Button toblp;
    private static  Button toPicture;
    /**
     * Starts disabled and is enabled only after a file has been picked; the conversion paths
     * disable it again when they finish or fail.
     */
    public static   Button convert;
    /**
     * The three flags come from the chosen file's extension, are read by convert() to choose
     * decoding or encoding, and are all cleared together by refresh.
     */
    private static  boolean isblp;
    private static  boolean isbmp;
    private static  boolean istga;
    /**
     * Each path holds what the file dialog returned, which is null when the dialog was cancelled.
     */
    private         String pathToBlp;
    private         String pathToPicture;
    /**
     * The three values below are set by the compression window's checkboxes and passed to
     * EncodeBLP in the order compression, picturetype, type; the JPEG default, for example, gives
     * compression 0 and picturetype 4.
     */
    private         int compression;
    private         int picturetype;
    private         int type;
    /**
     * Mirrors the RLE checkbox; only that checkbox's listener changes it, so it keeps its value
     * from one RLE window to the next.
     */
    private static  boolean toRLE = false;
    /**
     * Output choice from BMPOrTGAWindow: 0 means bmp and 1 means tga; it is reset to 0 each time
     * that window opens.
     */
    private static  int selection;
    /**
     * Created by convert() for a bmp or tga pick; the compression window reads its bits, width,
     * height, type and rle fields, and its OK button hands the reader to EncodeBLP.
     */
    private         ImageReader reader;

    /**
     * Builds the main window and runs the event loop, so the constructor returns only after the
     * display is disposed, which closing the main window does.
     */
    public SimpleGUI() {
        // The display has to exist first, because the shell, the centering and the icon images are
        // all created on it.
        display = new Display();
        // The style lists no resize, minimize or maximize flags, so the window keeps the fixed
        // size set on the next line.
        shell = new Shell(display, SWT.CLOSE | SWT.TITLE | SWT.NO_FOCUS);
        shell.setSize(290, 205);
        shell.setText("==> JBLP v.1.0 <==");
        // Centering has to come after setSize, because center reads the shell's current bounds;
        // moving it earlier would center a window of the default size.
        center(shell);
        // The widgets are built before open so the window shows up already complete.
        createAndShowGui();
        // Closing the main window disposes the whole display, which ends the event loop below and
        // therefore the constructor.
        shell.addListener(SWT.Close, new Listener() {
            public void handleEvent(Event e) {
                display.dispose();
            }
        });
        shell.open();
        // Standard SWT loop: it dispatches pending events and sleeps when none are queued, until
        // the display is disposed.
        while (!display.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        display.dispose();
    }

    /**
     * Adds the Options group with the two icon buttons, which are enabled, and the Convert button,
     * which starts disabled, then wires each button's click to its handler method.
     */
    public void createAndShowGui() {
        Group group = new Group(shell, SWT.BORDER);
        group.setText("Options");
        group.setSize(270, 120);
        group.setLocation(10, 10);

        // These images are loaded from file paths relative to the working directory, so the
        // program has to be started from the folder that contains icons.
        final Image itoblp = new Image(display, "icons/bmptoblp.gif");
        final Image itoPicture = new Image(display, "icons/blptobmp.gif");
        // setButton's numbers are width, height, x and y; x and y are measured inside the group,
        // so this button is 90 by 90 pixels at 40,20 in Options.
        setButton(toblp = new Button(group, SWT.PUSH), "", 90, 90, 40, 20, itoblp, true);
        setButton(toPicture = new Button(group, SWT.PUSH), "", 90, 90, 140, 20, itoPicture, true);
        // Convert sits on the shell itself, below the group, and the final false leaves it
        // disabled until a file is chosen.
        setButton(convert = new Button(shell, SWT.PUSH), "Convert!", 100, 30, 180, 140, null, false);

        // Only widgetSelected does any work; default selection is ignored on all three buttons.
        toblp.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent se) {
                bmptoblp();
            }

            public void widgetDefaultSelected(SelectionEvent se) {
            }
        });
        toPicture.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent se) {
                blptoPicture();
            }

            public void widgetDefaultSelected(SelectionEvent se) {
            }
        });
        convert.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent se) {
                convert();
            }

            public void widgetDefaultSelected(SelectionEvent se) {
            }
        });
    }

    /** This method will calculate the location considering of shell dimensions
     * and screen resolution
     * @param shell is the parameter of the method */
    private static void center(Shell shell) {
        // Uses the primary monitor's bounds, and adds its x and y so the result stays correct when
        // that monitor is not at the origin. For example, a 1920x1080 monitor at 0,0 and a 290x205
        // shell give x = (1920-290)/2 = 815 and y = (1080-205)/2 = 437, with integer division
        // dropping the half pixel.
        Monitor primary = display.getPrimaryMonitor();
        Rectangle bounds = primary.getBounds();
        // The shell's current size is read here, so callers must set the size before calling
        // center.
        Rectangle rect = shell.getBounds();
        int x = bounds.x + (bounds.width - rect.width) / 2;
        int y = bounds.y + (bounds.height - rect.height) / 2;
        shell.setLocation(x, y);
    }

    /** This method will open a filedialog to choose the bmp file for the
     * conversion  */
    private void bmptoblp() {
        // Filter names and extensions are matched by index, so "Windows Bitmap" shows *.bmp and
        // "TargA Bitmap" shows *.tga.
        String[] filter = {"Windows Bitmap", "TargA Bitmap"};
        String[] filterext = {"*.bmp", "*.tga"};
        FileDialog dlg = new FileDialog(shell, SWT.SINGLE);
        dlg.setFilterNames(filter);
        dlg.setFilterExtensions(filterext);
        // open() returns null when the user cancels, so the endsWith call below throws a
        // NullPointerException, which the catch block handles.
        pathToPicture = dlg.open();
        try {
            // The two checks are independent, and each sets its flag only when the path ends with
            // exactly that suffix.
            if (pathToPicture.endsWith(".bmp")) {
                isbmp = true;
            }
            if (pathToPicture.endsWith(".tga")) {
                istga = true;
            }
            // Convert is enabled while toblp stays enabled, so the user can pick a different
            // source file before converting.
            convert.setEnabled(true);
            toPicture.setEnabled(false); // Disable the other conversion direction
        }
        catch (NullPointerException npe) {
            // A cancelled dialog shows the empty-path error, and refresh then re-enables both
            // directions and clears all three flags, including any left over from an earlier pick.
            error();
            refresh();
        }
    }

    /** This method will open a MessageBox when your convertion was succesfully
     * @param s
     */
    public static void succes(String s) {
        // The box is parented to the main shell, and open() blocks until the user dismisses it.
        MessageBox messageBox;
        messageBox = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);
        messageBox.setMessage(s);
        messageBox.open();
    }

    /** This method will open a MessageBox when the empty path is detected */
    private static void error() {
        // The message text is fixed; both file choosers call this only when their dialog returned
        // no path.
        MessageBox messageBox;
        messageBox = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
        messageBox.setMessage("Error : Empty path !");
        messageBox.open();
    }

    /** This method will activate both conversion buttons and reset the file flags */
    public static void refresh() {
        // Only the direction buttons and the flags are reset; the paths and Convert's enabled
        // state stay as they were, so callers that need Convert off disable it themselves.
        toblp.setEnabled(true);
        toPicture.setEnabled(true);
        isbmp = false;
        istga = false;
        isblp = false;
    }

    /** This method can create all buttons and setup them
     * @param b is the button
     * @param s is the string for the button
     * @param sizeX is the x parameter
     * @param sizeY is the y parameter
     * @param locX is the x-axis

     * @param locY is the y-axis
     * @param i is the image if no image put null
     * @param enabled is true or false depends to if you want that the button is
     * disabled
     */
    private static void setButton(Button b, String s, int sizeX, int sizeY,
    int locX, int locY, Image i, boolean enabled) {
        // No layout is set on these parents, so the size and location given here are the button's
        // final pixel bounds inside its parent.
        b.setText(s);
        b.setSize(sizeX, sizeY);
        b.setLocation(locX, locY);
        // A null image leaves the button text-only, which is how the plain labelled buttons are
        // made.
        if (i != null) {
            b.setImage(i);
        }
        b.setEnabled(enabled);
    }

    /** This method will open a filedialog to chose the blp file for the
     * conversion */
    private void blptoPicture() {
        // A single filter, so the dialog offers only *.blp files.
        String[] filter = {"Blizzards Picture"};
        String[] filterext = {"*.blp"};
        FileDialog dlg = new FileDialog(shell, SWT.SINGLE);
        dlg.setFilterNames(filter);
        dlg.setFilterExtensions(filterext);
        // Cancel returns null, which goes through the same NullPointerException path as in
        // bmptoblp.
        pathToBlp = dlg.open();
        try {
            // isblp is set only when the path really ends in .blp, while Convert below is enabled
            // for any returned path.
            if (pathToBlp.endsWith(".blp")) {
                isblp = true;
            }
            convert.setEnabled(true);
            toblp.setEnabled(false); // Disable the other conversion direction
        }
        catch (NullPointerException npe) {
            error();
            refresh();
        }
    }

    /** This method will open a new window were you can select the compression
     * therefore the encoder will be called automatically */
    private void compressionWindow() {
        // The window is a separate top-level shell on the display rather than a child of the main
        // shell.
        final Shell compShell = new Shell(display,
                SWT.CLOSE | SWT.TITLE | SWT.NO_FOCUS);
        compShell.setSize(313, 320);
        // The title is built from the reader's fields; a 24-bit 64x32 picture gives its type
        // followed by "64x32 24-bit", and " (RLE)" is added when reader.rle is set.
        if (reader.rle) {
            compShell.setText(reader.type + " " + reader.width + "x" +
                    reader.height + " " + reader.bits + "-bit (RLE)");
        }
        else {
            compShell.setText(reader.type + " " + reader.width + "x" +
                    reader.height + " " + reader.bits + "-bit");
        }
        // Centered after setSize for the same reason as the main window.
        center(compShell);
        Group group0 = new Group(compShell, SWT.BORDER);
        group0.setText("Format");
        group0.setSize(280, 60);
        group0.setLocation(10, 10);

        // These icons are released at the end of this method, after the window has closed.
        final Image icon0 = new Image(display, "icons/blp0.gif");
        final Image icon1 = new Image(display, "icons/blp1.gif");
        final Image icon2 = new Image(display, "icons/blp2.gif");
        // The three format choices are checkboxes, not radio buttons; each listener below unchecks
        // the other two itself so that only one stays checked.
        final Button bblp0 = new Button(group0, SWT.CHECK);
        setButton(bblp0, "", 60, 40, 10, 15, icon0, true);
        final Button bblp1 = new Button(group0, SWT.CHECK);
        setButton(bblp1, "", 60, 40, 75, 15, icon1, true);
        final Button bblp2 = new Button(group0, SWT.CHECK);
        setButton(bblp2, "", 60, 40, 140, 15, icon2, true);

        Group group1 = new Group(compShell, SWT.BORDER);
        group1.setText("Compressed");
        group1.setSize(280, 180);
        group1.setLocation(10, 70);

        final Button bjpeg = new Button(group1, SWT.CHECK);
        setButton(bjpeg, "JPEG", 60, 30, 10, 20, null, true);
        final Button bdxt1 = new Button(group1, SWT.CHECK);
        setButton(bdxt1, "DXT1", 60, 30, 75, 20, null, true);
        final Button bdxt3 = new Button(group1, SWT.CHECK);
        setButton(bdxt3, "DXT3", 60, 30, 135, 20, null, true);

        // group2 is nested inside group1, so its location 40,60 is measured inside the Compressed
        // group.
        Group group2 = new Group(group1, SWT.BORDER);
        group2.setText("Uncompressed");
        group2.setSize(230, 110);
        group2.setLocation(40, 60);

        final Button b3 = new Button(group2, SWT.CHECK);
        setButton(b3, "3 Indexlist + Alphalist", 200, 30, 10, 20, null, true);
        final Button b4 = new Button(group2, SWT.CHECK);
        setButton(b4, "4 Indexlist + Alphalist", 200, 30, 10, 45, null, true);
        final Button b5 = new Button(group2, SWT.CHECK);
        setButton(b5, "5 Indexlist", 200, 30, 10, 70, null, true);

        // Setup initialize
        bjpeg.setSelection(true);
        // Defaults that match the JPEG box being checked: compression 0 and picturetype 4.
        compression = 0;
        picturetype = 4;

        // Adjust compshell the way you can choose a block
        /****** 8-Bit *****/
        if (reader.bits == 8) {
            // 8-bit pictures start in format 1 with both DXT options disabled and the three
            // index-list options available.
            type = 1;
            bblp1.setSelection(true);
            bdxt1.setEnabled(false);
            bdxt3.setEnabled(false);
            b3.setEnabled(true);
            b4.setEnabled(true);
            b5.setEnabled(true);
        }
        /****** 24-Bit ******/
        if (reader.bits == 24) {
            // 24-bit pictures start in format 2 with only DXT1 available besides JPEG.
            type = 2;
            bblp2.setSelection(true);
            bdxt1.setEnabled(true);
            bdxt3.setEnabled(false);
            b3.setEnabled(false);
            b4.setEnabled(false);
            b5.setEnabled(false);
        }
        /****** 32 - Bit *******/
        if (reader.bits == 32) {
            // 32-bit pictures start in format 2 with only DXT3 available besides JPEG.
            type = 2;
            bblp2.setSelection(true);
            bdxt1.setEnabled(false);
            bdxt3.setEnabled(true);
            b3.setEnabled(false);
            b4.setEnabled(false);
            b5.setEnabled(false);
        }

        /*****************************************************************/
        /**
         * Now you can specify what function the buttons have
         */
        /*****************************************************************/

        // BLP Format
        /******************************** BLP0 ********************************/
        bblp0.addSelectionListener(new SelectionListener() {
            // Checking BLP0 sets type 0, unchecks the other formats, enables JPEG, disables the
            // DXT box for this depth, and for 8-bit enables all three index lists. Unchecking it
            // disables JPEG and every option for this depth but leaves type unchanged, so no
            // compression can be picked until a format box is checked again.
            public void widgetSelected(SelectionEvent se) {
                if (bblp0.getSelection()) {
                    type = 0;
                    bblp1.setSelection(false);
                    bblp2.setSelection(false);
                    bjpeg.setEnabled(true);
                    if (reader.bits == 24) {
                        bdxt1.setEnabled(false);
                    }
                    if (reader.bits == 32) {
                        bdxt3.setEnabled(false);
                    }
                    if (reader.bits == 8) {
                        b3.setEnabled(true);
                        b4.setEnabled(true);
                        b5.setEnabled(true);
                    }
                }
                else {
                    bjpeg.setEnabled(false);
                    if (reader.bits == 24) { // Disable all buttons
                        bdxt1.setEnabled(false);
                    }
                    if (reader.bits == 32) {
                        bdxt3.setEnabled(false);
                    }
                    if (reader.bits == 8) {
                        b3.setEnabled(false);
                        b4.setEnabled(false);
                        b5.setEnabled(false);
                    }
                }
            }

            public void widgetDefaultSelected(SelectionEvent se) {
            }
        });
        /******************************** BLP1 ********************************/
        bblp1.addSelectionListener(new SelectionListener() {
            // Same behaviour as BLP0, with type 1.
            public void widgetSelected(SelectionEvent se) {
                if (bblp1.getSelection()) {
                    type = 1;
                    bblp0.setSelection(false);
                    bblp2.setSelection(false);
                    bjpeg.setEnabled(true);
                    if (reader.bits == 24) {
                        bdxt1.setEnabled(false);
                    }
                    if (reader.bits == 32) {
                        bdxt3.setEnabled(false);
                    }
                    if (reader.bits == 8) {
                        b3.setEnabled(true);
                        b4.setEnabled(true);
                        b5.setEnabled(true);
                    }
                }
                else {
                    bjpeg.setEnabled(false);
                    if (reader.bits == 24) { // Disable all buttons
                        bdxt1.setEnabled(false);
                    }
                    if (reader.bits == 32) {
                        bdxt3.setEnabled(false);
                    }
                    if (reader.bits == 8) {
                        b3.setEnabled(false);
                        b4.setEnabled(false);
                        b5.setEnabled(false);
                    }
                }
            }

            public void widgetDefaultSelected(SelectionEvent se) {
            }
        });
        /******************************** BLP2 ********************************/
        bblp2.addSelectionListener(new SelectionListener() {
            // Unlike the other two formats, BLP2 enables DXT1 for 24-bit and DXT3 for 32-bit; for
            // 8-bit it enables only the 5 Indexlist box and disables boxes 3 and 4.
            public void widgetSelected(SelectionEvent se) {
                if (bblp2.getSelection()) {
                    type = 2;
                    bblp0.setSelection(false);
                    bblp1.setSelection(false);
                    bjpeg.setEnabled(true);
                    if (reader.bits == 24) {
                        bdxt1.setEnabled(true);
                    }
                    if (reader.bits == 32) {
                        bdxt3.setEnabled(true);
                    }
                    if (reader.bits == 8) {
                        b3.setEnabled(false);
                        b4.setEnabled(false);
                        b5.setEnabled(true);
                    }
                }
                else {
                    bjpeg.setEnabled(false);
                    if (reader.bits == 24) { // Disable all buttons
                        bdxt1.setEnabled(false);
                    }
                    if (reader.bits == 32) {
                        bdxt3.setEnabled(false);
                    }
                    if (reader.bits == 8) {
                        b3.setEnabled(false);
                        b4.setEnabled(false);
                        b5.setEnabled(false);
                    }
                }
            }

            public void widgetDefaultSelected(SelectionEvent se) {
            }
        });
        // Picture Type
        /******************************** JPEG ********************************/
        bjpeg.addSelectionListener(new SelectionListener() {
            // Checking JPEG sets (0,4) and unchecks this depth's other boxes. In SWT, setSelection
            // does not fire selection events, so those boxes' listeners do not run and do not
            // change compression or picturetype.
            public void widgetSelected(SelectionEvent se) {
                if (bjpeg.getSelection()) {
                    compression = 0;
                    picturetype = 4;
                    bjpeg.setSelection(true);
                    if (reader.bits == 24) {
                        bdxt1.setSelection(false);
                    }
                    if (reader.bits == 32) {
                        bdxt3.setSelection(false);
                    }
                    if (reader.bits == 8) {
                        b3.setSelection(false);
                        b4.setSelection(false);
                        b5.setSelection(false);
                    }
                }
                else {
                    // Clicking the checked JPEG box unchecks it and disables JPEG together with
                    // this depth's options; only checking a format box enables them again, and
                    // compression and picturetype keep their last values.
                    bjpeg.setEnabled(false);
                    if (reader.bits == 24) { // Disable all buttons
                        bdxt1.setEnabled(false);
                    }
                    if (reader.bits == 32) {
                        bdxt3.setEnabled(false);
                    }
                    if (reader.bits == 8) {
                        b3.setEnabled(false);
                        b4.setEnabled(false);
                        b5.setEnabled(false);
                    }
                }
            }

            public void widgetDefaultSelected(SelectionEvent se) {
            }
        });
        /******************************* DXT1 ********************************/
        bdxt1.addSelectionListener(new SelectionListener() {
            // DXT1 gives compression 1 and picturetype 6; it is enabled only for 24-bit pictures,
            // which is the only depth where its own box is re-checked here.
            public void widgetSelected(SelectionEvent se) {
                if (bdxt1.getSelection()) {
                    compression = 1;
                    picturetype = 6;
                    bjpeg.setSelection(false);
                    if (reader.bits == 24) {
                        bdxt1.setSelection(true);
                    }
                    if (reader.bits == 32) {
                        bdxt3.setSelection(false);
                    }
                    if (reader.bits == 8) {
                        b3.setSelection(false);
                        b4.setSelection(false);
                        b5.setSelection(false);
                    }
                }
                else {
                    bjpeg.setEnabled(false);
                    if (reader.bits == 24) { // Disable all buttons
                        bdxt1.setEnabled(false);
                    }
                    if (reader.bits == 32) {
                        bdxt3.setEnabled(false);
                    }
                    if (reader.bits == 8) {
                        b3.setEnabled(false);
                        b4.setEnabled(false);
                        b5.setEnabled(false);
                    }
                }
            }

            public void widgetDefaultSelected(SelectionEvent se) {
            }
        });
        /****************************** DXT3 ********************************/
        bdxt3.addSelectionListener(new SelectionListener() {
            // DXT3 gives compression 1 and picturetype 7; it is enabled only for 32-bit pictures.
            public void widgetSelected(SelectionEvent se) {
                if (bdxt3.getSelection()) {
                    compression = 1;
                    picturetype = 7;
                    bjpeg.setSelection(false);
                    if (reader.bits == 24) {
                        bdxt1.setSelection(false);
                    }
                    if (reader.bits == 32) {
                        bdxt3.setSelection(true);
                    }
                    if (reader.bits == 8) {
                        b3.setSelection(false);
                        b4.setSelection(false);
                        b5.setSelection(false);
                    }
                }
                else {
                    bjpeg.setEnabled(false);
                    if (reader.bits == 24) { // Disable all buttons
                        bdxt1.setEnabled(false);
                    }
                    if (reader.bits == 32) {
                        bdxt3.setEnabled(false);
                    }
                    if (reader.bits == 8) {
                        b3.setEnabled(false);
                        b4.setEnabled(false);
                        b5.setEnabled(false);
                    }
                }
            }

            public void widgetDefaultSelected(SelectionEvent se) {
            }
        });
        /******************************* 3 Indexlist *************************/
        b3.addSelectionListener(new SelectionListener() {
            // The index-list boxes all use compression 1, with picturetype 3, 4 or 5 matching
            // their label; these boxes are enabled only for 8-bit pictures.
            public void widgetSelected(SelectionEvent se) {
                if (b3.getSelection()) {
                    compression = 1;
                    picturetype = 3;
                    bjpeg.setSelection(false);
                    if (reader.bits == 24) {
                        bdxt1.setSelection(false);
                    }
                    if (reader.bits == 32) {
                        bdxt3.setSelection(false);
                    }
                    if (reader.bits == 8) {
                        b3.setSelection(true);
                        b4.setSelection(false);
                        b5.setSelection(false);
                    }
                }
                else {
                    bjpeg.setEnabled(false);
                    if (reader.bits == 24) { // Disable all buttons
                        bdxt1.setEnabled(false);
                    }
                    if (reader.bits == 32) {
                        bdxt3.setEnabled(false);
                    }
                    if (reader.bits == 8) {
                        b3.setEnabled(false);
                        b4.setEnabled(false);
                        b5.setEnabled(false);
                    }
                }
            }

            public void widgetDefaultSelected(SelectionEvent se) {
            }
        });
        /******************************* 4 Indexlist *************************/
        b4.addSelectionListener(new SelectionListener() {
            // Here picturetype is 4, the same as JPEG, so it is compression (1 here, 0 for JPEG)
            // that tells the two choices apart.
            public void widgetSelected(SelectionEvent se) {
                if (b4.getSelection()) {
                    compression = 1;
                    picturetype = 4;
                    bjpeg.setSelection(false);
                    if (reader.bits == 24) {
                        bdxt1.setSelection(false);
                    }
                    if (reader.bits == 32) {
                        bdxt3.setSelection(false);
                    }
                    if (reader.bits == 8) {
                        b3.setSelection(false);
                        b4.setSelection(true);
                        b5.setSelection(false);
                    }
                }
                else {
                    bjpeg.setEnabled(false);
                    if (reader.bits == 24) { // Disable all buttons
                        bdxt1.setEnabled(false);
                    }
                    if (reader.bits == 32) {
                        bdxt3.setEnabled(false);
                    }
                    if (reader.bits == 8) {
                        b3.setEnabled(false);
                        b4.setEnabled(false);
                        b5.setEnabled(false);
                    }
                }
            }

            public void widgetDefaultSelected(SelectionEvent se) {
            }
        });
        /******************************* 5 Indexlist ************************/
        b5.addSelectionListener(new SelectionListener() {
            // Under BLP2 this is the only index-list option left enabled for 8-bit pictures.
            public void widgetSelected(SelectionEvent se) {
                if (b5.getSelection()) {
                    compression = 1;
                    picturetype = 5;
                    bjpeg.setSelection(false);
                    if (reader.bits == 24) {
                        bdxt1.setSelection(false);
                    }
                    if (reader.bits == 32) {
                        bdxt3.setSelection(false);
                    }
                    if (reader.bits == 8) {
                        b3.setSelection(false);
                        b4.setSelection(false);
                        b5.setSelection(true);
                    }
                }
                else {
                    bjpeg.setEnabled(false);
                    if (reader.bits == 24) { // Disable all buttons
                        bdxt1.setEnabled(false);
                    }
                    if (reader.bits == 32) {
                        bdxt3.setEnabled(false);
                    }
                    if (reader.bits == 8) {
                        b3.setEnabled(false);
                        b4.setEnabled(false);
                        b5.setEnabled(false);
                    }
                }
            }

            public void widgetDefaultSelected(SelectionEvent se) {
            }
        });

        // Create Ok and cancel button
        final Button bok = new Button(compShell, SWT.PUSH);
        // OK and Cancel are placed on compShell itself, below both groups.
        setButton(bok, "OK", 60, 30, 75, 255, null, true);
        Button bcancel = new Button(compShell, SWT.PUSH);
        setButton(bcancel, "Cancel", 80, 30, 140, 255, null, true);

        bok.addSelectionListener(new SelectionListener() {
            // The window is disposed first, then EncodeBLP is built from the reader and the three
            // values as they stand at this moment; the loop below sees the disposed shell once
            // this handler returns.
            public void widgetSelected(SelectionEvent se) {
                compShell.dispose();
                new EncodeBLP(reader, compression, picturetype, type);
            }

            public void widgetDefaultSelected(SelectionEvent se) {
            }
        });
        // Cancel starts no encoding and leaves reader, compression, picturetype and type
        // untouched; the next convert() builds a new reader.
        bcancel.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent se) {
                // Cancel clears the picture path and the file flags, disables convert and turns the
                // reverse direction back on, so the user can pick again.
                pathToPicture = ""; // Reset the picture path
                isbmp = false;
                istga = false;
                toPicture.setEnabled(true); // Reset the button to on state
                convert.setEnabled(false);
                compShell.dispose(); // Close the window
            }

            public void widgetDefaultSelected(SelectionEvent se) {
            }
        });

        // Because of the nested loop below, this method, and the Convert click that called it,
        // return only after compShell is gone.
        compShell.open();
        // This loop ends when compShell closes, or with the whole display, which disposes it.
        while (!compShell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        // SWT images are not freed along with the widgets that show them, so they are disposed
        // explicitly once the window has closed.
        icon0.dispose();
        icon1.dispose();
        icon2.dispose();
    }

    /** This method will open a new window to ask if the picture should be
     * encoded with a rle-encoder
     * @param bmp is the bmp file as an object
     * @param tga is the tga file as an object
     */
    private static void RLEDecodeWindow(final Bitmap bmp, final Targa tga) {
        // Opened by BMPOrTGAWindow for 8-bit pictures; it holds the RLE checkbox and an OK button
        // that performs the write.
        final Shell RLEShell = new Shell(display, SWT.CLOSE | SWT.TITLE | SWT.NO_FOCUS);
        RLEShell.setSize(200, 120);
        RLEShell.setText("RLE");
        center(RLEShell);
        final Button bRLE = new Button(RLEShell, SWT.CHECK);
        // The final false creates the checkbox disabled.
        setButton(bRLE, "RLE encoded", 110, 30, 10, 10, null, false);
        Button bok = new Button(RLEShell, SWT.PUSH);
        setButton(bok, "Ok", 60, 30, 120, 50, null, true);

        bRLE.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent se) {
                // toRLE follows the checkbox on every click, so OK sees the box's last state.
                if (bRLE.getSelection()) {
                    toRLE = true;
                }
                else {
                    toRLE = false;
                }
            }

            public void widgetDefaultSelected(SelectionEvent se) {
            }
        });
        bok.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent se) {
                // selection holds the choice made in BMPOrTGAWindow: 0 writes a bmp, anything
                // else a tga.
                if (selection == 0) {  // If true write to a bmp
                    // Precondition : This test will run on the precondition
                    // that you want that your bmp is compressed with rle
                    if (toRLE) {  // If true encode your bmp with the rle
                        // The rle flag and the replacement index list are both set before write,
                        // so the written file is marked RLE and holds the encoded data that RLE
                        // built from the width, height and old index list.
                        bmp.rle = true;  // We encode the image
                        bmp.indexlist = new RLE(bmp.width,
                                bmp.height,
                                bmp.indexlist).encode();
                    }
                    // An exception from write shows an error box; the success box shows only if
                    // write returns normally.
                    try {
                        bmp.write(8);  // to get the information of palette we simulate a 8
                        succes("Succesfully decoded!");
                    }
                    catch (Exception e) {
                        new ConvertException("Can't store image!");
                    }
                }
                else {
                    if (toRLE) {
                        // The same RLE step as for the bitmap, applied to the Targa object's index
                        // list.
                        tga.rle = true;
                        tga.indexlist = new RLE(tga.width,
                                tga.height,
                                tga.indexlist).encode();
                    }
                    try {
                        tga.write(8);  // to get the information of the palette we
                        // simulate a 8
                        succes("Succesfully decoded!");
                    }
                    catch (Exception e) {
                        new ConvertException("Can't store image!");
                    }
                }
                // Whichever branch ran and whether the write succeeded or failed, the main window
                // goes back to its start state with Convert disabled before this window closes.
                convert.setEnabled(false);
                refresh();
                RLEShell.dispose();
            }

            public void widgetDefaultSelected(SelectionEvent se) {
            }
        });
        RLEShell.open();
        while (!display.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        display.dispose();
    }

    /** This method will open a new window and user can say if the file should
     * be converted to tga or bmp
     * @param bmp is object from bmpfile
     * @param tga is object from tgafile
     * @param bits is the correct bitspace from file
     */
    public static void BMPOrTGAWindow(final Bitmap bmp, final Targa tga,
            final int bits) {
        // Called with the decoded picture already loaded into both a Bitmap and a Targa object;
        // bits decides whether the RLE window follows.
        final Shell BMPTGAShell = new Shell(display,
                SWT.CLOSE | SWT.TITLE | SWT.NO_FOCUS);
        BMPTGAShell.setSize(200, 120);
        BMPTGAShell.setText("BMP or TGA");
        center(BMPTGAShell);
        // The two checkboxes are kept acting like a radio pair by the listeners below.
        final Button bbmp = new Button(BMPTGAShell, SWT.CHECK);
        setButton(bbmp, "to BMP", 70, 30, 10, 10, null, true);
        final Button btga = new Button(BMPTGAShell, SWT.CHECK);
        setButton(btga, "to TGA", 70, 30, 100, 10, null, true);
        final Button bok = new Button(BMPTGAShell, SWT.PUSH);
        setButton(bok, "Ok", 60, 30, 120, 50, null, true);

        // The window opens showing "to BMP" checked, and selection agrees.
        bbmp.setSelection(true);
        // The initial check marks and selection are set together, so pressing OK right away writes
        // a bmp.
        btga.setSelection(false);
        selection = 0;
        // Exactly one box stays checked: clicking the checked "to BMP" box unchecks it, so the
        // handler checks "to TGA" and sets selection to 1; clicking it again goes back to 0.
        bbmp.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent se) {
                if (bbmp.getSelection()) {
                    selection = 0;
                    btga.setSelection(false);
                }
                else {
                    btga.setSelection(true);
                    selection = 1;
                }
            }

            public void widgetDefaultSelected(SelectionEvent se) {
            }
        });
        // Mirror of the bmp listener, with the roles of the two boxes swapped.
        btga.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent se) {
                if (btga.getSelection()) {
                    selection = 1;
                    bbmp.setSelection(false);
                }
                else {
                    bbmp.setSelection(true);
                    selection = 0;
                }
            }

            public void widgetDefaultSelected(SelectionEvent se) {
            }
        });
        bok.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent se) {
                // This window is disposed before any writing, so only one of it and the RLE window
                // is open at a time.
                BMPTGAShell.dispose();
                // For 8-bit pictures the write and the reset are left to RLEDecodeWindow, which
                // reads selection when its own OK is pressed.
                if (bits == 8) {
                    RLEDecodeWindow(bmp, tga);
                }
                else {
                    if (selection == 0) {  // If true write to a bmp
                        try {
                            // Other depths write with their real bit count and without an RLE
                            // choice.
                            bmp.write(bits);
                            succes("Succesfully decoded!");
                        }
                        catch (Exception e) {
                            new ConvertException("Can't store image!");
                        }
                    }
                    else {
                        try {
                            tga.write(bits);
                            succes("Succesfully decoded!");
                        }
                        catch (Exception e) {
                            new ConvertException("Can't store image!");
                        }
                    }
                    // The reset happens only on this non-8-bit path; for 8-bit, RLEDecodeWindow
                    // does it.
                    convert.setEnabled(false);
                    refresh();
                }
            }

            public void widgetDefaultSelected(SelectionEvent se) {
            }
        });
        BMPTGAShell.open();
        while (!display.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        display.dispose();
    }

    /** This method will convert the file based on the blp-file or bmp-file */
    private void convert() {
        // The two branches are independent checks of the flags, not an if-else, so a flag
        // combination left over from earlier picks decides which conversions run.
        if (isblp) {
            try {
                // A ConvertException from decoding has shown its box; the main window goes back
                // to its start state.
                new DecodeBLP(pathToBlp);
            }
            catch (ConvertException ce) {
                // After a failed decode, Convert is disabled and refresh puts both direction
                // buttons and the flags back to their start state.
                convert.setEnabled(false);
                refresh();
            }
        }
        if (isbmp || istga) {
            // The reader is created before the window, which reads its bits, width, height and rle
            // fields; a picture that could not be read opens no window.
            reader = new ImageReader(pathToPicture);
            // When indexlist is null, the flags and the enabled Convert button are left as they
            // were, so pressing Convert again builds a new reader from the same path.
            if (reader.indexlist != null) {
                compressionWindow();
            }
        }
    }
}
