package fntd.plugins;

import fntd.FNTDexception;
import fntd.access.DisplayImage;
import fntd.tracking.FNTDtracks;

import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.gui.GenericDialog;
import ij.gui.NonBlockingGenericDialog;
import ij.plugin.PlugIn;

import java.awt.Button;
import java.awt.Font;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Non-blocking dialog that runs feature point detection and linking on the active image. It
 * repeats until the user cancels.
 */
public class ParticleTracker implements PlugIn {

	NonBlockingGenericDialog gd; // dialog box for the parameters

	FNTDtracks tracks; // stores the feature points and their positions

	ImagePlus imp; // stores the image and the needed information for
	// how to display it

	Panel about_panel;

	// indicates if this is the first time the routine is run
	boolean first_run = true;

	// global stuff for the ALGORITHM....
	// parameters for the feature points....
	boolean absolute = false; // indicates whether the threshold is an
	// absolute value

	// Algorithm Parameters:
	int rad = 3; // particle radius

	/**
	 * Detection parameters (absolute, rad, cut, threshold) decide whether the detection step must
	 * be run again. The rest only affect linking.
	 */
	double cut = 0.0; // cutoff radius

	// value for an absolute threshold, if absolute = true, otherwise
	// treated as a percentage value of max. pixels
	double threshold = 1.0, per = 0.0;

	// Parameters for the linking-range
	int linkrange = 2; // Linkrange

	// Parameters for the link weights
	int displacement = 20; // Displacement (Maximum distance jumped
	// between two time steps)
	double radius = 3.0, // Radius (Particle radius)
			WeightDistance = 1.0, // Distance weight
			WeightIntensity = 1.0, // Intensity weight
			WeightVelocity = 1.0, WeightAngle = 1.0, // Angle weight
			max_angle = 20.0; // Maximum angle allowed to jump from one
	// plane to the next
	int angle_history = 3; // Angle history length

	// Parameters for the Trajectory relinking
	boolean relink = true; // Indicate/do trajectory relink

	double relink_cost = 1.0, // Gap closing factor
			relink_distance = 40.0; // gap closing length

	/*
	 * (non-Javadoc)
	 * 
	 * @see ij.plugin.PlugIn#run(java.lang.String)
	 */
	public void run(String arg) {

		imp = IJ.getImage();
		// create the dialog
		while (true) {

			gd = new NonBlockingGenericDialog("Particle Tracker");
			gd.setLocation(100, 100);

			// set the values from the global storage, if the plugin is open for
			// the first time, these are just the initial defaults
			absolute = Prefs.get("FNTD.absolute", absolute);
			rad = (int) Prefs.get("FNTD.rad", rad);
			cut = Prefs.get("FNTD.cut", cut);
			// value for an absolute threshold, if absolute = true, otherwise
			// treated as a percentage value of max. pixels
			threshold = Prefs.get("FNTD.threshold", threshold);

			// Parameters for the linking-range
			linkrange = (int) Prefs.get("FNTD.linkrange", linkrange);

			// Parameters for the link weights
			displacement = (int) Prefs.get("FNTD.displacement", displacement);
			radius = Prefs.get("FNTD.radius", radius);

			// ...and their weights
			WeightDistance = Prefs.get("FNTD.WeightDistance",
					WeightDistance);
			WeightIntensity = Prefs.get("FNTD.WeightIntensity",
					WeightIntensity);
			WeightVelocity = Prefs.get("FNTD.WeightVelocity",
					WeightVelocity);
			WeightAngle = Prefs.get("FNTD.WeightAngle", WeightAngle);
			max_angle = Prefs.get("FNTD.max_angle", max_angle);
			angle_history = (int) Prefs.get("FNTD.angle_history", angle_history);

			// Parameters for the Trajectory relinking
			relink = Prefs.get("FNTD.relink", relink);
			relink_cost = Prefs.get("FNTD.relink_cost", relink_cost);
			relink_distance = Prefs.get("FNTD.relink_distance",
					relink_distance);

			// The getNext calls below must read values in the order they are added here: numbers
			// in field order, and checkboxes (absolute, relink) in their own order.
			gd.addMessage("MOSAIC Feature Point Detection parameters",
					new Font("SansSerif", Font.BOLD, 15));
			gd.addNumericField("Particle radius", rad, 0); // Particle Radius
			gd.addNumericField("Cut-off", cut, 2); // Cut-off
			gd.setInsets(-3, 40, 0);
			gd.addCheckbox("Absolute threshold", absolute);
			gd.addNumericField("Threshold*", threshold, 2); // Threshold (value
			// or percentile)
			gd.setInsets(0, 30, 0); // the space to put in gui components
			gd.addMessage("*Given as percentile of max. pixels \n when absolute threshold is unchecked");

			gd.addMessage("FNTD Feature Point Linking parameters",
					new Font("SansSerif", Font.BOLD, 15));
			gd.addNumericField("Link range", linkrange, 0); // link range
			gd.addNumericField("Displacement", displacement, 0); // maximum
			// displacement
			gd.addNumericField("Radius", radius, 0); // particle radius
			gd.addNumericField("Distance weight", WeightDistance, 2); // distance
			// weight
			gd.addNumericField("Intensity weight", WeightIntensity, 2); // intensity
			// weight
			gd.addNumericField("Velocity weight", WeightVelocity, 2); // velocity
			// weight
			gd.addNumericField("Angle weight", WeightAngle, 2); // angle weight
			gd.addNumericField("Max. angle", max_angle, 0); // maximum angle
			gd.addNumericField("Angle history", angle_history, 0); // angle
			// history length
			gd.setInsets(-3, 40, 0);
			gd.addCheckbox("Trajectory relinking", relink);
			gd.addNumericField("Relink cost factor", relink_cost, 2); // relink
			// cost factor
			gd.addNumericField("Relink displacement", relink_distance, 0); // relink
			// displacement
			Panel p = new Panel();
			Button about = new Button("Terms of use");
			p.add(about);
			gd.addPanel(p);

			about.addActionListener(new ActionListener() { // shows the
				// terms of use if the button in the dialog gets pushed
				@Override
				public void actionPerformed(ActionEvent arg0) {
					TermsOfUseDialog();
				}
			});

			gd.showDialog();

			if (gd.wasCanceled()) {
				return;
			}

			// Order matters: both getNextBoolean calls and all getNextNumber calls are consumed in
			// the order the fields were added.
			absolute = gd.getNextBoolean(); // obtains user-input absolute value
			rad = (int) gd.getNextNumber(); // obtains user-set particle radius
			cut = gd.getNextNumber(); // obtains user-set cut-off value
			threshold = gd.getNextNumber(); // obtains user-set threshold value
			linkrange = (int) gd.getNextNumber(); // obtains user-input link range
			displacement = (int) gd.getNextNumber(); // obtains user-input
			// displacement value
			radius = gd.getNextNumber(); // obtains user-input radius
			WeightDistance = gd.getNextNumber(); // obtains user-input distance
			// weight
			WeightIntensity = gd.getNextNumber(); // obtains user-input
			// intensity weight
			WeightVelocity = gd.getNextNumber(); // obtains user-input velocity
			// weight
			WeightAngle = gd.getNextNumber(); // obtains user-input angle weight
			max_angle = gd.getNextNumber(); // obtains user-input maximum angle
			angle_history = (int) gd.getNextNumber(); // obtains user-input angle history
			relink = gd.getNextBoolean(); // obtains user-input trajectory
			// relinking flag
			relink_cost = gd.getNextNumber(); // obtains user-input relink cost factor
			relink_distance = gd.getNextNumber(); // obtains user-input relink displacement

			// If one of the detection parameters has changed, initialize the tracks
			boolean changed = false;
			// The new values must be compared with the stored ones before the Prefs.set calls
			// below overwrite them.
			if (absolute != Prefs.get("FNTD.absolute", absolute)
					|| rad != (int) Prefs.get("FNTD.rad", rad)
					|| cut != Prefs.get("FNTD.cut", cut)
					|| threshold != Prefs.get("FNTD.threshold", threshold)) {

				changed = true;
			}

			// stores the parameters for the next call of the plgin...
			Prefs.set("FNTD.absolute", absolute);
			Prefs.set("FNTD.rad", rad);
			Prefs.set("FNTD.cut", cut);
			Prefs.set("FNTD.threshold", threshold);
			Prefs.set("FNTD.linkrange", linkrange);
			Prefs.set("FNTD.displacement", displacement);
			Prefs.set("FNTD.radius", radius);
			Prefs.set("FNTD.WeightDistance", WeightDistance);
			Prefs.set("FNTD.WeightIntensity", WeightIntensity);
			Prefs.set("FNTD.WeightVelocity", WeightVelocity);
			Prefs.set("FNTD.WeightAngle", WeightAngle);
			Prefs.set("FNTD.max_angle", max_angle);
			Prefs.set("FNTD.angle_history", angle_history);
			Prefs.set("FNTD.relink", relink);
			Prefs.set("FNTD.relink_cost", relink_cost);
			Prefs.set("FNTD.relink_distance", relink_distance);

			Prefs.savePreferences();

			gd.dispose();
			// Reformat the parameters according to the needs of the class

			// the threshold is passed as a percentile
			if (!absolute) {
				per = threshold;
				threshold = 0.0;
			}

			try {

				// if this is the first time the routine runs, have to create a
				// new tracks
				// of course it can be also run if one of the global variables
				// which determine
				// the particle position has changed (like radius and cut-off)
				if (first_run) {
					tracks = new FNTDtracks(imp, rad, cut, per, threshold);
					first_run = false;
				} else if (changed) {

					tracks = new FNTDtracks(imp, rad, cut, per, threshold);

				} else {

					// detection parameters unchanged: only reset the links
					tracks.resetTracks();
				}

				// Linking always runs with the current linking parameters, on fresh or reset
				// tracks.
				tracks.linkParticles(linkrange, displacement, radius,
						WeightDistance, WeightIntensity, WeightVelocity,
						WeightAngle, max_angle, angle_history, relink, relink_cost, relink_distance);

				DisplayImage.show(imp, tracks); // shows the image

			} catch (FNTDexception ex) {
				// the next run detects anew instead of reusing these tracks
				first_run = true;
				IJ.error("Particle Tracker", ex.getMessage());
			}
			
		}
		

	}

	/**
	 * Displays the terms of use and the papers to cite.
	 */
	public static void TermsOfUseDialog() {

		// Modal dialog with only an OK button, showing the license and the papers to cite.
		GenericDialog tou = new GenericDialog("Terms of Use");
		tou.hideCancelButton();
		tou.addMessage("Copyright 2015 Jane Doe, John Q. Roe\n"
				+ "This software is released under GNU General Public License and is free to use.\n\n"
				+ "Requires citation of the following papers for scientific publications:\n"
				+ " - Sbalzarini, I.F. & Koumoutsakos, P., 2005. Feature point tracking\n"
				+ "   and trajectory analysis for 391 video imaging in cell biology.\n"
				+ " - Roe, J. Q. et al, 2015, 3D Feature Point Tracking Method for Ion Radiation");
		tou.showDialog();
	}

}
