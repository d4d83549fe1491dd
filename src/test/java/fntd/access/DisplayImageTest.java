/*
 * Shows synthetic track stacks through DisplayImage and drives the resulting FNTDimagePlus with
 * the events a user would cause: slider moves, wheel turns, key releases, shift-clicks and drags.
 * After each event it checks that the shown overlay is the stored one for the new position, looked
 * up by zero-based indices. Listeners are fetched from the canvas's own listener lists, so the
 * test calls exactly what was installed. Further tests check that hyperstack planes keep their
 * place, that images without tracks ignore shift-clicks and that flattening burns the overlays
 * into RGB. All images are closed after each test.
 */
package fntd.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fntd.FNTDimagePlus;
import fntd.Spots;
import fntd.tracking.FNTDtracks;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.ImageCanvas;
import ij.gui.Line;
import ij.gui.OvalRoi;
import ij.gui.Roi;
import ij.gui.ScrollbarWithLabel;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;

import org.junit.After;
import org.junit.Test;

/**
 * Images shown with track overlays, and the listeners that keep the overlay with the position.
 */
public class DisplayImageTest {

	/**
	 * Also the number of planes passed to Spots.tracks, so every listed particle lies on a drawn
	 * spot.
	 */
	static final int SLICES = 4;

	/** Three tracks through four slices, the first spot of each slice not linked. */
	static FNTDtracks tracks() throws Exception {
		// Three particles per slice, in slice order: particle i belongs to track i % 3 on slice i
		// / 3 + 1. It is placed where Spots.tracks draws that track's spot.
		int n = SLICES * 3;
		int[] slice = new int[n], one = new int[n], trackNo = new int[n];
		double[] x = new double[n], y = new double[n], zero = new double[n];
		for (int i = 0; i < n; i++) {
			slice[i] = i / 3 + 1;
			one[i] = 1;
			trackNo[i] = i % 3;
			x[i] = Spots.STARTS[i % 3][0] + (i / 3) * Spots.STEPS[i % 3][0];
			y[i] = Spots.STARTS[i % 3][1] + (i / 3) * Spots.STEPS[i % 3][1];
		}
		return new FNTDtracks(slice, one, one, trackNo, trackNo, x, y, zero, zero);
	}

	static FNTDimagePlus showTracks() throws Exception {
		DisplayImage.show(Spots.tracks(64, SLICES, Spots.STARTS, Spots.STEPS), tracks());
		return (FNTDimagePlus) WindowManager.getCurrentImage();
	}

	@After
	public void closeAll() {
		Spots.closeAllImages();
	}

	static <T> T listener(Component c, Class<T> type, Object[] listeners) {
		for (Object l : listeners)
			if (type.isInstance(l))
				return type.cast(l);
		// Reaching this means no listener of that type was installed on the component.
		throw new AssertionError(type + " not added to " + c);
	}

	static int spots(ImagePlus imp) {
		int n = 0;
		for (Roi roi : imp.getOverlay().toArray())
			n += (roi instanceof Line) ? 0 : 1;
		return n;
	}

	@Test
	public void overlayFollowsSliderWheelAndKeys() throws Exception {
		FNTDimagePlus fimp = showTracks();
		// Position indices are zero-based, and the image opens on its first slice.
		assertSame(fimp.getOverlay(0, 0, 0), fimp.getOverlay());
		// circles for unlinked spots, squares for tracked ones, lines for the trajectories
		assertTrue(fimp.getOverlay(1, 0, 0).get(0) instanceof OvalRoi);
		assertFalse(fimp.getOverlay(1, 0, 0).get(1) instanceof OvalRoi);
		// Slice 2 shows three spot markers plus SLICES - 1 = 3 segments for each of the two linked
		// tracks: 3 + 6 = 9.
		assertEquals(3 + 2 * (SLICES - 1), fimp.getOverlay(1, 0, 0).size());

		// the slider, as its scrollbar reports a move
		for (Component c : fimp.getWindow().getComponents())
			if (c instanceof ScrollbarWithLabel)
				for (Component bar : ((ScrollbarWithLabel) c).getComponents())
					if (bar instanceof Scrollbar)
						((ScrollbarWithLabel) c).adjustmentValueChanged(new AdjustmentEvent((Scrollbar) bar,
								AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, 3));
		// Slider value 3 is the 1-based slice, so the overlay at index 2 is shown.
		assertEquals(3, fimp.getCurrentSlice());
		assertSame(fimp.getOverlay(2, 0, 0), fimp.getOverlay());

		// the wheel over the image moves one slice back
		fimp.getWindow().dispatchEvent(new MouseWheelEvent(fimp.getWindow(), MouseEvent.MOUSE_WHEEL, 0, 0, 50, 50, 0,
				false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1));
		// A wheel rotation of -1 moves from slice 3 back to slice 2.
		assertEquals(2, fimp.getCurrentSlice());
		assertSame(fimp.getOverlay(1, 0, 0), fimp.getOverlay());

		// a key that moved the position, released on the canvas
		ImageCanvas ic = fimp.getCanvas();
		// The position is moved first, as ImageJ does on key press. The release handler then walks
		// up from the canvas to its window and refreshes the overlay for slice 4.
		fimp.setSlice(4);
		listener(ic, FNTDkeyListener.class, ic.getKeyListeners()).keyReleased(
				new KeyEvent(ic, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED));
		assertSame(fimp.getOverlay(3, 0, 0), fimp.getOverlay());
	}

	/** A hyperstack of the given dimensions whose planes hold 100*c+10*z+t. */
	static ImagePlus hyperstack(int nChannels, int nSlices, int nFrames) {
		double[] data = new double[64 * 64 * nChannels * nSlices * nFrames];
		for (int i = 0; i < data.length; i++) {
			// planes in ImageJ's order: channel fastest, then slice, then frame
			int plane = i / (64 * 64);
			// Example with 2 channels and 3 slices: plane 7 has channel 7 % 2 + 1 = 2, slice 7 / 2
			// % 3 + 1 = 1 and frame 7 / 6 + 1 = 2, so it holds 212.
			data[i] = 100 * (plane % nChannels + 1) + 10 * (plane / nChannels % nSlices + 1) + plane / (nChannels * nSlices) + 1;
		}
		// After width and height come slices, frames and channels.
		return AccessImage.asImagePlus("hyperstack", data, 64, 64, nSlices, nFrames, nChannels);
	}

	@Test
	public void hyperstackSliderShowsTheOverlayOfTheNewFrame() throws Exception {
		// frame 1: a track on the left, frame 2: a track on the right, through both slices
		int[] slice = { 1, 2, 1, 2 }, frame = { 1, 1, 2, 2 }, one = { 1, 1, 1, 1 }, trackNo = { 1, 1, 2, 2 };
		double[] x = { 10, 11, 50, 51 }, y = { 20, 21, 20, 21 }, zero = new double[4];
		DisplayImage.show(hyperstack(1, 2, 2), new FNTDtracks(slice, frame, one, trackNo, trackNo, x, y, zero, zero));
		FNTDimagePlus fimp = (FNTDimagePlus) WindowManager.getCurrentImage();
		assertTrue(fimp.isHyperStack());
		assertSame(fimp.getOverlay(0, 0, 0), fimp.getOverlay());

		// the t slider, the last one, as its scrollbar reports a move to frame 2
		ScrollbarWithLabel tSlider = null;
		// After the loop, tSlider holds the last slider in the window, the frame slider.
		for (Component c : fimp.getWindow().getComponents())
			if (c instanceof ScrollbarWithLabel)
				tSlider = (ScrollbarWithLabel) c;
		// the window's own thread, which moves the image, waits for the window's lock
		synchronized (fimp.getWindow()) {
			for (Component bar : tSlider.getComponents())
				if (bar instanceof Scrollbar) {
					((Scrollbar) bar).setValue(2);
					tSlider.adjustmentValueChanged(new AdjustmentEvent((Scrollbar) bar,
							AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, 2));
				}
		}
		assertEquals(2, fimp.getFrame());
		assertEquals(1, fimp.getSlice());
		// The second index is the frame: slice 1 of frame 2.
		assertSame(fimp.getOverlay(0, 1, 0), fimp.getOverlay());
		// The first ROI now lies on the frame-2 track near x = 50, not on the frame-1 track near x
		// = 10.
		assertTrue(fimp.getOverlay().get(0).getContourCentroid()[0] > 40);
	}

	@Test
	public void multiChannelImageKeepsItsPlanesInPlace() throws Exception {
		ImagePlus imp = hyperstack(2, 3, 2);
		int[] one = { 1 };
		double[] at = { 30 }, zero = { 0 };
		DisplayImage.show(imp, new FNTDtracks(new int[] { 3 }, new int[] { 2 }, new int[] { 2 }, one, one, at, at,
				zero, zero));
		FNTDimagePlus fimp = (FNTDimagePlus) WindowManager.getCurrentImage();
		// Both the shown image and the input are checked, so neither may have had its planes
		// reordered in showing.
		assertEquals(2, fimp.getNChannels());
		for (ImagePlus shown : new ImagePlus[] { fimp, imp })
			for (int c = 1; c <= 2; c++)
				for (int z = 1; z <= 3; z++)
					for (int t = 1; t <= 2; t++)
						assertEquals(100 * c + 10 * z + t,
								shown.getStack().getProcessor(shown.getStackIndex(c, z, t)).getf(0, 0), 0);
	}

	@Test
	public void shiftClickAddsAndRemovesASpot() throws Exception {
		FNTDimagePlus fimp = showTracks();
		fimp.setSlice(2);
		// Called after moving to slice 2, so the overlay counted below belongs to that slice.
		fimp.setOverlay();
		ImageCanvas ic = fimp.getCanvas();
		MouseListener ml = listener(ic, FNTDmouseListener.class, ic.getMouseListeners());
		int spots = spots(fimp);

		// A shift and left-button click at image point (50, 8), converted to screen coordinates,
		// adds a spot far from every track.
		ml.mouseClicked(new MouseEvent(ic, MouseEvent.MOUSE_CLICKED, 0, InputEvent.SHIFT_DOWN_MASK,
				ic.screenX(50), ic.screenY(8), 1, false, MouseEvent.BUTTON1));
		assertEquals(spots + 1, spots(fimp));
		Roi added = fimp.getOverlay().get(fimp.getOverlay().size() - 1);
		assertTrue(added instanceof OvalRoi);
		assertEquals(50, added.getContourCentroid()[0], 0.5);
		assertEquals(8, added.getContourCentroid()[1], 0.5);
		// the other slices keep their overlays
		assertEquals(3 + 2 * (SLICES - 1), fimp.getOverlay(0, 0, 0).size());

		// A shift and right-button click at (52, 10), about 2.8 pixels from the added spot,
		// removes it. Every remaining ROI on this slice belongs to tracks left of x = 45.
		ml.mouseClicked(new MouseEvent(ic, MouseEvent.MOUSE_CLICKED, 0, InputEvent.SHIFT_DOWN_MASK,
				ic.screenX(52), ic.screenY(10), 1, false, MouseEvent.BUTTON3));
		assertEquals(spots, spots(fimp));
		for (Roi roi : fimp.getOverlay().toArray())
			assertTrue(roi.getContourCentroid()[0] < 45);
	}

	@Test
	public void dragPansAZoomedImageAsFarAsItsOwnEdge() throws Exception {
		DisplayImage.show(IJ.createImage("large", "8-bit ramp", 2000, 1600, 1));
		ImageCanvas ic = WindowManager.getCurrentImage().getCanvas();
		// Zooming in shrinks the source rectangle below the image size, so the view can be panned.
		ic.zoomIn(0, 0);
		Rectangle r = new Rectangle(ic.getSrcRect());
		// the canvas is smaller on screen than the image
		assertTrue(ic.getWidth() < 2000 && r.width < 2000);
		MouseListener ml = listener(ic, FNTDmouseListener.class, ic.getMouseListeners());
		// A drag from (900, 700) to (0, 600) on screen shifts the view 900 screen pixels right and
		// 100 down, each divided by the magnification in image pixels.
		ml.mousePressed(new MouseEvent(ic, MouseEvent.MOUSE_PRESSED, 0, 0, 900, 700, 1, false, MouseEvent.BUTTON1));
		ml.mouseReleased(new MouseEvent(ic, MouseEvent.MOUSE_RELEASED, 0, 0, 0, 600, 1, false, MouseEvent.BUTTON1));
		// The x shift is capped at 2000 - r.width, so the view stops at the image's right edge.
		assertEquals(Math.min(r.x + (int) Math.round(900 / ic.getMagnification()), 2000 - r.width), ic.getSrcRect().x);
		assertEquals(r.y + (int) Math.round(100 / ic.getMagnification()), ic.getSrcRect().y);
	}

	@Test
	public void imageWithoutTracksIgnoresShiftClicks() throws Exception {
		ImagePlus imp = Spots.tracks(64, 2, Spots.STARTS, Spots.STEPS);
		// Shown without tracks, it is still an FNTDimagePlus with the mouse listener installed.
		DisplayImage.show(imp);
		FNTDimagePlus fimp = (FNTDimagePlus) WindowManager.getCurrentImage();
		ImageCanvas ic = fimp.getCanvas();
		listener(ic, FNTDmouseListener.class, ic.getMouseListeners()).mouseClicked(new MouseEvent(ic,
				MouseEvent.MOUSE_CLICKED, 0, InputEvent.SHIFT_DOWN_MASK, 20, 20, 1, false, MouseEvent.BUTTON1));
		// With no tracks, the click adds nothing and no overlay is created.
		assertNull(fimp.getOverlay());

		DisplayImage.showNative(imp);
		assertTrue(WindowManager.getCurrentImage() instanceof FNTDimagePlus);
		// Shown natively, the image also arrives as an FNTDimagePlus and keeps both planes.
		assertEquals(2, WindowManager.getCurrentImage().getStackSize());
	}

	@Test
	public void flattenBurnsTheOverlaysIntoAnRgbStack() throws Exception {
		ImagePlus flat = DisplayImage.flattenImage(Spots.tracks(64, SLICES, Spots.STARTS, Spots.STEPS), tracks());
		assertEquals(ImagePlus.COLOR_RGB, flat.getType());
		assertEquals(SLICES, flat.getStackSize());
		for (int k = 1; k <= SLICES; k++) {
			int coloured = 0;
			int[] pixels = (int[]) flat.getStack().getProcessor(k).getPixels();
			for (int p : pixels)
				coloured += (((p >> 16) & 0xff) != (p & 0xff)) ? 1 : 0;
			// More than 20 such pixels per slice shows that each slice received its own overlay.
			assertTrue("slice " + k, coloured > 20);
		}
	}
}
