package fntd.access;

import fntd.Commons;
import fntd.FNTDimagePlus;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.Duplicator;
import ij.plugin.HyperStackConverter;
import ij.plugin.ImageCalculator;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.util.Arrays;

/**Contains a collection for accessing np2xImage-data**/
public class AccessImage {
	
	/**Returns an ImagePlus with the original image scaled with 
	 * the defined factor.
	 *@param imp The imagePlus to scale.
	 *@param factor The scaling factor. **/
	public static ImagePlus scale(ImagePlus imp, double factor) {
		// Width and height are each rounded on their own, e.g. 101x51 at factor 0.5 gives 51x26
		// (50.5 and 25.5 round up).
		int newWidth = (int)Math.round(factor*imp.getWidth());
		int newHeight = (int)Math.round(factor*imp.getHeight());
		ImageStack is = new ImageStack(newWidth, newHeight);  
	    // Every plane of the stack is visited, and the result keeps channels, slices and frames.
	    for(int i=0; i<imp.getStackSize(); i++) { 
	    	imp.setSlice(i+1);
	        ImageProcessor ic = imp.getProcessor().resize(newWidth, newHeight);
	        is.addSlice(ic); 
	    } 
	    ImagePlus resImp = new ImagePlus(imp.getTitle()+"_scaled", is);
	    resImp.setDimensions(imp.getNChannels(), imp.getNSlices(), imp.getNFrames());
		return resImp;
	}
	
	/**Returns the sizes of the original image in pixels. 
	 * @param fimp The FNTDimagePlus to get the size of.
	 * Return contains: <br>
	 * imSize[0]= width<br>
	 * imSize[1]= height<br>
	 * imSize[2]= number of slices<br>
	 * imSize[3]= number of time points<br>
	 * imSize[4]= number of color channels**/
	public static int[] getSizes(FNTDimagePlus fimp) {
		return AccessImage.getSizes((ImagePlus)fimp);
	}
	
	/**Returns the sizes of the image in pixels. 
	 * @param imp The ImagePlus to get the size of.
	 * Return contains: <br>
	 * imSize[0]= width<br>
	 * imSize[1]= height<br>
	 * imSize[2]= number of slices<br>
	 * imSize[3]= number of time points<br>
	 * imSize[4]= number of color channels**/
	public static int[] getSizes(ImagePlus imp) {
		// Order matches the javadoc, not ImagePlus.getDimensions(), which puts channels before
		// slices and frames.
		int[] size = new int[5];
		size[0] = imp.getWidth();
		size[1] = imp.getHeight();
		size[2] = imp.getNSlices();
		size[3] = imp.getNFrames();
		size[4] = imp.getNChannels();
		return size;
	}
	
	/**Returns the pixel value of the given portion of the stack 
	 * in a one-dimensional array.
	 * @param imp The ImagePlus to select the pixels from.
	 * @param slices The slices to include.
	 * @param frames The frames to include.
	 * @param channels The channels to include. **/
	public static double[] getPixels(ImagePlus imp, int[] slices, int[] frames, int[] channels) {
		ImagePlus subImp = getSubHyperStack(imp, slices, frames, channels);
		
    	ImageStack imageStack = subImp.getImageStack();
    	// Planes follow the order of the substack, each plane laid out row by row: index =
    	// plane*width*height + y*width + x.
    	double[] pixels = new double[subImp.getWidth()*subImp.getHeight()*imageStack.getSize()];
    	 // A type outside the four listed leaves its plane filled with zeros.
    	 for (int i=0; i<imageStack.getSize(); i++) {
    		 switch(subImp.getType()){
	    	     case(ImagePlus.GRAY8):
	    	 		ByteProcessor byteProcessor = (ByteProcessor) imageStack.getProcessor(i+1);
	    	 		for(int iX=0; iX<subImp.getWidth(); iX++)
	    				for(int iY=0; iY<subImp.getHeight(); iY++)
	    			 		pixels[i*subImp.getWidth()*subImp.getHeight()+iY*subImp.getWidth()+iX] = byteProcessor.getPixelValue(iX, iY);
	    	     break;
	    	     case(ImagePlus.GRAY16):
	    	    	ShortProcessor shortProcessor = (ShortProcessor) imageStack.getProcessor(i+1);
	    	    	for(int iX=0; iX<subImp.getWidth(); iX++)
	    				for(int iY=0; iY<subImp.getHeight(); iY++)
	    			 		pixels[i*subImp.getWidth()*subImp.getHeight()+iY*subImp.getWidth()+iX] = shortProcessor.getPixelValue(iX, iY);
	    	     break;
	    	     case(ImagePlus.GRAY32):
	    	    	FloatProcessor floatProcessor = (FloatProcessor) imageStack.getProcessor(i+1);
	    	    	for(int iX=0; iX<subImp.getWidth(); iX++)
	    				for(int iY=0; iY<subImp.getHeight(); iY++)
	    			 		pixels[i*subImp.getWidth()*subImp.getHeight()+iY*subImp.getWidth()+iX] = floatProcessor.getPixelValue(iX, iY);
	     	     break;
	    	     case(ImagePlus.COLOR_RGB):
	    	    	ColorProcessor colorProcessor = (ColorProcessor) imageStack.getProcessor(i+1);
	    	    	int nX = subImp.getWidth();
	    	    	int nY = subImp.getHeight();
	    	    	byte[] red   = new byte[nX*nY];
	    	    	byte[] green = new byte[nX*nY];
	    	    	byte[] blue  = new byte[nX*nY];
	 
	    	    	colorProcessor.getRGB(red, green, blue);
	    	    	int r;int g;int b;
	    	    	for (int j=0; j< nX*nY; j++){
	    	    	  // Each RGB pixel is packed into one value, 0xRRGGBB, e.g. r=1, g=2, b=3
	    	    	  // gives 65536+512+3 = 66051.
	    	    	  r = ((red[j]&0xff)<<16);
	    	    	  g = ((green[j]&0xff)<<8);
	    	    	  b = ((blue[j]&0xff)<<0);
	    	    	  pixels[i*nX*nY+j] = r+g+b;
	    	    	}
	     	     break;
    		 }
    	 }
    	
    	return pixels;
	}
	
	/**Returns an ImagePlus with a added to b.
	 *@param a The first imagePlus.
	 *@param b The second imagePlus. **/
	public static ImagePlus add(ImagePlus a, ImagePlus b) {
		// "create 32-bit stack" returns a new float image, leaving a and b unchanged.
		return(new ImageCalculator().run("Add create 32-bit stack", a, b));
	}
	
	/**Returns an ImagePlus with the original image added by the 
	 * defined factor.
	 *@param a The imagePlus to add the image to.
	 *@param b The value to add. **/
	public static ImagePlus add(ImagePlus a, double b) {
		Duplicator dp = new Duplicator();
		ImagePlus c = dp.run(a);
		// The duplicate is made 32-bit before the arithmetic, so results are not clipped or
		// rounded to the input's integer range; "stack" takes in every plane, not only the current.
		IJ.run(c, "32-bit", "");
		IJ.run(c, "Add...", "value="+Double.toString(b)+" stack");
		return c;
	}
	
	/**Returns an ImagePlus where b is substracted from a.
	 * @param a The first imagePlus.
	 * @param b The second imagePlus. **/
	public static ImagePlus subtract(ImagePlus a, ImagePlus b) {
		// No ImageJ instance means a headless run, so messages and progress go to the console
		// instead.
		boolean silent = IJ.getInstance()==null;
		int nX = a.getWidth(); int nY = a.getHeight();
		int nSlices = a.getNSlices(); int nFrames = a.getNFrames(); int nChannels = a.getNChannels();
		// On a size mismatch a message is shown and nothing is returned.
		if(nX != b.getWidth() || nY != b.getHeight() || 
		   nSlices != b.getNSlices() || nFrames != b.getNFrames() || 
		   nChannels != b.getNChannels()){
			if(silent){System.out.println("Subtract: image dimensions do not match, return nothing.");}
			else{IJ.showMessage("Subtract: image dimensions do not match, return nothing.");};
			return null;
		}
		ImageStack resIms = new ImageStack(nX, nY);
		// total counts every plane, so prog/total climbs from 0 toward 1 as the loops proceed.
		int total = nSlices*nFrames*nChannels;double prog = 0;
		if(silent){System.out.println("SUBSTRACTING BACKGROUND");}
		else{IJ.showStatus("SUBSTRACTING BACKGROUND");}
		for(int i=0; i<nChannels; i++)
			for(int j=0; j<nFrames; j++){
				for(int k=0; k<nSlices; k++){
					if(silent){FNTDprogress.updateProgress(prog/total);}else{IJ.showProgress(prog/total);};prog++;
					// setPosition takes (channel, slice, frame), all 1-based, and it moves the
					// current position of a and b.
					a.setPosition(i+1, k+1, j+1);
					b.setPosition(i+1, k+1, j+1);
					ImageProcessor ip1 = a.getProcessor();
					ImageProcessor ip2 = b.getProcessor();
					FloatProcessor fp = new FloatProcessor(nX, nY);
					for(int m=0; m < nX; m++)
						for(int n=0; n < nY; n++)
							fp.putPixelValue(m, n, ip1.getPixelValue(m,n)-ip2.getPixelValue(m,n));
					// Planes are added channel-major, slices innermost; resIms ends up in the same
					// order the loops run.
					resIms.addSlice(fp);
				}
			}
		// The final println ends the console bar line; FNTDprogress already does nothing when
		// ImageJ is running.
		FNTDprogress.updateProgress(1);System.out.println("");
		ImagePlus resImp = new ImagePlus("Result of"+a.getTitle()+"-"+b.getTitle(),resIms);
		if(resIms.getSize()>1){
			// A single plane is kept as a plain image, since a hyperstack is only built when there
			// is more than one plane.
			resImp=HyperStackConverter.toHyperStack(resImp,nChannels, nSlices, nFrames, "xyztc", "grayscale");
		};
		return resImp;
	}
	
	/**Returns an ImagePlus with the original image substracted 
	 * the defined factor.
	 * @param a The imagePlus to substract the image from. 
	 * @param b The value to substract.**/
	public static ImagePlus subtract(ImagePlus a, double b) {
		Duplicator dp = new Duplicator();
		ImagePlus c = dp.run(a);
		IJ.run(c, "32-bit", "");
		IJ.run(c, "Subtract...", "value="+Double.toString(b)+" stack");
		return c;
	}
	
	/**Returns an ImagePlus with a multiplied with b.
	 * @param a The first imagePlus.
	 * @param b The second imagePlus. **/
	public static ImagePlus multiply(ImagePlus a, ImagePlus b) {
		return(new ImageCalculator().run("Multiply create 32-bit stack", a, b));
	}
	
	/**Returns an ImagePlus with the original image multiplied by 
	 * the defined factor.
	 * @param a The imagePlus to multiply. 
	 * @param b The value to multiply.**/
	public static ImagePlus multiply(ImagePlus a, double b) {
		Duplicator dp = new Duplicator();
		ImagePlus c = dp.run(a);
		IJ.run(c, "32-bit", "");
		IJ.run(c, "Multiply...", "value="+Double.toString(b)+" stack");
		return c;
	}
	
	/**Returns an ImagePlus with the original image multiplied by 
	 * the defined factor for each slice.
	 * @param a The imagePlus to multiply. 
	 * @param b An array of values to multiply the slices with. 
	 * Must be of the same size as slices of a.**/
	public static ImagePlus multiply(ImagePlus a, double[] b) {
		// The input is duplicated, so a is never changed; b must hold at least getNSlices()
		// values.
		Duplicator dp = new Duplicator();
		ImagePlus c = dp.run(a);
		IJ.run(c, "32-bit", "");
		ImageStack ims = c.getStack();
		// Every plane is scaled with the value of its slice, and the result keeps channels,
		// slices and frames.
		for(int i=0; i<ims.getSize(); i++){
			ImagePlus tmpImp = new ImagePlus("tmp", ims.getProcessor(i+1));
			IJ.run(tmpImp, "Multiply...", "value="+Double.toString(b[c.convertIndexToPosition(i+1)[1]-1]));
			ims.setProcessor(tmpImp.getProcessor(), i+1);
		}
		c = new ImagePlus(a.getTitle()+"_mult", ims); 
		c.setDimensions(a.getNChannels(), a.getNSlices(), a.getNFrames());
		return c;
	}
	
	/**Returns an ImagePlus of a divided by b
	 * @param a The first imagePlus.
	 * @param b The second imagePlus. **/
	public static ImagePlus divide(ImagePlus a, ImagePlus b) {
		return(new ImageCalculator().run("Divide create 32-bit stack", a, b));
	}
	
	/**Returns an ImagePlus with the original image divided by 
	 * the defined factor.
	 * @param a The imagePlus to divide. 
	 * @param b The value to divide.**/
	public static ImagePlus divide(ImagePlus a, double b) {
		Duplicator dp = new Duplicator();
		ImagePlus c = dp.run(a);
		IJ.run(c, "32-bit", "");
		IJ.run(c, "Divide...", "value="+Double.toString(b)+" stack");
		return c;
	}
	
	/**Returns an ImagePlus with the original image divided by 
	 * the defined factor for the given channels, slices and frames.
	 * @param a The imagePlus to divide. 
	 * @param b The value to divide.
	 * @param slices The slices to include.
	 * @param frames The frames to include.
	 * @param channels The channels to include. **/
	public static ImagePlus divide(ImagePlus a, double b, int[] slices, int[] frames, int[] channels) {
		// getDimensions() order is width, height, channels, slices, frames, so slices are at index
		// 3, frames at 4 and channels at 2.
		int[] sizes = a.getDimensions();
		// A single 0 stands for "all", e.g. {0} with 5 slices becomes 1..5.
		if(slices.length==1 && slices[0]==0){slices = Commons.getSequence(1, sizes[3]);}
		if(frames.length==1 && frames[0]==0){frames = Commons.getSequence(1, sizes[4]);}
		if(channels.length==1 && channels[0]==0){channels = Commons.getSequence(1, sizes[2]);}
		// If any index is out of range a message is printed and the input itself is returned, not
		// a copy.
		if(Commons.getMin(slices) < 1 || Commons.getMax(slices) > sizes[3])
			{System.out.println("Subscripts for slices out of bounds.");return a;}
		if(Commons.getMin(frames) < 1 || Commons.getMax(frames) > sizes[4])
			{System.out.println("Subscripts for frames out of bounds.");return a;}
		if(Commons.getMin(channels) < 1 || Commons.getMax(channels) > sizes[2])
			{System.out.println("Subscripts for channels out of bounds.");return a;}
		Duplicator dp = new Duplicator();
		ImagePlus c = dp.run(a);
		IJ.run(c, "32-bit", "");
		for(int i=0; i < slices.length; i++)
			for(int j=0; j < frames.length; j++)
				for(int k=0; k < channels.length; k++){
					c.setPosition(channels[k], slices[i], frames[j]);
					ImageProcessor ip = c.getProcessor();
					// A zero divisor replaces the plane with an all-zero float plane instead of
					// producing infinities.
					if(b != 0){
						ip.multiply(1/b);
					}else{
						ip = new FloatProcessor(c.getWidth(),c.getHeight());
						c.setProcessor(ip);
					}
				}
		return c;
	}
	
	/**Returns an ImagePlus with inverted pixel values.
	 * @param a The imagePlus to invert.**/
	public static ImagePlus invert(ImagePlus a) {
		Duplicator dp = new Duplicator();
		ImagePlus c = dp.run(a);
		IJ.run(c, "Invert", "stack");
		return c;
	}
	
	/**Returns true if the image is an 8-bit greyscale image, else false.
	 * @param a The imagePlus to check.**/
	public static boolean isBinary(ImagePlus a){
		// This checks only for 8-bit type; pixel values are not looked at.
		return(a.getType()==ImagePlus.GRAY8);
	}
	
	/**Returns true if fimp has only on slice.
	 * @param fimp The FNTDimagePlus to check.**/
	public static boolean isSingleSlice(FNTDimagePlus fimp) {
		return AccessImage.isSingleSlice((ImagePlus)fimp);
	}
	
	/**Returns true if imp has only on slice.
	 * @param imp The ImagePlus to check.**/
	public static boolean isSingleSlice(ImagePlus imp) {
		return (imp.getNSlices()==1);
	}
	
	/**Returns a 32-bit ImagePlus built from the given pixel values.
	 * @param data the data represented as 1D-array.**/
	public static ImagePlus asImagePlus(String title, double[] data, 
										int width, int height, int nSlices, int nFrames, int nChannels) {
		ImageStack imageStack = new ImageStack(width, height);
		FloatProcessor ip = null;
		// data must hold width*height*nSlices*nFrames*nChannels values in the same plane and row
		// order getPixels produces.
		for(int i=0; i < (nSlices*nFrames*nChannels); i++){
			ip = new FloatProcessor(width, height);
			for(int iX=0; iX < width; iX++)
				for(int iY=0; iY < height; iY++){
					ip.putPixelValue(iX, iY, data[i*height*width+iY*width+iX]);
				}
			imageStack.addSlice(ip);
		}
		ImagePlus resImp = new ImagePlus(title, imageStack);
		resImp.setOpenAsHyperStack(true);
		// setDimensions takes (channels, slices, frames), and their product must equal the number
		// of planes added.
		resImp.setDimensions(nChannels, nSlices, nFrames);
		return resImp;
	}
	
	/**Returns an ImagePlus with the given areas from fimp.
	 * @param fimp The FNTDimagePlus to select the pixels from.
	 * @param slices The slices to include.
	 * @param frames The frames to include.
	 * @param channels The channels to include. **/
	public static ImagePlus getSubHyperStack(FNTDimagePlus fimp, 
			  int[] slices, int[] frames, int[] channels) {
		return AccessImage.getSubHyperStack((ImagePlus)fimp, slices, frames, channels);
	}
	
	/**Returns an ImagePlus with the given areas from imp.
	 * @param imp The ImagePlus to select the pixels from.
	 * @param slices The slices to include.
	 * @param frames The frames to include.
	 * @param channels The channels to include. **/
	public static ImagePlus getSubHyperStack(ImagePlus imp, 
											 int[] slices, int[] frames, int[] channels) {
		int[] sizes = imp.getDimensions();
		// The same 0-means-all rule and index layout as in divide apply here.
		if(slices.length==1 && slices[0]==0){slices = Commons.getSequence(1, sizes[3]);}
		if(frames.length==1 && frames[0]==0){frames = Commons.getSequence(1, sizes[4]);}
		if(channels.length==1 && channels[0]==0){channels = Commons.getSequence(1, sizes[2]);}
		if(Commons.getMin(slices) < 1 || Commons.getMax(slices) > sizes[3])
			{System.out.println("Subscripts for slices out of bounds.");return imp;}
		if(Commons.getMin(frames) < 1 || Commons.getMax(frames) > sizes[4])
			{System.out.println("Subscripts for frames out of bounds.");return imp;}
		if(Commons.getMin(channels) < 1 || Commons.getMax(channels) > sizes[2])
			{System.out.println("Subscripts for channels out of bounds.");return imp;}
		ImageStack ims = imp.getImageStack();
		// A flag per stack plane: duplicate indices set the same flag once, and planes are kept in
		// their original stack order whatever order was asked for.
		boolean[] keep = new boolean[ims.getSize()];
		Arrays.fill(keep, false);
		int slicesToKeep = 0;
		for(int i=0; i < slices.length; i++)
			for(int j=0; j < frames.length; j++)
				for(int k=0; k < channels.length; k++){
					keep[imp.getStackIndex(channels[k],slices[i],frames[j])-1]=true;
					slicesToKeep++;
				}
		ImageStack resIms = new ImageStack(imp.getWidth(),imp.getHeight());
		for(int i=0; i < ims.getSize(); i++){
			// The processors are shared with imp and not copied, so changing the substack changes
			// the source pixels.
			if(keep[i]){resIms.addSlice(ims.getProcessor(i+1));}
		}
		ImagePlus resImp = new ImagePlus("SubHyperStack of " + imp.getTitle() ,resIms);
		resImp.setOpenAsHyperStack(true);
		// The plane count must equal channels*slices*frames, which needs the requested indices to
		// have no duplicates.
		resImp.setDimensions(channels.length, slices.length, frames.length);
		return resImp;
	}
	
	/**Takes an original (measured) image with an added Poisson-noise 
	 * and tries to correct the image for saturation effects.
	 * It simply applies: I_orig=-sat_rate*dwell_time*LOG(1-(I_measured/(sat_rate*dwell_time)))
	 * @param img The image to correct**/
	public static ImagePlus saturationCorrection(ImagePlus img, double dwell_time, double saturation_rate) {
		boolean silent = IJ.getInstance()==null;
		int nX = img.getWidth(); int nY = img.getHeight();
		int nSlices = img.getNSlices(); int nFrames = img.getNFrames(); int nChannels = img.getNChannels();
		ImageStack resIms = new ImageStack(nX, nY);
		int total = nSlices*nFrames*nChannels;double prog = 0;
		if(silent){System.out.println("SATURATION CORRECTION");}
		else{IJ.showStatus("SATURATION CORRECTION");}
		for(int i=0; i<nChannels; i++)
			for(int j=0; j<nFrames; j++){
				for(int k=0; k<nSlices; k++){
					if(silent){FNTDprogress.updateProgress(prog/total);}else{IJ.showProgress(prog/total);};prog++;
					img.setPosition(i+1, k+1, j+1);
					ImageProcessor ip1 = img.getProcessor();
					FloatProcessor fp = new FloatProcessor(nX, nY);
					double count_rate;
					for(int m=0; m < nX; m++)
						for(int n=0; n < nY; n++){
							count_rate = ip1.getPixelValue(m,n);
							// Pixel values at or above dwell_time*saturation_rate make the log
							// argument zero or negative, giving infinity or NaN.
							count_rate = 1-count_rate/(dwell_time*saturation_rate);
							count_rate = -1*saturation_rate*dwell_time*Math.log(count_rate);
							fp.putPixelValue(m, n, count_rate);
					}
					resIms.addSlice(fp);
				}
			}
		FNTDprogress.updateProgress(1);System.out.println("");
		ImagePlus resImp = new ImagePlus(img.getTitle() + " (sat. corrected)",resIms);
		if(resIms.getSize()>1){
			resImp=HyperStackConverter.toHyperStack(resImp,nChannels, nSlices, nFrames, "xyztc", "grayscale");
		};
		return resImp;
	}
	
	/**Converts the given image to an "Image" with 
	 * greyscale values adjusted for dwell time and laser power.**/
	public static ImagePlus getAdjustedCountrateImage(ImagePlus img, 
			  double dwell_time, double laser_power, double laser_exponent) {
		boolean silent = IJ.getInstance()==null;
		int nX = img.getWidth(); int nY = img.getHeight();
		int nSlices = img.getNSlices(); int nFrames = img.getNFrames(); int nChannels = img.getNChannels();
		ImageStack resIms = new ImageStack(nX, nY);
		int total = nSlices*nFrames*nChannels;double prog = 0;
		if(silent){System.out.println("DWELL-TIME/LASER-POWER COMPENSATION");}
		else{IJ.showStatus("DWELL-TIME/LASER-POWER COMPENSATION");}
		for(int i=0; i<nChannels; i++)
			for(int j=0; j<nFrames; j++){
				for(int k=0; k<nSlices; k++){
					if(silent){FNTDprogress.updateProgress(prog/total);}else{IJ.showProgress(prog/total);};prog++;
					img.setPosition(i+1, k+1, j+1);
					ImageProcessor ip1 = img.getProcessor();
					FloatProcessor fp = new FloatProcessor(nX, nY);
					// The power is taken relative to 0.1, e.g. laser_power 0.2 with exponent 1
					// gives factor 2, and then the pixel is divided by 0.2*dwell_time.
					double laser_factor = Math.pow(laser_power/0.1,laser_exponent);
					for(int m=0; m < nX; m++)
						for(int n=0; n < nY; n++){
							fp.putPixelValue(m, n, ip1.getPixelValue(m,n)*laser_factor/(laser_power*dwell_time));
					}
					resIms.addSlice(fp);
				}
			}
		FNTDprogress.updateProgress(1);System.out.println("");
		ImagePlus resImp = new ImagePlus(img.getTitle() + " (adj. count-rate)",resIms);
		if(resIms.getSize()>1){
			resImp=HyperStackConverter.toHyperStack(resImp,nChannels, nSlices, nFrames, "xyztc", "grayscale");
		};
		return resImp;
	}
}
