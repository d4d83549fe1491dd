/*
 * Holds the track spots of an image stack as a grid of particle vectors indexed
 * [channel][frame][slice], and runs the tracking steps over that grid. Spots come from feature
 * point detection, from a Weka pixel classification followed by particle analysis, from parallel
 * data arrays or from a saved file. They are then linked into tracks per channel and frame,
 * numbered by updateTracks, measured against the image, and exported as arrays, masks,
 * trajectories or a serialized file. toTrajectories, relinking and track expansion read the
 * trackNo values that updateTracks assigns, so numbering must follow linking. The static wrappers
 * go through duplicate, which shares the grid instead of copying it, so they change the same
 * particle objects as their input.
 */
package fntd.tracking;

import fntd.FNTDexception;
import fntd.access.FNTDprogress;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.NewImage;
import ij.gui.OvalRoi;
import ij.gui.Roi;
import ij.measure.ResultsTable;
import ij.plugin.Duplicator;
import ij.plugin.filter.ParticleAnalyzer;
import ij.plugin.frame.RoiManager;
import ij.process.ImageConverter;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;
import ij.process.StackStatistics;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Vector;

import mosaic.core.detection.FeaturePointDetector;
import mosaic.core.detection.MyFrame;
import mosaic.core.detection.Particle;

import org.apache.commons.math3.fitting.leastsquares.LeastSquaresOptimizer;

import trainableSegmentation.WekaSegmentation;

/**
 * Most methods size the grid from fntdParticles[0] and [0][0], so they expect at least one channel
 * and one frame.
 */
public final class FNTDtracks {

	// global variable holding all particles
	public Vector<FNTDParticle>[][][] fntdParticles;

	// drawing variables
	public ImagePlus draw_stack = null;
	/**
	 * Number of tracks started by the last updateTracks call; getNTracks returns it.
	 */
	private int TrackNo = 0;

	// * * * Constructors for the FNTDtracks class * * *
	// default constructor
	public FNTDtracks() {
		// While this stays null, every size getter returns 0 and every column getter returns null.
		fntdParticles = null;
	}

	// create from other FNTDtracks object; the particle arrays are shared,
	// not copied
	public FNTDtracks(FNTDtracks ft) {
		this.fntdParticles = ft.fntdParticles;
	}

	// create using an ImagePlus, i.e. creating a "structure"
	public FNTDtracks(ImagePlus imp) {
		// The grid takes its size from the image, but its cells stay null, so getters return null
		// and per-plane counts return 0 until vectors are put in.
		this.fntdParticles = new Vector[imp.getNChannels()][imp.getNFrames()][imp.getNSlices()];
	}

	// create using a filename for an existing track overview
	public FNTDtracks(String filename) throws IOException, FileNotFoundException, ClassNotFoundException {
		// Reads the grid written by save; see load for the file layout and the class filter
		// applied while reading.
		this.fntdParticles = load(filename);
	}

	// create by feature point detection on the image
	public FNTDtracks(ImagePlus imp, int rad, double cut, double per, double threshold) throws FNTDexception {

		// if using headless core, present to screen message
		if (IJ.getInstance() == null)
			System.out.println("FINDING TRACKSPOTS");

		// info for progressbar
		int nSlices = imp.getNSlices();
		int nFrames = imp.getNFrames();
		int nChannels = imp.getNChannels();

		// stack min and max for the detector
		StackStatistics stack_stats = new StackStatistics(imp);

		// prepare detection parameters
		FeaturePointDetector fpd = new FeaturePointDetector((float) stack_stats.max, (float) stack_stats.min);
		// A positive threshold is passed as a fraction of the stack maximum with the last argument
		// true; for example, 500 with a maximum of 2000 gives 0.25. Otherwise per is a percentage
		// turned into a fraction, so 0.5 gives 0.005.
		if (threshold > 0.) {
			// absolute threshold, scaled to the stack maximum
			fpd.setDetectionParameters((float) cut, 0.f, rad, (float) (threshold / stack_stats.max), true);
		} else {
			// percentile based detection
			fpd.setDetectionParameters((float) cut, (float) per / 100f, rad, 0.0f, false); // order
																							// cut_off,
																							// percentile,
																							// radius,
																							// threshold
		}

		// info for progressbar
		int total = nSlices * nFrames * nChannels;
		// particles counts spots for the headless summary; prog counts visited planes for the
		// progress fraction.
		int particles = 0;
		double prog = 0.;

		// go through the stack to find particles
		MyFrame[][][] myFrames = new MyFrame[nChannels][nFrames][nSlices];

		int nX = imp.getWidth();
		int nY = imp.getHeight();
		for (int i = 0; i < nChannels; i++) {
			for (int j = 0; j < nFrames; j++) {
				// Restarts at 1 for every frame, so it equals k + 1 for the plane being wrapped.
				int stackIndex = 1;
				for (int k = 0; k < nSlices; k++) {
					IJ.showStatus("Detecting slice " + (k + 1));
					// ImagePlus.setPosition takes channel, slice and frame, all 1-based, so the
					// loop indices are shifted and reordered here.
					imp.setPosition(i + 1, k + 1, j + 1);
					// Each plane becomes its own one-slice float stack, and that stack is what the
					// detector receives for this plane.
					ImageStack ims = new ImageStack(nX, nY);
					ims.addSlice(imp.getProcessor());
					ims.convertToFloat();
					myFrames[i][j][k] = new MyFrame(ims, stackIndex++, 0);

					// detect particles in the slice
					myFrames[i][j][k].setParticles(fpd.featurePointDetection(ims));
					particles += myFrames[i][j][k].getParticles().size();
					// Progress is reported only without a running ImageJ instance. The fraction is
					// taken before prog is incremented, so it runs from 0 up to (total - 1) /
					// total before the final 1.0 below.
					if (IJ.getInstance() == null)
						FNTDprogress.updateProgress(prog / total);

					prog++;
				}
			}
		}

		FNTDprogress.updateProgress(1.0f);

		if (IJ.getInstance() == null) {
			System.out.println("\n - Total spots found: " + particles + "\n");

			// show memory resources
			long heapSize = Runtime.getRuntime().totalMemory();
			String PID = ManagementFactory.getRuntimeMXBean().getName();
			long heapMaxSize = Runtime.getRuntime().maxMemory();
			long heapFreeSize = Runtime.getRuntime().freeMemory();
			System.out.println("PID: " + PID + " | Mem: " + heapSize / (1024 * 1024) + " MB total heap, "
					+ heapMaxSize / (1024 * 1024) + " MB max heap, " + heapFreeSize / (1024 * 1024) + " MB free heap");
			System.out.println();
		}
		
		// populate 4D vectors
		fromMyFrames(myFrames);

	}

	// create using a trained Weka classifier
	public FNTDtracks(ImagePlus imp, String classifier, String classificationImage, boolean overwrite, int radius)
			throws FNTDexception {

		ImagePlus imp_classified;
		// A stored classification is reused only when the file exists and overwrite is false;
		// otherwise the classifier runs again, and the result is saved at the end of this
		// constructor.
		if (new File(classificationImage).exists() && overwrite == false) {
			imp_classified = new ImagePlus(classificationImage);
		} else {
			imp_classified = WekaSegment(imp, classifier);
		}

		// create tracks
		int tot_part = 0;
		int nX = imp.getWidth();
		int nY = imp.getHeight();
		int nSlices = imp.getNSlices();
		int nFrames = imp.getNFrames();
		int nChannels = imp.getNChannels();
		// Smallest accepted particle area, taken as a quarter circle of the given radius; radius 4
		// gives floor(0.785 * 16) = 12.
		int min_area = (int) Math.floor((Math.PI / 4.0) * Math.pow(radius, 2));
		double ip_max = 0;
		double ip_min = Double.MAX_VALUE;
		// Outlines found in each plane land in this hidden manager. It is registered through the
		// static ParticleAnalyzer.setRoiManager and cleared after every plane.
		RoiManager rois = new RoiManager(true);
		rois.setVisible(false);
		ParticleAnalyzer.setRoiManager(rois);
		// Particles with an area outside min_area to 999 are not added, SHOW_NONE keeps the
		// analysis silent, and holes count toward a particle's area.
		ParticleAnalyzer analyzer = new ParticleAnalyzer(ParticleAnalyzer.SHOW_NONE + ParticleAnalyzer.INCLUDE_HOLES
				+ ParticleAnalyzer.ADD_TO_MANAGER, 0, new ResultsTable(), min_area, 999);

		// Intensity range for normalising pixel values in the moment sums below. It is taken from
		// the processor that is current when the constructor starts, and the same range is then
		// used for every plane.
		ImageProcessor ip = imp.getProcessor();
		for (int i = 0; i < ip.getWidth(); i++) {
			for (int j = 0; j < ip.getHeight(); j++) {
				if (ip.getPixelValue(i, j) > ip_max)
					ip_max = ip.getPixelValue(i, j);
				if (ip.getPixelValue(i, j) < ip_min)
					ip_min = ip.getPixelValue(i, j);
			}
		}

		MyFrame[][][] myFrames = new MyFrame[nChannels][nFrames][nSlices];
		for (int i = 0; i < nChannels; i++) {
			for (int j = 0; j < nFrames; j++) {
				int stackIndex = 1;
				for (int k = 0; k < nSlices; k++) {
					// The analysis runs on the classified plane, while the moments below read the
					// original image at the same position.
					imp_classified.setPosition(i + 1, k + 1, j + 1);

					// go through image to find segmented particles
					try {
						// Wrapping the processor in a new ImagePlus hands the analyzer a single
						// plane. A NullPointerException from it is rethrown as
						// IllegalStateException with the cause kept.
						analyzer.analyze(new ImagePlus("", imp_classified.getProcessor()));
					} catch (NullPointerException e) {
						throw (new IllegalStateException("The particle analysis gave a NullPointerException", e));
					}

					imp.setPosition(i + 1, k + 1, j + 1);
					ip = imp.getProcessor();

					// prepare frames to make Particle vectors / for finding
					// particles
					ImageStack ims = new ImageStack(nX, nY);
					ims.addSlice(ip);
					ims.convertToFloat();
					myFrames[i][j][k] = new MyFrame(ims, stackIndex++, 0);

					// get particle center
					int n = rois.getCount();
					Vector<Particle> particles = new Vector<>();

					for (int l = 0; l < n; l++) {
						// The refinement is seeded at the brightest pixel of the ROI's bounding
						// box, both edges included, not only inside the outline. If every pixel is
						// at or below 0, the seed stays at (0, 0).
						Rectangle rect = rois.getRoi(l).getBounds();
						double max = 0;
						int maxX = 0, maxY = 0;
						for (int x = (int) rect.getMinX(); x <= (int) rect.getMaxX(); x++) {
							for (int y = (int) rect.getMinY(); y <= (int) rect.getMaxY(); y++) {
								if (ip.getPixelValue(x, y) > max) {
									max = ip.getPixelValue(x, y);
									maxX = x;
									maxY = y;
								}
							}
						}

						double diff_y = 1;
						double diff_x = 1;
						// Each pass takes the intensity-weighted mean offset within a 2 * radius
						// square that starts radius pixels left of and above the current centre
						// (right and lower edges excluded), clipped to the image. It then moves
						// the centre by the rounded offset, and repeats while either offset is 0.5
						// or more. For example, offsets 1.3 and 0.2 move the centre by 1 in x and
						// 0 in y and run another pass.
						while (diff_x >= 0.5 || diff_y >= 0.5) {
							double m1_y = 0;
							double m1_x = 0;
							double m0 = 0;
							for (int x = maxX - radius; x < maxX + radius; x++) {
								if (x < 0 || x >= nX)
									continue;
								for (int y = maxY - radius; y < maxY + radius; y++) {
									if (y < 0 || y >= nY)
										continue;
									double pixel = (ip.getPixelValue(x, y) - ip_min) / (ip_max - ip_min);
									m0 += pixel;
									m1_x += (x - maxX) * pixel;
									m1_y += (y - maxY) * pixel;
								}
							}
							diff_x = m1_x / m0;
							diff_y = m1_y / m0;
							maxX = (int) Math.round(maxX + diff_x);
							maxY = (int) Math.round(maxY + diff_y);
						}

						// centroid is now found, calc all moments
						Particle temp_part = new Particle(maxX, maxY, k, j, 0);
						temp_part.m4 = 0;
						temp_part.m3 = 0;
						temp_part.m2 = 0;
						temp_part.m1 = 0;
						temp_part.m0 = 0;

						for (int x = maxX - radius; x < maxX + radius; x++) {
							if (x < 0 || x >= nX)
								continue;
							for (int y = maxY - radius; y < maxY + radius; y++) {
								if (y < 0 || y >= nY)
									continue;
								double pixel = (ip.getPixelValue(x, y) - ip_min) / (ip_max - ip_min);
								temp_part.m0 += pixel;
								temp_part.m1 += (x - maxX + (y - maxY)) * pixel;
								temp_part.m2 += (Math.pow(x - maxX, 2) + Math.pow(y - maxY, 2)) * pixel;
								temp_part.m3 += (Math.pow(x - maxX, 3) + Math.pow(y - maxY, 3)) * pixel;
								temp_part.m4 += (Math.pow(x - maxX, 4) + Math.pow(y - maxY, 4)) * pixel;
							}
						}
						particles.add(temp_part);
					}
					// add particles to image frame
					myFrames[i][j][k].setParticles(particles);
					tot_part += particles.size();
					// reset rois for next slice
					rois.reset();
				}
			}
		}

		// show info
		if (IJ.getInstance() == null)
			System.out.println("Total spots found: " + tot_part);

		// populate 4D vectors
		fromMyFrames(myFrames);

		// save the classified image if not present yet or if overwrite is set
		if (!(new File(classificationImage)).exists() || overwrite)
			IJ.saveAsTiff(imp_classified, classificationImage);

	}

	/**
	 * Runs the trained classifier on every plane of imp with one thread and returns the label
	 * image converted to 8-bit gray, which the particle analysis above then reads.
	 */
	private ImagePlus WekaSegment(ImagePlus imp, String classifier) {

		// create segmentator
		WekaSegmentation segmentator = new WekaSegmentation(imp);

		// load classifier
		segmentator.loadClassifier(classifier);

		// run classification (1 thread, no probability maps)
		segmentator.applyClassifier(1, false);

		// get results (no probability maps)
		ImagePlus imp_classified = segmentator.getClassifiedImage();
		ImageConverter conv = new ImageConverter(imp_classified);
		conv.convertToGray8();

		return (imp_classified);
	}

	// Populate 4D vectors
	public FNTDtracks(MyFrame[][][] myFrames) {
		fromMyFrames(myFrames);
	}

	/**
	 * Sizes come from the first channel and frame, so myFrames must be rectangular and non-empty.
	 * Every detected particle is wrapped in an FNTDParticle, and setIndex gives it its channel,
	 * frame, slice and position in the vector.
	 */
	private void fromMyFrames(MyFrame[][][] myFrames) {

		int nChannels = myFrames.length;
		int nFrames = myFrames[0].length;
		int nSlices = myFrames[0][0].length;
		fntdParticles = new Vector[nChannels][nFrames][nSlices];
		for (int i = 0; i < nChannels; i++) {
			for (int j = 0; j < nFrames; j++) {
				for (int k = 0; k < nSlices; k++) {
					fntdParticles[i][j][k] = new Vector();
					for (Particle p : myFrames[i][j][k].getParticles()) {
						fntdParticles[i][j][k].add(new FNTDParticle(p));
						fntdParticles[i][j][k].lastElement().setIndex(i, j, k, fntdParticles[i][j][k].size() - 1);
					}
				}
			}
		}

	}

	// create from stored data
	public FNTDtracks(int[] slice, int[] frame, int[] channel, int[] trackNo, int[] particleNo, double[] x, double[] y,
			double[] lx, double[] ly) throws FNTDexception {

		// One zero array serves for all five moments and the score, since fromData only reads
		// these inputs.
		double[] dummy = new double[trackNo.length];
		Arrays.fill(dummy, 0.0);

		fromData(slice, frame, channel, trackNo, particleNo, x, y, lx, ly, dummy, dummy, dummy, dummy, dummy, dummy);

	}

	public FNTDtracks(int[] slice, int[] frame, int[] channel, int[] trackNo, int[] particleNo, double[] x, double[] y,
			double[] lx, double[] ly, double[] m0, double[] m1, double[] m2, double[] m3, double[] m4,
			double[] nonParticleDiscriminationScore) throws FNTDexception {

		fromData(slice, frame, channel, trackNo, particleNo, x, y, lx, ly, m0, m1, m2, m3, m4,
				nonParticleDiscriminationScore);

	}

	private void fromData(int[] slice, int[] frame, int[] channel, int[] trackNo, int[] particleNo, double[] x,
			double[] y, double[] lx, double[] ly, double[] m0, double[] m1, double[] m2, double[] m3, double[] m4,
			double[] nonParticleDiscriminationScore) throws FNTDexception {

		// find color, slice and track dimensions
		int nChannels = 0, nFrames = 0, nSlices = 0;
		int n = slice.length;
		if (n == 0) {
			throw new FNTDexception("No input data for FNTDtracks constructor routine...");
		}
		// Only these arrays are compared with slice. particleNo and the moment and score arrays
		// are read at the same indices and must be at least as long.
		if (n != trackNo.length || n != x.length || n != y.length || n != lx.length || n != ly.length
				|| n != channel.length || n != frame.length) {
			throw new FNTDexception("Input array length mismatch in FNTDtracks constructor routine...");
		}

		// Indices are 1-based, so the largest value is the size: slices {1, 3} give nSlices 3,
		// with slice 2 left as an empty vector. An index of 0 or below is never placed.
		for (int i = 0; i < n; i++) {
			nSlices = Math.max(slice[i], nSlices);
			nFrames = Math.max(frame[i], nFrames);
			nChannels = Math.max(channel[i], nChannels);
		}

		// create member array
		fntdParticles = new Vector[nChannels][nFrames][nSlices];

		// Each cell scans all n entries, so the cost is cells times n, and entries keep their
		// input order within a cell.
		for (int i = 0; i < nChannels; i++) {
			for (int j = 0; j < nFrames; j++) {
				for (int k = 0; k < nSlices; k++) {
					fntdParticles[i][j][k] = new Vector();
					for (int l = 0; l < n; l++) {
						if (slice[l] == k + 1 && frame[l] == j + 1 && channel[l] == i + 1) {
							fntdParticles[i][j][k].add(new FNTDParticle(particleNo[l], trackNo[l], x[l], y[l], lx[l],
									ly[l], m0[l], m1[l], m2[l], m3[l], m4[l], nonParticleDiscriminationScore[l]));
							fntdParticles[i][j][k].lastElement().setIndex(i, j, k, fntdParticles[i][j][k].size() - 1);
						}
					}
				}
			}
		}

	}

	// * * * Extend the FNTDtracks class with functionality * * *
	// Duplicator
	public static FNTDtracks duplicate(FNTDtracks ft) throws FNTDexception {
		// The copy shares the grid and its particle objects with ft, so changes through either
		// object show in both.
		return new FNTDtracks(ft);
	}

	// get properties
	public static double[][] getProperties(ImagePlus imp, FNTDtracks ft, double radius, double criticalDistance,
			boolean noGauss, boolean gaussWithOffset) {

		// With no particles, sixteen one-element zero rows are returned instead of the 23 rows
		// that the instance method builds.
		if (ft.getTotalNumberOfParticles() == 0) {
			System.out.println("No tracks left...");
			double[][] result = { { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 },
					{ 0 }, { 0 }, { 0 }, { 0 } };
			return (result);
		}

		return ft.getProperties(imp, radius, criticalDistance, noGauss, gaussWithOffset);
	}

	public double[][] getProperties(ImagePlus orgImp, double radius, double criticalDistance, boolean noGauss,
			boolean gaussWithOffset) {

		// present to screen message
		System.out.println("CALCULATING TRACKSPOT PROPERTIES");

		// get necessary image properties here and elsewhere duplicate image
		int nX = orgImp.getWidth();
		int nY = orgImp.getHeight();
		int nSlices = orgImp.getNSlices();
		int nFrames = orgImp.getNFrames();
		int nChannels = orgImp.getNChannels();
		// Statistics and masks are read from a duplicate of the stack, so setting ROIs here leaves
		// orgImp's processors untouched.
		ImageStack is = orgImp.duplicate().getImageStack();

		// toROIs
		Vector rois[][][] = toROIs(radius);
		// belowCriticalDistance
		boolean belowCriticalDistance[][][][] = belowCriticalDistance(criticalDistance);

		// create a data collection structure of double[][] where the first
		// array is:
		// [0] channel number, [1] frame number, [2] slice number, [3] track
		// number, [4] particle number,
		// [5] x [6] y [7] area, [8] integrated intensity, [9] max, [10]
		// pixelval at center,
		// [11] min, [12] COX, [13] COY, [14] x spread, [15] y spread,
		// [16] mixed spread, [17] gaussian
		// integral (if included/fit), [18] shift x, [19] shift y, [20] spread x,
		// [21] spread y,
		// [22] offset of Gaussian
		int nData = 23;
		double[][] allResults = new double[nData][];
		double[][] tmpResults = new double[nData][];
		double progressCurrent = 0.;
		double progressTotal = nChannels * nFrames * nSlices;

		// go through all slices
		for (int i = 0; i < nChannels; i++) {
			for (int j = 0; j < nFrames; j++) {
				for (int k = 0; k < nSlices; k++) {
					// Planes that exist in the image but not in the particle grid are skipped
					// without advancing the progress counter.
					if (i >= rois.length || j >= rois[0].length || k >= rois[0][0].length)
						continue;

					int nFits = 0;
					int nFitFails = 0;

					// Planes without spots add no columns, so the result has exactly one column
					// per spot.
					if (!rois[i][j][k].isEmpty()) {

						// The stack index assumes slices vary fastest, then frames, then channels.
						// With 10 slices and 2 frames, channel 1, frame 2, slice 3 (i = 0, j = 1,
						// k = 2) gives 3 + 10 = 13.
						int sliceIndex = (k + 1) + (j) * nSlices + (i) * (nSlices * nFrames);
						ImageProcessor ip = is.getProcessor(sliceIndex);

						// get x and y pixel coordinates
						double[] x = getX(k, j, i);
						double[] y = getY(k, j, i);
						// track and particle numbers
						int[] trackNo = getTrackNo(k, j, i);
						int[] particleNo = getParticleNo(k, j, i);

						double[][] newResults = new double[nData][rois[i][j][k].size()];

						// Index l addresses the same spot in rois, in the getter arrays and in
						// belowCriticalDistance, since all follow the vector order of this plane.
						for (int l = 0; l < rois[i][j][k].size(); l++) {

							// channel, frame and slice
							newResults[0][l] = i + 1.;
							newResults[1][l] = j + 1.;
							newResults[2][l] = k + 1.;

							// track and particle numbers
							newResults[3][l] = trackNo[l];
							newResults[4][l] = particleNo[l];

							// x and y pixel coordinates
							newResults[5][l] = x[l];
							newResults[6][l] = y[l];

							// only do this if particle not too close to another
							// particle
							if (!belowCriticalDistance[i][j][k][l]) {

								// get roi position
								ip.setRoi((Roi) rois[i][j][k].get(l));
								// With the ROI set, getStatistics covers only the pixels of that
								// ROI.
								ImageStatistics imageStatistics = ip.getStatistics();

								// mean intensity
								newResults[8][l] = imageStatistics.mean;

								// max
								newResults[9][l] = imageStatistics.max;

								// min
								newResults[11][l] = imageStatistics.min;

								// pixel value at center
								Rectangle r = ((Roi) rois[i][j][k].get(l)).getBounds();
								int center[] = { (int) Math.round(r.getCenterX()), (int) Math.round(r.getCenterY()) };

								// The centre pixel is read at the rounded centre of the ROI's
								// bounding box.
								newResults[10][l] = ip.getPixelValue(center[0], center[1]);

								// area, and integrated intensity from mean and area
								newResults[7][l] = imageStatistics.area;
								// Row 8 held the mean until now; multiplying by the area turns it
								// into the integrated intensity, so a mean of 50 over an area of
								// 28 gives 1400.
								newResults[8][l] = newResults[8][l] * newResults[7][l];

								// get mask to find pixels in roi
								ImageProcessor mask = ((Roi) rois[i][j][k].get(l)).getMask();

								// Write values to Arrays for the Gaussian fit
								double[] xFit = new double[r.height * r.width];
								double[] yFit = new double[r.height * r.width];
								double[] valueFit = new double[r.height * r.width];
								// The three fit arrays are sized for the whole bounding box, but
								// only their first nValues entries are filled.
								int nValues = 0;

								double M00 = 0.0;
								double M10 = 0.0;
								double M01 = 0.0;
								double m11 = 0.0;
								double m20 = 0.0;
								double m02 = 0.0;

								// roi center relative to its bounding box
								double rel_center_x = r.getCenterX() - r.x;
								double rel_center_y = r.getCenterY() - r.y;

								// A pixel counts only where the mask is set and its image position
								// lies inside the image; each counted pixel also feeds the zeroth
								// and first moments.
								for (int m = 0; m < r.height; m++) {
									for (int n = 0; n < r.width; n++) {
										if ((mask.getPixel(m, n) != 0) && (m + r.x >= 0) && (m + r.x < nX)
												&& (n + r.y >= 0) && (n + r.y < nY)) {

											xFit[nValues] = m - rel_center_x + 0.5;
									        yFit[nValues] = n - rel_center_y + 0.5;
											valueFit[nValues] = ip.getPixelValue(m + r.x, n + r.y);

											// updating weighted moments
											M00 += valueFit[nValues];
											M10 += xFit[nValues] * valueFit[nValues];
											M01 += yFit[nValues] * valueFit[nValues];

											// counter
											nValues++;
										}
									}
								}

								// center of mass
								M10 = M10 / M00;
								M01 = M01 / M00;

								// Rows 12 and 13 hold the centre of mass relative to the ROI
								// centre, that is, the first moments divided by the summed
								// intensity. A zero sum makes them non-finite.
								newResults[12][l] = M10;
								newResults[13][l] = M01;

								// This second pass needs the centre of mass from the first one,
								// hence two loops over the stored values.
								for (int m = 0; m < nValues; m++) {
									m11 += (xFit[m] - M10) * (yFit[m] - M01) * valueFit[m];
									m20 += (xFit[m] - M10) * (xFit[m] - M10) * valueFit[m];
									m02 += (yFit[m] - M01) * (yFit[m] - M01) * valueFit[m];
								}

								// Dividing by the summed intensity turns the sums into variances.
								// Rows 14 to 16 take their square roots, row 16 keeping the sign
								// of m11, so m11 = -4 gives -2.
								m20 /= M00;
								m02 /= M00;
								m11 /= M00;

								// spread from the second central moments
								newResults[14][l] = Math.sqrt(m20);
								newResults[15][l] = Math.sqrt(m02);

								// mixed second central moment, as a spread with its sign
								newResults[16][l] = Math.signum(m11) * Math.sqrt(Math.abs(m11));

								// A fit needs at least six pixels, the parameter count of the
								// model with offset, and is skipped when noGauss is set; a skipped
								// fit leaves rows 17 to 22 at zero.
								if (nValues >= 6 && !noGauss) {

									// simple 2d Gaussian fit

									double start_I = newResults[8][l]; // Intensity
									double start_shift_x = newResults[12][l]; // shift in x
									double start_shift_y = newResults[13][l]; // shift in y
									double start_s_x = newResults[14][l]; // spread in x
									double start_s_y = newResults[15][l]; // spread in y
									double start_offset = newResults[11][l]; // offset

									// Start values reuse the moment results: integrated intensity,
									// centre of mass, the two spreads and the ROI minimum as
									// offset.
									double[] start;

									// The offset parameter is added only when gaussWithOffset is
									// set, so the fitted point has six values or five.
									if (gaussWithOffset == true) {
										start = new double[] { start_I, start_shift_x, start_shift_y, start_s_x,
												start_s_y, start_offset };
									} else {
										start = new double[] { start_I, start_shift_x, start_shift_y, start_s_x,
												start_s_y };
									}

									// only the nValues filled entries are fitted
									TwoDGaussProblem tdgp = new TwoDGaussProblem(Arrays.copyOf(xFit, nValues),
											Arrays.copyOf(yFit, nValues), Arrays.copyOf(valueFit, nValues), start,
											new int[] { 100, 1000 }, gaussWithOffset);

									try {
										// Counted before fitting, so nFits includes failures. Any
										// exception from the fit zeroes rows 17 to 22 and adds to
										// nFitFails, and the other spots are still processed.
										nFits++;
										LeastSquaresOptimizer.Optimum opt = tdgp.fit2dGauss();
										double[] optimalValues = opt.getPoint().toArray();

										newResults[17][l] = optimalValues[0];
										newResults[18][l] = optimalValues[1];
										newResults[19][l] = optimalValues[2];
										// Both spreads are stored as absolute values, and row 22
										// stays 0 when there is no offset parameter.
										newResults[20][l] = Math.abs(optimalValues[3]);
										newResults[21][l] = Math.abs(optimalValues[4]);

										newResults[22][l] = gaussWithOffset ? optimalValues[5] : 0.0;

									} catch (Exception e) {
										// if error - set gaussfit values to 0
										newResults[17][l] = 0;
										newResults[18][l] = 0;
										newResults[19][l] = 0;
										newResults[20][l] = 0;
										newResults[21][l] = 0;
										newResults[22][l] = 0;

										nFitFails++;
									}
								} else {
									// if not enough points found (as is the case for very small rois) - set
									// gaussfit values to 0
									newResults[17][l] = 0;
									newResults[18][l] = 0;
									newResults[19][l] = 0;
									newResults[20][l] = 0;
									newResults[21][l] = 0;
									newResults[22][l] = 0;
								}

							} else {

								// too close to another particle: keep only position information
								newResults[7][l] = -1;
								newResults[8][l] = 0;
								newResults[9][l] = 0;
								newResults[10][l] = 0;
								newResults[11][l] = 0;
								newResults[12][l] = 0;
								newResults[13][l] = 0;
								newResults[14][l] = 0;
								newResults[15][l] = 0;
								newResults[16][l] = 0;
								newResults[17][l] = 0;
								newResults[18][l] = 0;
								newResults[19][l] = 0;
								newResults[20][l] = 0;
								newResults[21][l] = 0;
								newResults[22][l] = 0;

							}
						}

						// The warning is printed per plane, and only when at least one fit in that
						// plane failed.
						if (nFits > 0 && nFitFails > 0) {
							System.out.println("Warning: " + nFitFails + " out of " + nFits
									+ " Gaussian fit failed for frame.");
						}

						// concatenate new result frame matrix values with all
						// previous
						for (int l = 0; l < nData; l++) {
							// Each row grows by copying, so all rows stay aligned column by column
							// across planes; a row stays null while no plane has contributed.
							if (allResults[l] != null) {
								tmpResults[l] = new double[allResults[l].length + newResults[l].length];
								System.arraycopy(allResults[l], 0, tmpResults[l], 0, allResults[l].length);
								System.arraycopy(newResults[l], 0, tmpResults[l], allResults[l].length,
										newResults[l].length);
								allResults[l] = tmpResults[l];
							} else {
								allResults[l] = newResults[l];
							}
						}
					}

					// show in progressbar current slice
					FNTDprogress.updateProgress(progressCurrent / progressTotal);
					progressCurrent++;
				}
			}
		}
		FNTDprogress.updateProgress(1.0f);
		System.out.println("");

		// Rows are null when no plane contributed a column.
		return (allResults);

	}

	// link particles to tracks
	public static FNTDtracks linkParticles(FNTDtracks ft, int linkrange, int displacement, double radius,
			double WeightDistance, double WeightIntensity, double WeightVelocity, double WeightAngle, double max_angle,
			int angle_history, boolean relink, double relink_cost, double relink_distance) throws FNTDexception {

		// Links the shared particle grid in place, so ft sees the same links and numbers.
		FNTDtracks ftNew = FNTDtracks.duplicate(ft);
		ftNew.linkParticles(linkrange, displacement, radius, WeightDistance, WeightIntensity, WeightVelocity,
				WeightAngle, max_angle, angle_history, relink, relink_cost, relink_distance);

		return ftNew;
	}

	/**
	 * Always returns true.
	 */
	public boolean linkParticles(int linkrange, int displacement, double radius, double WeightDistance,
			double WeightIntensity, double WeightVelocity, double WeightAngle, double max_angle, int angle_history,
			boolean relink, double relink_cost, double relink_distance) {
		// if using headless core, present to screen message
		if (IJ.getInstance() == null)
			System.out.println("LINKING PARTICLES");

		// if single slice do constant increment of trackNo
		if (isSingleSlice()) {
			// With one slice there is nothing to link across, so every spot in every channel and
			// frame gets its own track number from 1 upward; three spots in frame 1 and two in
			// frame 2 become tracks 1 to 5.
			System.out.println("\n Single slice data found - interpreting all trackspots as tracks.\n");

			int nChannels = getNChannels();
			int nFrames = getNFrames();
			int nSlices = getNSlices();

			int trackNo = 1;
			for (int i = 0; i < nChannels; i++) {
				for (int j = 0; j < nFrames; j++) {
					for(int k = 0; k < nSlices; k++) {
						for (FNTDParticle p : fntdParticles[i][j][k]) {
							p.trackNo = trackNo++;
						}
					}
				}
			}

		} else {

			// prepare options
			FNTDlinkerOptions lo = new FNTDlinkerOptions();
			// Doubles are narrowed to float for the linker options; l_d, l_i, l_v and l_a carry
			// the distance, intensity, velocity and angle weights.
			lo.linkrange = linkrange;
			lo.radius = (float) radius;
			lo.displacement = displacement;
			lo.relink_cost_factor = (float) relink_cost;
			lo.relink_distance = (float) relink_distance;
			lo.l_d = (float) WeightDistance;
			lo.l_i = (float) WeightIntensity;
			lo.l_v = (float) WeightVelocity;
			lo.l_a = (float) WeightAngle;
			lo.max_angle = (float) max_angle;
			lo.angle_history = angle_history;

			// run tracking for all Channels and Frames
			for (Vector<FNTDParticle>[][] f : fntdParticles) {
				for (Vector<FNTDParticle>[] n : f) {
					// Each channel and frame is linked over its slice vectors with a fresh linker,
					// so links never join different frames or channels.
					new FNTDParticleLinker().linkParticles(n, lo);
				}
			}

			// update trackNo and particleNo
			updateTracks();

			// if using headless core, present to screen message
			if (IJ.getInstance() == null) {
				System.out.println("\n - Total tracks found: " + getNTracks() + "\n");
			}

			// relink tracks
			if (relink) {

				System.out.println("RELINKING TRACKS");
				IJ.showStatus("Relinking Tracks");

				int nChannels = getNChannels();
				int nFrames = getNFrames();
				// Track count before relinking; after the second updateTracks, the difference
				// gives the number of tracks combined.
				int old_length = getNTracks();
				double prog = 0;
				for (int i = 0; i < nChannels; i++) {
					for (int j = 0; j < nFrames; j++) {
						FNTDprogress.updateProgress(prog / (nChannels * nFrames));
						prog++;
						// Trajectories are rebuilt from the current trackNo values, which is why
						// updateTracks must run before this loop.
						FNTDParticleLinker.reLinkTrajectories(toTrajectories(i, j), fntdParticles[i][j], lo);
					}
				}

				FNTDprogress.updateProgress(1.0f);

				// update trackNo and particleNo
				updateTracks();
				
				System.out.println("\n - Tracks combined: " + (old_length - getNTracks()) + "\n");

				// show memory resources
				long heapSize = Runtime.getRuntime().totalMemory();
				String PID = ManagementFactory.getRuntimeMXBean().getName();
				long heapMaxSize = Runtime.getRuntime().maxMemory();
				long heapFreeSize = Runtime.getRuntime().freeMemory();
				System.out.println("PID: " + PID + " | Mem: " + heapSize / (1024 * 1024) + " MB total heap, "
						+ heapMaxSize / (1024 * 1024) + " MB max heap, " + heapFreeSize / (1024 * 1024)
						+ " MB free heap");
				System.out.println();
			}
		}
		return (true);
	}

	public static FNTDtracks expandTrackLength(ImagePlus imp, FNTDtracks ft, double radius) throws FNTDexception {

		// Changes the shared grid through duplicate, so ft sees the added particles as well.
		FNTDtracks ftNew = FNTDtracks.duplicate(ft);
		ftNew.expandTrackLength(imp, radius);
		return ftNew;
	}

	/**
	 * For each channel and frame, FNTDParticleLinker.expandTrackLength receives the trajectories,
	 * the slice vectors and the radius cast to int; the particle counts before and after give the
	 * number printed.
	 */
	private void expandTrackLength(ImagePlus imp, double radius) {

		int nChannels = getNChannels();
		int nFrames = getNFrames();

		for (int i = 0; i < nChannels; i++) {
			for (int j = 0; j < nFrames; j++) {

				int length0 = 0, length1 = 0;

				for (Vector<FNTDParticle> f : fntdParticles[i][j])
					length0 += f.size();

				// toTrajectories reads trackNo, so the tracks must already be numbered.
				FNTDParticleLinker.expandTrackLength(imp, toTrajectories(i, j), fntdParticles[i][j], (int) radius);

				for (Vector<FNTDParticle> f : fntdParticles[i][j])
					length1 += f.size();

				System.out.println("Particles added: " + (length1 - length0));
			}
		}

	}

   // calculate cellHit statistics
    public static CellHitStatistics CalculateHitStatistics(FNTDtracks ft, ImagePlus cell_stack, double[][] tracks, double[] voxel_dim, double[] FNTD_surface, double[] FNTD_cell_surface, int channel, int frame, boolean Draw) throws FNTDexception {
    	// The result depends only on the arguments passed on, not on the particle grid.
    	FNTDtracks ftNew = FNTDtracks.duplicate(ft);
    	return(ftNew.CalculateHitStatistics(cell_stack, tracks, voxel_dim, FNTD_surface, FNTD_cell_surface, channel, frame, Draw));
    }
    
    /**
     * Builds the statistics object from the track array and the surface arrays, then evaluates
     * hits for one channel and frame, optionally drawing them.
     */
    private CellHitStatistics CalculateHitStatistics(ImagePlus cell_stack, double[][] tracks, double[] voxel_dim, double[] FNTD_surface, double[] FNTD_cell_surface, int channel, int frame, boolean Draw) throws FNTDexception {
	
	// if using headless core, present to screen message
		if (IJ.getInstance() == null)
	    System.out.println("CELL HIT STATISTICS");
	
	// first make CellHitStatistics from the given tracks
	CellHitStatistics CHS = new CellHitStatistics(cell_stack, tracks, voxel_dim, FNTD_surface, FNTD_cell_surface);
	
	// then calculate if is cell hit
	CHS.CalculateHitStatistics(channel, frame, Draw);
	
	return(CHS);
    }

	// trackNo and particleNo
	public void updateTracks() {

		// get sizes
		int nChannels = getNChannels();
		// Numbering happens in two passes, first clearing all numbers and then assigning them in
		// channel, frame, slice order.
		int nFrames = getNFrames();
		int nSlices = getNSlices();

		// reset all track/Particle Nos
		for (int i = 0; i < nChannels; i++) {
			// Clearing first means a predecessor that has not been visited yet reads trackNo 0
			// instead of a value left from an earlier numbering.
			for (int j = 0; j < nFrames; j++) {
				for(int k = 0; k < nSlices; k++) {
					for (FNTDParticle p : fntdParticles[i][j][k]) {
						p.trackNo = 0;
						p.particleNo = 0;
					}
				}
			}
		}

		// track and particle numbers
		TrackNo = 0;
		// particleNo runs from 1 over all spots of all channels, frames and slices in loop order,
		// so it is unique across the whole grid.
		int index = 1;
		for (int i = 0; i < nChannels; i++) {
			for (int j = 0; j < nFrames; j++) {
				for(int k = 0; k < nSlices; k++) {
					for (FNTDParticle p : fntdParticles[i][j][k]) {
						p.particleNo = index++;
						// A spot with a predecessor in the same channel and frame takes that
						// spot's trackNo as it stands now, so a number carries through only when
						// the predecessor's slice came earlier in this loop. A spot with only a
						// successor starts a new track, and a spot with neither stays at 0; a
						// chain over slices 1, 2 and 3 shares one number, while an isolated spot
						// gets 0.
						if (p.prev_index > -1 && p.prev_slice > -1) {
							p.trackNo = fntdParticles[i][j][p.prev_slice].elementAt(p.prev_index).trackNo;
						} else if (p.next_index > -1 && p.next_slice > -1) {
							TrackNo++;
							p.trackNo = TrackNo;
						} else {
							p.trackNo = 0;
						}
					}
				}
			}
		}
	}

	// reset tracks
	public void resetTracks() {

		// get sizes
		int nChannels = getNChannels();
		int nFrames = getNFrames();
		int nSlices = getNSlices();

		// reset all track/Particle Nos
		for (int i = 0; i < nChannels; i++) {
			for (int j = 0; j < nFrames; j++) {
				for(int k = 0; k < nSlices; k++) {
					for (FNTDParticle p : fntdParticles[i][j][k]) {
						// Restores each particle with toDefault; unlike updateTracks, this leaves
						// TrackNo unchanged.
						p.toDefault(); // restore to default
					}
				}
			}
		}
	}
	
	// * * * Extend the FNTDtracks class with methods * * *

	// Test if fntdParticles vector is initialized
	private boolean arrayInitilized() {
		return (fntdParticles != null);
	}

	// Test if specific member is initialized
	private boolean memberInitilized(int iSlice, int jFrame, int kChannel) {
		// Bounds are checked first, so the grid is never indexed out of range here.
		if (withinBounds(iSlice, jFrame, kChannel)) {
			return fntdParticles[kChannel][jFrame][iSlice] != null;
		} else {
			return false;
		}
	}

	private boolean withinBounds(int iSlice, int jFrame, int kChannel) {
		int nSlices = getNSlices();
		int nFrames = getNFrames();
		int nChannels = getNChannels();
		return ((iSlice >= 0 && iSlice < nSlices) && (jFrame >= 0 && jFrame < nFrames)
				&& (kChannel >= 0 && kChannel < nChannels));
	}

	// get methods
	public Vector<FNTDParticle> getTracks(int iSlice, int jFrame, int kChannel) {
		// Arguments run slice, frame, channel while the grid is indexed channel, frame, slice. The
		// returned vector is the grid's own, so changes to it change the grid.
		if (arrayInitilized() && memberInitilized(iSlice, jFrame, kChannel)
				&& withinBounds(iSlice, jFrame, kChannel)) {
			return (fntdParticles[kChannel][jFrame][iSlice]);
		} else {
			return null;
		}
	}

	/**
	 * Each column getter returns values in vector order, so the arrays from getX, getY, getTrackNo
	 * and the rest line up index by index for a plane; each returns null for an empty grid, a null
	 * cell or an index outside the grid.
	 */
	public int[] getTrackNo(int iSlice, int jFrame, int kChannel) {
		if (arrayInitilized() && memberInitilized(iSlice, jFrame, kChannel)
				&& withinBounds(iSlice, jFrame, kChannel)) {
			int[] res = new int[fntdParticles[kChannel][jFrame][iSlice].size()];
			for (int i = 0; i < fntdParticles[kChannel][jFrame][iSlice].size(); i++) {
				res[i] = fntdParticles[kChannel][jFrame][iSlice].elementAt(i).trackNo;
			}
			return (res);
		} else {
			return null;
		}
	}

	public int[] getParticleNo(int iSlice, int jFrame, int kChannel) {
		if (arrayInitilized() && memberInitilized(iSlice, jFrame, kChannel)
				&& withinBounds(iSlice, jFrame, kChannel)) {
			int[] res = new int[fntdParticles[kChannel][jFrame][iSlice].size()];
			for (int i = 0; i < fntdParticles[kChannel][jFrame][iSlice].size(); i++) {
				res[i] = fntdParticles[kChannel][jFrame][iSlice].elementAt(i).particleNo;
			}
			return (res);
		} else {
			return null;
		}
	}

	public double[] getX(int iSlice, int jFrame, int kChannel) {
		if (arrayInitilized() && memberInitilized(iSlice, jFrame, kChannel)
				&& withinBounds(iSlice, jFrame, kChannel)) {
			double[] res = new double[fntdParticles[kChannel][jFrame][iSlice].size()];
			for (int i = 0; i < fntdParticles[kChannel][jFrame][iSlice].size(); i++) {
				res[i] = fntdParticles[kChannel][jFrame][iSlice].elementAt(i).iX;
			}
			return (res);
		} else {
			return null;
		}
	}

	public double[] getY(int iSlice, int jFrame, int kChannel) {
		if (arrayInitilized() && memberInitilized(iSlice, jFrame, kChannel)
				&& withinBounds(iSlice, jFrame, kChannel)) {
			double[] res = new double[fntdParticles[kChannel][jFrame][iSlice].size()];
			for (int i = 0; i < fntdParticles[kChannel][jFrame][iSlice].size(); i++) {
				res[i] = fntdParticles[kChannel][jFrame][iSlice].elementAt(i).iY;
			}
			return (res);
		} else {
			return null;
		}
	}

	public double[] getLx(int iSlice, int jFrame, int kChannel) {
		if (arrayInitilized() && memberInitilized(iSlice, jFrame, kChannel)
				&& withinBounds(iSlice, jFrame, kChannel)) {
			double[] res = new double[fntdParticles[kChannel][jFrame][iSlice].size()];
			for (int i = 0; i < fntdParticles[kChannel][jFrame][iSlice].size(); i++) {
				res[i] = fntdParticles[kChannel][jFrame][iSlice].elementAt(i).lx;
			}
			return (res);
		} else {
			return null;
		}
	}

	public double[] getLy(int iSlice, int jFrame, int kChannel) {
		if (arrayInitilized() && memberInitilized(iSlice, jFrame, kChannel)
				&& withinBounds(iSlice, jFrame, kChannel)) {
			double[] res = new double[fntdParticles[kChannel][jFrame][iSlice].size()];
			for (int i = 0; i < fntdParticles[kChannel][jFrame][iSlice].size(); i++) {
				res[i] = fntdParticles[kChannel][jFrame][iSlice].elementAt(i).ly;
			}
			return (res);
		} else {
			return null;
		}
	}

	public double[] getM0(int iSlice, int jFrame, int kChannel) {
		if (arrayInitilized() && memberInitilized(iSlice, jFrame, kChannel)
				&& withinBounds(iSlice, jFrame, kChannel)) {
			double[] res = new double[fntdParticles[kChannel][jFrame][iSlice].size()];
			for (int i = 0; i < fntdParticles[kChannel][jFrame][iSlice].size(); i++) {
				res[i] = fntdParticles[kChannel][jFrame][iSlice].elementAt(i).m0;
			}
			return (res);
		} else {
			return null;
		}
	}

	public double[] getM1(int iSlice, int jFrame, int kChannel) {
		if (arrayInitilized() && memberInitilized(iSlice, jFrame, kChannel)
				&& withinBounds(iSlice, jFrame, kChannel)) {
			double[] res = new double[fntdParticles[kChannel][jFrame][iSlice].size()];
			for (int i = 0; i < fntdParticles[kChannel][jFrame][iSlice].size(); i++) {
				res[i] = fntdParticles[kChannel][jFrame][iSlice].elementAt(i).m1;
			}
			return (res);
		} else {
			return null;
		}
	}

	public double[] getM2(int iSlice, int jFrame, int kChannel) {
		if (arrayInitilized() && memberInitilized(iSlice, jFrame, kChannel)
				&& withinBounds(iSlice, jFrame, kChannel)) {
			double[] res = new double[fntdParticles[kChannel][jFrame][iSlice].size()];
			for (int i = 0; i < fntdParticles[kChannel][jFrame][iSlice].size(); i++) {
				res[i] = fntdParticles[kChannel][jFrame][iSlice].elementAt(i).m2;
			}
			return (res);
		} else {
			return null;
		}
	}

	public double[] getM3(int iSlice, int jFrame, int kChannel) {
		if (arrayInitilized() && memberInitilized(iSlice, jFrame, kChannel)
				&& withinBounds(iSlice, jFrame, kChannel)) {
			double[] res = new double[fntdParticles[kChannel][jFrame][iSlice].size()];
			for (int i = 0; i < fntdParticles[kChannel][jFrame][iSlice].size(); i++) {
				res[i] = fntdParticles[kChannel][jFrame][iSlice].elementAt(i).m3;
			}
			return (res);
		} else {
			return null;
		}
	}

	public double[] getM4(int iSlice, int jFrame, int kChannel) {
		if (arrayInitilized() && memberInitilized(iSlice, jFrame, kChannel)
				&& withinBounds(iSlice, jFrame, kChannel)) {
			double[] res = new double[fntdParticles[kChannel][jFrame][iSlice].size()];
			for (int i = 0; i < fntdParticles[kChannel][jFrame][iSlice].size(); i++) {
				res[i] = fntdParticles[kChannel][jFrame][iSlice].elementAt(i).m4;
			}
			return (res);
		} else {
			return null;
		}
	}

	public double[] getScore(int iSlice, int jFrame, int kChannel) {
		if (arrayInitilized() && memberInitilized(iSlice, jFrame, kChannel)
				&& withinBounds(iSlice, jFrame, kChannel)) {
			double[] res = new double[fntdParticles[kChannel][jFrame][iSlice].size()];
			for (int i = 0; i < fntdParticles[kChannel][jFrame][iSlice].size(); i++) {
				res[i] = fntdParticles[kChannel][jFrame][iSlice].elementAt(i).nonParticleDiscriminationScore;
			}
			return (res);
		} else {
			return null;
		}
	}

	// return total track number
	public int getNTracks() {
		return (TrackNo);
	}

	// return dimensions
	public int getNSlices() {
		// Slice and frame counts come from the first channel and frame, so a grid with zero
		// channels or frames cannot be sized here.
		if (arrayInitilized()) {
			return (fntdParticles[0][0].length);
		} else {
			return 0;
		}
	}

	public int getNFrames() {
		if (arrayInitilized()) {
			return (fntdParticles[0].length);
		} else {
			return 0;
		}
	}

	public int getNChannels() {
		if (arrayInitilized()) {
			return (fntdParticles.length);
		} else {
			return 0;
		}
	}

	// return number of particles
	public int getNumberOfParticles(int iSlice, int jFrame, int kChannel) {
		if (arrayInitilized() && memberInitilized(iSlice, jFrame, kChannel)
				&& withinBounds(iSlice, jFrame, kChannel)) {
			return fntdParticles[kChannel][jFrame][iSlice].size();
		} else {
			return 0;
		}
	}

	public int getTotalNumberOfParticles() {

		if (arrayInitilized()) {
			int totalNumberOfParticles = 0;
			// The loops run slice, frame, channel but index the grid as [k][j][i], and every cell
			// must hold a vector.
			for (int i = 0; i < getNSlices(); i++) {
				for (int j = 0; j < getNFrames(); j++) {
					for (int k = 0; k < getNChannels(); k++) {
						totalNumberOfParticles += fntdParticles[k][j][i].size();
					}
				}
			}
			return (totalNumberOfParticles);
		} else {
			return 0;
		}
	}

	// see if only single layer
	public boolean isSingleSlice() {
		return (getNSlices() == 1);
	}

	// belowCriticalDistance - inefficient use below
	// this method gives an array per T/C of bool whether each particle is
	// <criticalDistance
	// to any other
	public boolean[][][][] belowCriticalDistance(double criticalDistance) {

		// vars
		boolean belowCriticalDistance[][][][] = new boolean[getNChannels()][getNFrames()][getNSlices()][];

		for (int i = 0; i < getNChannels(); i++) {
			for (int j = 0; j < getNFrames(); j++) {
				for (int k = 0; k < getNSlices(); k++) {

					// Cells with no spots stay null, so callers read entries only for planes that
					// have spots.
					int n = getNumberOfParticles(k, j, i);
					if (n > 0) {

						belowCriticalDistance[i][j][k] = new boolean[n];
						Arrays.fill(belowCriticalDistance[i][j][k], false);

						double[] x = getX(k, j, i);
						double[] y = getY(k, j, i);

						// loop to find all particles below critical distance
						// from any particle

						for (int l = 0; l < x.length - 1; l++) {
							for (int m = l + 1; m < x.length; m++) {
								// Each pair is checked once, and both spots are flagged. The test
								// is inclusive, so spots at (0, 0) and (3, 4) with
								// criticalDistance 5 are both marked.
								if (Math.sqrt((x[l] - x[m]) * (x[l] - x[m]) + (y[l] - y[m]) * (y[l] - y[m])) <= criticalDistance) {
									belowCriticalDistance[i][j][k][l] = true;
									belowCriticalDistance[i][j][k][m] = true;
								}
							}
						}
					} else {
						belowCriticalDistance[i][j][k] = null;
					}
				}
			}
		}

		return (belowCriticalDistance);
	}

	// return as array in following order: slice, frame, channel, trackNo,
	// particleNo, x, y, lx, ly, m0, m1, m2, m3, m4, nonParticleDiscriminationScore
	public static double[][] toArray(FNTDtracks ft) {
		return ft.toArray();
	}

	public double[][] toArray() {

		// get dimensions
		int nSlices = getNSlices();
		int nFrames = getNFrames();
		int nChannels = getNChannels();

		// list includes all trackspots, also those too close to other spots
		double[][] array = new double[15][getTotalNumberOfParticles()];

		// go through all slices
		int index = 0;
		for (int i = 0; i < nChannels; i++) {
			for (int j = 0; j < nFrames; j++) {
				for (int k = 0; k < nSlices; k++) {
					for (FNTDParticle p : fntdParticles[i][j][k]) {

						// add all information of particle to array
						array[0][index] = k + 1.;
						array[1][index] = j + 1.;
						array[2][index] = i + 1.;
						array[3][index] = p.trackNo;
						array[4][index] = p.particleNo;
						array[5][index] = p.iX;
						array[6][index] = p.iY;
						array[7][index] = p.lx;
						array[8][index] = p.ly;
						array[9][index] = p.m0;
						array[10][index] = p.m1;
						array[11][index] = p.m2;
						array[12][index] = p.m3;
						array[13][index] = p.m4;
						array[14][index] = p.nonParticleDiscriminationScore;

						index++;

					}
				}
			}
		}
		return (array);
	}

	// return ROIs for a certain radius
	private Vector[][][] toROIs(double radius) {

		if (!arrayInitilized()) {
			return null;
		}

		// get dimensions
		int nSlices = getNSlices();
		int nFrames = getNFrames();
		int nChannels = getNChannels();

		Vector rois[][][] = new Vector[nChannels][nFrames][nSlices];

		// go through all slices
		for (int i = 0; i < nChannels; i++) {
			for (int j = 0; j < nFrames; j++) {
				for (int k = 0; k < nSlices; k++) {

					rois[i][j][k] = new Vector();
					double x[] = getX(k, j, i);
					double y[] = getY(k, j, i);

					// Planes with null cells keep an empty ROI vector.
					if (x != null) {
						for (int l = 0; l < x.length; l++) {
							// A spot with x or y exactly 0 gets an empty oval, which keeps each
							// ROI index equal to its particle index. Otherwise the oval is 2 *
							// radius wide around the spot, so radius 3 at (10, 20) gives a 6 by 6
							// box from (7, 17).
							if (x[l] != 0 && y[l] != 0) {
								rois[i][j][k].add(new OvalRoi(x[l] - radius, y[l] - radius, radius * 2., radius * 2.));
							} else {
								rois[i][j][k].add(new OvalRoi(0, 0, 0, 0));
							}
						}
					}

				}
			}
		}

		return (rois);
	}

	// return as trajectories
	public Vector<Trajectory> toTrajectories(int kChannel, int jFrame) {

		// trackNos runs parallel to trajectories, so indexOf on it finds the trajectory for a
		// track number. Trajectories appear in order of first sighting while slices are scanned
		// upward, and spots with trackNo 0 are left out.
		Vector<Trajectory> trajectories = new Vector<Trajectory>();
		Vector<Integer> trackNos = new Vector<Integer>();

		for (int i = 0; i < getNSlices(); i++) {
			for (FNTDParticle p : fntdParticles[kChannel][jFrame][i]) {
				if (p.trackNo > 0) {
					if (!trackNos.contains(p.trackNo)) {
						trackNos.add(p.trackNo);
						trajectories.add(new Trajectory(p.trackNo));
					}
					trajectories.elementAt(trackNos.indexOf(p.trackNo)).addParticle(p);
				}
			}
		}

		return (trajectories);
	}

	// return mask
	public static ImagePlus toMask(ImagePlus imp, FNTDtracks ft, double radius, double criticalDistance) {

		// The static form returns a Duplicator copy of the mask image built below.
		return new Duplicator().run(ft.toMask(imp, radius, criticalDistance));

	}

	private ImagePlus toMask(ImagePlus imp, double radius, double criticalDistance) {

		// get rois and belowCriticalDistance
		Vector rois[][][] = toROIs(radius);
		boolean belowCriticalDistance[][][][] = belowCriticalDistance(criticalDistance);

		// get mask file
		ImagePlus resImp = NewImage.createByteImage("Mask", imp.getWidth(), imp.getHeight(), imp.getImageStackSize(),
				NewImage.FILL_BLACK);
		// The mask is an 8-bit black image with the input's stack size and channel, slice and
		// frame layout, and spot discs are painted 255 on it.
		resImp.setDimensions(imp.getNChannels(), imp.getNSlices(), imp.getNFrames());

		for (int i = 0; i < rois.length; i++) {
			for (int j = 0; j < rois[0].length; j++) {
				for (int k = 0; k < rois[0][0].length; k++) {
					if (rois[i][j][k].size() != 0) {
						// setZ, setT and setC select the plane, so getProcessor returns that
						// plane's pixels.
						resImp.setZ(k + 1);
						resImp.setT(j + 1);
						resImp.setC(i + 1);
						ImageProcessor ip = resImp.getProcessor();
						ip.setValue(255);
						for (int l = 0; l < rois[i][j][k].size(); l++) {
							// Spots flagged as too close to another spot are left black.
							if (!belowCriticalDistance[i][j][k][l]) {
								Roi curRoi = ((Roi) rois[i][j][k].get(l));
								// The oval is rebuilt from the ROI's integer bounds before it is
								// filled.
								OvalRoi or = new OvalRoi(curRoi.getBounds().x, curRoi.getBounds().y,
										curRoi.getBounds().width, curRoi.getBounds().height);
								ip.setRoi(or);
								ip.fill(or);
							}
						}
						resImp.setProcessor(ip);
					}

					System.out.println("Did slice " + Integer.toString(k + 1) + ", frame " + Integer.toString(j + 1)
							+ ", channel " + Integer.toString(i + 1) + ".");
				}
			}
		}

		return (resImp);

	}

	/**
	 * Groups the spots of one track and keeps the means of m0, m2, lx and ly together with the
	 * slice span.
	 */
	public static class Trajectory {

		/**
		 * Start at opposite extremes so that the first added particle sets both bounds.
		 */
		public int start_slice = Integer.MAX_VALUE;
		public int stop_slice = -1;

		public Vector<FNTDParticle> existing_particles;

		public double lx, ly, m0, m2;
		int length;

		int serial_number;

		/**
		 * Uses the given vector itself, which must not be empty. length is the slice difference
		 * between the last and first particles, so slices 3 to 7 give 4, and start_slice and
		 * stop_slice are not set here. m0 and m2 are averaged over all particles, while lx and ly
		 * are summed over all and divided by size - 1; a single particle keeps plain values.
		 */
		public Trajectory(Vector<FNTDParticle> particles) {
			lx = 0.;
			ly = 0.;
			m0 = 0.;
			m2 = 0.;
			length = 0;

			existing_particles = particles;
			length = existing_particles.lastElement().slice - existing_particles.firstElement().slice;

			for (FNTDParticle p : particles) {
				m0 += p.m0;
				m2 += p.m2;
				lx += p.lx;
				ly += p.ly;
			}

			if (particles.size() > 1) {
				m0 /= particles.size();
				m2 /= particles.size();
				lx /= (particles.size() - 1);
				ly /= (particles.size() - 1);
			}
		}

		/**
		 * Starts empty for toTrajectories, which fills it through addParticle.
		 */
		public Trajectory(int serial_number) {
			lx = 0.;
			ly = 0.;
			m0 = 0.;
			m2 = 0.;
			length = 0;

			existing_particles = new Vector<FNTDParticle>();
			length = 0;
			this.serial_number = serial_number;
		}

		public void addParticle(FNTDParticle p) {

			existing_particles.add(p);

			// m0 and m2 are running means: a mean of 2 over one particle plus a new m0 of 4 gives
			// (2 * 1 + 4) / 2 = 3.
			m0 = (m0 * (existing_particles.size() - 1) + p.m0) / (existing_particles.size());
			m2 = (m2 * (existing_particles.size() - 1) + p.m2) / (existing_particles.size());

			// With one particle, lx and ly are 0; from the second particle on they average over
			// size - 1, so after two particles they equal the second particle's lx and ly.
			if (existing_particles.size() == 1) {
				lx = 0.;
				ly = 0.;
			} else {
				// mean of the n-1 link vectors, as in the constructor from a particle vector
				lx = (lx * (existing_particles.size() - 2) + p.lx) / (existing_particles.size() - 1);
				ly = (ly * (existing_particles.size() - 2) + p.ly) / (existing_particles.size() - 1);
			}

			if (p.slice > stop_slice)
				stop_slice = p.slice;

			if (p.slice < start_slice)
				start_slice = p.slice;

			// Counts slices inclusively, so particles at slices 3 and 7 give a length of 5.
			length = stop_slice - start_slice + 1;

		}

	}

	// save
	public static void save(FNTDtracks ft, String filename) throws FileNotFoundException, IOException {
		ft.save(filename);
	}

	/**
	 * Writes the numbers of channels, frames and slices, then, for each cell with slice outermost
	 * and channel innermost, its particle count followed by the serialized particles. load reads
	 * in the same order, so both loops must change together. For example, 1 channel, 1 frame and 2
	 * slices holding 3 and 0 spots write 1, 1, 2, then 3 and three objects, then 0.
	 */
	public void save(String filename) throws FileNotFoundException, IOException {
		FileOutputStream fout = new FileOutputStream(filename);
		ObjectOutputStream oos = new ObjectOutputStream(fout);

		// get boundaries (assumes square ft[][][])
		int nK = fntdParticles[0][0].length;
		int nJ = fntdParticles[0].length;
		int nI = fntdParticles.length;

		oos.writeInt(nI);
		oos.writeInt(nJ);
		oos.writeInt(nK);

		for (int k = 0; k < nK; k++) {
			for (int j = 0; j < nJ; j++) {
				for (int i = 0; i < nI; i++) {

					int nL = fntdParticles[i][j][k].size();
					oos.writeInt(nL);

					for (int l = 0; l < nL; l++) {
						oos.writeObject(fntdParticles[i][j][k].get(l));
					}
				}
			}
		}

		// Closing the object stream also closes fout.
		oos.close();
	}

	// load
	public Vector<FNTDParticle>[][][] load(String filename) throws FileNotFoundException, IOException, ClassNotFoundException {
		FileInputStream fin = new FileInputStream(filename);
		// resolveClass is overridden so that only classes accepted by isTrackFileClass are
		// resolved; any other class name in the stream ends reading with InvalidClassException.
		ObjectInputStream ois = new ObjectInputStream(fin) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!isTrackFileClass(desc.getName())) {
					throw new java.io.InvalidClassException(desc.getName(), "Unexpected class in track file");
				}
				return super.resolveClass(desc);
			}
		};

		// assume square ft [X][Y]
		int nI, nJ, nK;
		nI = ois.readInt();
		nJ = ois.readInt();
		nK = ois.readInt();

		Vector<FNTDParticle> ft[][][] = new Vector[nI][nJ][nK];

		// read tracks
		for (int k = 0; k < nK; k++) {
			for (int j = 0; j < nJ; j++) {
				for (int i = 0; i < nI; i++) {
					int nL = ois.readInt();
					ft[i][j][k] = new Vector<FNTDParticle>();
					for (int l = 0; l < nL; l++) {
						ft[i][j][k].add((FNTDParticle) ois.readObject());
						// Each particle's index is set from the cell and position where it is
						// placed.
						ft[i][j][k].lastElement().setIndex(i, j, k, ft[i][j][k].size() - 1);
					}
				}
			}
		}

		ois.close();
		fin.close();

		return (ft);
	}

	// classes that may occur in a stored track file
	private static boolean isTrackFileClass(String name) {
		// Array prefixes are stripped first, and a remaining single letter is a primitive type
		// code, which passes. Object names inside arrays lose their L and ;, and then the package
		// must be exactly java.lang or java.util, or the name must start with fntd. or mosaic. So
		// [[D and [Ljava.util.Vector; pass, while classes in java.util.concurrent fail because
		// their package is not exactly java.util.
		String n = name;
		while (n.startsWith("["))
			n = n.substring(1);
		if (n.length() == 1)
			return true;
		if (n.startsWith("L") && n.endsWith(";"))
			n = n.substring(1, n.length() - 1);
		int dot = n.lastIndexOf('.');
		String pkg = dot < 0 ? "" : n.substring(0, dot);
		return pkg.equals("java.lang") || pkg.equals("java.util") || n.startsWith("fntd.") || n.startsWith("mosaic.");
	}

	public static FNTDtracks combineFrames(int nX, int nY, Object[] fts) {
		// Casts each element, so an element that is not an FNTDtracks throws ClassCastException.
		FNTDtracks[] ftsConv = new FNTDtracks[fts.length];
		for (int i = 0; i < fts.length; i++) {
			ftsConv[i] = (FNTDtracks) fts[i];
		}
		return (combineFrames(nX, nY, ftsConv));
	}

	public static FNTDtracks combineFrames(int nX, int nY, FNTDtracks[] fts) {

		// check that input dimensions match exactly
		int nZ_org = fts.length;
		// Rejects inputs whose count is not a multiple of nX * nY; with nX 2 and nY 3, 6 or 12
		// objects pass but 8 do not.
		if (nZ_org % (nX * nY) != 0) {
			System.out.println("Combine frames: dimensions do not match!");
			return (null);
		}

		// check that fts contains only 1 time layer and only 1 color layer (if
		// present)
		for (FNTDtracks ft : fts) {
			// Each input must have exactly one frame and one channel, since only its [0][0] slice
			// array is taken.
			if (ft.getNFrames() > 1) {
				System.out.println("Combine frames: multi-frame input given, aborting!");
				return (null);
			}
			if (ft.getNChannels() > 1) {
				System.out.println("Combine frames: multi-channel input not supported, aborting!");
				return (null);
			}
		}

		// make resft, and combine stacks by having combined zStack in frame
		FNTDtracks resft = new FNTDtracks();
		// The result has one channel and one frame per input, and each frame's slice array is
		// shared with its input, so the combined object and the inputs see the same particles.
		resft.fntdParticles = new Vector[1][nZ_org][];

		for (int i = 0; i < nZ_org; i++)
			resft.fntdParticles[0][i] = fts[i].fntdParticles[0][0];

		return (resft);
	}

}
