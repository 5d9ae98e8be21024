/*
 * Holds a single static processImage method that takes an input path and an output path.
 */
package de.lanrovia.util.graphics;

public class WMF2PNG {
	public static void processImage(String inputPath, String outputPath) throws Exception {
	}

}
