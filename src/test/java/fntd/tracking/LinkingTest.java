package fntd.tracking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fntd.Spots;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/**
 * Linking spots of successive slices into tracks, relinking and extending them.
 */
public class LinkingTest {

	static final int SLICES = 8;

	/**
	 * Spots of the three tracks on the given slices (1-based); track 0 skips slice gap; a lone
	 * spot far off on slice lone, if not 0.
	 */
	static FNTDtracks tracks(int firstSlice, int lastSlice, int gap, int lone) throws Exception {
		ArrayList<double[]> rows = new ArrayList<double[]>();
		if (lone > 0)
			rows.add(new double[] { lone, 60, 60 });
		for (int k = firstSlice; k <= lastSlice; k++)
			for (int t = 0; t < 3; t++)
				if (!(t == 0 && k == gap))
					rows.add(new double[] { k, Spots.STARTS[t][0] + (k - 1) * Spots.STEPS[t][0], Spots.STARTS[t][1] + (k - 1) * Spots.STEPS[t][1] });
		int n = rows.size();
		int[] slice = new int[n], one = new int[n], zero = new int[n];
		double[] x = new double[n], y = new double[n], d0 = new double[n], m0 = new double[n];
		for (int i = 0; i < n; i++) {
			slice[i] = (int) rows.get(i)[0];
			one[i] = 1;
			x[i] = rows.get(i)[1];
			y[i] = rows.get(i)[2];
			m0[i] = 1;
		}
		// Track and particle numbers start at 0, meaning unlinked, and every m0 is 1.
		return new FNTDtracks(slice, one, one, zero, zero, x, y, d0, d0, m0, d0, d0, d0, d0, d0);
	}

	static FNTDtracks link(FNTDtracks ft, int linkrange, boolean relink) throws Exception {
		// Only linkrange and relink vary; the other linking parameters are the same in every test.
		return FNTDtracks.linkParticles(ft, linkrange, 10, 3., 1., 1., 0.5, 0.5, 20.0, 3, relink, 1.0, 15.0);
	}

	/** The distinct track numbers on the spots of each of the three tracks. */
	static List<Set<Integer>> trackNumbers(FNTDtracks ft) {
		double[][] a = ft.toArray();
		List<Set<Integer>> numbers = new ArrayList<Set<Integer>>();
		for (int t = 0; t < 3; t++)
			numbers.add(new TreeSet<Integer>());
		for (int i = 0; i < a[0].length; i++)
			if (a[5][i] < 60)
				numbers.get(nearestTrack(a[5][i], a[6][i], (int) a[0][i])).add((int) a[3][i]);
		return numbers;
	}

	/** One positive number per track, a different one for each. */
	static void assertOneNumberEach(List<Set<Integer>> numbers) {
		Set<Integer> all = new TreeSet<Integer>();
		for (Set<Integer> n : numbers) {
			// Each true track must get a single number, so a split track fails here.
			assertEquals(numbers.toString(), 1, n.size());
			assertTrue(n.iterator().next() > 0);
			all.addAll(n);
		}
		// Three distinct numbers mean that no two tracks were merged.
		assertEquals(3, all.size());
	}

	static int nearestTrack(double x, double y, int slice) {
		return nearestTrack(x, y, slice, 0.6);
	}

	static int nearestTrack(double x, double y, int slice, double distance) {
		for (int t = 0; t < 3; t++)
			if (Math.hypot(Spots.STARTS[t][0] + (slice - 1) * Spots.STEPS[t][0] - x, Spots.STARTS[t][1] + (slice - 1) * Spots.STEPS[t][1] - y) < distance)
				return t;
		throw new AssertionError("no track at " + x + ", " + y);
	}

	@Test
	public void detectedStraightTracksGetOneNumberEach() throws Exception {
		ImagePlus imp = Spots.tracks(64, SLICES, Spots.STARTS, Spots.STEPS);
		FNTDtracks detected = new FNTDtracks(imp, 3, 0., 0.3, 0.);
		List<Set<Integer>> numbers = trackNumbers(link(detected, 2, true));
		assertOneNumberEach(numbers);

		FNTDtracks ft = tracks(1, SLICES, 0, 0);
		ft.linkParticles(2, 10, 3., 1., 1., 0.5, 0.5, 20.0, 3, false, 1.0, 15.0);
		// Detected spots and exact spots must be numbered alike.
		assertEquals(numbers, trackNumbers(ft));
		assertEquals(3, ft.getNTracks());

		// linked again after a reset: the same tracks
		ft.resetTracks();
		// resetTracks sets every track number back to 0.
		assertEquals(0, (int) ft.toArray()[3][0]);
		ft.linkParticles(2, 10, 3., 1., 1., 0.5, 0.5, 20.0, 3, false, 1.0, 15.0);
		assertEquals(numbers, trackNumbers(ft));
	}

	@Test
	public void relinkingJoinsATrackAcrossAOneSliceGap() throws Exception {
		// With linkrange 1, the gap on slice 4 splits track 0 into two numbers.
		assertEquals(2, trackNumbers(link(tracks(1, SLICES, 4, 0), 1, false)).get(0).size());
		FNTDtracks relinked = link(tracks(1, SLICES, 4, 0), 1, true);
		assertOneNumberEach(trackNumbers(relinked));
		assertEquals(3, relinked.getNTracks());
	}

	@Test
	public void singleSliceDataMakesEverySpotATrack() throws Exception {
		FNTDtracks ft = link(tracks(1, 1, 0, 0), 2, true);
		double[][] a = ft.toArray();
		// On a single slice each spot becomes its own track, numbered 1, 2 and 3.
		assertArrayEquals(new double[] { 1, 2, 3 }, a[3], 0);
	}

	@Test
	public void expandAddsOneSpotAfterEachTrackEnd() throws Exception {
		// 32-bit spots through the last slice; the first slice blank
		ImagePlus full = Spots.tracks(64, SLICES, Spots.STARTS, Spots.STEPS);
		ImageStack ims = new ImageStack(64, 64);
		// A blank first plane keeps image slice k equal to full slice k for k of 2 and above.
		ims.addSlice(new FloatProcessor(64, 64));
		for (int k = 2; k <= SLICES; k++)
			ims.addSlice(full.getStack().getProcessor(k));
		ImagePlus imp = new ImagePlus("expand", ims);

		// the tracks end on the second-to-last slice; the lone spot is on the last one
		FNTDtracks ft = link(tracks(2, SLICES - 1, 0, SLICES), 2, false);
		FNTDtracks expanded = FNTDtracks.expandTrackLength(imp, ft, 3);
		// Index SLICES - 1 is 0-based, i.e. the last slice: the lone spot plus one added spot per
		// track end.
		assertEquals(1 + 3, expanded.getNumberOfParticles(SLICES - 1, 0, 0));
		ImageProcessor last = ims.getProcessor(SLICES);
		for (int l = 1; l <= 3; l++) {
			// the pixel nearest to the end moved on by the track's mean step
			int px = (int) expanded.getX(SLICES - 1, 0, 0)[l], py = (int) expanded.getY(SLICES - 1, 0, 0)[l];
			// The tolerance is 0.75, not 0.6, because the position was truncated to whole pixels.
			nearestTrack(px, py, SLICES, 0.75);
			// m0: the sum of the pixel values of the last slice around the spot
			double sum = 0;
			// The window runs from px - 3 to px + 2, six pixels wide on each axis.
			for (int x = px - 3; x < px + 3; x++)
				for (int y = py - 3; y < py + 3; y++)
					sum += last.getf(x, y);
			assertEquals(sum, expanded.getM0(SLICES - 1, 0, 0)[l], 1e-3);
		}
	}
}
