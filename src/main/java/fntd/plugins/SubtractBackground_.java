/*
 * Estimates a background for the current image with Background.getBackground over a sliding window
 * the user picks. It subtracts that background through AccessImage.subtract and shows the result.
 * The background image is shown only when its checkbox is ticked.
 */
package fntd.plugins;

import fntd.access.AccessImage;
import fntd.background.Background;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;

/**
 * Plugin for subtracting background from stack/image
 *
 */
public class SubtractBackground_ implements PlugIn {

	public void run(String arg) {

		ImagePlus imp = IJ.getImage();
		int slidingWindowLength = 50;
		boolean showBackground = false;
		
		GenericDialog gd = new GenericDialog("Background subtraction");
		gd.addMessage("Applies MOSAIC background subtractor stackwise (but allows negative values).");
		gd.addNumericField("Sliding window legth", slidingWindowLength, 0);
		gd.addCheckbox("Show background image", showBackground);
		
		gd.showDialog();

		if (gd.wasCanceled()) {
			return;
		}
		
		// The cast truncates the entered value, so 50.9 gives a window of 50.
		slidingWindowLength = (int) gd.getNextNumber();
		showBackground = gd.getNextBoolean();
		
		Background bk = new Background();
		ImagePlus bkgImp = bk.getBackground(imp, slidingWindowLength);
		ImagePlus resImp = AccessImage.subtract(imp, bkgImp);
		// With a window of 50 and an image titled stack.tif, the result is titled "Background
		// subtracted (50) stack.tif".
		resImp.setTitle("Background subtracted (" + slidingWindowLength + ") " + imp.getTitle());
		if(showBackground) bkgImp.show();
		resImp.show();
	}
	
	
}
