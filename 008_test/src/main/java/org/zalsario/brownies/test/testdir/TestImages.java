/*
 * Maintains image fixtures under the test Images directory. run() only sets a fixed original date
 * on the JPEG format sample. createScreenImages rebuilds the Screens directory with PNG and JPEG
 * images at three sizes, each drawn as a diagonal gradient labelled with its own file name.
 */
package org.zalsario.brownies.test.testdir;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.image.BufferedImage;
import java.time.LocalDateTime;

import org.zalsario.brownies.core.files.FilePath;
import org.zalsario.brownies.core.files.FileTools;
import org.zalsario.brownies.core.swing.ImageTools;
import org.zalsario.brownies.test.TestConst;
import org.zalsario.brownies.tools.image.ImagingTools;

public class TestImages {
    public final static FilePath TEST_IMAGES_DIR = FilePath.of(TestConst.TEST_DIR, "Images");
    public final static FilePath TEST_FORMATS_DIR = TEST_IMAGES_DIR.get("Formats");
    public final static FilePath TEST_SCREENS_DIR = TEST_IMAGES_DIR.get("Screens");

    public static void main(String[] args) {
        new TestImages().run();
    }

    void run() {
        updateFormatImages();
    }

    void updateFormatImages() {
        String image = TEST_FORMATS_DIR.get("image.jpg").getFilePath();
        // A fixed timestamp keeps the sample's date identical each time this runs.
        LocalDateTime time = LocalDateTime.of(2000, 1, 02, 12, 34, 56);
        ImagingTools.setOrigDate(image, time);
    }

    void createScreenImages() {
        FileTools.deleteDirs(TEST_SCREENS_DIR.getFilePath(), false);
        FileTools.createDir(TEST_SCREENS_DIR.getFilePath(), false);
        createImage("image-320-200.png", 320, 200);
        createImage("image-640-480.png", 640, 480);
        createImage("image-800-600.png", 800, 600);
        createImage("image-320-200.jpg", 320, 200);
        createImage("image-640-480.jpg", 640, 480);
        createImage("image-800-600.jpg", 800, 600);
    }

    /**
     * The label is drawn at baseline (20, 20) with the file name, so each saved image shows its
     * own name and size.
     */
    void createImage(String file, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = image.createGraphics();
        paintGradient(g2d, width, height);

        g2d.setColor(Color.BLACK);
        g2d.drawString(file, 20, 20);

        ImageTools.saveImage(TEST_SCREENS_DIR.get(file).getFilePath(), image);
    }

    void paintGradient(Graphics2D g2d, int width, int height) {
        Color color1 = Color.WHITE;
        Color color2 = new Color(0x8080FF);
        // The final true makes the gradient cyclic, repeating past the end point at (width,
        // height).
        GradientPaint paint = new GradientPaint(0.0f, 0.0f, color1, width, height, color2, true);

        Paint oldPaint = g2d.getPaint();
        g2d.setPaint(paint);
        g2d.fillRect(0, 0, width, height);
        // Restores the previous paint so that later drawing on g2d is not done with the gradient.
        g2d.setPaint(oldPaint);

    }
}
