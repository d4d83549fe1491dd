/*
 * Checks StackOperations on small 32-bit stacks in which every pixel of slice k holds k times a
 * scale, so any pixel read back shows which slice it came from. The helper numbered builds these
 * stacks, and at reads one pixel of a 1-based slice. The tests cover tiling and untiling mosaics,
 * joining images into one stack, writing planes to TIFF files, and slice-wise and stack-wise
 * normalisation.
 */
package fntd.stacks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

import java.io.File;

import org.junit.Test;

/**
 * Tiling, stacking, writing and normalising stacks.
 */
public class StackOperationsTest {

	/** n slices of 4x3 pixels, slice k filled with k*scale. */
	static ImagePlus numbered(int n, double scale) {
		// Each processor added below is created at this same 4x3 size, because ImageStack rejects
		// slices of another size.
		ImageStack ims = new ImageStack(4, 3);
		for (int k = 1; k <= n; k++) {
			ImageProcessor ip = IJ.createImage("", "32-bit black", 4, 3, 1).getProcessor();
			// Fills the whole plane with one value. For example, k = 3 with scale 100 gives 300,
			// the value checked for the current-plane untile.
			ip.set(k * scale);
			ims.addSlice(ip);
		}
		return new ImagePlus("numbered", ims);
	}

	/**
	 * The slice is 1-based, as ImageStack.getProcessor requires. x and y are pixel coordinates
	 * within that slice.
	 */
	static double at(ImagePlus imp, int slice, int x, int y) {
		return imp.getStack().getProcessor(slice).getPixelValue(x, y);
	}

	@Test
	public void tilesAndUntiles() {
		// 2x2 tiles of 3 z positions: tiles of one z are 3 slices apart
		ImagePlus tiled = StackOperations.tileZXYTC(2, 2, 3, 1, 1, numbered(12, 1));
		// Two tiles of width 4 side by side give 8. The 12 slices split into 2x2 tiles leave 3 z
		// positions, so 3 slices.
		assertEquals(8, tiled.getWidth());
		assertEquals(3, tiled.getStackSize());
		// Mosaic slice 2 takes input slices 2, 5, 8 and 11, which are z = 2 plus multiples of 3.
		// They are placed top-left, top-right, bottom-left and bottom-right, and y = 3 is the
		// first row of the lower tiles.
		assertArrayEquals(new double[] { 2, 5, 8, 11 }, new double[] { at(tiled, 2, 0, 0), at(tiled, 2, 4, 0), at(tiled, 2, 0, 3), at(tiled, 2, 4, 3) }, 0);
		// 2x2 tiles of 2 z positions need 8 slices, not 12, so no image is returned.
		assertNull(StackOperations.tileZXYTC(2, 2, 2, 1, 1, numbered(12, 1)));

		// consecutive slices as tiles
		ImagePlus mosaic = StackOperations.tileXYZ(2, 2, numbered(4, 1));
		assertEquals(1, mosaic.getStackSize());
		// (7, 5) is the last pixel of the bottom-right tile, so slice 4 fills that tile.
		assertArrayEquals(new double[] { 1, 2, 3, 4 }, new double[] { at(mosaic, 1, 0, 0), at(mosaic, 1, 4, 0), at(mosaic, 1, 0, 3), at(mosaic, 1, 7, 5) }, 0);

		// Cuts the 8x6 mosaic back into four 4x3 pieces in tile order. Piece 3 is the bottom-left
		// tile, value 3.
		ImagePlus pieces = StackOperations.untile(2, 2, 4, 3, mosaic);
		assertEquals(4, pieces.getStackSize());
		assertEquals(4, pieces.getWidth());
		assertEquals(3, at(pieces, 3, 0, 0), 0);

		// the second mosaic is made of slices 5 to 8
		ImagePlus mosaics = StackOperations.tileXYZ(2, 2, numbered(8, 1));
		// 8 slices at 4 tiles per mosaic make 2 mosaics.
		assertEquals(2, mosaics.getStackSize());
		assertArrayEquals(new double[] { 5, 6, 7, 8 }, new double[] { at(mosaics, 2, 0, 0), at(mosaics, 2, 4, 0), at(mosaics, 2, 0, 3), at(mosaics, 2, 7, 5) }, 0);

		// a hyperstack of 2 channels and 4 slices gives one mosaic per channel
		ImagePlus hyperstack = numbered(8, 1);
		// 2 channels, 4 slices, 1 frame. Channel varies fastest in an ImageJ stack, so channel 2
		// is stack slices 2, 4, 6 and 8.
		hyperstack.setDimensions(2, 4, 1);
		hyperstack.setOpenAsHyperStack(true);
		ImagePlus channels = StackOperations.tileXYZ(2, 2, hyperstack);
		// getDimensions gives width, height, channels, slices and frames: one 8x6 mosaic for each
		// of the 2 channels.
		assertArrayEquals(new int[] { 8, 6, 2, 1, 1 }, channels.getDimensions());
		assertArrayEquals(new double[] { 2, 4, 6, 8 }, new double[] { at(channels, 2, 0, 0), at(channels, 2, 4, 0), at(channels, 2, 0, 3), at(channels, 2, 7, 5) }, 0);

		// untile cuts the current plane
		ImagePlus planes = numbered(3, 100);
		planes.setSlice(3);
		// Plane 3 is current, so the first 2x3 piece holds 3 x 100 = 300.
		assertEquals(300, at(StackOperations.untile(2, 1, 2, 3, planes), 1, 0, 0), 0);
	}

	@Test
	public void imagesBecomeOneStack() {
		// The images go in as Object[]. Their slices are appended in order, 2 + 1 = 3, and the
		// last slice comes from the image filled with 5.
		ImagePlus stack = StackOperations.imagesToStack(new Object[] { numbered(2, 1), numbered(1, 5) });
		assertEquals(3, stack.getStackSize());
		assertEquals(5, at(stack, 3, 0, 0), 0);
		// A 5x3 image cannot join 4x3 slices, so the result is null.
		assertNull(StackOperations.imagesToStack(new ImagePlus[] { numbered(1, 1), IJ.createImage("", "8-bit", 5, 3, 1) }));
	}

	@Test
	public void stackToImageFilesWritesOneTiffPerPlane() {
		// A path relative to the working directory of the test run.
		File dir = new File("planes");
		dir.mkdirs();
		ImagePlus imp = numbered(6, 1);
		// 1 channel, 3 slices and 2 frames give the 6 planes written.
		imp.setDimensions(1, 3, 2);
		String[] names = new StackOperations().stackToImageFiles(imp, dir.getPath(), "p");
		assertEquals(6, names.length);
		// Entry 3 is frame 2, slice 1, at stack index (2 - 1) x 3 + 1 = 4, so its file holds 4.
		assertEquals("p_c001_f002_s001.tif", names[3]);
		ImagePlus read = IJ.openImage(new File(dir, names[3]).getPath());
		assertEquals(4, read.getProcessor().getPixelValue(0, 0), 0);
	}

	@Test
	public void meansAndNormalisations() {
		// The first index is the 0-based slice: slice 3 filled with 3 x 2 = 6.
		double[][][] means = StackOperations.sliceWiseMean(numbered(3, 2));
		assertEquals(6, means[2][0][0], 0);

		// Each constant slice comes out as 1, whatever its value.
		ImagePlus normalised = StackOperations.sliceWiseNormalization(numbered(3, 2));
		for (int k = 1; k <= 3; k++)
			assertEquals(1, at(normalised, k, 1, 1), 1e-6);
		// every plane of a hyperstack, which keeps its dimensions
		ImagePlus hyperstack = numbered(4, 2);
		hyperstack.setDimensions(2, 2, 1);
		normalised = StackOperations.sliceWiseNormalization(hyperstack);
		// The result stays 4x3 with 2 channels, 2 slices and 1 frame.
		assertArrayEquals(new int[] { 4, 3, 2, 2, 1 }, normalised.getDimensions());
		assertEquals(1, at(normalised, 4, 1, 1), 1e-6);

		// to the mean of the slice means, 4; an index past the slices means the same
		ImagePlus input = numbered(3, 2);
		for (int ref : new int[] { 0, 7 }) {
			// The slice means 2, 4 and 6 average to 4, and every slice becomes 4 for both
			// reference values.
			ImagePlus stackwise = StackOperations.stackWiseNormalization(input, ref);
			for (int k = 1; k <= 3; k++)
				assertEquals(4, at(stackwise, k, 1, 1), 1e-5);
		}
		// Slice 1 of the input still holds 2, so the normalised image is a separate result.
		assertEquals(2, at(input, 1, 1, 1), 0);
	}
}
