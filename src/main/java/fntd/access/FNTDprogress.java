package fntd.access;

import ij.IJ;

/**Contains a collection for prevailing a continouus progressbar 
 * on the console output**/
public class FNTDprogress {
	
	/**Draws a progressbar on the console.**/
	public static void updateProgress(double progressPercentage){
		// When the ImageJ GUI is running it shows progress itself, so nothing is printed here.
		if(IJ.getInstance()!=null){return;}
	        final int width = 20; // progress bar width in chars
	        System.out.print("\r[");int i=0;
	        // The fraction goes from 0 to 1; at 0.5, 11 dots and 10 spaces are printed, keeping
	        // the bar at 21 characters.
	        for (i = 0; i <=(int)(progressPercentage*width); i++) {
	          System.out.print(".");
	        }
	        for (; i <= width; i++) {
	          System.out.print(" ");
	        }
	        // println after "\r" starts a new line each call, so the bar is printed again below
	        // rather than overwritten.
	        System.out.println("]");
	}

}
