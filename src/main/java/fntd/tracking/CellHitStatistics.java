/*
 * Finds which labelled cell nuclei in a 3D label stack each straight track passes through, and how
 * long its path inside each nucleus is. The constructor wraps the stack, derives its physical
 * extent and highest label, and prepares one record list per label and one empty overlay per
 * channel, frame and slice. CalculateHitStatistics moves each track from the detector surface
 * plane to the cell surface plane, walks the voxels from there to the stack edge or first slice,
 * and records each label it leaves; getNucleiStatistics flattens those lists. Records accumulate
 * across calls, while the chosen channel and frame's overlays are cleared each time.
 */
package fntd.tracking;

import fntd.FNTDexception;
import fntd.FNTDimagePlus;
import fntd.access.FNTDprogress;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.process.StackStatistics;

import java.awt.Color;
import java.util.Vector;

public class CellHitStatistics {
    /**
     * Index k holds the records for label k+1, each {label, track[0], path length inside the
     * label, distance from walk start to where the label was entered}, in physical units from
     * voxel_dim.
     */
    public Vector<double[]>[] nuclei_info;
    private FNTDimagePlus cell_stack;
    private final double[] voxel_dim;
    private final double[][] tracks;
    private final double[] FNTD_surface;
    private final double[] FNTD_cell_surface;
    private final double[] stack_dim;
    private final int stack_max;

    public CellHitStatistics(ImagePlus cell_stack, double[][] tracks, double[] voxel_dim, double[] FNTD_surface, double[] FNTD_cell_surface) throws FNTDexception {
        this.cell_stack = new FNTDimagePlus(cell_stack);
        this.tracks = tracks;
        this.voxel_dim = voxel_dim;
        // Physical coordinate of the last voxel along x, y and z, that is (size-1) times voxel
        // size; the walk end point is clamped to it.
        this.stack_dim = new double[]{((this.cell_stack.getWidth() - 1)*this.voxel_dim[0]), ((this.cell_stack.getHeight() - 1)*this.voxel_dim[1]), ((this.cell_stack.getNSlices() - 1)*this.voxel_dim[2])};

        this.FNTD_surface = FNTD_surface;
        this.FNTD_cell_surface = FNTD_cell_surface;

        // The highest pixel value sets the number of labels, taken as 1 to stack_max with 0 as
        // background.
        this.stack_max = (int)new StackStatistics(cell_stack).max;
        if (this.stack_max<1){
            throw new FNTDexception("No cell nuclei found: lowest id " + stack_max);
        }
        this.nuclei_info = (Vector<double[]>[])new Vector[this.stack_max];
        for (int k=0; k<this.stack_max; k++){
            this.nuclei_info[k] = new Vector<double[]>();
        }
        this.cell_stack.overlays = new Overlay[this.cell_stack.getNChannels()][this.cell_stack.getNFrames()][this.cell_stack.getNSlices()];
        for (int k = 0; k <= this.cell_stack.getNChannels()-1; k++){
            for (int i = 0; i <= this.cell_stack.getNSlices()-1; i++){
                for (int j = 0; j <= this.cell_stack.getNFrames()-1; j++){
                    this.cell_stack.overlays[k][j][i] = new Overlay();
                }
            }
        }
    }

    /**
     * channel and frame are one-based. Each track row is read as track[0] an identifier copied
     * into the records, track[1] and track[2] the x and y slopes per unit z, and track[3] and
     * track[4] x and y at z=0; both surface arrays describe planes z = a[0] + a[1]*x + a[2]*y.
     */
    public void CalculateHitStatistics(int channel, int frame, boolean Draw){
        double xF, yF, zF, xC_slope, yC_slope, zC, xE, yE, zE;

        int x1, y1, z1, x2, y2, z2;
        Roi drawRoi;

        int n = 0;
        int c = 0;


        for (int i = 0; i <= this.cell_stack.getNSlices()-1; i++) {
            this.cell_stack.overlays[channel-1][frame-1][i].clear();
        }

        for (double[] track : tracks) {
            // Solves z = s0 + s1*(t1*z + t3) + s2*(t2*z + t4) for z, giving the height where the
            // track line meets the FNTD_surface plane.
            zF = (FNTD_surface[1] * track[3] + FNTD_surface[2] * track[4] + FNTD_surface[0]) / (1 - FNTD_surface[1] * track[1] - FNTD_surface[2] * track[2]); //exit point from membrane
            xF = track[1] * zF + track[3];
            yF = track[2] * zF + track[4];
            //intersect with cell surface
            zC = FNTD_cell_surface[1] * xF + FNTD_cell_surface[2] * yF + FNTD_cell_surface[0];

            // The walk keeps (xF, yF) but starts at the cell plane height zC, with each slope
            // shifted by the difference between the cell plane tilt and the FNTD plane tilt.
            xC_slope = track[1] - FNTD_surface[1] + FNTD_cell_surface[1];
            yC_slope = track[2] - FNTD_surface[2] + FNTD_cell_surface[2];

            // The end point is first placed at z=0; if x or y then falls outside the stack, that
            // coordinate is clamped to the edge and z is recomputed along the same line, so the
            // end lies on the stack boundary.
            zE = 0; //z=0 is the first slice
            xE = xC_slope * (zE - zC) + xF;
            if (xE < 0) {
                xE = 0;
                zE = (xE - xF)/xC_slope + zC;}
            else{if (xE > stack_dim[0]){
                    xE = stack_dim[0];
                    zE = (xE - xF)/xC_slope + zC;}
            }
            yE = yC_slope * (zE - zC) + yF;
            if (yE < 0) {
                yE = 0;
                zE = (yE - yF)/yC_slope + zC; }
            else{if (yE > stack_dim[1]){
                    yE = stack_dim[1];
                    zE = (yE - yF)/yC_slope + zC;}
            }

            // Tracks whose end height exceeds zF are skipped entirely: no voxels are walked,
            // nothing is recorded and progress is not updated.
            if (!( zE > zF)) { //when not on track after cell nucleus
                x1 = (int)(xF/voxel_dim[0]);
                y1 = (int)(yF/voxel_dim[1]);
                z1 = (int)(zC/voxel_dim[2]);
                x2 = (int)(xE/voxel_dim[0]);
                y2 = (int)(yE/voxel_dim[1]);
                z2 = (int)(zE/voxel_dim[2]);

                Vector<int[]> voxels = Bresenham3D(x1, y1, z1, x2, y2, z2);
                int[] prev_border = new int[3];
                int prev_value = 0;

                c = 0;

                //start drawing trajectory
                Color trajColor = new Color((float)(0.25+0.75 * Math.random()), (float)(0.25+0.75 * Math.random()), (float)(0.25+0.75 * Math.random()));

                // A record is written for the label being left whenever the label changes, and at
                // the last voxel. Example along x from voxel 10 with labels 0,0,3,3,3,0: at voxel
                // 12 the zero label is left and nothing is stored; at voxel 15 label 3 gets a path
                // length of 3 and an entry distance of 2, each times voxel_dim[0].
                for (int[] voxel : voxels){
                    c++;
                    // setPosition takes a one-based slice, while the walked z indices are
                    // zero-based.
                    this.cell_stack.setPosition(channel,voxel[2]+1,frame);
                    int voxel_value = (int) this.cell_stack.getProcessor().getPixelValue(voxel[0],voxel[1]);
                    if ((prev_value != voxel_value) || (c==voxels.size())){
                        if (prev_value > 0){
                            nuclei_info[prev_value-1].add(new double[]{prev_value, track[0],
                                    Math.sqrt(Math.pow(voxel_dim[0]*(voxel[0]-prev_border[0]),2)+Math.pow(voxel_dim[1]*(voxel[1]-prev_border[1]),2)+Math.pow(voxel_dim[2]*(voxel[2]-prev_border[2]),2)),
                                    Math.sqrt(Math.pow(voxel_dim[0]*(x1-prev_border[0]),2)+Math.pow(voxel_dim[1]*(y1-prev_border[1]),2)+Math.pow(voxel_dim[2]*(z1-prev_border[2]),2))
                            });
                        }
                        prev_border = voxel;
                        prev_value = voxel_value;
                    }
                    if (Draw){
                        drawRoi = new Roi(voxel[0], voxel[1],1,1);
                        drawRoi.setFillColor(trajColor);
                        this.cell_stack.overlays[channel-1][frame-1][voxel[2]].add(drawRoi);
                    }
                }

                // Progress is reported only without an ImageJ instance, as walked tracks over all
                // tracks, so skipped tracks keep it below 1 until the final update.
                if (IJ.getInstance() == null) {
                    FNTDprogress.updateProgress((float) (n + 1) / this.tracks.length);
                }
                n++;
            }
        }
        if (IJ.getInstance() == null) {
            FNTDprogress.updateProgress(1);
        }
    }

    public static void drawStack(CellHitStatistics CHS) throws FNTDexception {
        CHS.cell_stack.show();
    }

    /**
     * Returns all records as rows grouped by ascending label; the rows are the stored arrays
     * themselves.
     */
    public static double[][] getNucleiStatistics(CellHitStatistics CHS) {
        return CHS.getNucleiStatistics();
    }

    private double[][] getNucleiStatistics(){
        int total = 0;
        int count = 0;

        for (int k=0; k<stack_max; k++){
            total += nuclei_info[k].size();
        }
        //[ID, track[0], path in nucleus, distance from cell surface entry]
        double[][] nuclei = new double[total][4];
        for (int k=0; k<stack_max; k++){
            for (double[] vec : nuclei_info[k]){
                nuclei[count] = vec;
                count++;
            }
        }
        return nuclei;
    }

    /**
     * Lists integer voxels from (x1,y1,z1) to (x2,y2,z2), both ends included. It steps one voxel
     * along the axis with the largest change and moves the other two axes when their error term
     * turns positive, so the list has that largest change plus one entries. Example (0,0,0) to
     * (4,2,0): (0,0,0), (1,0,0), (2,1,0), (3,1,0), (4,2,0).
     */
    private Vector<int[]> Bresenham3D( int x1, int y1, int z1, int x2, int y2, int z2) {
        int i, dx, dy, dz, l, m, n, x_inc, y_inc, z_inc, err_1, err_2, dx2, dy2, dz2;
        int pixel[] = new int[3];
        Vector<int[]> voxels = new Vector<int[]>();
        pixel[0] = x1;
        pixel[1] = y1;
        pixel[2] = z1;
        dx = x2 - x1;
        dy = y2 - y1;
        dz = z2 - z1;
        x_inc = (dx < 0) ? -1 : 1;
        l = Math.abs(dx);
        y_inc = (dy < 0) ? -1 : 1;
        m = Math.abs(dy);
        z_inc = (dz < 0) ? -1 : 1;
        n = Math.abs(dz);
        dx2 = l << 1;
        dy2 = m << 1;
        dz2 = n << 1;

        if ((l >= m) && (l >= n)) {
            err_1 = dy2 - l;
            err_2 = dz2 - l;
            for (i = 0; i < l; i++) {
                // A fresh array is added on each step because pixel is changed in place.
                voxels.add(new int[]{pixel[0], pixel[1], pixel[2]});
                if (err_1 > 0) {
                    pixel[1] += y_inc;
                    err_1 -= dx2;
                }
                if (err_2 > 0) {
                    pixel[2] += z_inc;
                    err_2 -= dx2;
                }
                err_1 += dy2;
                err_2 += dz2;
                pixel[0] += x_inc;
            }
        } else if ((m >= l) && (m >= n)) {
            err_1 = dx2 - m;
            err_2 = dz2 - m;
            for (i = 0; i < m; i++) {
                voxels.add(new int[]{pixel[0], pixel[1], pixel[2]});
                if (err_1 > 0) {
                    pixel[0] += x_inc;
                    err_1 -= dy2;
                }
                if (err_2 > 0) {
                    pixel[2] += z_inc;
                    err_2 -= dy2;
                }
                err_1 += dx2;
                err_2 += dz2;
                pixel[1] += y_inc;
            }
        } else {
            err_1 = dy2 - n;
            err_2 = dx2 - n;
            for (i = 0; i < n; i++) {
                voxels.add(new int[]{pixel[0], pixel[1], pixel[2]});
                if (err_1 > 0) {
                    pixel[1] += y_inc;
                    err_1 -= dz2;
                }
                if (err_2 > 0) {
                    pixel[0] += x_inc;
                    err_2 -= dz2;
                }
                err_1 += dy2;
                err_2 += dx2;
                pixel[2] += z_inc;
            }
        }
        voxels.add(new int[]{pixel[0], pixel[1], pixel[2]});
        return voxels;
    }
}
