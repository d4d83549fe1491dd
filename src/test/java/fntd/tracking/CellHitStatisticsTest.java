/*
 * Builds an 8-bit label stack with two box nuclei, labels 1 and 2, on slices 3 to 6. One vertical
 * track is followed through it with CellHitStatistics, and the test checks the per-nucleus
 * statistics and the overlay drawn on the displayed stack. A stack with no labelled pixel must
 * raise FNTDexception.
 */
package fntd.tracking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fntd.FNTDexception;
import fntd.FNTDimagePlus;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.Roi;
import ij.process.ImageProcessor;

import org.junit.Test;

/**
 * Tracks followed through a labelled nucleus stack.
 */
public class CellHitStatisticsTest {

	/**
	 * One unit per voxel in every axis, so lengths come out in pixels.
	 */
	static final double[] VOXEL = { 1, 1, 1 };
	// the detector surface above the stack, the cell surface at z = 9
	static final double[] FNTD_SURFACE = { 12, 0, 0 }, CELL_SURFACE = { 9, 0, 0 };

	@Test
	public void straightTrackThroughANucleusGivesItsPathLength() throws Exception {
		ImagePlus cells = IJ.createImage("nuclei", "8-bit black", 20, 20, 10);
		for (int z = 3; z <= 6; z++) {
			ImageProcessor ip = cells.getStack().getProcessor(z);
			ip.setValue(1);
			// Nucleus 1 covers x and y from 5 to 14, which contains (10, 10). Nucleus 2 covers 16
			// to 18 and lies off the track.
			ip.fill(new Roi(5, 5, 10, 10));
			ip.setValue(2);
			ip.fill(new Roi(16, 16, 3, 3));
		}
		// track 7, vertical through x = 10, y = 10
		double[][] tracks = { { 7, 0, 0, 10, 10 } };
		CellHitStatistics chs = FNTDtracks.CalculateHitStatistics(new FNTDtracks(), cells, tracks, VOXEL, FNTD_SURFACE,
				CELL_SURFACE, 1, 1, true);

		// nucleus 1 from z = 5 down to z = 2, entered 4 below the cell surface; nucleus 2 not hit
		double[][] stats = CellHitStatistics.getNucleiStatistics(chs);
		assertEquals(1, stats.length);
		// One row per nucleus hit: label 1, track 7, then two values of 4 for four slices crossed.
		assertArrayEquals(new double[] { 1, 7, 4, 4 }, stats[0], 1e-9);
		assertEquals(0, chs.nuclei_info[1].size());

		// drawStack shows a new window, which becomes WindowManager's current image read just
		// below.
		CellHitStatistics.drawStack(chs);
		FNTDimagePlus shown = (FNTDimagePlus) WindowManager.getCurrentImage();
		shown.setSlice(4);
		shown.setOverlay();
		// On slice 4 the overlay holds one shape, the track's crossing, which covers (10, 10).
		assertEquals(1, shown.getOverlay().size());
		assertTrue(shown.getOverlay().get(0).contains(10, 10));
		shown.close();
	}

	@Test
	public void stackWithoutNucleiIsRefused() {
		try {
			new CellHitStatistics(IJ.createImage("empty", "8-bit black", 4, 4, 2), new double[0][], VOXEL, FNTD_SURFACE,
					CELL_SURFACE);
			fail();
		} catch (FNTDexception e) {
			// Only the start of the message is fixed.
			assertTrue(e.getMessage().startsWith("No cell nuclei found"));
		}
	}
}
