package org.nortavo.livewallpapertulips.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import com.example.objLoader.TDModel;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;

/**
 * For the scene renderers' tests: tiny placeholder assets, under the names a scene loads, packed
 * into a zip that an AssetManager reads and handed out as the assets of a test IWallpaper's
 * Context; and frames drawn as if a given time had passed.
 */
public class PlaceholderAssets {

	private final Map<String, byte[]> files = new HashMap<>();

	/** One-triangle models: the vertex file (float and half-float names) and three 16-bit indices. */
	public PlaceholderAssets models(String... names) {
		for (String name : names) {
			files.put(name + "-strides.bin", new byte[60]);
			files.put(name + "-strides-halves.bin", new byte[36]);
			files.put(name + "-indices.bin", new byte[] { 0, 0, 1, 0, 2, 0 });
		}
		return this;
	}

	/** A 4x4 RGB PNG for .png and .webp names (BitmapFactory and PNGDecoder read it), else a bare PKM header. */
	public PlaceholderAssets textures(String... names) throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		for (String name : names) {
			files.put(name, name.endsWith(".png") || name.endsWith(".webp") ? png.toByteArray() : new byte[16]);
		}
		return this;
	}

	/** A file of floats in the device's byte order, as bounding boxes are stored. */
	public PlaceholderAssets floats(String name, float... values) {
		ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(ByteOrder.nativeOrder());
		buffer.asFloatBuffer().put(values);
		files.put(name, buffer.array());
		return this;
	}

	public PlaceholderAssets file(String name, byte[] content) {
		files.put(name, content);
		return this;
	}

	public IWallpaper wallpaper() throws IOException {
		File zip = File.createTempFile("assets", ".zip");
		zip.deleteOnExit();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (Map.Entry<String, byte[]> file : files.entrySet()) {
				out.putNextEntry(new ZipEntry("assets/" + file.getKey()));
				out.write(file.getValue());
			}
		}
		// The framework's own (hidden) way to open an APK's assets.
		AssetManager assets = new AssetManager();
		assets.addAssetPath(zip.getPath());
		Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public AssetManager getAssets() {
				return assets;
			}
		};
		return new IWallpaper() {
			@Override public Context getContext() { return context; }
			@Override public int getSurfaceWidth() { return 0; }
			@Override public int getSurfaceHeight() { return 0; }
			@Override public TDModel getModelTest() { return null; }
		};
	}

	/**
	 * Creates the surface, then draws frames in portrait and in landscape; the projection follows
	 * each screen's shape.
	 */
	public static void start(BaseRenderer renderer) {
		renderer.onSurfaceCreated(null, null);
		for (int[] size : new int[][] { { 1080, 1920 }, { 1920, 1080 } }) {
			renderer.onSurfaceChanged(null, size[0], size[1]);
			frame(renderer, 30);
			frame(renderer, 30);
			assertEquals((float) size[0] / size[1], renderer.mProjMatrix[5] / renderer.mProjMatrix[0], 1e-4f);
		}
	}

	/** Draws one frame as if ms milliseconds had passed since the previous one. */
	public static void frame(BaseRenderer renderer, long ms) {
		renderer.lastFrameTime = System.currentTimeMillis() - ms;
		renderer.onDrawFrame(null);
	}

	public static float yaw(BaseRenderer renderer) {
		return renderer.angleYaw;
	}

	public static String fragmentCode(BaseShader shader) {
		return shader.fragmentShaderCode;
	}
}
