package fntd;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.process.FloatProcessor;

import java.util.Random;

/**
 * Synthetic FNTD stacks for the tests: Gaussian spots on a noisy background.
 */
public class Spots {
    public static final double SIGMA = 1.5;

    /**
     * One plane with a spot of the given integral at each (x, y).
     */
    public static FloatProcessor plane(int width, int height, double[][] spots, double integral, double background, long seed) {
        Random random = new Random(seed);
        FloatProcessor fp = new FloatProcessor(width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Background noise has standard deviation 2 and repeats for the same seed.
                double v = background + 2.0 * random.nextGaussian();
                for (double[] s : spots) {
                    double r2 = (x - s[0]) * (x - s[0]) + (y - s[1]) * (y - s[1]);
                    // Normalised so each spot sums to about integral; its peak is
                    // integral/(2*pi*SIGMA^2), e.g. 3000/(2*pi*2.25) = 212.
                    v += integral / (2 * Math.PI * SIGMA * SIGMA) * Math.exp(-r2 / (2 * SIGMA * SIGMA));
                }
                fp.setf(x, y, (float) v);
            }
        }
        return fp;
    }

    /**
     * A stack of nSlices planes; track t starts at starts[t] and moves by steps[t] per slice.
     */
    public static ImagePlus tracks(int size, int nSlices, double[][] starts, double[][] steps) {
        ImageStack ims = new ImageStack(size, size);
        for (int k = 0; k < nSlices; k++) {
            double[][] spots = new double[starts.length][];
            for (int t = 0; t < starts.length; t++) {
                // Track t lies at starts[t] + k*steps[t] in slice k, e.g. 12.3 + 5*0.5 = 14.8 in
                // the sixth.
                spots[t] = new double[] { starts[t][0] + k * steps[t][0], starts[t][1] + k * steps[t][1] };
            }
            // Seed k gives each slice its own noise, the same on every run.
            ims.addSlice(plane(size, size, spots, 3000, 100, k));
        }
        return new ImagePlus("tracks", ims);
    }

    /** Three straight tracks through a 64x64 stack. */
    public static final double[][] STARTS = { { 12.3, 14.6 }, { 40.2, 20.1 }, { 22.7, 45.4 } };
    public static final double[][] STEPS = { { 0.5, 0.3 }, { -0.4, 0.5 }, { 0.3, -0.5 } };

    /** Closes every image window, unsaved changes included. */
    public static void closeAllImages() {
        // getIDList returns null when no image is open.
        for (int id : WindowManager.getIDList() == null ? new int[0] : WindowManager.getIDList()) {
            ImagePlus imp = WindowManager.getImage(id);
            // Clearing changes skips the save prompt on close.
            imp.changes = false;
            imp.close();
        }
    }
}
