package fntd.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import fntd.Spots;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.WindowManager;
import ij.process.FloatProcessor;

import org.junit.After;
import org.junit.Test;

/**
 * The Plugins>FNTD commands, run as ImageJ runs them on the current image.
 */
public class PluginsTest {

	@After
	public void closeAll() {
		Macro.setOptions(null);
		for (int id : WindowManager.getIDList() == null ? new int[0] : WindowManager.getIDList()) {
			ImagePlus imp = WindowManager.getImage(id);
			imp.changes = false;
			imp.close();
		}
	}

	/** Runs a command with macro options on the given image as the current one. */
	static void run(String className, ImagePlus imp, String options) {
		imp.show();
		WindowManager.setCurrentWindow(imp.getWindow());
		// ImageJ hands macro options only to threads named as its command threads
		String name = Thread.currentThread().getName();
		Thread.currentThread().setName("Run$_" + className);
		Macro.setOptions(options);
		IJ.runPlugIn(className, "");
		Macro.setOptions(null);
		Thread.currentThread().setName(name);
	}

	@Test
	public void subtractBackgroundRemovesASlopeAndKeepsTheSpots() {
		ImageStack ims = new ImageStack(96, 96);
		for (int k = 0; k < 2; k++) {
			FloatProcessor fp = Spots.plane(96, 96, new double[][] { { 30, 40 }, { 70, 60 } }, 3000, 50, k);
			for (int y = 0; y < 96; y++)
				for (int x = 0; x < 96; x++)
					fp.setf(x, y, fp.getf(x, y) + 0.1f * x + 0.05f * y);
			ims.addSlice(fp);
		}
		ImagePlus imp = new ImagePlus("sloped", ims);
		run("fntd.plugins.SubtractBackground_", imp, "sliding=30 show");

		ImagePlus res = WindowManager.getImage("Background subtracted (30) sloped");
		assertNotNull(res);
		assertNotNull(WindowManager.getImage("Background of sloped"));
		assertEquals(2, res.getStackSize());
		res.setSlice(2);
		// a spot's peak is 3000/(2*pi*1.5^2) = 212 above the background
		assertEquals(212, res.getProcessor().getPixelValue(70, 60), 15);
		double sum = 0;
		for (int x = 0; x < 96; x += 5)
			sum += Math.abs(res.getProcessor().getPixelValue(x, 10));
		assertTrue("mean background " + sum / 20, sum / 20 < 3);
		// the input stays unchanged
		assertEquals(50 + 0.1 * 95 + 0.05 * 10, imp.getStack().getProcessor(2).getPixelValue(95, 10), 8);
	}
}
