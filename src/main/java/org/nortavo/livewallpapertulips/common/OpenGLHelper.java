/*
 * Reads the GL_VERSION string of the current GL context and parses its first two integer tokens as
 * the major and minor version. A null string gives the defaults 2 and 0.
 */
package org.nortavo.livewallpapertulips.common;

import android.opengl.GLES20;

import java.util.Scanner;

public class OpenGLHelper {

	public static int getOpenGLVersionMajor(){
				
		return getOpenGLVerion(OpenGLVersionType.Major);
		
	}
	
	
	public static int getOpenGLVersionMinor(){
		
		return getOpenGLVerion(OpenGLVersionType.Minor);
		
	}
	
	
	private static int getOpenGLVerion(OpenGLVersionType versionType){
		
		int major = 2;
		int minor = 0;
		
		String version = GLES20.glGetString(GLES20.GL_VERSION);
		
		if (version != null) {
			Scanner scanner = new Scanner(version);
			// Splitting on anything but word characters and apostrophes turns "OpenGL ES 3.1" into
			// OpenGL, ES, 3, 1. The loop skips the first two tokens, reads 3 as major and then 1
			// at once as minor.
			scanner.useDelimiter("[^\\w']+");
			
			int step = 0;
			while (scanner.hasNext()) {
				if (scanner.hasNextInt()) {
					if (step == 0) {
						major = scanner.nextInt();
						step++;
					}

					if (step == 1) {
						minor = scanner.nextInt();
						++step;
					}
				}
				if (scanner.hasNext()) {
					scanner.next(); // skip
				}
			}

			// Any OpenGL ES 3 version string reports major version 3
			if (version.contains("OpenGL ES 3")) {
				major = 3;

			}
		}
		
		return versionType == OpenGLVersionType.Major ? major : minor;
	}
	
	private enum OpenGLVersionType{
		Minor,
		Major
	}
	
}
