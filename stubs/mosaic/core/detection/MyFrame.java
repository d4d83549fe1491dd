// Stand-in for MOSAIC's mosaic.core.detection.MyFrame, which no registry serves: only the
// members that the fntd code uses.
package mosaic.core.detection;

import ij.ImageStack;

import java.util.Vector;

/**
 * One frame of the detection: its image stack, its number and the particles found in it.
 */
public class MyFrame {
    public int frame_number;

    private final ImageStack originalImageStack;
    private Vector<Particle> particles = new Vector<Particle>();

    public MyFrame(ImageStack ips, int frame_num, int linkrange) {
        this.originalImageStack = ips;
        this.frame_number = frame_num;
    }

    public ImageStack getOriginalImageStack() {
        return originalImageStack;
    }

    public Vector<Particle> getParticles() {
        return particles;
    }

    public void setParticles(Vector<Particle> particles) {
        this.particles = particles;
    }
}
