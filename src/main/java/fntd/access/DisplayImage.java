package fntd.access;

import fntd.FNTDexception;
import fntd.FNTDimagePlus;
import fntd.tracking.FNTDtracks;

import ij.ImagePlus;

/**Contains a collection for displaying images related to 
 * the original image and/or tracks**/
public class DisplayImage {
	public DisplayImage() {}
	
	/**Displays an image as a greyscale image.**/
	public static void show(ImagePlus orgImp) throws FNTDexception {
		// A null track set shows the image without a track overlay.
		FNTDimagePlus fimp = new FNTDimagePlus(orgImp, null);
		fimp.show();
		return;
	}
	
	/**Displays an image as a greyscale image.**/
	public static void showNative(ImagePlus orgImp) throws FNTDexception {
		// This uses the one-argument constructor, unlike show, which passes null tracks.
		FNTDimagePlus fimp = new FNTDimagePlus(orgImp);
		fimp.show();
		return;
	}
	
	/**Displays an image with tracks overlayed.**/
	public static void show(ImagePlus orgImp, FNTDtracks orgFt) throws FNTDexception {
		FNTDimagePlus fimp = new FNTDimagePlus(orgImp, orgFt);
		fimp.show();
		return;
	}
	
	/**Returns the image with the tracks flattened into an ImagePlus**/
	public static ImagePlus flattenImage(ImagePlus orgImp, FNTDtracks orgFt) throws FNTDexception {
		// The tracks are burned into the pixels and returned rather than displayed.
		FNTDimagePlus fimp = new FNTDimagePlus(orgImp, orgFt);
		return fimp.flattenImage();
	}
}
