package org.nortavo.livewallpapertulips.common;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Describes one texture to upload. Its source is a file name, a stream, raw bytes, or a ready
 * ByteBuffer.
 */
public class GLTextureData {
	
	// mark which routine has to be called to convert to OpenGL texture
	public enum TextureType {
        PNG,
        PNGNonPremultiplied,
        ETC1,
        DXT,
        ETC1Cubemap,
    }
	
	private int glType;
	private TextureType type;
	private int compression;
	private int width;
	private int height;
	/**
	 * These Boolean fields stay null until set, so unboxing one before then throws.
	 */
	private Boolean clamp;
	private Boolean highQuality;
	
	// for when file has to be read
	private String fileName;
	private InputStream stream;
	
	// or the raw data can be stored inside
	private byte[] data;
	
	// or directly pass the buffer data array with prepared OpenGL data
	private ByteBuffer buffer;
	
	// OpenGL setup values
	private int glFormat;
	private int glInternalFormat;
	
	// setup int opengl values
	public void setGlType(int type) {
		glType = type;
	}
	
	public int getGlType() {
		return glType;
	}
	
	// setup data
	public void setData(byte[] d) {
		// Also wraps the same array in a new stream starting at 0. That stream is not rewound, so
		// it can be read through only once.
		data = d;
		
		stream = new ByteArrayInputStream(data);
	}
	
	public byte[] getData() {
		return data;
	}
	
	// setup the rest
	public void setType(TextureType t) {
		type = t;
	}
	
	public TextureType getType() {
		return type;
	}
	
	public void setCompression(int format) {
		compression = format;
	}
	
	public int getCompression() {
		return compression;
	}
	
	public void setWidth(int w) {
		width = w;
	}
	
	public int getWidth() {
		return width;
	}
	
	public void setHeight(int h) {
		height = h;
	}
	
	public int getHeight() {
		return height;
	}
	
	public void setClamp(Boolean c) {
		clamp = c;
	}
	
	public Boolean getClamp() {
		return clamp;
	}
	
	public void setHighQuality(Boolean h) {
		highQuality = h;
	}
	
	public Boolean getHighQuality() {
		return highQuality;
	}

	public void setFileName(String f) {
		fileName = f;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public InputStream getStream() {
		return stream;
	}
	
	public void setBuffer(ByteBuffer buf) {
		buffer = buf;
	}
	
	public ByteBuffer getBuffer() {
		return buffer;
	}
	
	// opengl setup values
	public void setGlFormat(int format) {
		glFormat = format;
	}
	
	public int getGlFormat() {
		return glFormat;
	}
	
	public void setGlInternalFormat(int format) {
		glInternalFormat = format;
	}
	
	public int getGlInternalFormat() {
		return glInternalFormat;
	}
}
