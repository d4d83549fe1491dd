/*
 * Holds a manual run and a batch helper. main opens a tracking image, builds and links FNTDtracks
 * from it, computes their properties and shows the result in an FNTDimagePlus. FileConverter
 * groups the LSM files of one folder by the first six characters of their base names, stacks each
 * group's first planes into a time series, and saves it as TIFF in the same folder.
 */
package fntd;

import fntd.io.OpenImage;
import fntd.io.SaveImage;
import fntd.tracking.FNTDtracks;

import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.HyperStackConverter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

public class Test {
    public static String message() {
        return "Connection to FNTD java package established.";
    }  
    
    public static void main(String[] args) throws FileNotFoundException, IOException, FNTDexception, ClassNotFoundException {
        System.out.println("Hallo, test run!");
        ImagePlus img = OpenImage.open("an0005_tracking_image.tiff");
        

        FNTDtracks ft = new FNTDtracks(img,3,0.,0.3,0.);
        ft = FNTDtracks.linkParticles(ft,4,10,7.,1.,1.,0.5,0.5,20.0,3,true,1.0, 15.0);
        
        ft.toArray();

        ft.getProperties(img, 6.0, 13.0, false, true);
        ft.getProperties(img, 6.0, 13.0, false, true);
        
        // The viewer works on its own duplicate of ft, so later edits in the window do not touch
        // ft.
        FNTDimagePlus imgPlus = new FNTDimagePlus(img, ft);
        imgPlus.show();
        
        System.out.println("Tschuess, test run!");
    }
    
    public static void FileConverter() {
        File folder = new File("D:/workspaces/LSM/LET/");
        File[] listOfFiles = folder.listFiles();
        // listFiles gives no order on every system; sorted by name the frames follow the files.
        Arrays.sort(listOfFiles);
        ArrayList<String> ids = new ArrayList<String>();
        ArrayList<String> fullnames = new ArrayList<String>();
        ArrayList<String> basenames = new ArrayList<String>();
        
        int j=-1;

        for (int i = 0; i < listOfFiles.length; i++) {
            // Any file whose name contains "lsm" anywhere is taken.
            if (listOfFiles[i].isFile() && listOfFiles[i].getName().contains("lsm")) {
                fullnames.add(listOfFiles[i].getAbsolutePath());
                // j is the index of the entry just added, keeping fullnames, basenames and ids
                // parallel.
                j++;
                basenames.add(FilenameUtils.getBaseName(fullnames.get(j)));
                // The id is the first six characters of the base name, so base names need at least
                // six characters.
                ids.add(basenames.get(j).substring(0, 6));
            }
        }
        
        // All output goes to the folder of the first file found.
        String thePath = FilenameUtils.getFullPath(fullnames.get(0));
        
        // Combine all files sharing the same 6-character id into one time series
        Set<String> uniqueIds = new HashSet<String>(ids);
        for (String curId : uniqueIds) {
            
            ArrayList<Integer> indexList = new ArrayList<Integer>();

            for (int i=0; i<ids.size(); i++) {
                if (curId.equals(ids.get(i))) {
                    indexList.add(i);
                }
            }
            
            // This first open only supplies the width and height for the stack.
            ImagePlus img = OpenImage.open(fullnames.get(indexList.get(0)));
            ImageStack is = new ImageStack(img.getWidth(), img.getHeight());
            for (int i=0; i<indexList.size(); i++) {
                img = OpenImage.open(fullnames.get(indexList.get(i)));
                // Only the first plane of each file is taken.
                img.setPosition(1,1,1);
                is.addSlice(img.getProcessor());
            }
            
            ImagePlus resImg = new ImagePlus(curId, is);
            // One channel, one slice, and one frame per file: with 5 files the result has 5 time
            // points; a single file stays a plain image.
            if (is.getSize() > 1) {
                resImg = HyperStackConverter.toHyperStack(resImg, 1, 1, indexList.size(), "xyztc", "grayscale");
            }
            // For example, id "an0005" with 5 files is saved as "an0005_5snaps.tif".
            SaveImage.saveTIFF(resImg, thePath+curId+"_"+indexList.size()+"snaps.tif");
        }
    }

}
