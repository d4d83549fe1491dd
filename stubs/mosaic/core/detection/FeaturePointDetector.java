// Stand-in for MOSAIC's mosaic.core.detection.FeaturePointDetector, which no registry serves:
// only the members that the fntd code uses, written from their callers. It follows the feature
// point detection of Sbalzarini & Koumoutsakos (2005): normalise, restore, find local maxima,
// refine them to intensity centroids and score them for non-particle discrimination.
package mosaic.core.detection;

import ij.ImageStack;
import ij.plugin.filter.GaussianBlur;
import ij.process.FloatProcessor;

import java.util.Arrays;
import java.util.Vector;

/**
 * Finds bright spots of a given radius in one image plane.
 */
public class FeaturePointDetector {
    private static final int MAX_REFINE_STEPS = 20;

    private final float globalMax;
    private final float globalMin;
    private float cutoff;
    private float percentile;
    private int radius;
    private float threshold;
    private boolean absolute;

    public FeaturePointDetector(float globalMax, float globalMin) {
        this.globalMax = globalMax;
        this.globalMin = globalMin;
    }

    /**
     * @param cutoff    score below which a particle is dropped; 0 keeps all
     * @param percentile fraction of the brightest restored pixels taken as candidates (0.003 is
     *                  the top 0.3 %), used when absolute is false
     * @param radius    particle radius in pixels
     * @param threshold lowest restored value of a candidate, used when absolute is true
     */
    public void setDetectionParameters(float cutoff, float percentile, int radius, float threshold, boolean absolute) {
        this.cutoff = cutoff;
        this.percentile = percentile;
        this.radius = radius;
        this.threshold = threshold;
        this.absolute = absolute;
    }

    /**
     * Detects the particles in the first plane of the given stack.
     */
    public Vector<Particle> featurePointDetection(ImageStack ims) {
        // Only the first plane is searched in this stub, whereas MOSAIC's detector treats the
        // whole stack as one 3D volume.
        FloatProcessor restored = restore(ims.getProcessor(1).duplicate().convertToFloatProcessor());
        int width = restored.getWidth();
        int height = restored.getHeight();
        float[] pixels = (float[]) restored.getPixels();

        float minValue = absolute ? threshold : percentileValue(pixels);
        int[][] disc = discOffsets();

        Vector<Particle> particles = new Vector<Particle>();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float v = pixels[y * width + x];
                if (v > 0 && v >= minValue && isLocalMaximum(pixels, width, height, x, y, disc)) {
                    particles.add(refine(pixels, width, height, x, y, disc));
                }
            }
        }
        discriminate(particles);
        return particles;
    }

    /**
     * Scales to 0..1 with the global range, then subtracts the (2r+1)^2 boxcar mean from a
     * Gaussian smoothing with sigma 1; negative values become 0.
     */
    private FloatProcessor restore(FloatProcessor fp) {
        float[] pixels = (float[]) fp.getPixels();
        float range = globalMax - globalMin;
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = range > 0 ? (pixels[i] - globalMin) / range : 0f;
        }
        float[] box = boxcarMean(pixels, fp.getWidth(), fp.getHeight());
        new GaussianBlur().blurGaussian(fp, 1.0, 1.0, 0.01);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = Math.max(0f, pixels[i] - box[i]);
        }
        return fp;
    }

    /**
     * Mean over the square of side 2r+1 around each pixel, taken over the pixels inside the image.
     */
    private float[] boxcarMean(float[] pixels, int width, int height) {
        double[] integral = new double[(width + 1) * (height + 1)];
        for (int y = 0; y < height; y++) {
            double rowSum = 0;
            for (int x = 0; x < width; x++) {
                rowSum += pixels[y * width + x];
                integral[(y + 1) * (width + 1) + x + 1] = integral[y * (width + 1) + x + 1] + rowSum;
            }
        }
        float[] mean = new float[pixels.length];
        for (int y = 0; y < height; y++) {
            int y0 = Math.max(0, y - radius), y1 = Math.min(height, y + radius + 1);
            for (int x = 0; x < width; x++) {
                int x0 = Math.max(0, x - radius), x1 = Math.min(width, x + radius + 1);
                double sum = integral[y1 * (width + 1) + x1] - integral[y0 * (width + 1) + x1]
                        - integral[y1 * (width + 1) + x0] + integral[y0 * (width + 1) + x0];
                mean[y * width + x] = (float) (sum / ((x1 - x0) * (y1 - y0)));
            }
        }
        return mean;
    }

    /**
     * The lowest value among the top percentile fraction of the pixels (at least one pixel).
     */
    private float percentileValue(float[] pixels) {
        float[] sorted = pixels.clone();
        Arrays.sort(sorted);
        int top = Math.max(1, (int) Math.ceil(percentile * sorted.length));
        return sorted[sorted.length - Math.min(top, sorted.length)];
    }

    private int[][] discOffsets() {
        Vector<int[]> offsets = new Vector<int[]>();
        for (int dy = -radius; dy <= radius; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                if (dx * dx + dy * dy <= radius * radius) {
                    offsets.add(new int[] { dx, dy });
                }
            }
        }
        return offsets.toArray(new int[0][]);
    }

    /**
     * True when no pixel of the disc is brighter; of equal pixels only the first in scan order
     * counts, so a plateau gives one maximum.
     */
    private boolean isLocalMaximum(float[] pixels, int width, int height, int x, int y, int[][] disc) {
        float v = pixels[y * width + x];
        for (int[] d : disc) {
            int nx = x + d[0], ny = y + d[1];
            if (nx < 0 || ny < 0 || nx >= width || ny >= height) {
                continue;
            }
            float n = pixels[ny * width + nx];
            if (n > v || (n == v && ny * width + nx < y * width + x)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves the disc to the intensity-weighted centroid while the centroid lies more than half a
     * pixel off its centre, then sets the position, m0 and m2.
     */
    private Particle refine(float[] pixels, int width, int height, int x, int y, int[][] disc) {
        double m0 = 0, epsX = 0, epsY = 0;
        for (int step = 0; step < MAX_REFINE_STEPS; step++) {
            m0 = 0;
            double sumX = 0, sumY = 0;
            for (int[] d : disc) {
                int nx = x + d[0], ny = y + d[1];
                if (nx < 0 || ny < 0 || nx >= width || ny >= height) {
                    continue;
                }
                float v = pixels[ny * width + nx];
                m0 += v;
                sumX += d[0] * v;
                sumY += d[1] * v;
            }
            epsX = m0 > 0 ? sumX / m0 : 0;
            epsY = m0 > 0 ? sumY / m0 : 0;
            if (Math.abs(epsX) <= 0.5 && Math.abs(epsY) <= 0.5) {
                break;
            }
            int nx = Math.min(width - 1, Math.max(0, x + (int) Math.round(epsX)));
            int ny = Math.min(height - 1, Math.max(0, y + (int) Math.round(epsY)));
            if (nx == x && ny == y) {
                break;
            }
            x = nx;
            y = ny;
        }

        double m2 = 0;
        for (int[] d : disc) {
            int nx = x + d[0], ny = y + d[1];
            if (nx < 0 || ny < 0 || nx >= width || ny >= height) {
                continue;
            }
            m2 += (Math.pow(d[0] - epsX, 2) + Math.pow(d[1] - epsY, 2)) * pixels[ny * width + nx];
        }

        Particle p = new Particle((float) (x + epsX), (float) (y + epsY), 0f, 0, 0);
        p.m0 = (float) m0;
        p.m2 = (float) (m0 > 0 ? m2 / m0 : 0);
        return p;
    }

    /**
     * Scores each particle by the Gaussian kernel density of the other particles around its
     * (m0, m2), both in units of their spread over all particles; with a positive cutoff,
     * particles scoring below it are dropped.
     */
    private void discriminate(Vector<Particle> particles) {
        int n = particles.size();
        double scale0 = spread(particles, true);
        double scale2 = spread(particles, false);
        for (Particle p : particles) {
            double score = 0;
            for (Particle q : particles) {
                if (q != p) {
                    double d0 = (p.m0 - q.m0) / scale0;
                    double d2 = (p.m2 - q.m2) / scale2;
                    score += Math.exp(-(d0 * d0 + d2 * d2) / 2.0);
                }
            }
            p.nonParticleDiscriminationScore = n > 1 ? (float) (score / (2.0 * Math.PI * (n - 1))) : 0f;
        }
        if (cutoff > 0) {
            for (int i = n - 1; i >= 0; i--) {
                if (particles.get(i).nonParticleDiscriminationScore < cutoff) {
                    particles.remove(i);
                }
            }
        }
    }

    /**
     * Standard deviation of m0 (or m2) over the particles; 1 when they do not differ.
     */
    private double spread(Vector<Particle> particles, boolean zerothMoment) {
        double sum = 0, sumSq = 0;
        for (Particle p : particles) {
            double m = zerothMoment ? p.m0 : p.m2;
            sum += m;
            sumSq += m * m;
        }
        int n = particles.size();
        double variance = n > 0 ? sumSq / n - (sum / n) * (sum / n) : 0;
        return variance > 1e-12 ? Math.sqrt(variance) : 1.0;
    }
}
