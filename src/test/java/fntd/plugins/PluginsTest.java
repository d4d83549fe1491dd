/*
 * Runs the FNTD plugins as ImageJ runs them. Simple commands go through IJ.runPlugIn with macro
 * options on a thread named as a command thread. Plugins with modal dialogs run on a thread of
 * their own, while the test finds each dialog by title and presses its buttons on the event
 * thread. Tests cover background subtraction of a sloped stack, the particle tracker's detect,
 * relink and reshow cycle, the result checker's file dialogs and stack normalization to a
 * reference slice.
 */
package fntd.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fntd.FNTDimagePlus;
import fntd.Spots;
import fntd.tracking.FNTDtracks;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.WindowManager;
import ij.Prefs;
import ij.io.FileSaver;
import ij.process.FloatProcessor;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

import org.junit.After;
import org.junit.Test;

/**
 * The Plugins>FNTD commands, run as ImageJ runs them on the current image.
 */
public class PluginsTest {

	@After
	public void closeAll() {
		// Cleared even after a failing test, so options left over cannot reach the next test's
		// commands.
		Macro.setOptions(null);
		Spots.closeAllImages();
	}

	/** Runs a command with macro options on the given image as the current one. */
	static void run(String className, ImagePlus imp, String options) {
		imp.show();
		WindowManager.setCurrentWindow(imp.getWindow());
		// ImageJ hands macro options only to threads named as its command threads
		String name = Thread.currentThread().getName();
		// The old name is restored afterwards, so later code on this thread is not taken for a
		// command thread.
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
			// Adds a slope of 0.1 per column and 0.05 per row that the background estimate has to
			// follow.
			for (int y = 0; y < 96; y++)
				for (int x = 0; x < 96; x++)
					fp.setf(x, y, fp.getf(x, y) + 0.1f * x + 0.05f * y);
			ims.addSlice(fp);
		}
		ImagePlus imp = new ImagePlus("sloped", ims);
		// The 30-pixel window is far wider than a spot of sigma 1.5. With show, the background
		// image stays open next to the result.
		run("fntd.plugins.SubtractBackground_", imp, "sliding=30 show");

		ImagePlus res = WindowManager.getImage("Background subtracted (30) sloped");
		assertNotNull(res);
		assertNotNull(WindowManager.getImage("Background of sloped"));
		assertEquals(2, res.getStackSize());
		res.setSlice(2);
		// a spot's peak is 3000/(2*pi*1.5^2) = 212 above the background
		assertEquals(212, res.getProcessor().getPixelValue(70, 60), 15);
		double sum = 0;
		// Row 10 is at least 30 pixels from both spots; 20 samples at x = 0, 5, ..., 95 are
		// averaged as absolute values.
		for (int x = 0; x < 96; x += 5)
			sum += Math.abs(res.getProcessor().getPixelValue(x, 10));
		assertTrue("mean background " + sum / 20, sum / 20 < 3);
		// the input stays unchanged
		assertEquals(50 + 0.1 * 95 + 0.05 * 10, imp.getStack().getProcessor(2).getPixelValue(95, 10), 8);
	}

	/** The showing dialog with the given title, other than the given one. */
	static Dialog dialog(String title, Dialog other) throws InterruptedException {
		// Polls 600 times at 50 ms, about 30 seconds, while the plugin builds its dialog on its
		// own thread.
		for (int i = 0; i < 600; i++) {
			// other is skipped because the tracker shows a new dialog under the same title, and
			// the earlier one may still be showing.
			for (Window w : Window.getWindows())
				if (w != other && w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle()))
					return (Dialog) w;
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog " + title);
	}

	static Button button(Container c, String label) {
		for (Component b : c.getComponents()) {
			if (b instanceof Button && label.equals(((Button) b).getLabel().trim()))
				return (Button) b;
			// Searches nested containers depth first.
			if (b instanceof Container && button((Container) b, label) != null)
				return button((Container) b, label);
		}
		return null;
	}

	/** Presses a button as a click does, on the event thread. */
	static void press(Container c, String label) {
		final Button b = button(c, label);
		assertNotNull(label, b);
		// Queued on the event thread and not awaited, so a modal dialog the press opens cannot
		// block the test.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				for (ActionListener l : b.getActionListeners())
					l.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
			}
		});
	}

	static Thread start(final Runnable plugin) {
		// Modal dialogs block the thread that opens them, so the plugin runs apart from the test
		// thread.
		Thread thread = new Thread(plugin);
		thread.start();
		return thread;
	}

	@Test
	public void particleTrackerDetectsLinksShowsAndRelinksWithTheSameSpots() throws Exception {
		// the dialog starts from the values remembered last time
		Prefs.set("FNTD.absolute", false);
		// Fixed remembered values make detection independent of earlier runs; the link range 2 is
		// checked later in the dialog field.
		Prefs.set("FNTD.rad", 3);
		Prefs.set("FNTD.cut", 0.0);
		Prefs.set("FNTD.threshold", 1.0);
		Prefs.set("FNTD.linkrange", 2);
		// Six slices with three spots each, shown so the tracker finds a current image.
		Spots.tracks(64, 6, Spots.STARTS, Spots.STEPS).show();
		final ParticleTracker tracker = new ParticleTracker();
		Thread thread = start(new Runnable() {
			public void run() {
				tracker.run("");
			}
		});

		Dialog first = dialog("Particle Tracker", null);
		press(first, "Terms of use");
		press(dialog("Terms of Use", null), "OK");
		press(first, "OK");
		// The dialog that follows OK has the same title and is told apart from the first by
		// identity.
		Dialog second = dialog("Particle Tracker", first);
		FNTDtracks detected = tracker.tracks;
		// 6 slices x 3 spots = 18 detections.
		assertEquals(18, detected.getTotalNumberOfParticles());
		FNTDimagePlus shown = (FNTDimagePlus) WindowManager.getCurrentImage();
		// 3 spot markers plus 5 segments for each of the 3 tracks across six slices.
		assertEquals(3 + 3 * 5, shown.getOverlay().size());

		// only the link range changed: the spots are linked again, not detected again
		TextField linkRange = (TextField) ((ij.gui.GenericDialog) second).getNumericFields().get(3);
		// Numeric field 3 is the link range, filled from the remembered 2.
		assertEquals("2", linkRange.getText());
		linkRange.setText("1");
		press(second, "OK");
		Dialog third = dialog("Particle Tracker", second);
		// The same tracks object means only the linking ran again; a new window shows the new
		// links.
		assertSame(detected, tracker.tracks);
		assertNotSame(shown, WindowManager.getCurrentImage());
		// The changed link range is remembered and appears in the next dialog.
		assertEquals("1", ((TextField) ((ij.gui.GenericDialog) third).getNumericFields().get(3)).getText());
		press(third, "Cancel");
		thread.join(10000);
		// Cancel ends the dialog loop, and the plugin thread finishes within the 10-second join.
		assertEquals(false, thread.isAlive());
	}

	@Test
	public void checkParticleTrackingShowsTheTypedImageWithTheRememberedTracks() throws Exception {
		ImagePlus imp = Spots.tracks(64, 3, Spots.STARTS, Spots.STEPS);
		new FileSaver(imp).saveAsTiffStack("check.tif");
		// The image and tracks files are written to the working directory for the checker to load.
		FNTDtracks.save(new FNTDtracks(imp, 3, 0., 0.3, 0.), "check.tracks");
		String typed = new File("check.tif").getAbsolutePath();
		// The image path starts empty and is typed in below, while the tracks path is prefilled
		// from preferences.
		Prefs.set("FNTD.imageFile", "");
		Prefs.set("FNTD.tracksFile", new File("check.tracks").getAbsolutePath());
		// With Swing choosers, each file dialog is a JDialog whose first content component is the
		// JFileChooser the loop reads.
		Prefs.useJFileChooser = true;

		Thread thread = start(new Runnable() {
			public void run() {
				new CheckParticleTracking_().run("");
			}
		});
		Dialog gd = dialog("Check particle tracker results", null);
		Vector<?> fields = ((ij.gui.GenericDialog) gd).getStringFields();
		assertEquals(new File("check.tracks").getAbsolutePath(), ((TextField) fields.get(1)).getText());
		((TextField) fields.get(0)).setText(typed);
		// each button opens its file chooser, the tracks one on the remembered file; closed
		// without a choice, the fields stay as they are
		for (String label : new String[] { "ImageFile...", "TracksFile..." }) {
			press(gd, label);
			final Dialog chooser = dialog("Open file...", gd);
			JFileChooser fc = (JFileChooser) ((JDialog) chooser).getContentPane().getComponent(0);
			if (label.startsWith("Tracks")) {
				// The tracks chooser opens in the remembered file's folder with that file
				// selected.
				assertEquals(new File("check.tracks").getAbsoluteFile().getParent(), fc.getCurrentDirectory().getPath());
				assertEquals("check.tracks", fc.getSelectedFile().getName());
			}
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					// Closing the chooser window acts as a cancel.
					chooser.dispatchEvent(new WindowEvent(chooser, WindowEvent.WINDOW_CLOSING));
				}
			});
			// An empty task, run and awaited on the event thread, ensures the close was handled
			// before the next button is pressed.
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
				}
			});
		}
		assertEquals(typed, ((TextField) fields.get(0)).getText());
		assertEquals(new File("check.tracks").getAbsolutePath(), ((TextField) fields.get(1)).getText());
		press(gd, "OK");
		thread.join(20000);
		// Reset once the plugin thread has been joined.
		Prefs.useJFileChooser = false;
		FNTDimagePlus shown = (FNTDimagePlus) WindowManager.getCurrentImage();
		assertEquals(3, shown.getStackSize());
		assertEquals(3, shown.getOverlay().size());
		// OK stores the typed image path for the next run.
		assertEquals(typed, Prefs.get("FNTD.imageFile", ""));
	}

	@Test
	public void normalizeStacksBringsEverySliceToTheReferenceMean() {
		ImageStack ims = new ImageStack(8, 8);
		for (int k = 1; k <= 3; k++) {
			FloatProcessor fp = new FloatProcessor(8, 8);
			fp.set(10 * k);
			// In each slice, 63 pixels hold 10k and one holds 20k, giving a mean of 10k * 65 / 64.
			fp.setf(0, 0, 20 * k);
			ims.addSlice(fp);
		}
		// Reference slice 2 has a mean of 20 * 65 / 64 = 20.3125, and every slice is brought to
		// that mean.
		run("fntd.plugins.NormalizeStacks_", new ImagePlus("depth", ims), "reference=2");
		ImagePlus res = WindowManager.getImage("depth - stackwise normalized");
		for (int k = 1; k <= 3; k++) {
			res.setSlice(k);
			assertEquals(20 * 65 / 64.0, res.getProcessor().getStatistics().mean, 1e-4);
		}
	}
}
