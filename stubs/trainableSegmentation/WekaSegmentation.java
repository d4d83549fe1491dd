// Stand-in for the Trainable Weka Segmentation plugin's trainableSegmentation.WekaSegmentation,
// which no registry serves: only the members that FNTDtracks calls, written from that caller.
// The classification itself is done by Weka (weka-stable).
package trainableSegmentation;

import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.filter.GaussianBlur;
import ij.process.FloatProcessor;

import weka.classifiers.Classifier;
import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.SerializationHelper;

/**
 * Classifies every pixel of an image with a trained Weka classifier whose features are computed
 * from the image by their names.
 */
public class WekaSegmentation {
    private static final String GAUSSIAN_BLUR = "Gaussian_blur_";

    private final ImagePlus image;
    private Classifier classifier;
    private Instances header;
    private ImagePlus classifiedImage;

    public WekaSegmentation(ImagePlus image) {
        this.image = image;
    }

    /**
     * Reads a classifier file holding one Weka serialization of the classifier and the Instances
     * header of its training data.
     */
    public boolean loadClassifier(String path) {
        try {
            Object[] objects = SerializationHelper.readAll(path);
            classifier = (Classifier) objects[0];
            header = (Instances) objects[1];
            header.setClassIndex(header.numAttributes() - 1);
            return true;
        } catch (Exception e) {
            // A bad file throws here, unlike the plugin, which returns false.
            throw new IllegalArgumentException("Could not load classifier " + path, e);
        }
    }

    /**
     * Classifies each pixel of each plane; the feature attributes are "original" (the pixel value)
     * and "Gaussian_blur_&lt;sigma&gt;"; the last attribute is the class.
     */
    public void applyClassifier(int numThreads, boolean probabilityMaps) {
        // Both arguments are ignored; given true, the plugin gives per-class probability maps
        // instead.
        ImageStack ims = image.getImageStack();
        ImageStack resIms = new ImageStack(image.getWidth(), image.getHeight());
        int nFeatures = header.numAttributes() - 1;
        for (int s = 1; s <= ims.getSize(); s++) {
            FloatProcessor plane = ims.getProcessor(s).convertToFloatProcessor();
            float[][] features = new float[nFeatures][];
            for (int a = 0; a < nFeatures; a++) {
                features[a] = feature(plane, header.attribute(a));
            }
            float[] classes = new float[plane.getPixelCount()];
            // one instance for all pixels: its features are set anew, its class stays missing
            Instance instance = new DenseInstance(nFeatures + 1);
            instance.setDataset(header);
            for (int i = 0; i < classes.length; i++) {
                for (int a = 0; a < nFeatures; a++) {
                    instance.setValue(a, features[a][i]);
                }
                try {
                    classes[i] = (float) classifier.classifyInstance(instance);
                } catch (Exception e) {
                    throw new IllegalStateException("Classification failed", e);
                }
            }
            resIms.addSlice(new FloatProcessor(plane.getWidth(), plane.getHeight(), classes));
        }
        classifiedImage = new ImagePlus("Classification result", resIms);
        classifiedImage.setDimensions(image.getNChannels(), image.getNSlices(), image.getNFrames());
        classifiedImage.setDisplayRange(0, Math.max(1, header.classAttribute().numValues() - 1));
    }

    /**
     * A 32-bit image of the class indices, 0 for the header's first class.
     */
    public ImagePlus getClassifiedImage() {
        return classifiedImage;
    }

    private static float[] feature(FloatProcessor plane, Attribute attribute) {
        String name = attribute.name();
        if (name.equals("original")) {
            return (float[]) plane.getPixels();
        }
        if (name.startsWith(GAUSSIAN_BLUR)) {
            double sigma = Double.parseDouble(name.substring(GAUSSIAN_BLUR.length()));
            FloatProcessor blurred = (FloatProcessor) plane.duplicate();
            new GaussianBlur().blurGaussian(blurred, sigma, sigma, 0.002);
            return (float[]) blurred.getPixels();
        }
        // The plugin knows many more feature kinds than these two.
        throw new IllegalArgumentException("Unknown feature: " + name);
    }
}
