package org.zalsario.brownies.core.swing;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.exceptions.WrapperException;

/**
 * Tools for images.
 */
public class ImageTools {

	/**
	 * Saves the image in the format given by the file's suffix, e.g. "png" or "jpg".
	 */
	public static void saveImage(String file, BufferedImage image) {
		String format = file.substring(file.lastIndexOf('.') + 1);
		try {
			CheckTools.check(ImageIO.write(image, format, new File(file)), "No image writer for format {}", format);
		} catch (IOException e) {
			throw new WrapperException(e);
		}
	}

}
