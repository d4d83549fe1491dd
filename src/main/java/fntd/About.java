/*
 * Builds the text of the plugin's about message. The title is fixed. The body starts with a
 * version and a build date, read as key=value lines from a version.txt resource on the classpath,
 * and is followed by fixed description and contact lines.
 */
package fntd;

import ij.IJ;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class About {
    public static String getMessageTitle() {
        return("DKFZ FNTD ImageJ Plugin");
    }
    
    public static String getBuildInfo() {
        String version          = "n/a";
        String timestamp        = "n/a";
        try{
            // The leading slash makes the lookup start at the classpath root. A missing resource
            // comes back as null rather than as an exception, so it is turned into
            // FileNotFoundException to reach the same message.
            InputStream in = About.class.getResourceAsStream("/version.txt");
            if (in == null) {
                throw new FileNotFoundException("/version.txt");
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));            
            String aLine;
            
            // Each matching line is split at "=" and its second part is kept. For example,
            // "version=1.4" gives "1.4". If a key occurs more than once, the last line wins.
            while ((aLine = reader.readLine()) != null) {
                if (aLine.startsWith("version")){
                    String[] parts = aLine.split("=");
                    version = parts[1];
                }
                if (aLine.startsWith("build.date")){
                    String[] parts = aLine.split("=");
                    timestamp = parts[1];
                    
                }
            }        
            reader.close();
        }
        catch (FileNotFoundException ex) {
            IJ.showMessage("Could not find version.txt");
        }
        catch (IOException ex) {
            IJ.showMessage("Error reading version.txt");
        }
        
        // A value that was never found stays "n/a", giving for example "Version: n/a (n/a)".
        return("Version: " + version + " (" + timestamp + ")");
    }
    
    public static String getMessageBody() {
        return(getBuildInfo() + "\n" + 
                "This collection is intended for use with FNTD images.\n" + 
                "Maintainer: Jane Doe <jane.doe@lab.example>\n" + 
                "URL: www.lab.example/group");
    }
}
