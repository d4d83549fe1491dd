package fntd.plugins;

import fntd.FNTDexception;
import fntd.FNTDimagePlus;
import fntd.io.OpenImage;
import fntd.tracking.FNTDtracks;

import ij.ImagePlus;
import ij.Prefs;
import ij.gui.GenericDialog;
import ij.io.OpenDialog;
import ij.plugin.PlugIn;

import java.awt.Button;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ImageJ plugin that asks for an image file and a tracks file, then shows the image with the
 * loaded tracks on top of it.
 */
public class CheckParticleTracking_ implements PlugIn {

	MyGenericDialog gd; // dialog box for the parameters

	OpenDialog od; // dialog box to open a file

	FNTDtracks tracks; // stores the feature points and their positions

	ImagePlus imp; // stores the image and the needed information for
	// how to display it

	// indicates if this is the first time the routine is run
	boolean first_run = true;

	/**
	 * These start empty and are replaced on each run by the values stored in the ImageJ
	 * preferences.
	 */
	String imageFile = "", // stores the name of the image file
			tracksFile = ""; // stores the name of the file containing
	// the x,y,z-coordinates of the tracked particle positions


	/**
	 * private class that extends the
	 * <code>GenericDialog</code> class
	 * 
	 *
	 */
	private class MyGenericDialog extends GenericDialog {

		/**
		 * These hold the paths picked with the buttons; run() reads its paths from the text
		 * fields after the dialog closes.
		 */
		String imageFile, // stores the name of the image file
				tracksFile; // stores the name of the file containing
		// the x,y,z-coordinates of the tracked particle positions

		/**
		 * Constructor for the class. Passes the title to its
		 * parent. It also instantiates two
		 * <code>OpenDialogActionListener</code>, one for the image file,
		 * one for the tracksFile.
		 * 
		 * @param title
		 *            String containing the title of the dialog
		 */

		public MyGenericDialog(String title, String imageFile, String tracksFile) {

			// Each string field must be added before its button, so that string field 0 is the
			// image file and field 1 is the tracks file, as the listener expects.
			super(title);

			this.imageFile = imageFile;
			this.tracksFile = tracksFile;

			// to be able to open files using a native dialog, need
			// buttons...
			Button btImageFile = new Button("ImageFile...");
			// The listener gets a reference to this dialog so it can write the chosen path into
			// both the dialog's field and its text box.
			ActionListener myImageListener = new OpenDialogActionListener(
					this.imageFile, this, "imageFile");
			btImageFile.addActionListener(myImageListener);

			addStringField("1. Image file (e.g. saved by FNTD R-package):",
					this.imageFile); // add the field
			// for the string item and set its initial value
			add(btImageFile); // add the button for the ImageFile dialog

			Button btTracksFile = new Button("TracksFile...");
			ActionListener myTracksListener = new OpenDialogActionListener(
					this.tracksFile, this, "tracksFile");
			btTracksFile.addActionListener(myTracksListener);

			addStringField("2. File containg track information:", this.tracksFile); // add
			// the
			// field for
			// the
			// string
			// item and
			// set its
			// initial
			// value
			add(btTracksFile); // add the button for the tracksFile dialog

		}

		/**
		 * private class that implements the
		 * <code>ActionListener</code> interface for the
		 * <code>ImageFile...</code> and <code>TracksFile...</code>
		 * buttons
		 * 
		 *
		 */
		private class OpenDialogActionListener implements ActionListener {

			/**
			 * Starts as the current path, so the file chooser opens on it. After a choice it holds
			 * the selected path.
			 */
			private String fileName; // temp storage for the selected file
			// name from the dialog box
			private MyGenericDialog topGd; // variable for the calling gd

			/**
			 * Any value other than "imageFile" is treated as the tracks file.
			 */
			private String type; // telling me which of the buttons has
			// been pushed

			/**
			 * Constructor omitting the default constructor, which thus
			 * cannot be used for this class
			 * <p>
			 * instantiates the private class variables: *
			 * <p>
			 * <code>fileName</code>: the name of the selected file from
			 * the dialog box * <p>
			 * <code>topGd</code>: the variable storing the
			 * <code>Generic Dialog</code> that called this class and
			 * whose fields will have to be set with the value from this
			 * dialog * <p>
			 * <code>type</code>: String indicating which type of file is
			 * being opened.
			 * 
			 * @param fileName
			 * @param topGd
			 * @param type
			 */
			public OpenDialogActionListener(String fileName,
					MyGenericDialog topGd, String type) {
				this.fileName = fileName;
				this.topGd = topGd;
				this.type = type;
			}

			/*
			 * Must implement this method to fulfill the
			 * ActionListener contract
			 * 
			 * @see
			 * java.awt.event.ActionListener#actionPerformed(java
			 * .awt.event.ActionEvent)
			 */
			@Override
			public void actionPerformed(ActionEvent e) {

				// OpenDialog(title, path) would take a non-blank path as the answer and show no
				// chooser, so the path is handed on as folder and file name
				File current = new File(fileName);
				OpenDialog od = fileName.isEmpty() ? new OpenDialog("Open file...")
						: new OpenDialog("Open file...", current.getParent(), current.getName());
				// get the complete path and filename from the user; a cancelled choice changes
				// nothing
				if (od.getPath() == null)
					return;
				fileName = od.getPath();

				// need a pointer to the string fields of my dialog
				Vector sf = topGd.getStringFields();

				TextField curTf; // need a pointer to the current
				// textfield I am dealing here

				// set the global variable of my top dialog
				if (type.equalsIgnoreCase("imageFile")) {

					topGd.imageFile = fileName;
					// String field 0 is the first one added, the image file. Index 1 below is the
					// tracks file.
					curTf = (TextField) sf.get(0);

				} else {

					topGd.tracksFile = fileName;
					curTf = (TextField) sf.get(1);
				}

				// set the current TextField
				curTf.setText(fileName);
			}

		}

	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see ij.plugin.PlugIn#run(java.lang.String)
	 */
	public void run(String arg) {

		try {

			// Prefs.get reads what Prefs.set stored at the end of run() (it adds the leading dot
			// itself); Prefs.getString would read only ImageJ's own properties.
			imageFile = Prefs.get("FNTD.imageFile", "");
			tracksFile = Prefs.get("FNTD.tracksFile", "");

			gd = new MyGenericDialog("Check particle tracker results", imageFile, tracksFile);

			gd.showDialog();

			if (gd.wasCanceled()) {
				return;
			}

			// the text fields hold the picked or typed paths
			imageFile = gd.getNextString();
			tracksFile = gd.getNextString();
			
			// The image is opened and the tracks are loaded before the preferences are saved, so
			// paths that fail to open are not remembered.
			ImagePlus img = OpenImage.open(imageFile);
			FNTDtracks ft = new FNTDtracks(tracksFile);
			
			FNTDimagePlus imgPlus = new FNTDimagePlus(img, ft);
			
			imgPlus.show();
			
			// Saved only after everything succeeded, to be offered as the defaults next time.
			Prefs.set("FNTD.imageFile", imageFile);
			Prefs.set("FNTD.tracksFile", tracksFile);

		} catch (IOException ex) {
			Logger.getLogger(CheckParticleTracking_.class.getName()).log(Level.SEVERE, null, ex);
		} catch (ClassNotFoundException ex) {
			Logger.getLogger(CheckParticleTracking_.class.getName()).log(Level.SEVERE, null, ex);
		} catch (FNTDexception ex) {
			Logger.getLogger(CheckParticleTracking_.class.getName()).log(Level.SEVERE, null, ex);
		}

	}
}
