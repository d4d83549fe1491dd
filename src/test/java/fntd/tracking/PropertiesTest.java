package fntd.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fntd.Spots;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ImageProcessor;

import org.junit.Test;

/**
 * Spot properties with the 2D Gaussian fit, and the spot mask.
 */
public class PropertiesTest {

	// an isolated spot, and two spots 3 pixels apart
	static final double[][] SPOTS = { { 20.3, 18.6 }, { 45, 45 }, { 48, 45 } };

	static FNTDtracks tracks() throws Exception {
		int[] one = { 1, 1, 1 };
		double[] zero = { 0, 0, 0 };
		// Channel, slice and frame are 1; tracks and particles are numbered 1 to 3.
		return new FNTDtracks(one, one, one, new int[] { 1, 2, 3 }, new int[] { 1, 2, 3 },
				new double[] { SPOTS[0][0], SPOTS[1][0], SPOTS[2][0] }, new double[] { SPOTS[0][1], SPOTS[1][1], SPOTS[2][1] }, zero, zero);
	}

	@Test
	public void gaussianFitRecoversIntegralShiftAndSpread() throws Exception {
		ImagePlus imp = new ImagePlus("spot", Spots.plane(64, 64, SPOTS, 4000, 100, 3));
		double[][] p = FNTDtracks.getProperties(imp, tracks(), 6, 5, false, true);

		// The fitted integral must be within 3 % of 4000.
		assertEquals(4000, p[17][0], 120);
		// offsets from the ROI centre (18, 18) to the spot centre, pixel centres at +0.5
		assertEquals(0.8, p[18][0], 0.1);
		assertEquals(1.1, p[19][0], 0.1);
		assertEquals(Spots.SIGMA, p[20][0], 0.05);
		assertEquals(Spots.SIGMA, p[21][0], 0.05);
		assertEquals(100, p[22][0], 1);
		assertEquals(112, p[7][0], 0);

		// too close to each other: only the position is kept
		for (int l = 1; l < 3; l++) {
			// A value of -1 marks a spot too close to another; no fit is made for it.
			assertEquals(-1, p[7][l], 0);
			assertEquals(SPOTS[l][0], p[5][l], 1e-4);
			assertEquals(0, p[8][l], 0);
			assertEquals(0, p[17][l], 0);
		}
	}

	@Test
	public void spotAlongTheFallingDiagonalHasANegativeMixedSpread() throws Exception {
		// Two spots at (20, 22) and (22, 20), fitted as one at (21, 21), spread along the falling
		// diagonal.
		ImagePlus imp = new ImagePlus("oblique", Spots.plane(64, 64, new double[][] { { 20, 22 }, { 22, 20 } }, 4000, 100, 3));
		double[] at = { 21 }, zero = { 0 };
		int[] first = { 1 };
		double[][] p = FNTDtracks.getProperties(imp, new FNTDtracks(first, first, first, first, first, at, at, zero, zero), 6, 5, true, true);
		assertTrue(p[16][0] < -0.3);
	}

	@Test
	public void maskPaintsOnlySpotsNotTooClose() throws Exception {
		ImagePlus imp = new ImagePlus("spot", Spots.plane(64, 64, SPOTS, 4000, 100, 3));
		ImageProcessor mask = FNTDtracks.toMask(imp, tracks(), 3, 5).getProcessor();
		assertEquals(255, mask.get(20, 18));
		assertEquals(0, mask.get(45, 45));
		// (26, 18) is 6 pixels from the spot, outside the painted area.
		assertEquals(0, mask.get(26, 18));
		// Spots 3 pixels apart are too close, so neither is painted.
		assertEquals(0, mask.get(48, 45));

		// a spot in channel 2, slice 2, frame 2 is painted in that plane of the hyperstack only
		int[] one = { 1 }, two = { 2 };
		ImagePlus masks = FNTDtracks.toMask(IJ.createImage("hyperstack", "8-bit black", 64, 64, 2, 2, 2), new FNTDtracks(two,
				two, two, one, one, new double[] { SPOTS[0][0] }, new double[] { SPOTS[0][1] }, new double[1], new double[1]), 3, 5);
		// Channel 2, slice 2 and frame 2 of a 2 x 2 x 2 hyperstack is the last plane, number 8.
		for (int n = 1; n <= 8; n++)
			assertEquals(n == 8 ? 255 : 0, masks.getStack().getProcessor(n).get(20, 18));
	}
}
