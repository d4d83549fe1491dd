package fntd.io;

import ij.IJ;
import ij.ImagePlus;
import ij.io.Opener;

import java.io.File;

/**
 * Opens image files for the tracking routines and plugins.
 */
public class OpenImage {
    /**
     * Opens any file ImageJ reads; Zeiss .lsm files are TIFF files and are read as such, since
     * plain ImageJ hands them to a reader plugin it lacks. Returns null when nothing could be read.
     */
    public static ImagePlus open(String path) {
        if (path.toLowerCase().endsWith(".lsm")) {
            File file = new File(path);
            // openTiff takes the directory, with a trailing separator, and the file name
            // separately.
            return new Opener().openTiff(file.getAbsoluteFile().getParent() + File.separator, file.getName());
        }
        // IJ.openImage returns null for files it cannot read.
        return IJ.openImage(path);
    }
}
