// Stand-in for MOSAIC's mosaic.core.detection.Particle, which no registry serves: only the
// members that the fntd code uses.
package mosaic.core.detection;

/**
 * A feature point: position (iX column, iY row, iZ), link vector, intensity moments and the
 * non-particle discrimination score.
 */
public class Particle {
    public float iX, iY, iZ;
    public float lx, ly, lz;
    public float lxa, lya, lza;
    public float m0, m1, m2, m3, m4;
    public float nonParticleDiscriminationScore;
    public float distance;
    public boolean special;

    private int frame;

    public Particle() {
    }

    public Particle(float x, float y, float z, int frame, int linkrange) {
        this.iX = x;
        this.iY = y;
        this.iZ = z;
        this.frame = frame;
    }

    public int getFrame() {
        return frame;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }
}
