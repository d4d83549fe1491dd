/*
 * Runs FNTDtracks spot detection on synthetic track images from Spots and checks where the spots
 * are found. The feature-point constructor is tried with percentile and absolute thresholds and
 * with a cutoff. The Weka constructor uses a small J48 model trained on raw pixel values.
 * assertSpotsFound compares the detections of each slice with the expected positions STARTS plus
 * slice index times STEPS.
 */
package fntd.tracking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fntd.Spots;
import fntd.access.AccessImage;

import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.process.Blitter;
import ij.process.FloatProcessor;

import java.io.File;

import org.junit.Test;

import weka.classifiers.trees.J48;
import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instances;
import weka.core.SerializationHelper;

/**
 * Track spot detection: the feature point detector and the Weka classifier.
 */
public class DetectionTest {

	/** Every track spot of every slice found within a pixel, and nothing else. */
	static void assertSpotsFound(FNTDtracks ft, int nSlices) {
		for (int k = 0; k < nSlices; k++) {
			// Indices are 0-based slice, then the other two plane indices, here 0.
			double[] x = ft.getX(k, 0, 0);
			double[] y = ft.getY(k, 0, 0);
			// The count must equal the number of tracks, so no extra spot passes either.
			assertEquals("slice " + k, Spots.STARTS.length, x.length);
			for (int t = 0; t < Spots.STARTS.length; t++) {
				// Positions move linearly: slice k is k steps from the start.
				double sx = Spots.STARTS[t][0] + k * Spots.STEPS[t][0];
				double sy = Spots.STARTS[t][1] + k * Spots.STEPS[t][1];
				boolean found = false;
				for (int l = 0; l < x.length; l++) {
					// Any detection closer than one pixel counts, and |= keeps the flag set once
					// it is found.
					found |= Math.hypot(x[l] - sx, y[l] - sy) < 1.0;
				}
				assertTrue("track " + t + " slice " + k, found);
			}
		}
	}

	@Test
	public void percentileAndAbsoluteThresholdFindEachSpot() throws Exception {
		ImagePlus imp = Spots.tracks(64, 4, Spots.STARTS, Spots.STEPS);
		assertSpotsFound(new FNTDtracks(imp, 3, 0., 0.3, 0.), 4);
		assertSpotsFound(new FNTDtracks(imp, 3, 0., 0., 100.), 4);
		// an absolute threshold above every spot finds nothing
		assertEquals(0, new FNTDtracks(imp, 3, 0., 0., 1000.).getTotalNumberOfParticles());
	}

	@Test
	public void positiveCutOffDropsAnOutlierSpot() throws Exception {
		double[][] spots = { { 10, 10 }, { 30, 10 }, { 50, 10 }, { 10, 50 }, { 30, 50 }, { 50, 50 } };
		ImagePlus imp = new ImagePlus("outlier", Spots.plane(64, 64, spots, 3000, 100, 1));
		// a spot three times as bright
		imp.getProcessor().copyBits(Spots.plane(64, 64, new double[][] { { 30, 30 } }, 9000, 0, 2), 0, 0, Blitter.ADD);
		// Without a cutoff the bright spot is found along with the six others, 7 in all.
		assertEquals(7, new FNTDtracks(imp, 3, 0., 0., 50.).getTotalNumberOfParticles());
		// With cutoff 0.01 the bright spot is dropped. The detector scores each particle by how
		// close its m0 and m2 lie to the other particles', and the outlier's m0 is far from the
		// six equal spots.
		FNTDtracks ft = new FNTDtracks(imp, 3, 0.01, 0., 50.);
		assertEquals(6, ft.getTotalNumberOfParticles());
		for (int l = 0; l < 6; l++) {
			// None of the six kept spots is the one at (30, 30).
			assertTrue(Math.hypot(ft.getX(0, 0, 0)[l] - 30, ft.getY(0, 0, 0)[l] - 30) > 5);
		}
	}

	@Test
	public void wekaClassifierFindsSpotsAndReusesTheSavedClassification() throws Exception {
		Prefs.blackBackground = true;
		ImagePlus imp = Spots.tracks(64, 3, Spots.STARTS, Spots.STEPS);
		String classifierFile = new File("spots.model").getAbsolutePath();
		String classificationFile = new File("spots_classified.tif").getAbsolutePath();
		// Deleting first makes the existence check below prove that this run wrote the file.
		new File(classificationFile).delete();

		java.util.ArrayList<Attribute> attributes = new java.util.ArrayList<Attribute>();
		attributes.add(new Attribute("original"));
		// A nominal class with values background (0) and spot (1), the class attribute at index 1.
		attributes.add(new Attribute("class", java.util.Arrays.asList("background", "spot")));
		Instances data = new Instances("segment", attributes, 0);
		data.setClassIndex(1);
		for (int i = 0; i < 40; i++) {
			// Background pixels range from 95 to 104 and spot pixels from 160 to 355, so J48 can
			// split on the single value between them.
			data.add(new DenseInstance(1.0, new double[] { 100 + (i % 10) - 5, 0 }));
			data.add(new DenseInstance(1.0, new double[] { 160 + 5 * i, 1 }));
		}
		J48 classifier = new J48();
		classifier.buildClassifier(data);
		// Saves the model followed by an empty copy of the dataset header.
		SerializationHelper.writeAll(classifierFile, new Object[] { classifier, new Instances(data, 0) });

		FNTDtracks found = new FNTDtracks(imp, classifierFile, classificationFile, true, 3);
		assertSpotsFound(found, 3);
		assertTrue(new File(classificationFile).exists());
		// One classified slice for each of the 3 input slices.
		assertEquals(3, IJ.openImage(classificationFile).getStackSize());

		// overwrite false: the saved classification is used, the classifier is not needed (set
		// again: opening the image above made ImageJ load its saved options)
		Prefs.blackBackground = true;
		// The modification time shows below whether the file was rewritten.
		long written = new File(classificationFile).lastModified();
		// No file by this name exists, so this passes only if the classifier is never loaded.
		assertSpotsFound(new FNTDtracks(imp, "missing.model", classificationFile, false, 3), 3);
		assertEquals(written, new File(classificationFile).lastModified());

		// the background subtracted, with pixels below 0: the same spots, weighted by their values
		FNTDtracks subtracted = new FNTDtracks(AccessImage.add(imp, -100), "missing.model", classificationFile, false, 3);
		assertSpotsFound(subtracted, 3);
		assertArrayEquals(found.getM0(1, 0, 0), subtracted.getM0(1, 0, 0), 1e-3);

		// a saturated spot, seeded at its first brightest pixel, is centred within its window
		FloatProcessor fp = Spots.plane(64, 64, new double[][] { { 20, 20 } }, 40000, 100, 1);
		// Clamps every pixel above 300 to 300, giving the spot a flat top.
		fp.max(300);
		// Deleted so the classification is computed, not read from an earlier run.
		new File("saturated.tif").delete();
		FNTDtracks saturated = new FNTDtracks(new ImagePlus("saturated", fp), classifierFile, "saturated.tif", true, 5);
		assertEquals(1, saturated.getTotalNumberOfParticles());
		// Within half a pixel of the true centre in both axes.
		assertEquals(20, saturated.getX(0, 0, 0)[0], 0.5);
		assertEquals(20, saturated.getY(0, 0, 0)[0], 0.5);
	}
}
