/*
 * Checks the AccessImage helpers on a small hyperstack whose planes are each constant. It covers
 * arithmetic between images and with per-plane values, division of selected planes,
 * sub-hyperstacks and pixel extraction, scaling and the two intensity corrections. Plane selectors
 * are passed as slice, frame, channel, with 0 meaning all, and an index past the range returns the
 * input unchanged. Results are read through at(), which moves to a position and reads one pixel.
 */
package fntd.access;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;

import org.junit.Test;

/**
 * Image arithmetic and access.
 */
public class AccessImageTest {

	/** A 4x3 hyperstack of 2 channels, 3 slices and 2 frames; every pixel holds its plane number. */
	static ImagePlus planes() {
		// There are 12 pixels per plane and 12 planes; integer division gives each run of 12
		// values the same plane number.
		double[] data = new double[12 * 12];
		for (int i = 0; i < data.length; i++)
			data[i] = i / 12 + 1;
		// After width and height come slices, frames and channels, which match the sizes 3, 2 and
		// 2 that getSizes reports.
		return AccessImage.asImagePlus("planes", data, 4, 3, 3, 2, 2);
	}

	static double at(ImagePlus imp, int channel, int slice, int frame) {
		imp.setPosition(channel, slice, frame);
		// Every plane is constant, so pixel (1,1) stands for the whole plane, and it still lies
		// inside the 2x2 planes of the scaled image.
		return imp.getProcessor().getPixelValue(1, 1);
	}

	@Test
	public void imagesAndValuesCombine() {
		ImagePlus a = planes();
		// b is 2 everywhere: a - a gives 0, plus 1, times 2.
		ImagePlus b = AccessImage.multiply(AccessImage.add(AccessImage.subtract(a, a), 1), 2);
		// plane 12 (channel 2, slice 3, frame 2) holds 12
		assertEquals(14, at(AccessImage.add(a, b), 2, 3, 2), 0);
		assertEquals(10, at(AccessImage.subtract(a, b), 2, 3, 2), 0);
		assertEquals(24, at(AccessImage.multiply(a, b), 2, 3, 2), 0);
		assertEquals(6, at(AccessImage.divide(a, b), 2, 3, 2), 0);
		assertEquals(11.5, at(AccessImage.subtract(a, 0.5), 2, 3, 2), 0);
		assertEquals(3, at(AccessImage.divide(a, 4), 2, 3, 2), 0);
		assertEquals(12, at(a, 2, 3, 2), 0);
		// images of other sizes: nothing
		assertNull(AccessImage.subtract(IJ.createImage("a", "32-bit", 2, 2, 3), IJ.createImage("b", "32-bit", 2, 2, 2)));

		ImagePlus stack = IJ.createImage("stack", "8-bit white", 4, 3, 2);
		ImagePlus scaled = AccessImage.multiply(stack, new double[] { 0.5, 2 });
		// Per-slice factors 0.5 and 2 applied to white 255 give 127.5 and 510, so the result is
		// not clipped to 8 bits.
		assertEquals(127.5, scaled.getStack().getProcessor(1).getPixelValue(0, 0), 0);
		assertEquals(510, scaled.getStack().getProcessor(2).getPixelValue(0, 0), 0);
		assertEquals(0, AccessImage.invert(stack).getStack().getProcessor(2).get(0, 0));
		// a hyperstack: every plane takes the value of its slice
		ImagePlus perSlice = AccessImage.multiply(a, new double[] { 1, 10, 100 });
		assertArrayEquals(new int[] { 4, 3, 3, 2, 2 }, AccessImage.getSizes(perSlice));
		assertEquals(1200, at(perSlice, 2, 3, 2), 0);
		// Channel 1, slice 2, frame 2 is plane 9 (6 + 2 + 1), multiplied by the slice-2 factor 10.
		assertEquals(90, at(perSlice, 1, 2, 2), 0);
		// The input stack is still white after all the operations on it.
		assertEquals(255, stack.getProcessor().get(0, 0));
	}

	@Test
	public void divideSelectedPlanesWithZeroMeansAll() {
		ImagePlus a = planes();
		// All slices and channels of frame 1 are divided by 2, so plane 6 becomes 3 while plane 12
		// in frame 2 keeps 12.
		ImagePlus c = AccessImage.divide(a, 2, new int[] { 0 }, new int[] { 1 }, new int[] { 0 });
		assertEquals(3, at(c, 2, 3, 1), 0);
		assertEquals(12, at(c, 2, 3, 2), 0);
		// division by 0 gives a zero plane
		assertEquals(0, at(AccessImage.divide(a, 0, new int[] { 2 }, new int[] { 2 }, new int[] { 1 }), 1, 2, 2), 0);
		// a 16-bit image gives 32-bit results, unrounded
		ImagePlus three = IJ.createImage("three", "16-bit black", 2, 2, 2);
		three.getStack().getProcessor(1).set(3);
		// Only slice 1 holds 3; it comes back as 1.5.
		assertEquals(1.5, AccessImage.divide(three, 2, new int[] { 1 }, new int[] { 0 }, new int[] { 0 }).getStack().getProcessor(1).getPixelValue(0, 0), 0);
		// out of range: the input itself
		assertSame(a, AccessImage.divide(a, 2, new int[] { 4 }, new int[] { 0 }, new int[] { 0 }));
		// Channel 3 is past the two channels.
		assertSame(a, AccessImage.divide(a, 2, new int[] { 0 }, new int[] { 0 }, new int[] { 3 }));
	}

	@Test
	public void subHyperStackAndPixels() {
		ImagePlus a = planes();
		ImagePlus sub = AccessImage.getSubHyperStack(a, new int[] { 2 }, new int[] { 0 }, new int[] { 2 });
		assertArrayEquals(new int[] { 4, 3, 1, 1, 2 }, sub.getDimensions());
		// Slice 2, all frames, channel 2 selects plane 4 in frame 1 and plane 10 in frame 2. That
		// is two 12-pixel planes, 24 values in frame order.
		double[] pixels = AccessImage.getPixels(a, new int[] { 2 }, new int[] { 0 }, new int[] { 2 });
		assertEquals(24, pixels.length);
		assertEquals(4, pixels[0], 0);
		assertEquals(10, pixels[12], 0);
		// Frame 3 does not exist among two frames, so the input comes back.
		assertSame(a, AccessImage.getSubHyperStack(a, new int[] { 0 }, new int[] { 3 }, new int[] { 0 }));
		assertArrayEquals(new int[] { 4, 3, 3, 2, 2 }, AccessImage.getSizes(a));

		ImagePlus rgb = IJ.createImage("rgb", "RGB black", 2, 2, 1);
		rgb.getProcessor().putPixel(0, 0, 0x010203);
		// An RGB pixel is read as its packed value: 1*65536 + 2*256 + 3.
		assertEquals(66051, AccessImage.getPixels(rgb, new int[] { 0 }, new int[] { 0 }, new int[] { 0 })[0], 0);
		assertTrue(AccessImage.isBinary(IJ.createImage("b", "8-bit black", 2, 2, 1)));
		assertFalse(AccessImage.isBinary(a));
		assertTrue(AccessImage.isSingleSlice(rgb));
		assertFalse(AccessImage.isSingleSlice(a));
	}

	@Test
	public void scaleResizesEveryPlaneToBothSizes() {
		ImagePlus fives = IJ.createImage("fives", "32-bit black", 6, 3, 1);
		fives.getProcessor().set(5);
		ImagePlus half = AccessImage.scale(fives, 0.5);
		// 6x3 halved gives 3x2, with the height of 1.5 rounded to 2, and the constant plane keeps
		// its value 5.
		assertArrayEquals(new int[] { 3, 2, 1, 1, 1 }, AccessImage.getSizes(half));
		assertEquals(5, half.getProcessor().getPixelValue(1, 1), 0);

		ImagePlus scaled = AccessImage.scale(planes(), 0.5);
		assertArrayEquals(new int[] { 2, 2, 3, 2, 2 }, AccessImage.getSizes(scaled));
		assertEquals(12, at(scaled, 2, 3, 2), 0);
		// Channel 1, slice 1, frame 2 is plane 7.
		assertEquals(7, at(scaled, 1, 1, 2), 0);
	}

	@Test
	public void saturationAndCountRateCorrection() {
		// The first check reads plane 10 (slice 2, frame 2, channel 2). The second reads plane 12,
		// with the arguments acting as t = 3, p = 0.2 and e = 2.
		ImagePlus a = planes();
		// I = -r*t*ln(1 - m/(r*t)) with r*t = 20: m = 10 gives 20*ln 2
		assertEquals(20 * Math.log(2), at(AccessImage.saturationCorrection(a, 2, 10), 2, 2, 2), 1e-4);
		// m * (p/0.1)^e / (p*t): 12 * 4 / (0.2*3) = 80
		assertEquals(80, at(AccessImage.getAdjustedCountrateImage(a, 3, 0.2, 2), 2, 3, 2), 1e-4);
	}
}
