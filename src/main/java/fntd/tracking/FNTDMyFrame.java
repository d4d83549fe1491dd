/*
 * Extends a MosaicSuite detection frame with a second list of FNTDParticle objects that is built
 * from, and written back to, the frame's own particle list. MosaicToFNTD and the copying
 * constructor wrap each base particle, and FNTDToMosaic replaces the base list with the FNTD
 * objects. The count field is set from the list size wherever a list is built, but
 * setFNTDParticles takes it as given.
 */
package fntd.tracking;

import ij.ImageStack;

import java.util.Vector;

import mosaic.core.detection.MyFrame;
import mosaic.core.detection.Particle;

@SuppressWarnings("serial")
public class FNTDMyFrame extends MyFrame {
    public Vector<FNTDParticle> FNTDparticles;
    public int FNTDparticles_number;

    /**
     * Leaves FNTDparticles null, with no image stack, frame 0 and link range 0.
     */
    public FNTDMyFrame() {
        super(null, 0, 0);
    }

    public FNTDMyFrame(MyFrame frame, int linkrange) {
        super(frame.getOriginalImageStack(), frame.frame_number, linkrange);
        FNTDparticles = new Vector<FNTDParticle>();
        for (Particle q: frame.getParticles()) {
            FNTDparticles.addElement(new FNTDParticle(q));
        }
        FNTDparticles_number = FNTDparticles.size();
    }

    /**
     * Stores the given vector itself and leaves the base particle list untouched.
     */
    public FNTDMyFrame(Vector<FNTDParticle> p, int frame) {
        super(null, frame, 0);
        this.frame_number = frame;
        this.FNTDparticles_number = p.size();
        this.FNTDparticles = p;
    }

    public FNTDMyFrame(ImageStack ips, int frame_num, int aLinkrange) {
        super(ips, frame_num, aLinkrange);
        FNTDparticles = new Vector<FNTDParticle>();
    }

    public Vector<FNTDParticle> getFNTDParticles() {
        return FNTDparticles;
    }

    public void setFNTDParticles(Vector<FNTDParticle> FNTDparticles, int particles_number) {
        this.FNTDparticles = FNTDparticles; this.FNTDparticles_number = particles_number;
    }

    public void MosaicToFNTD() {
        Vector<Particle> particles = this.getParticles();
        FNTDparticles = new Vector<FNTDParticle>();
        for (Particle q : particles) {
            FNTDparticles.addElement(new FNTDParticle(q));
        }
        FNTDparticles_number = FNTDparticles.size();
    }

    public void FNTDToMosaic() {
        Vector<Particle> particles = new Vector<Particle>();
        for (FNTDParticle q : FNTDparticles) {
            // The base list holds the same objects.
            particles.addElement(q);
        }
        this.setParticles(particles);
    }

    /**
     * Keeps a particle only if no later particle matches it, so the last one of each matching
     * group survives, then syncs the base list. Example: A, B, A2 with A matching A2 leaves B, A2.
     * Every pair is compared once, so the cost grows with the square of the count.
     */
    public void removeDoubleFNTDParticles() {
        Vector<FNTDParticle> p = new Vector<FNTDParticle>();
        for (int i = 0; i < FNTDparticles.size(); i++) {
            boolean f = false;
            for (int j = i + 1; j < FNTDparticles.size(); j++) {
                if (FNTDparticles.get(i).match(FNTDparticles.get(j))) {
                    f = true;
                }
            }
            if (f == false) {
                p.add(FNTDparticles.get(i));
            }
        }
        this.FNTDparticles = p;
        this.FNTDparticles_number = p.size();
        this.FNTDToMosaic();
    }
}
