/*
 * Exercises FNTDtracks as a table. Four spots given as parallel arrays, one element per spot, come
 * back from toArray as 15 rows and survive save and load. Empty, mismatched or foreign input is
 * refused. combineFrames is checked for track sets and for image stacks: each turns a grid of
 * tiles into frames and returns null when the tile count does not fit.
 */
package fntd.tracking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import fntd.FNTDexception;
import fntd.stacks.StackOperations;

import ij.IJ;
import ij.ImagePlus;

import java.awt.Point;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;

import org.junit.Test;

/**
 * Tracks as a table, in a file, and combined from tiles.
 */
public class TracksDataTest {

	/**
	 * Spot 4 alone is on frame 2, slice 3, with track 0.
	 */
	static final int[] SLICE = { 1, 1, 2, 3 }, FRAME = { 1, 1, 1, 2 }, CHANNEL = { 1, 1, 1, 1 };
	static final int[] TRACK = { 1, 2, 1, 0 }, PARTICLE = { 1, 2, 3, 4 };
	/**
	 * Only spot 3 has non-zero LX and LY, so their rows can be told apart.
	 */
	static final double[] X = { 10, 20, 11, 30 }, Y = { 5, 6, 7, 8 }, LX = { 0, 0, 1, 0 }, LY = { 0, 0, 2, 0 };
	static final double[] M = { 1, 2, 3, 4 };

	static FNTDtracks tracks() throws FNTDexception {
		// The same array M fills all six trailing value rows.
		return new FNTDtracks(SLICE, FRAME, CHANNEL, TRACK, PARTICLE, X, Y, LX, LY, M, M, M, M, M, M);
	}

	static void assertSameSpots(double[][] a) {
		// Row 0 is slice, 1 frame, 3 track, 5 x, 8 LY, and 9 to 14 the six value arrays.
		assertEquals(15, a.length);
		// ordered by frame, then slice
		assertArrayEquals(new double[] { 1, 1, 2, 3 }, a[0], 0);
		assertArrayEquals(new double[] { 1, 1, 1, 2 }, a[1], 0);
		assertArrayEquals(new double[] { 1, 2, 1, 0 }, a[3], 0);
		assertArrayEquals(new double[] { 10, 20, 11, 30 }, a[5], 0);
		assertArrayEquals(new double[] { 0, 0, 2, 0 }, a[8], 0);
		assertArrayEquals(M, a[9], 0);
		assertArrayEquals(M, a[14], 0);
	}

	@Test
	public void arraysMakeTracksAndToArrayGivesThemBack() throws Exception {
		FNTDtracks ft = tracks();
		// The largest slice is 3 and the largest frame is 2.
		assertEquals(3, ft.getNSlices());
		assertEquals(2, ft.getNFrames());
		// 0-based indices: slice 2 of frame 2 has no spot.
		assertEquals(0, ft.getNumberOfParticles(1, 1, 0));
		assertSameSpots(FNTDtracks.toArray(ft));

		// The nine-array constructor leaves the value rows at 0.
		double[][] a = new FNTDtracks(SLICE, FRAME, CHANNEL, TRACK, PARTICLE, X, Y, LX, LY).toArray();
		assertArrayEquals(X, a[5], 0);
		assertArrayEquals(new double[4], a[9], 0);
	}

	@Test
	public void emptyOrMismatchedArraysAreRefused() {
		int[] none = {};
		double[] nothing = {};
		try {
			new FNTDtracks(none, none, none, none, none, nothing, nothing, nothing, nothing);
			fail();
		} catch (FNTDexception e) {
			assertEquals("No input data for FNTDtracks constructor routine...", e.getMessage());
		}
		try {
			// Y has 3 elements against 4 elsewhere.
			new FNTDtracks(SLICE, FRAME, CHANNEL, TRACK, PARTICLE, X, new double[] { 1, 2, 3 }, LX, LY);
			fail();
		} catch (FNTDexception e) {
			assertEquals("Input array length mismatch in FNTDtracks constructor routine...", e.getMessage());
		}
	}

	@Test
	public void savedTracksLoadTheSame() throws Exception {
		FNTDtracks.save(tracks(), "tracks.ser");
		FNTDtracks loaded = new FNTDtracks("tracks.ser");
		assertSameSpots(loaded.toArray());
		// each spot knows its place again
		assertEquals(1, loaded.getTracks(1, 0, 0).get(0).slice);
		assertEquals(1, loaded.getTracks(0, 0, 0).get(1).index);
	}

	@Test
	public void fileNamingAnotherClassIsRefused() throws Exception {
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream("foreign.ser"));
		out.writeInt(1);
		out.writeInt(1);
		out.writeInt(1);
		out.writeInt(1);
		// A Point follows the four ints. Loading must fail with InvalidClassException naming
		// java.awt.Point.
		out.writeObject(new Point(1, 2));
		out.close();
		try {
			new FNTDtracks("foreign.ser");
			fail();
		} catch (InvalidClassException e) {
			assertEquals("java.awt.Point", e.classname);
		}
	}

	@Test
	public void tilesCombineIntoFrames() throws Exception {
		int[] one = { 1 };
		double[] zero = { 0 };
		FNTDtracks[] tiles = new FNTDtracks[4];
		for (int i = 0; i < 4; i++)
			tiles[i] = new FNTDtracks(new int[] { 2 }, one, one, one, one, new double[] { i }, zero, zero, zero);
		// 2x2 tiles give 4 frames. Frame index 3 holds tile 3's spot, x = 3.
		FNTDtracks combined = FNTDtracks.combineFrames(2, 2, (Object[]) tiles);
		assertEquals(4, combined.getNFrames());
		assertEquals(2, combined.getNSlices());
		assertArrayEquals(new double[] { 3 }, combined.getX(1, 3, 0), 0);
		// A 3x1 grid needs 3 tiles, not the 4 given.
		assertNull(FNTDtracks.combineFrames(3, 1, tiles));
		assertNull(FNTDtracks.combineFrames(1, 1, new FNTDtracks[] { tracks() }));

		ImagePlus stack = IJ.createImage("tiles", "8-bit ramp", 4, 4, 12);
		// 12 slices over 2x2 tiles give 3 slices in each of 4 frames. 5 does not divide 12, so
		// that grid gives null.
		ImagePlus frames = StackOperations.combineFrames(2, 2, stack);
		assertEquals(3, frames.getNSlices());
		assertEquals(4, frames.getNFrames());
		assertNull(StackOperations.combineFrames(5, 1, stack));
	}
}
