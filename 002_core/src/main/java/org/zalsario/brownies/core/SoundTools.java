package org.zalsario.brownies.core;

import java.applet.Applet;
import java.applet.AudioClip;
import java.net.URL;

import org.zalsario.brownies.core.net.NetTools;

public class SoundTools {

	/**
	 * Get sound player for given file.
	 */
	public static AudioClip getSound(String file) {
		// A file name is turned into a URL so both overloads share the URL path.
		URL url = NetTools.getFileUrl(file);
		return getSound(url);
	}

	/**
	 * Get sound player for file given by URL.
	 */
	public static AudioClip getSound(URL url) {
		return Applet.newAudioClip(url);
	}

	/** Play sound with given URL (run asynchronously) */
	public static AudioClip playSound(URL url) {
        AudioClip clip = getSound(url);
        // play() returns at once while the sound continues; the clip is returned so callers can
        // stop it.
        clip.play();
        return clip;
	}

	/** Play sound with given file (run asynchronously) */
	public static AudioClip playSound(String file) {
        AudioClip clip = getSound(file);
        clip.play();
        return clip;
	}

	/** Loop sound with given URL (run asynchronously) */
	public static AudioClip loopSound(URL url) {
        AudioClip clip = getSound(url);
        // Loops until stop() is called on the returned clip.
        clip.loop();
        return clip;
	}

	/** Loop sound with given file (run asynchronously) */
	public static AudioClip loopSound(String file) {
        AudioClip clip = getSound(file);
        clip.loop();
        return clip;
	}
}
