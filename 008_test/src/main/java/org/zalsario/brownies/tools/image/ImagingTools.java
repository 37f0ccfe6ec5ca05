/*
 * Rewrites the EXIF date of the original of a JPEG file in place, using Apache Commons Imaging.
 * setOrigDate reads the file's metadata into a TIFF output set, or starts an empty one, replaces
 * the DateTimeOriginal field with the time formatted by EXIF_DATE_FORMAT, then runs the whole file
 * through ExifRewriter and writes the result back to the same path.
 */
package org.zalsario.brownies.tools.image;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.zalsario.brownies.core.exceptions.WrapperException;

/**
 * Tools for image metadata, using Apache Commons Imaging.
 */
public class ImagingTools {

	/** Format of EXIF date values */
	static final DateTimeFormatter EXIF_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ss");

	/**
	 * Sets the EXIF date of the original (DateTimeOriginal) of the JPEG file in place, keeping its
	 * other metadata and image data.
	 */
	public static void setOrigDate(String jpg, LocalDateTime time) {
		File file = new File(jpg);
		try {
			// Stays null unless the metadata is JPEG metadata that carries an EXIF block.
			TiffOutputSet outputSet = null;
			ImageMetadata metadata = Imaging.getMetadata(file);
			if (metadata instanceof JpegImageMetadata) {
				TiffImageMetadata exif = ((JpegImageMetadata) metadata).getExif();
				if (exif != null) {
					outputSet = exif.getOutputSet();
				}
			}
			// With no EXIF to start from, an empty set is used, so the date is still written.
			if (outputSet == null) {
				outputSet = new TiffOutputSet();
			}
			TiffOutputDirectory exifDir = outputSet.getOrCreateExifDirectory();
			// The old field is removed first so that only the new value remains for the tag.
			exifDir.removeField(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL);
			// The pattern gives year, month and day separated by colons, a space, then the time on
			// a 24-hour clock.
			exifDir.add(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, EXIF_DATE_FORMAT.format(time));

			byte[] data = Files.readAllBytes(file.toPath());
			// The capacity is only a size hint, with some room for the EXIF block to grow.
			ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 1024);
			new ExifRewriter().updateExifMetadataLossless(data, out, outputSet);
			// Overwrites the input file with the rewritten bytes.
			Files.write(file.toPath(), out.toByteArray());
		} catch (IOException e) {
			// I/O failures while reading, rewriting or writing are rethrown unchecked.
			throw new WrapperException(e);
		}
	}
}
