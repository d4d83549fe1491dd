package fntd.io;

import ij.ImagePlus;
import ij.io.FileSaver;

/**
 * Writes images as TIFF files.
 */
public class SaveImage {
    /**
     * Saves a single plane as TIFF, several planes as one multi-page TIFF stack.
     */
    public static boolean saveTIFF(ImagePlus imp, String path) {
        FileSaver saver = new FileSaver(imp);
        // One plane, even of a hyperstack, is written with saveAsTiff.
        return imp.getStackSize() > 1 ? saver.saveAsTiffStack(path) : saver.saveAsTiff(path);
    }
}
