/*
 * Writes a short silent WAV file and checks that SoundTools can load it, play it once from a URL
 * and loop it from a path. Each clip is stopped right away, and the file is deleted afterwards.
 */
package org.zalsario.brownies.core;

import static org.testng.Assert.assertNotNull;

import java.applet.AudioClip;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.testng.annotations.Test;

/**
 * Without an audio device the clips load and play silently.
 */
@SuppressWarnings("removal")
public class SoundToolsTest {

	@Test
	public void loadAndPlaySoundFile() throws Exception {
		File file = File.createTempFile("sound", ".wav");
		try {
			byte[] silence = new byte[800];
			// 8000 samples per second, 8-bit signed mono, little-endian, so the 800 bytes last a
			// tenth of a second.
			AudioFormat format = new AudioFormat(8000f, 8, 1, true, false);
			// The stream length counts frames; with one byte per frame it equals the byte count.
			AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(silence), format, silence.length),
					AudioFileFormat.Type.WAVE, file);

			assertNotNull(SoundTools.getSound(file.getPath()));
			AudioClip clip = SoundTools.playSound(file.toURI().toURL());
			clip.stop();
			clip = SoundTools.loopSound(file.getPath());
			clip.stop();
		} finally {
			file.delete();
		}
	}

}
