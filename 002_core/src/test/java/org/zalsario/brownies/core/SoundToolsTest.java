package org.zalsario.brownies.core;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNotNull;

import java.applet.AudioClip;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.testng.annotations.Test;
import org.zalsario.brownies.core.net.NetTools;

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
			AudioFormat format = new AudioFormat(8000f, 8, 1, true, false);
			AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(silence), format, silence.length),
					AudioFileFormat.Type.WAVE, file);

			URL url = NetTools.getFileUrl(file.getPath());
			assertEquals(url, file.toURI().toURL());
			assertNotNull(SoundTools.getSound(file.getPath()));
			AudioClip clip = SoundTools.playSound(url);
			clip.stop();
			clip = SoundTools.loopSound(file.getPath());
			clip.stop();
		} finally {
			file.delete();
		}
	}

}
