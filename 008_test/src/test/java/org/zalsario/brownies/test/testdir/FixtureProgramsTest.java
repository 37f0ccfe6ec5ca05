/*
 * Runs the fixture programs of the testdir package and checks what they produce: TestImages'
 * screen images and the EXIF date it writes into the format image, and TestConst and TestTree
 * started as separate Java processes.
 */
package org.zalsario.brownies.test.testdir;

import static org.testng.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.testng.annotations.Test;
import org.zalsario.brownies.core.files.FilePath;
import org.zalsario.brownies.test.TestConst;
import org.zalsario.brownies.test.TestTools;
import org.zalsario.brownies.test.TestTree;
import org.zalsario.brownies.tools.dev.tools.JavaOptions;

public class FixtureProgramsTest {

	/** T10: TestImages writes the EXIF date of the format image; the screen images are PNG and JPEG files. */
	@Test
	public void testImages() throws Exception {
		Path screens = Path.of(TestImages.TEST_SCREENS_DIR.getPath());
		// The parent folder must exist before the images are written into it.
		Files.createDirectories(screens.getParent());
		new TestImages().createScreenImages();
		BufferedImage png = ImageIO.read(screens.resolve("image-640-480.png").toFile());
		assertEquals(png.getWidth() + "x" + png.getHeight(), "640x480");

		Path jpg = Path.of(TestImages.TEST_FORMATS_DIR.get("image.jpg").getPath());
		Files.createDirectories(jpg.getParent());
		// The format image is copied from a screen image so main finds a JPEG to tag;
		// REPLACE_EXISTING lets the test run again.
		Files.copy(screens.resolve("image-320-200.jpg"), jpg, StandardCopyOption.REPLACE_EXISTING);
		TestImages.main(new String[0]);
		assertEquals(getOrigDate(jpg.toFile()), "2000:01:02 12:34:56");
		// Writing the date keeps the image readable at its width of 320.
		assertEquals(ImageIO.read(jpg.toFile()).getWidth(), 320);
		// A second run of main leaves the date as it was.
		TestImages.main(new String[0]);
		assertEquals(getOrigDate(jpg.toFile()), "2000:01:02 12:34:56");
	}

	static String getOrigDate(File jpg) throws IOException {
		// Imaging returns JpegImageMetadata for a JPEG file; [0] is the first value of the field.
		JpegImageMetadata md = (JpegImageMetadata) Imaging.getMetadata(jpg);
		return md.getExif().getFieldValue(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL)[0];
	}

	/** TestConst and TestTree start as programs; TestConst prints the directories of the environment. */
	@Test
	public void testPrograms() {
		JavaOptions opts = new JavaOptions().setMainClass(TestConst.class.getName());
		String out = TestTools.createJavaTool(FilePath.of(System.getProperty("java.home"))).run(opts);
		// One directory a line; the trailing "" adds the final newline.
		assertEquals(out, String.join("\n", TestConst.BROWNIES_DIR, TestConst.BROWNIES_TEST_DIR, TestConst.TEST_DIR, TestConst.RELEASES_DIR, ""));
		// For TestTree only the run is checked, not its output.
		TestTools.createJavaTool(FilePath.of(System.getProperty("java.home"))).run(opts.setMainClass(TestTree.class.getName()));
	}
}
