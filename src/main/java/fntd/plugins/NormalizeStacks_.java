/*
 * Asks for a reference slice and passes the current image to
 * StackOperations.stackWiseNormalization, then shows the returned image. Cancelling the dialog
 * stops before anything is computed.
 */
package fntd.plugins;

import fntd.stacks.StackOperations;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;

public class NormalizeStacks_ implements PlugIn {
	
	public void run(String arg) {

		ImagePlus imp = IJ.getImage();
		int refSliceIndex = 0;
		
		GenericDialog gd = new GenericDialog("Normalize stacks");
		gd.addMessage("Compensates inensity variation with depth by normalization.");
		gd.addNumericField("Reference slice (0 for none)", refSliceIndex, 0);

		gd.showDialog();

		if (gd.wasCanceled()) {
			return;
		}
		
		// The cast truncates the entered value, so 2.7 becomes slice 2. The dialog offers 0 as
		// "none".
		refSliceIndex = (int) gd.getNextNumber();
		
		ImagePlus resImp = StackOperations.stackWiseNormalization(imp, refSliceIndex);
		
		resImp.show();
	}
	
	
}
