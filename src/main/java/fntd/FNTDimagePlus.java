/*
 * An ImagePlus that keeps its own tracks and one overlay per channel, frame and slice, so the
 * overlay can follow the position in a hyperstack. The tracks constructor fills each overlay with
 * spot markers and adds trajectory lines to every slice of a channel and frame. show() attaches
 * the custom key, mouse, wheel and scrollbar listeners, then shows the overlay for the current
 * position through setOverlay(). editTrackSpot changes the spots at the current position and
 * rebuilds only that overlay. The array is indexed [channel][frame][slice], while most methods
 * take (slice, frame, channel).
 */
package fntd;

import fntd.access.FNTDadjustmentListener;
import fntd.access.FNTDkeyListener;
import fntd.access.FNTDmouseListener;
import fntd.access.FNTDmouseWheelListener;
import fntd.tracking.FNTDParticle;
import fntd.tracking.FNTDtracks;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;
import ij.gui.Line;
import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.gui.ScrollbarWithLabel;
import ij.plugin.HyperStackConverter;

import java.awt.Color;
import java.awt.Component;
import java.util.Vector;

import mosaic.core.detection.Particle;

public class FNTDimagePlus extends ImagePlus {
    /**
     * Tracks used for all overlays; null means no spot markers are ever built.
     */
    FNTDtracks ft = null;
    /**
     * Pixel size of the spot markers, and the largest click distance at which editTrackSpot
     * removes a spot.
     */
    int trackOverlayRadius = 8;
    /**
     * Zero-based [channel][frame][slice]; its entries stay null when the image has no tracks.
     */
    public Overlay[][][] overlays;
    
    public FNTDimagePlus(ImagePlus orgImp, FNTDtracks orgFt) throws FNTDexception {
        super(orgImp.getTitle(), orgImp.getImageStack());
        
        // Regroups the stack as xyczt only when there are several channels or frames, so that
        // getNChannels, getNFrames and getNSlices match the source image.
        if (orgImp.getNChannels()>1 || orgImp.getNFrames()>1) {
            HyperStackConverter.toHyperStack(this, orgImp.getNChannels(), orgImp.getNSlices(), orgImp.getNFrames(), "xyczt", "grayscale");
        }
        
        if (orgFt != null) {
            // The overlays and edits work on the value returned by FNTDtracks.duplicate, not on
            // orgFt.
            this.ft = FNTDtracks.duplicate(orgFt);
        }
        
        // Allocated even without tracks so setOverlay and getOverlay can index it.
        overlays = new Overlay[this.getNChannels()][this.getNFrames()][this.getNSlices()];
        
        if (ft == null) {
            return;
        }
        
        for (int i=0; i<this.getNChannels(); i++) {
            for (int j=0; j<this.getNFrames(); j++) {
                for (int k=0; k< this.getNSlices(); k++) {
                    overlays[i][j][k] = new Overlay();
                    fillOverlayWithTrackSpots(k,j,i);
                }

                // Draw each trajectory as connected line segments on all slices of this channel/frame
                Vector<FNTDtracks.Trajectory> trajectories = ft.toTrajectories(i, j);            
                // A channel and frame with no trajectories keeps only its spot markers.
                if (overlays == null || trajectories.size()<=0) {
                    continue;
                }

                for (int m=0; m<trajectories.size(); m++) {
                    // Each colour component lies in [0.25, 1], keeping lines bright; a random draw
                    // of 0.5 gives 0.625.
                    Color trajColor = new Color((float) (0.25+0.75*Math.random()), (float) (0.25+0.75*Math.random()), (float) (0.25+0.75*Math.random()));

                    FNTDtracks.Trajectory t = trajectories.elementAt(m);
                    if (t.existing_particles != null) {
                        // Stops one short so each pair n, n+1 forms a segment: a trajectory of 4
                        // particles yields 3 lines.
                        for (int n=0; n<t.existing_particles.size()-1; n++) {
                            Particle p1 = t.existing_particles.elementAt(n);
                            Particle p2 = t.existing_particles.elementAt(n+1);

                            Roi curRoi = new Line(p1.iX, p1.iY, p2.iX, p2.iY);
                            curRoi.setStrokeWidth(2);
                            curRoi.setStrokeColor(trajColor);
                            // The same Line object goes into the overlay of every slice, so the
                            // trajectory shows whatever slice is displayed.
                            for (Overlay overlay : overlays[i][j]) {
                                if (overlay != null) {
                                    overlay.add(curRoi);
                                }
                            }
                        }
                    }
                }
            }
        }                
    }

    /**
     * Leaves ft and overlays null and does not reshape to a hyperstack. setOverlay() then does
     * nothing, and getOverlay returns empty overlays.
     */
    public FNTDimagePlus(ImagePlus orgImp) throws FNTDexception {
        super(orgImp.getTitle(), orgImp.getImageStack());        
    }
    
    public void setOverlay() {
        // ImageJ positions are 1-based; the overlay array is 0-based.
        int iSlice = this.getSlice()-1;
        int iFrame = this.getFrame()-1;
        int iChannel = this.getChannel()-1;
        
        // With no overlay for this position, whatever overlay is already shown stays.
        if(overlays != null && overlays[iChannel][iFrame][iSlice] != null) {
            this.setOverlay(overlays[iChannel][iFrame][iSlice]);
        }
    }

    @Override
    public void show() {
        // The window exists only after super.show().
        super.show();
        
        ImageWindow iw = this.getWindow();
        
        iw.removeKeyListener(null);
        FNTDkeyListener kl = new FNTDkeyListener();
        iw.addKeyListener(kl);
        
        // Each canvas gets the mouse listener and the shared key listener, and the window gets a
        // wheel listener. Each ScrollbarWithLabel, the position sliders of the window, gets an
        // adjustment listener holding this image.
        for (Component component : iw.getComponents()) {
            if (component instanceof ImageCanvas) {
                ImageCanvas ic = (ImageCanvas) component;
                
                ic.removeMouseListener(null);
                ic.removeMouseMotionListener(null);
                ic.removeMouseWheelListener(null);
                
                FNTDmouseListener ml = new FNTDmouseListener(ic);
                ic.addMouseListener(ml);
                // The canvas has the focus, so keys reach its listeners rather than the window's.
                ic.addKeyListener(kl);
                
                // On the window, after its own listener, so that the wheel still moves the position.
                FNTDmouseWheelListener mwl = new FNTDmouseWheelListener(this);
                iw.addMouseWheelListener(mwl);
            }

            if (component instanceof ScrollbarWithLabel) {
                ScrollbarWithLabel sl = (ScrollbarWithLabel) component;
                
                FNTDadjustmentListener al = new FNTDadjustmentListener(this);
                sl.addAdjustmentListener(al);
            }
        }
        
        // Shows the overlay for the position the window opens at.
        setOverlay();
    }
    
    /**
     * ImagePlus keeps a single overlay, so each pass replaces the last. The method returns with
     * the image at the last channel, frame and slice, showing that position's overlay.
     */
    public ImagePlus addOverlay() {
        for (int i=0; i<this.getNChannels(); i++) {
            for (int j=0; j<this.getNFrames(); j++) {
                for (int k=0; k<this.getNSlices(); k++) {
                    // setPosition takes (channel, slice, frame), while getOverlay takes (slice,
                    // frame, channel).
                    setPosition(i+1, k+1, j+1);
                    setOverlay(getOverlay(k, j, i));
                }
            }
        }

        return(this);
    }
    
    public ImagePlus flattenImage() {
        
        // Planes go out channel by channel, then frame, then slice. For example, 2 channels × 3
        // frames × 1 slice give 6 planes, with channel 1's frames first. The result is a plain
        // stack, and this image is left at its last position.
        ImageStack is = new ImageStack(this.getWidth(), this.getHeight());
        
        for (int i=0; i<this.getNChannels(); i++) {
            for (int j=0; j<this.getNFrames(); j++) {
                for (int k=0; k<this.getNSlices(); k++) {
                    setPosition(i+1,k+1,j+1);
                    // A temporary image holding only this position's processor lets flatten burn
                    // in just this position's overlay.
                    ImagePlus tmpImp = new ImagePlus("", this.getProcessor());
                    tmpImp.setOverlay(getOverlay(k, j, i));
                    tmpImp = tmpImp.flatten();
                    is.addSlice(tmpImp.getProcessor());
                }
            }
        }

        return(new ImagePlus(getTitle() + "_flattened", is));
    }
    
    /**
     * Indices at or above a dimension's size are ignored, and nothing happens without tracks. The
     * fresh overlay holds only spot markers; trajectory lines the constructor placed on this slice
     * are not drawn again.
     */
    public void updateOverlay(int iSlice, int jFrame, int kChannel) {
        if (ft != null && overlays != null && kChannel < overlays.length && jFrame < overlays[0].length && iSlice < overlays[0][0].length ) {
            overlays[kChannel][jFrame][iSlice] = new Overlay();
            fillOverlayWithTrackSpots(iSlice, jFrame, kChannel);
        }
    }
    
    /**
     * Shift+click on the shown image: adds a spot at (x, y) of the current position, or removes
     * the spot nearest to it within the overlay radius, then shows the changed overlay. An image
     * without tracks is left alone.
     */
    public void editTrackSpot(int x, int y, boolean add) {
        int iSlice = this.getSlice()-1;
        int jFrame = this.getFrame()-1;
        int kChannel = this.getChannel()-1;
        // Spots of the current position come from the tracks; nothing is edited without tracks or
        // without a spot list.
        Vector<FNTDParticle> spots = (ft == null) ? null : ft.getTracks(iSlice, jFrame, kChannel);
        if (spots == null) {
            return;
        }
        if (add) {
            // The new spot takes the click's pixel coordinates, with every other field zero. Its
            // index is the list size, since it is appended last.
            FNTDParticle p = new FNTDParticle(0, 0, x, y, 0, 0, 0, 0, 0, 0, 0, 0);
            p.setIndex(kChannel, jFrame, iSlice, spots.size());
            spots.add(p);
        } else {
            int nearest = -1;
            // The search starts at the radius, so only spots within 8 px can be chosen. A spot at
            // (10,10) clicked at (14,13) lies 5 px away and is removed. Because of <=, a tie goes
            // to the later spot.
            double nearestDistance = trackOverlayRadius;
            for (int l=0; l<spots.size(); l++) {
                double distance = Math.hypot(spots.get(l).iX - x, spots.get(l).iY - y);
                if (distance <= nearestDistance) {
                    nearest = l;
                    nearestDistance = distance;
                }
            }
            if (nearest < 0) {
                return;
            }
            spots.remove(nearest);
            // Renumbers the spots after the removed one so each index equals its list position.
            // Removing index 2 of 5 turns old indices 3 and 4 into 2 and 3.
            for (int l=nearest; l<spots.size(); l++) {
                spots.get(l).index = l;
            }
        }
        // Rebuilds this position's overlay, then shows it.
        updateOverlay(iSlice, jFrame, kChannel);
        setOverlay();
    }

    private void fillOverlayWithTrackSpots(int iSlice, int jFrame, int kChannel) {
        // x, y and trackNo are parallel per-position arrays; a null x means the position has no
        // spots.
        double[] x = ft.getX(iSlice, jFrame, kChannel);
        double[] y = ft.getY(iSlice, jFrame, kChannel);
        int[] trackNo = ft.getTrackNo(iSlice, jFrame, kChannel);
        
        Roi curRoi;
        if (x != null) {
            for (int j=0; j<x.length; j++) {
                
                // Spots without a track get a red circle, tracked spots a pink square
                if (trackNo[j] == 0) {
                    // trackOverlayRadius/2 is integer division (8/2 = 4), centring an 8-px circle
                    // on the spot. The square below is offset by 5 and 10 px wide, one pixel
                    // larger on each side.
                    curRoi = new OvalRoi(x[j]-(trackOverlayRadius/2), y[j]-(trackOverlayRadius/2), trackOverlayRadius, trackOverlayRadius);
                    curRoi.setStrokeWidth(1.5);
                    curRoi.setStrokeColor(Color.red);
                }
                else {
                    curRoi = new Roi(x[j]-(trackOverlayRadius/2)-1, y[j]-(trackOverlayRadius/2)-1, trackOverlayRadius+2, trackOverlayRadius+2);
                    curRoi.setStrokeWidth(1.5);
                    curRoi.setStrokeColor(Color.pink);
                }
                
                overlays[kChannel][jFrame][iSlice].add(curRoi);
            }            
        }
    }
    
    public Overlay getOverlay(int iSlice, int jFrame, int kChannel) {
        // Out-of-range indices give a new empty Overlay that is not stored. In-range entries may
        // be null when the image has no tracks.
        if (overlays != null && kChannel < overlays.length && jFrame < overlays[0].length && iSlice < overlays[0][0].length ) {
            
            return(overlays[kChannel][jFrame][iSlice]);
        }
        else {
            return(new Overlay());
        }
    }
}
