package fntd.background;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;

import java.util.Arrays;

/**
 * Sliding-window background estimate: the most frequent intensity around each pixel.
 */
public class Background {

	private static final int BINS = 256;

	/**
	 * Returns a 32-bit image with the dimensions of imp whose pixels hold the mode of the
	 * intensities (the plane's range in 256 bins, the bin centre as value) within the square of
	 * side slidingWindowLength around them, plane by plane; imp is left unchanged.
	 */
	public ImagePlus getBackground(ImagePlus imp, int slidingWindowLength) {
		ImageStack ims = imp.getImageStack();
		ImageStack resIms = new ImageStack(imp.getWidth(), imp.getHeight());
		for (int i = 1; i <= ims.getSize(); i++) {
			FloatProcessor fp = ims.getProcessor(i).convertToFloatProcessor();
			// A window length below 1 is treated as 1, so each pixel then gets its own bin centre.
			resIms.addSlice(ims.getSliceLabel(i), planeBackground(fp, Math.max(1, slidingWindowLength)));
		}
		ImagePlus resImp = new ImagePlus("Background of " + imp.getTitle(), resIms);
		resImp.setDimensions(imp.getNChannels(), imp.getNSlices(), imp.getNFrames());
		resImp.setOpenAsHyperStack(imp.isHyperStack());
		return resImp;
	}

	/**
	 * The window histogram slides along each row: the column leaving the window is removed and the
	 * one entering it is added.
	 */
	private FloatProcessor planeBackground(FloatProcessor fp, int length) {
		int width = fp.getWidth();
		int height = fp.getHeight();
		float[] pixels = (float[]) fp.getPixels();
		float[] result = new float[pixels.length];

		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (float v : pixels) {
			min = Math.min(min, v);
			max = Math.max(max, v);
		}
		double binWidth = (max - min) / BINS;
		// A flat plane gives zero width and one holding NaN gives NaN; both are filled with min
		// rather than binned.
		if (!(binWidth > 0)) {
			Arrays.fill(result, (float) min);
			return new FloatProcessor(width, height, result);
		}
		int[] bins = new int[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			// The maximum maps exactly to index BINS, so it is clamped into the last bin.
			bins[i] = Math.min(BINS - 1, (int) ((pixels[i] - min) / binWidth));
		}

		// For length 4: before 2 and after 1, so the window spans x-2 to x+1.
		int before = length / 2;
		int after = length - before - 1;
		int[] histogram = new int[BINS];
		for (int y = 0; y < height; y++) {
			int y0 = Math.max(0, y - before);
			int y1 = Math.min(height - 1, y + after);
			Arrays.fill(histogram, 0);
			// Prime the histogram with columns 0 to after, the window of x = 0.
			for (int x = 0; x <= Math.min(width - 1, after); x++) {
				addColumn(histogram, bins, width, x, y0, y1, 1);
			}
			for (int x = 0; x < width; x++) {
				if (x > 0) {
					if (x - before - 1 >= 0) {
						addColumn(histogram, bins, width, x - before - 1, y0, y1, -1);
					}
					if (x + after < width) {
						addColumn(histogram, bins, width, x + after, y0, y1, 1);
					}
				}
				// Ties go to the lowest bin.
				int mode = 0;
				for (int b = 1; b < BINS; b++) {
					if (histogram[b] > histogram[mode]) {
						mode = b;
					}
				}
				result[y * width + x] = (float) (min + (mode + 0.5) * binWidth);
			}
		}
		return new FloatProcessor(width, height, result);
	}

	private static void addColumn(int[] histogram, int[] bins, int width, int x, int y0, int y1, int sign) {
		for (int y = y0; y <= y1; y++) {
			histogram[bins[y * width + x]] += sign;
		}
	}
}
