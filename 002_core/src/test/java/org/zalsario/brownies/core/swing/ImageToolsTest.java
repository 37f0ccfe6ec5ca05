package org.zalsario.brownies.core.swing;

import static org.testng.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.testng.annotations.Test;

public class ImageToolsTest {

	@Test
	public void saveImage() throws Exception {
		File file = File.createTempFile("image", ".png");
		try {
			BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
			image.setRGB(1, 1, 0xff0000);
			ImageTools.saveImage(file.getPath(), image);
			BufferedImage read = ImageIO.read(file);
			assertEquals(read.getWidth(), 3);
			assertEquals(read.getRGB(1, 1) & 0xffffff, 0xff0000);
		} finally {
			file.delete();
		}
	}

}
