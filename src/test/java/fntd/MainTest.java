/*
 * Runs the command-line entry points of fntd.Test with the working directory as their file area.
 * The about text is matched against a three-part version followed by a build timestamp. main is
 * given a synthetic three-track stack and must print its farewell and leave an FNTDimagePlus with
 * an overlay showing. The file converter must merge .lsm files that share a prefix into time
 * series.
 */
package fntd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.io.FileSaver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * The command-line entry points of fntd.Test and the about text, run in target/.
 */
public class MainTest {

    @Test
    public void aboutShowsVersionAndBuildDateFromTheJar() {
        String body = About.getMessageBody();
        assertTrue(body, body.matches("(?s)Version: \\d+\\.\\d+\\.\\d+ \\(\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d\\).*"));
        assertEquals("DKFZ FNTD ImageJ Plugin", About.getMessageTitle());
        assertTrue(fntd.Test.message().startsWith("Connection"));
    }

    @Test
    public void mainRunsThePipelineAndShowsTheTracks() throws Exception {
        // Six 64x64 planes carrying the three standard tracks, saved under the file name the run
        // picks up.
        new FileSaver(Spots.tracks(64, 6, Spots.STARTS, Spots.STEPS)).saveAsTiffStack("an0005_tracking_image.tiff");
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Output is captured and restored in the finally block, so a failing run does not leave
        // later tests writing into the buffer.
        System.setOut(new PrintStream(buffer, true));
        try {
            fntd.Test.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(buffer.toString().contains("Tschuess, test run!"));
        ImagePlus shown = WindowManager.getCurrentImage();
        assertTrue(shown instanceof FNTDimagePlus);
        assertTrue(shown.getOverlay().size() >= 3);
        // Cleared so that closing does not ask to save.
        shown.changes = false;
        shown.close();
    }

    @Test
    public void fileConverterGroupsLsmFilesIntoTimeSeries() throws Exception {
        File folder = new File("D:/workspaces/LSM/LET/");
        FileUtils.deleteDirectory(new File("D:"));
        // mkdirs returns true only when it creates the folder, which the deletion just before
        // makes sure of.
        assertTrue(folder.mkdirs());
        String[] names = { "abc123_a.lsm", "abc123_b.lsm", "abc123_c.lsm", "xyz789_a.lsm", "xyz789_b.lsm", "one456_a.lsm" };
        for (int i = 0; i < names.length; i++) {
            ImagePlus imp = IJ.createImage(names[i], "16-bit black", 8, 6, 1);
            // Each file's pixels hold its index in names, so a frame's value tells which file it
            // came from.
            imp.getProcessor().set(i);
            new FileSaver(imp).saveAsTiff(new File(folder, names[i]).getPath());
        }
        fntd.Test.FileConverter();

        ImagePlus abc = IJ.openImage(new File(folder, "abc123_3snaps.tif").getPath());
        assertEquals(3, abc.getNFrames());
        abc.setT(3);
        // Frame 3 of the abc123 series holds 2, the index of abc123_c.lsm.
        assertEquals(2, abc.getProcessor().get(0, 0));
        assertEquals(2, IJ.openImage(new File(folder, "xyz789_2snaps.tif").getPath()).getNFrames());
        assertFalse(new File(folder, "abc123_4snaps.tif").exists());
        // a single file is a time series of one snap
        assertEquals(5, IJ.openImage(new File(folder, "one456_1snaps.tif").getPath()).getProcessor().get(0, 0));
    }
}
