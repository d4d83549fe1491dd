/*
 * Rearranges ImageJ stacks and hyperstacks: it tiles slices into mosaic planes and cuts a mosaic
 * back into tiles, reshapes or joins stacks, writes each plane to its own TIFF file, and computes
 * or equalizes per-plane mean intensities. Tiling copies each source plane into a 32-bit canvas at
 * its tile offset through the ImageJ Copy and Paste commands, so these methods move the current
 * slice or position of the input image as they run. sliceWiseMean and sliceWiseNormalization
 * convert their input to 32-bit in place, while stackWiseNormalization works on a duplicate.
 */
package fntd.stacks;

import fntd.io.SaveImage;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.Duplicator;
import ij.plugin.HyperStackConverter;
import ij.process.FloatProcessor;
import ij.process.ImageConverter;

import java.io.File;

public class StackOperations {
    /**
     * Builds one nX by nY mosaic per z, frame and channel from a flat stack in which z varies
     * fastest, then tile x, then tile y, then frame, then channel. Returns null unless the five
     * counts multiply to the slice count. Example with nX=2, nY=2, nZ=3 and one frame and channel:
     * mosaic z=1 takes slices 1, 4, 7 and 10 for tiles (0,0), (1,0), (0,1) and (1,1).
     */
    public static ImagePlus tileZXYTC(int nX, int nY, int nZ, int nT, int nC, ImagePlus imp) {
        IJ.showStatus("Tiling stack.");
        int dX = imp.getWidth();
        int dY = imp.getHeight();
        int nSlices = imp.getNSlices();
        if (nX * nY * nZ * nT * nC != nSlices) {
            return null;
        }
        ImageStack resIms = new ImageStack(nX * dX, nY * dY);
        for (int iC = 0; iC < nC; iC++) {
            for (int iT = 0; iT < nT; iT++) {
                for (int iZ = 0; iZ < nZ; iZ++) {
                    // One-based index of the slice for tile (0,0) of this channel, frame and z;
                    // the other tiles of the same mosaic lie nZ slices apart.
                    int baseIndex = iC * nT * nZ * nY * nX + iT * nZ * nY * nX + iZ + 1;
                    ImagePlus tmpImp = new ImagePlus("tmp", new FloatProcessor(nX * dX, nY * dY));
                    IJ.showProgress(baseIndex, nSlices);
                    for (int iY = 0; iY < nY; iY++) {
                        for (int iX = 0; iX < nX; iX++) {
                            imp.setSlice(baseIndex + nZ * (nX * iY + iX));
                            IJ.run(imp, "Copy", "");
                            // Setting the ROI to the tile rectangle before Paste places the copied
                            // plane at that offset in the canvas.
                            tmpImp.setRoi(iX * dX, iY * dY, dX, dY);
                            IJ.run(tmpImp, "Paste", "");
                        }
                    }
                    resIms.addSlice(tmpImp.getProcessor());
                }
            }
        }
        IJ.showStatus("Done.");
        return new ImagePlus(imp.getTitle() + " - tiled", resIms);
    }

    /**
     * Groups every nX*nY consecutive z slices of each channel and frame into one mosaic, filling
     * tiles row by row with x fastest. The integer division leaves out trailing slices when
     * nSlices is not a multiple of nX*nY: for example, nX=2, nY=2 and 10 slices give mosaics from
     * z 1 to 4 and 5 to 8, and z 9 and 10 are not used.
     */
    public static ImagePlus tileXYZ(int nX, int nY, ImagePlus imp) {
        boolean isHyperStack = imp.isHyperStack();
        int nSlices, nFrames, nChannels;
        if (isHyperStack) {
            nSlices = imp.getNSlices();
            nFrames = imp.getNFrames();
            nChannels = imp.getNChannels();
        } else {
            // A plain stack counts as one channel and one frame, so setPosition below only selects
            // the slice.
            nSlices = imp.getNSlices();
            nFrames = 1;
            nChannels = 1;
        }
        int dX = imp.getWidth();
        int dY = imp.getHeight();

        ImageStack resIms = new ImageStack(nX * dX, nY * dY);
        int totalSliceNumber = nSlices * nFrames * nChannels;
        for (int iC = 0; iC < nChannels; iC++) {
            for (int iF = 0; iF < nFrames; iF++) {
                for (int iZ = 0; iZ < nSlices / (nX * nY); iZ++) {
                    int curSliceNumber = iC * nFrames * nSlices + iF * nSlices + iZ;
                    IJ.showProgress(curSliceNumber, totalSliceNumber);
                    IJ.showStatus("Tiling stack.");
                    ImagePlus tmpImp = new ImagePlus("tmp", new FloatProcessor(nX * dX, nY * dY));
                    for (int iY = 0; iY < nY; iY++) {
                        for (int iX = 0; iX < nX; iX++) {
                            // Mosaic iZ is made of the slices iZ*nX*nY+1 to (iZ+1)*nX*nY.
                            imp.setPosition(iC + 1, iZ * nX * nY + nX * iY + iX + 1, iF + 1);
                            IJ.run(imp, "Copy", "");
                            tmpImp.setRoi(iX * dX, iY * dY, dX, dY);
                            IJ.run(tmpImp, "Paste", "");
                        }
                    }
                    resIms.addSlice(tmpImp.getProcessor());
                }
            }
        }
        IJ.showStatus("Done.");
        if (isHyperStack) {
            // The result holds nSlices/(nX*nY) mosaics per channel and frame.
            return HyperStackConverter.toHyperStack(new ImagePlus(imp.getTitle() + " - tiled", resIms), nChannels, nSlices / (nX * nY), nFrames, "xyztc", "grayscale");
        } else {
            return new ImagePlus(imp.getTitle() + " - tiled", resIms);
        }
    }

    /**
     * Cuts the current plane of imp into nX*nY crops of dX by dY, row by row with x fastest, and
     * stacks them in that order; the ROI of the last crop stays set on imp.
     */
    public static ImagePlus untile(int nX, int nY, int dX, int dY, ImagePlus imp) {
        ImageStack resIms = new ImageStack(dX, dY);
        for (int iY = 0; iY < nY; iY++) {
            for (int iX = 0; iX < nX; iX++) {
                imp.setRoi(iX * dX, iY * dY, dX, dY);
                resIms.addSlice(new Duplicator().crop(imp).getProcessor());
            }
        }
        return new ImagePlus(imp.getTitle() + "_stack", resIms);
    }

    /**
     * Reinterprets the slices as one channel with nZ_org/(nX*nY) z planes and nX*nY frames, in
     * xyztc order so z varies fastest. Example: 12 slices with nX=2 and nY=2 give 3 z planes and 4
     * frames; 10 slices print a message and return null.
     */
    public static ImagePlus combineFrames(int nX, int nY, ImagePlus imp) {
        int nZ_org = imp.getNSlices();
        if (nZ_org % (nX * nY) != 0) {
            System.out.println("Combine frames: dimensions do not match!");
            return null;
        } else {
            return HyperStackConverter.toHyperStack(imp, 1, nZ_org / (nX * nY), nX * nY, "xyztc", "grayscale");
        }
    }


    /**
     * Casts every element to ImagePlus, so an element of another type throws ClassCastException
     * before any stacking.
     */
    public static ImagePlus imagesToStack(Object[] imgs) {
        ImagePlus[] conv_imgs = new ImagePlus[imgs.length];
        for (int i = 0; i < imgs.length; i++) {
            conv_imgs[i] = (ImagePlus)imgs[i];
        }
        return imagesToStack(conv_imgs);
    }

    /**
     * Appends every slice of every image, in array order, to one stack sized like the first image.
     * Returns null if any width or height differs from the first; the array must hold at least one
     * image.
     */
    public static ImagePlus imagesToStack(ImagePlus[] imgs) {
        int width = imgs[0].getWidth();
        int height = imgs[0].getHeight();
        if (imgs.length > 1) {
            for (int i = 1; i < imgs.length; i++) {
                if ((imgs[i].getWidth() != width) || (imgs[i].getHeight() != height)) {
                    System.out.println("Images do not have the same width/height.");
                    return null;
                }
            }
        }
        ImageStack is = new ImageStack(width, height);
        for (int i = 0; i < imgs.length; i++) {
            ImageStack curIs = imgs[i].getImageStack();
            for (int j = 0; j < curIs.getSize(); j++) {
                is.addSlice(curIs.getProcessor(j + 1));
            }
        }
        return new ImagePlus(imgs[0].getTitle() + "ff.", is);
    }

    /**
     * Writes every plane to path as a separate TIFF, looping over channel, then frame, then slice,
     * and returns the bare file names in that order. Names carry one-based indices padded to three
     * digits, so channel 1, frame 2, slice 3 becomes the prefix followed by _c001_f002_s003.tif.
     */
    public String[] stackToImageFiles(ImagePlus img, String path, String filePrefix) {
        int nSlices = img.getNSlices();
        int nFrames = img.getNFrames();
        int nChannels = img.getNChannels();
        String fileNames[] = new String[nSlices * nFrames * nChannels];
        int currentImageNo = 0;
        for (int i = 0; i < nChannels; i++) {
            for (int j = 0; j < nFrames; j++) {
                for (int k = 0; k < nSlices; k++) {
                    img.setPosition(i + 1, k + 1, j + 1);
                    String suffix = String.format("_c%03d_f%03d_s%03d", i + 1, j + 1, k + 1);
                    // Wrapping the processor of the current position in its own ImagePlus makes
                    // only this plane get saved.
                    ImagePlus tmpImg = new ImagePlus(img.getTitle() + suffix, img.getProcessor());
                    fileNames[currentImageNo] = filePrefix + suffix + ".tif";
                    SaveImage.saveTIFF(tmpImg, path + File.separator + fileNames[currentImageNo++]);
                }
            }
        }
        return fileNames;
    }

    /**
     * Converts imp to 32-bit in place, then returns the mean of each plane indexed as
     * [z][frame][channel], all zero-based.
     */
    public static double[][][] sliceWiseMean(ImagePlus imp) {
        double[][][] means = new double[imp.getNSlices()][imp.getNFrames()][imp.getNChannels()];
        ImageConverter ic = new ImageConverter(imp);
        ic.convertToGray32();
        for (int i = 0; i < imp.getNSlices(); i++) {
            for (int j = 0; j < imp.getNFrames(); j++) {
                for (int k = 0; k < imp.getNChannels(); k++) {
                    imp.setPosition(k + 1, i + 1, j + 1);
                    means[i][j][k] = imp.getProcessor().getStatistics().mean;
                }
            }
        }
        return means;
    }

    /**
     * Converts imp to 32-bit in place and divides its pixel arrays directly, so the input is
     * changed too. Every plane is divided by its own mean, and the result keeps channels, slices
     * and frames. A slice with zero mean becomes Infinity or NaN.
     */
    public static ImagePlus sliceWiseNormalization(ImagePlus imp) {
        ImageConverter ic = new ImageConverter(imp);
        ic.convertToGray32();
        ImageStack ims = imp.getStack();
        ImageStack resIms = new ImageStack(imp.getWidth(), imp.getHeight());
        for (int i = 0; i < imp.getStackSize(); i++) {
            float curMean = (float) ims.getProcessor(i + 1).getStatistics().mean;
            float[] curPixels = (float[]) ims.getProcessor(i + 1).getPixels();
            for (int j = 0; j < curPixels.length; j++) {
                curPixels[j] /= curMean;
            }
            FloatProcessor newFP = new FloatProcessor(imp.getWidth(), imp.getHeight(), curPixels);
            resIms.addSlice(newFP);
        }
        ImagePlus resImp = new ImagePlus(imp.getTitle() + "SliceWiseNormalized", resIms);
        // Planes were appended in the input's stack order, so reapplying its channel, slice and
        // frame counts restores the same layout.
        resImp.setDimensions(imp.getNChannels(), imp.getNSlices(), imp.getNFrames());
        return resImp;
    }

    /**
     * Scales each slice of every channel and frame so that its mean matches a reference. The
     * reference is the average of all slice means when refSliceIndex is 0, and otherwise the mean
     * of the one-based slice refSliceIndex; an index below 0 or above the slice count falls back
     * to 0. Slices with zero mean are left unscaled. Example: slice means 2, 4 and 6 with index 0
     * give a reference of 4, so slice 1 is multiplied by 2 and slice 3 by 2/3.
     */
    public static ImagePlus stackWiseNormalization(ImagePlus imp, int refSliceIndex) {
        if ((refSliceIndex < 0) || (refSliceIndex > imp.getNSlices())) {
            refSliceIndex = 0;
        }
        // Status messages are shown only when an ImageJ instance exists.
        boolean silent = IJ.getInstance() == null;
        //Duplicate to keep the input image unchanged.
        Duplicator dp = new Duplicator();
        ImagePlus resImp = dp.run(imp);
        ImageConverter ic = new ImageConverter(resImp);
        ic.convertToGray32();
        int nChannels = resImp.getNChannels();
        int nFrames = resImp.getNFrames();
        int nSlices = resImp.getNSlices();

        for (int k = 0; k < nChannels; k++) {
            for (int j = 0; j < nFrames; j++) {
                if (!silent) {
                    IJ.showStatus("Processing stack " + (k * nFrames + j + 1) + " of " + (nChannels * nFrames));
                }
                double stackMean;
                if (refSliceIndex == 0) {
                    stackMean = 0;
                    for (int i = 0; i < nSlices; i++) {
                        resImp.setPosition(k + 1, i + 1, j + 1);
                        stackMean += resImp.getProcessor().getStatistics().mean;
                    }
                    stackMean /= nSlices;
                } else {
                    resImp.setPosition(k + 1, refSliceIndex, j + 1);
                    stackMean = resImp.getProcessor().getStatistics().mean;
                }

                for (int i = 0; i < nSlices; i++) {
                    resImp.setPosition(k + 1, i + 1, j + 1);
                    double sliceMean = resImp.getProcessor().getStatistics().mean;
                    if (sliceMean != 0) {
                        resImp.getProcessor().multiply(stackMean / sliceMean);
                    }
                }
            }
        }
        resImp.setTitle(imp.getTitle() + " - stackwise normalized");
        return resImp;
    }
}
