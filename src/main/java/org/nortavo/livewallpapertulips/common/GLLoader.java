/*
 * Loads image assets from the app's assets into OpenGL ES textures and returns GL texture handles,
 * covering bitmaps, directly decoded PNGs, PVRTC, DXT, ETC1, ETC2 and ASTC payloads, cube maps,
 * mip chains and empty render-target textures. Three maps hold state across calls: mapTextures
 * keeps file bytes and decoded pixel buffers, mapETC1Textures keeps parsed ETC1 images, and
 * mapGPUTextures maps names to handles, so a repeated named load returns the first handle without
 * touching GL. A typical load generates a handle, binds it, sets filtering and wrapping, reads
 * bytes through the caches and uploads them, and some loaders add an estimate to memoryUsed.
 * setContext must be called before any loader that opens assets, and every GL call needs a current
 * GL context on the calling thread.
 */
package org.nortavo.livewallpapertulips.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.ETC1Util;
import android.opengl.GLES20;
import android.opengl.GLES31;
import android.opengl.GLES31Ext;
import android.opengl.GLUtils;
import android.util.Log;

import de.matthiasmann.twl.utils.PNGDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * OpenGL Resources loader is a helper utility class
 * to load GL resources like textures.
 */
public class GLLoader {

    /**
     * Holds file contents under the asset name, decoded pixel buffers under the name with
     * "-decoded" appended, and render-target descriptors under the bare name. cleanUpGPUTextures
     * leaves this map intact, so textures re-created afterwards skip disk reads and PNG decoding.
     */
    private HashMap<String, GLTextureData> mapTextures = new HashMap<String, GLTextureData>();
    /**
     * Parsed ETC1 images keyed by the .pkm name, filled only by loadETC1Texture. Entries survive
     * cleanUpGPUTextures, so a later reload uploads from memory and does not add to memoryUsed
     * again.
     */
    private HashMap<String, ETC1Util.ETC1Texture> mapETC1Textures = new HashMap<String, ETC1Util.ETC1Texture>();
    /**
     * Asset name to GL handle; a hit makes most loaders return at once. Compressed loaders key by
     * the renamed file (.pvr, .dds, .pkm, .astc), so loadETC1Texture and loadETC2Texture share
     * keys and whichever runs first decides the handle for that name.
     */
    private HashMap<String, Integer> mapGPUTextures = new HashMap<String, Integer>();
    /**
     * Source of the AssetManager; it stays null until setContext is called, and loaders that open
     * assets then fail with a NullPointerException.
     */
    private Context context;

    /**
     * Scratch buffer managed by the one-argument ensureBufferSize.
     */
    private ByteBuffer buffer;
    /**
     * Size of the PNG most recently decoded by loadTextureNonPremultiplied, held in fields between
     * the header read and the upload.
     */
    private int texWidth;
    private int texHeight;

    public static int FLOAT = GLES20.GL_FLOAT;
    /**
     * Pixel type that createFloatRGBATexture passes to glTexImage2D for half-float RGBA storage.
     */
    public static int HALF_FLOAT_OES = 0x8D61;

    public static String TAG = "OpenGL Resources Loader";
    /**
     * Running estimate in bytes; each loader adds its own formula, only cleanUpGPUTextures resets
     * it, and neither unloadTexture overload reduces it.
     */
    private long memoryUsed = 0;

    /**
     * GL pixel format enums: loadTextureNonPremultiplied maps decoder formats onto GL_ALPHA,
     * GL_LUMINANCE, GL_LUMINANCE_ALPHA, GL_RGB and GL_RGBA, createNPOTTexture uses GL_RGB or
     * GL_RGBA, and createMultisampledTexture uses the sized GL_RGB8 or GL_RGBA8.
     */
    public static final int GL_RED                      =0x1903;
    public static final int GL_GREEN                    =0x1904;
    public static final int GL_BLUE         =0x1905;
    public static final int GL_ALPHA        =0x1906;
    public static final int GL_RGB          =0x1907;
    public static final int GL_RGBA         =0x1908;
    public static final int GL_LUMINANCE            =0x1909;
    public static final int GL_LUMINANCE_ALPHA 	=0x190A;
    public static final int GL_BGRA                     = 0x80E1;

    public static final int GL_COLOR_INDEX=0x1900;
    public static final int GL_STENCIL_INDEX=0x1901;
    public static final int GL_DEPTH_COMPONENT=0x1902;

    public static final int GL_INTENSITY=0x8049;
    public static final int GL_ALPHA4=0x803B;
    public static final int GL_ALPHA8=0x803C;
    public static final int GL_ALPHA12=0x803D;
    public static final int GL_ALPHA16=0x803E;
    public static final int GL_LUMINANCE4=0x803F;
    public static final int GL_LUMINANCE8=0x8040;
    public static final int GL_LUMINANCE12=0x8041;
    public static final int GL_LUMINANCE16=0x8042;
    public static final int GL_LUMINANCE4_ALPHA4=0x8043;
    public static final int GL_LUMINANCE6_ALPHA2=0x8044;
    public static final int GL_LUMINANCE8_ALPHA8=0x8045;
    public static final int GL_LUMINANCE12_ALPHA4=0x8046;
    public static final int GL_LUMINANCE12_ALPHA12=0x8047;
    public static final int GL_LUMINANCE16_ALPHA16=0x8048;
    public static final int GL_INTENSITY4=0x804A;
    public static final int GL_INTENSITY8=0x804B;
    public static final int GL_INTENSITY12=0x804C;
    public static final int GL_INTENSITY16=0x804D;
    public static final int GL_R3_G3_B2=0x2A10;
    public static final int GL_RGB4=0x804F;
    public static final int GL_RGB5=0x8050;
    public static final int GL_RGB8=0x8051;
    public static final int GL_RGB10=0x8052;
    public static final int GL_RGB12=0x8053;
    public static final int GL_RGB16=0x8054;
    public static final int GL_RGBA2=0x8055;
    public static final int GL_RGBA4=0x8056;
    public static final int GL_RGB5_A1=0x8057;
    public static final int GL_RGBA8=0x8058;
    public static final int GL_RGB10_A2=0x8059;
    public static final int GL_RGBA12=0x805A;
    public static final int GL_RGBA16=0x805B;

    /**
     * Bytes skipped before each compressed payload; the upload size is the file length minus the
     * header, e.g. a 32784-byte PKM file passes 32768 bytes. In a PKM header, width and height are
     * two-byte fields at offsets 8 and 10.
     */
    private static int PKM_HEADER_SIZE = 16,
            PKM_HEADER_WIDTH_OFFSET  = 8,
            PKM_HEADER_HEIGHT_OFFSET = 10;
    private static int PVR_HEADER_SIZE = 52;
    private static int DDS_HEADER_SIZE = 128;
    private static int ASTC_HEADER_SIZE = 16;


    /**
     * Forgets every name-to-handle mapping and zeroes memoryUsed without calling glDeleteTextures,
     * so the old handles are not deleted here. Afterwards each load creates a new handle but
     * reuses cached bytes, decoded buffers and ETC1 images from the other two maps.
     */
    public void cleanUpGPUTextures(){
        mapGPUTextures = new HashMap<String, Integer>();
        memoryUsed = 0;
    }

    protected void checkGlError(String op) {
        // Loops until GL_NO_ERROR, because glGetError returns one queued flag per call and
        // leftover flags would otherwise surface at the next check and be blamed on a later
        // operation.
        for (int error = GLES20.glGetError(); error != GLES20.GL_NO_ERROR; error = GLES20.glGetError()) {
            Log.e(TAG, op + ": glError " + error);
            // GL_INVALID_FRAMEBUFFER_OPERATION is only logged. Any other code throws, and callers
            // that wrap this call in catch (Exception) turn the throw into a warning.
            if(error!=GLES20.GL_INVALID_FRAMEBUFFER_OPERATION) {
                throw new RuntimeException(op + ": glError " + error);
            }
        }
    }

    /**
     * Returns the cached GLTextureData for an asset, reading the whole file on first request, and
     * returns the same object on every later call. On an IOException from opening it returns null,
     * and because nothing is cached then, the next call tries again.
     */
    public GLTextureData getCachedDataForFile(String file){
        long start = System.currentTimeMillis();
        if(mapTextures.containsKey(file)){
            return mapTextures.get(file);
        }else {
            InputStream is = null;
            try {
                is = getContext().getAssets().open(file);
                GLTextureData texture = new GLTextureData();
                // readFile reads the asset to the end and closes the stream itself, so nothing
                // here needs to close it.
                texture.setData(readFile(is));
                mapTextures.put(file, texture);
                return texture;
            } catch (IOException e) {
                Log.e(TAG, "I/O error " + e.getMessage());
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Returns a stream over an asset's cached bytes, loading them on first use. The stream object
     * lives in the cache and is shared by every caller, so it is rewound with reset() before being
     * returned, and each caller must finish reading it before the next request for the same name.
     */
    public InputStream getCachedStreamForFile(String file){
        long start = System.currentTimeMillis();
        if(mapTextures.containsKey(file)){
            GLTextureData texture = mapTextures.get(file);
            try {
                // An IOException from reset is ignored and the stream is returned wherever its
                // position stands.
                texture.getStream().reset();
            } catch (IOException e) {
            }
            return texture.getStream();
        }else {
            InputStream is = null;
            try {
                is = getContext().getAssets().open(file);
                GLTextureData texture = new GLTextureData();
                texture.setData(readFile(is));
                mapTextures.put(file, texture);
                texture.getStream().reset();
                return texture.getStream();
            } catch (IOException e) {
                Log.e(TAG, "I/O error " + e.getMessage());
                e.printStackTrace();
                // Most loaders below pass this null to readFile inside a try that catches
                // Exception, so a missing asset ends up only as a logged warning.
                return null;
            }
        }
    }

    /**
     * Unloads earlier allocated texture from GPU.
     * @param texture
     */
    public void unloadTexture(int texture){
        // Deletes the GL texture but keeps any mapGPUTextures entry that points to it, so a later
        // named load would return this deleted handle; the named overload is the one to use for
        // handles that came from a named load.
        int[] texes = new int[1];
        texes[0] = texture;
        GLES20.glDeleteTextures(1, texes, 0);
    }

    /**
     * Unloads earlier allocated texture from GPU.
     * @param textureName
     */
    public void unloadTexture(int texture, String textureName){
        // Deletes the texture and forgets its name so the next load makes a new one. The name must
        // be the key the loader stored, e.g. "a.pkm" rather than "a.png" for the compressed
        // loaders.
        int[] texes = new int[1];
        texes[0] = texture;
        GLES20.glDeleteTextures(1, texes, 0);
        mapGPUTextures.remove(textureName);
    }

    /**
     * Loads texture to GPU
     * Assumes that the texture is within the PNG file format.
     * @param assetName
     * @return
     */
    public int loadTexture(String assetName){
        // Defaults to repeat wrapping.
        return loadTexture(assetName, false);
    }

    /**
     * Loads texture to GPU
     * This utility method assumes that the texture is within the PNG file format.
     * @param assetName
     * @return
     */
    public int loadTexture(String assetName, Boolean bClamp){
        // Repeated calls with the same name return the first handle, so the clamp choice of that
        // first call sticks.
        if(mapGPUTextures.containsKey(assetName)){
            return mapGPUTextures.get(assetName);
        }
        // generating a handle
        int texHandle[] = new int[1];
        GLES20.glGenTextures(1, texHandle, 0);

        int textureID = texHandle[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);

        // set texture scaling mode
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_NEAREST);
        // Minification uses nearest sampling with no mipmaps, so only level 0 is ever needed;
        // magnification is bilinear.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);

        if(bClamp) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES31.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES31.GL_CLAMP_TO_EDGE);
        }else{
            // Set wrapping mode
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
        }

        Bitmap bitmap;
        // Reads through the byte cache, so a texture reloaded after cleanUpGPUTextures decodes
        // from memory instead of from the asset file.
        InputStream is = getCachedStreamForFile(assetName);
        long fileLoaded = System.currentTimeMillis();
        try {
            // BitmapFactory decodes to a Bitmap whose color values are premultiplied by alpha by
            // default; loadTextureNonPremultiplied decodes the PNG directly and keeps straight
            // alpha.
            bitmap = BitmapFactory.decodeStream(is);
        } finally {
            //Always clear and close
            try {
                if(is!=null)
                    is.close();
                is = null;
            } catch (IOException e) {
            }
        }
        long bmpLoaded = System.currentTimeMillis();
        // A null bitmap returns a handle with no image and leaves it unregistered, so the next
        // call with this name generates another handle and tries again.
        if (bitmap == null) {
            Log.w(TAG, "Could not load texture: " + assetName);
            return textureID;
        }

        // loading texture
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // Counts four bytes per pixel whatever the bitmap's config, e.g. a 512x256 image adds
        // 524288.
        memoryUsed += bitmap.getWidth() * 4 * bitmap.getHeight();

        // release the bitmap
        bitmap.recycle();

        // The handle is registered only after a successful upload, since a missing or undecodable
        // asset and any exception above leave this method first.
        mapGPUTextures.put(assetName, textureID);
        return textureID;
    }

    /**
     * Loads PVRTC texture to GPU
     * The ".png" extension of the asset name is replaced with ".pvr".
     * @param assetName
     * @return
     */
    public int loadPVRTCTexture(String assetName, int format){
        // Defaults to repeat wrapping.
        return loadPVRTCTexture(assetName, format, false);
    }


    /**
     * Loads PVRTC texture to GPU
     * The ".png" extension of the asset name is replaced with ".pvr".
     * @param assetName
     * @return
     */
    public int loadPVRTCTexture(String assetName, int format, Boolean bClamp){
        // Let's check for the presence of matching PVR asset
        assetName = assetName.replace(".png", ".pvr");
        // The key is the renamed .pvr name, e.g. "leaf.png" becomes "leaf.pvr"; replace changes
        // every ".png" in the string, not just a trailing one.
        if(mapGPUTextures.containsKey(assetName)){
            return mapGPUTextures.get(assetName);
        }
        // generating a handle
        int texHandle[] = new int[1];
        GLES20.glGenTextures(1, texHandle, 0);

        int textureID = texHandle[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);

        // set texture scaling mode
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR);

        // Both filters are bilinear and no mipmaps are used.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);

        if(bClamp) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES31.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES31.GL_CLAMP_TO_EDGE);
        }else{
            // Set wrapping mode
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
        }

        // Load the PVRTC data
        ByteBuffer compressedTextureByteBuffer = null;

        // Reads through the byte cache; a missing file yields null, and readFile then throws
        // inside the try below.
        InputStream stream = getCachedStreamForFile(assetName);

                try {
                    byte[] compressedTextureByteArray = readFile(stream);
                    int headerSize = -1;
                    // The buffer holds the whole file and is positioned past the 52-byte header,
                    // so GL starts reading the payload at that offset.
                    compressedTextureByteBuffer = ByteBuffer.allocateDirect(compressedTextureByteArray.length).order(ByteOrder.LITTLE_ENDIAN);
                    compressedTextureByteBuffer.put(compressedTextureByteArray).position(PVR_HEADER_SIZE);

                    // The first three little-endian ints of the header are read in order: the
                    // first goes to headerSize, the second is taken as height and the third as
                    // width.
                    ByteBuffer header = ByteBuffer.allocateDirect(PVR_HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
                    header.put(compressedTextureByteArray, 0, PVR_HEADER_SIZE).position(0);
                    headerSize = header.getInt();
                    int height = header.getInt();
                    int width = header.getInt();

                    Log.d(TAG, "Loading PVRTC texture " + assetName);
                    Log.d(TAG, width + "x" + height);

                    // Passes the caller's format unchanged with an image size of file length minus
                    // 52, e.g. a 131124-byte file uploads 131072 bytes.
                    GLES20.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, compressedTextureByteArray.length - PVR_HEADER_SIZE, compressedTextureByteBuffer);
                    // Counts the whole file, header included.
                    memoryUsed += compressedTextureByteArray.length;
                } catch (Exception e) {
                    // Read and parse failures are logged, and the handle is still registered
                    // below, so later calls return the same image-less texture without retrying.
                    Log.w(TAG, "Could not load texture: " + e);
                }finally{
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                        }
                    }

                }



        mapGPUTextures.put(assetName, textureID);
        return textureID;
    }

    /**
     * Uploads a .dds payload using the format, width and height the caller passes; the first 128
     * bytes are skipped and nothing in them is read. Wrapping always repeats, minification is
     * nearest and magnification bilinear, and memoryUsed is not changed.
     */
    public int loadDXTTexture(String assetName, int format, int width, int height){
        // Let's check for the presence of matching DDS asset
        assetName = assetName.replace(".png", ".dds");
        if(mapGPUTextures.containsKey(assetName)){
            return mapGPUTextures.get(assetName);
        }
        // generating a handle
        int texHandle[] = new int[1];
        GLES20.glGenTextures(1, texHandle, 0);

        int textureID = texHandle[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);

        // set texture scaling mode
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_NEAREST);

        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);


        // Set wrapping mode
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);

        // Load the DDS data
        ByteBuffer compressedTextureByteBuffer = null;

        InputStream stream = getCachedStreamForFile(assetName);

        try {
            byte[] compressedTextureByteArray = readFile(stream);
            compressedTextureByteBuffer = ByteBuffer.allocateDirect(compressedTextureByteArray.length).order(ByteOrder.LITTLE_ENDIAN);
            compressedTextureByteBuffer.put(compressedTextureByteArray).position(DDS_HEADER_SIZE);

            // Image size is file length minus 128, e.g. a 1024x1024 DXT1 file of 524416 bytes
            // passes 524288.
            GLES20.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, compressedTextureByteArray.length - DDS_HEADER_SIZE, compressedTextureByteBuffer);
        } catch (Exception e) {
            Log.w(TAG, "Could not load texture: " + e);
        }finally{
            try {
                if(stream!=null)
                    stream.close();
            } catch (IOException e) {
            }

        }



        // Registered even if the upload above failed, so later calls return this handle.
        mapGPUTextures.put(assetName, textureID);
        return textureID;
    }

    /**
     * Defaults: repeat wrapping and nearest minification.
     */
    public int loadETC1Texture(String assetName){
        return  loadETC1Texture(assetName, false, false);
    }

    public int loadETC1Texture(String assetName, Boolean bClamp){
        return  loadETC1Texture(assetName, bClamp, false);
    }

    public int loadETC1Texture(String assetName, Boolean bClamp, Boolean bHighQuality){
        // Let's check for the presence of matching PKM asset
        assetName = assetName.replace(".png", ".pkm");
        if(mapGPUTextures.containsKey(assetName)){
            return mapGPUTextures.get(assetName);
        }
        // generating a handle
        int texHandle[] = new int[1];
        GLES20.glGenTextures(1, texHandle, 0);

        int textureID = texHandle[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);
        // High quality switches minification from nearest to bilinear; magnification is bilinear
        // in both cases.
        if(bHighQuality) {
            // set texture scaling mode
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                    GLES20.GL_LINEAR);

            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
                    GLES20.GL_LINEAR);
        }else{
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                    GLES20.GL_NEAREST);

            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
                    GLES20.GL_LINEAR);
        }

        if(bClamp) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES31.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES31.GL_CLAMP_TO_EDGE);
        }else{
            // Set wrapping mode
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
        }

        // Load the ETC1 data
        InputStream is = null;

        try {
            long start = System.currentTimeMillis();
            ETC1Util.ETC1Texture texture = null;
            if(mapETC1Textures.containsKey(assetName)){
                texture = mapETC1Textures.get(assetName);
            }else{
                is = getContext().getAssets().open(assetName);
                // Opens the asset directly instead of through the byte cache, and the parsed
                // result is cached instead. If createTexture throws an IOException, nothing goes
                // into the parsed-image cache, but the handle is still registered below, so a
                // retry happens only after that name's handle is forgotten.
                texture = ETC1Util.createTexture(is);
                mapETC1Textures.put(assetName, texture);
                // Counts half a byte per pixel, e.g. 512x512 adds 131072; the count is added only
                // on first parse.
                memoryUsed += texture.getWidth()*texture.getHeight()/2;
            }
            // When the context lacks ETC1 support, ETC1Util decodes to RGB 5-6-5 and uploads that
            // instead, so this call works either way.
            ETC1Util.loadTexture(GLES20.GL_TEXTURE_2D, 0, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, texture);
        } catch (IOException e) {
            // Only IOException is caught here; other exceptions leave the method before the handle
            // is registered.
            Log.w(TAG, "Could not load texture: " + e);
        }finally{
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }

        }



        mapGPUTextures.put(assetName, textureID);
        return textureID;
    }
    /**
     * Compressed format enums that callers can pass as the format argument of loadDXTTexture and
     * loadPVRTCTexture.
     */
    public static int GL_COMPRESSED_RGB_S3TC_DXT1_EXT           = 0x83F0;
    public static int GL_COMPRESSED_RGBA_S3TC_DXT1_EXT          = 0x83F1;
    public static int GL_COMPRESSED_RGBA_S3TC_DXT3_EXT          = 0x83F2;
    public static int GL_COMPRESSED_RGBA_S3TC_DXT5_EXT          = 0x83F3;
    public static int GL_COMPRESSED_RGB_PVRTC_4BPPV1_IMG        = 0x8C00;
    public static int GL_COMPRESSED_RGB_PVRTC_2BPPV1_IMG        = 0x8C01;
    public static int GL_COMPRESSED_RGBA_PVRTC_4BPPV1_IMG       = 0x8C02;
    public static int GL_COMPRESSED_RGBA_PVRTC_2BPPV1_IMG       = 0x8C03;

    /**
     * Defaults to repeat wrapping and bilinear filtering.
     */
    public int loadETC2Texture(String assetName, int format){
        return  loadETC2Texture(assetName, format, false, true);
    }

    public int loadETC2Texture(String assetName, int format, Boolean bClamp, Boolean bHighQuality){
        // Let's check for the presence of matching PKM asset
        assetName = assetName.replace(".png", ".pkm");
        // Shares the .pkm key with loadETC1Texture, so a name already loaded as ETC1 returns that
        // handle here without an ETC2 upload.
        if(mapGPUTextures.containsKey(assetName)){
            return mapGPUTextures.get(assetName);
        }
        // generating a handle
        int texHandle[] = new int[1];
        GLES20.glGenTextures(1, texHandle, 0);

        int textureID = texHandle[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);
        if(bHighQuality) {
            // set texture scaling mode
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                    GLES20.GL_LINEAR);

            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
                    GLES20.GL_LINEAR);
        }else{
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                    GLES20.GL_NEAREST);

            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
                    GLES20.GL_LINEAR);
        }

        if(bClamp) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES31.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES31.GL_CLAMP_TO_EDGE);
        }else{
            // Set wrapping mode
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
        }
        // Unlike loadETC1Texture, this reads through the byte cache and parses the header itself.
        InputStream is = getCachedStreamForFile(assetName);

        try {
            byte[] compressedTextureByteArray = readFile(is);

            ByteBuffer compressedTextureByteBuffer = ByteBuffer.allocateDirect(compressedTextureByteArray.length).order(ByteOrder.LITTLE_ENDIAN);
            compressedTextureByteBuffer.put(compressedTextureByteArray).position(PKM_HEADER_SIZE);

            // PKM header fields are big-endian
            ByteBuffer header = ByteBuffer.allocateDirect(PKM_HEADER_SIZE).order(ByteOrder.BIG_ENDIAN);
            header.put(compressedTextureByteArray, 0, PKM_HEADER_SIZE).position(0);
            // getShort reads big-endian because of the header buffer's order, e.g. bytes 0x02 0x00
            // at offset 8 give width 512. The payload buffer's byte order has no effect, because
            // GL reads the payload as raw bytes.
            int width = header.getShort(PKM_HEADER_WIDTH_OFFSET);
            int height = header.getShort(PKM_HEADER_HEIGHT_OFFSET);


            // Image size is file length minus 16; the format is the caller's enum, not one read
            // from the header, and memoryUsed is not changed.
            GLES20.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, compressedTextureByteArray.length - PKM_HEADER_SIZE, compressedTextureByteBuffer);

            // A GL error makes checkGlError throw, and the catch below turns a rejected upload
            // into a logged warning; the handle is still registered.
            checkGlError("Loading of ETC2 texture; call to glCompressedTexImage2D()");
        } catch (Exception e) {
            Log.w(TAG, "Could not load ETC2 texture " + assetName + ": " + e);
        }finally{
            try {
                if(is!=null)
                    is.close();
            } catch (IOException e) {
            }

        }



        mapGPUTextures.put(assetName, textureID);
        return textureID;
    }

    /**
     * Uploads a chain of ETC1 levels from files named base_level.pkm for levels 0 through
     * maxMipMapLevel inclusive. Each call generates a new handle and registers nothing in
     * mapGPUTextures, so repeated calls make separate textures, and memoryUsed is not changed.
     */
    public int loadETC1TextureWithMipmaps(String assetName, int maxMipMapLevel){
        // Mipmap levels are stored as <name>_<level>.pkm
        String baseFileName = assetName.replace(".png", ".pkm").replace(".pkm", "");

        // generating a handle
        int texHandle[] = new int[1];
        GLES20.glGenTextures(1, texHandle, 0);

        int textureID = texHandle[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);
        // set texture scaling mode
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR_MIPMAP_NEAREST);

        // A mipmapped min filter samples only when every level down to 1x1 is defined, so
        // maxMipMapLevel must reach the last level in the assets, e.g. 9 for a 512x512 base.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);

        // Set wrapping mode
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);

        // Load the ETC1 data
        InputStream is = null;
        // The base name drops the extension: "moss.png" becomes "moss.pkm" and then "moss", giving
        // moss_0.pkm, moss_1.pkm and so on, and a ".pkm" name gives the same base.
        for(int level = 0; level<=maxMipMapLevel; level++) {
            is = getCachedStreamForFile(baseFileName + "_" + level + ".pkm");
            try {
                long start = System.currentTimeMillis();
                // Each level gets the same ETC1Util fallback as loadETC1Texture; a missing or bad
                // level is logged and the loop goes on to the next one.
                ETC1Util.loadTexture(GLES20.GL_TEXTURE_2D, level, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, is);
            } catch (Exception e) {
                Log.w(TAG, "Could not load texture: " + e);
            }finally{
                try {
                    if(is!=null)
                        is.close();
                } catch (IOException e) {
                    Log.w(TAG, "Could not load texture: " + e);
                }
            }
        }
        return textureID;
    }

    /**
     * Replaces the shared buffer field only when it is null or too small; otherwise clear() resets
     * position and limit for reuse and leaves the old bytes in place.
     */
    private void ensureBufferSize(int size){
        // Allocate new buffer if needed
        if (buffer == null || buffer.capacity() < size) {
            buffer = ByteBuffer.allocateDirect(size);
        } else {
            buffer.clear();
        }
    }

    /**
     * Applies the same policy to a buffer the caller holds and returns whichever buffer is to be
     * used, so callers must store the result; a null argument always yields a new direct buffer of
     * exactly size bytes.
     */
    private ByteBuffer ensureBufferSize(ByteBuffer byteBuffer, int size){
        // Allocate new buffer if needed
        if (byteBuffer == null || byteBuffer.capacity() < size) {
            byteBuffer = ByteBuffer.allocateDirect(size);
        } else {
            byteBuffer.clear();
        }

        return byteBuffer;
    }

    /**
     * Loads texture to GPU
     * This utility method assumes that the texture is within the PNG file format.
     * @param assetName
     * @return
     */
    public int loadTextureNonPremultiplied(String assetName, Boolean bClamp){
        // Defaults: no flip, alpha kept.
        return loadTextureNonPremultiplied(assetName, bClamp, false, true);
    }

    /**
     * Loads texture to GPU
     * This utility method assumes that the texture is within the PNG file format.
     * @param assetName
     * @return
     */
    public int loadTextureNonPremultiplied(String assetName, Boolean bClamp, boolean bFlip){
        // Alpha is kept.
        return loadTextureNonPremultiplied(assetName, bClamp, bFlip, true);
    }

    /**
     * Loads texture to GPU
     * This utility method assumes that the texture is within the PNG file format.
     * @param assetName
     * @return
     */
    public int loadTextureNonPremultiplied(String assetName, Boolean bClamp, boolean bFlip,  boolean useAlpha){
        // Decodes the PNG with PNGDecoder rather than BitmapFactory, so color values reach GL as
        // stored in the file, without premultiplication. The decoded buffer is cached under name +
        // "-decoded", so after cleanUpGPUTextures the texture is rebuilt from memory with the flip
        // and alpha choices of the first call.
        if(mapGPUTextures.containsKey(assetName)){
            return mapGPUTextures.get(assetName);
        }
        // generating a handle
        int texHandle[] = new int[1];
        GLES20.glGenTextures(1, texHandle, 0);

        int textureID = texHandle[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);

        // set texture scaling mode
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        if(bClamp) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES31.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES31.GL_CLAMP_TO_EDGE);
        }else{
            // Set wrapping mode
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
        }

        InputStream is = null;
        try {
            // Cache hit: rewinds the stored pixels and uploads them with the stored formats and
            // size, and nothing is added to memoryUsed.
            if(mapTextures.containsKey(assetName+"-decoded")){
                GLTextureData decodedTexture = mapTextures.get(assetName+"-decoded");
                decodedTexture.getBuffer().position(0);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, decodedTexture.getGlInternalFormat(),
                        decodedTexture.getWidth(), decodedTexture.getHeight(), 0, decodedTexture.getGlFormat(), GLES20.GL_UNSIGNED_BYTE,
                        decodedTexture.getBuffer());

            }else {
                GLTextureData textureData = new GLTextureData();

                is = getContext().getAssets().open(assetName);

                // The decoder reads the header when it is constructed, so width and height are
                // known before any pixel data is read.
                PNGDecoder decoder = new PNGDecoder(is);
                texWidth = decoder.getWidth();
                texHeight = decoder.getHeight();
                PNGDecoder.Format format = useAlpha ? PNGDecoder.Format.RGBA : PNGDecoder.Format.RGB;
                // The decoder may choose a format other than the one requested, and that choice
                // sets the stride and the GL format below.
                PNGDecoder.Format decodeFormat = decoder.decideTextureFormat(format);
                // Bytes per row follow the decided format, e.g. RGBA at 300 pixels wide gives 1200
                // per row and, for 200 rows, 240000 bytes in all.
                int stride = decodeFormat.getNumComponents() * texWidth;
                int bufferByteSizeRequired = stride * texHeight;

                textureData.setBuffer(ensureBufferSize(textureData.getBuffer(), bufferByteSizeRequired));
                int internalFormat = GL_RGBA;
                int actualFormat = GL_RGBA;

                // Each supported decoder format maps to the same GL value for both the internal
                // and the pixel format. BGRA and any other format throw
                // UnsupportedOperationException, which the IOException catch does not handle, so
                // it leaves the method with the handle unregistered.
                switch (decodeFormat) {
                    case ALPHA:
                        internalFormat = GL_ALPHA;
                        actualFormat = internalFormat;
                        break;
                    case LUMINANCE:
                        internalFormat = GL_LUMINANCE;
                        actualFormat = internalFormat;
                        break;
                    case LUMINANCE_ALPHA:
                        internalFormat = GL_LUMINANCE_ALPHA;
                        actualFormat = internalFormat;
                        break;
                    case RGBA:
                        internalFormat = GL_RGBA;
                        actualFormat = internalFormat;
                        break;
                    case RGB:
                        internalFormat = GL_RGB;
                        actualFormat = internalFormat;
                        break;
                    case BGRA:
                        throw new UnsupportedOperationException("PNG format not supported: "+decodeFormat);
                    default:
                        throw new UnsupportedOperationException("PNG format not handled: "+decodeFormat);
                }
                long start2 = System.currentTimeMillis();
                // loading texture
                if (bFlip) {
                    // decodeFlipped writes the rows bottom-up, matching GL's convention that row 0
                    // of texture data is the bottom of the image.
                    decoder.decodeFlipped(textureData.getBuffer(), stride, decodeFormat);
                } else {
                    decoder.decode(textureData.getBuffer(), stride, decodeFormat);
                }
                // flip sets the limit to the bytes written and the position to zero, ready for GL
                // to read.
                textureData.getBuffer().flip();

                memoryUsed += bufferByteSizeRequired;

                //Decoded buffer with ALPHA
                mapTextures.put(assetName + "-decoded", textureData);

                textureData.getBuffer().position(0);
                //Transient data
                textureData.setGlFormat(actualFormat);
                textureData.setGlInternalFormat(internalFormat);
                textureData.setWidth(texWidth);
                textureData.setHeight(texHeight);

                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, internalFormat, texWidth, texHeight, 0, actualFormat, GLES20.GL_UNSIGNED_BYTE,
                        textureData.getBuffer());

                // A GL error here throws a RuntimeException that escapes this method and leaves
                // the handle unregistered; the decoded buffer is already cached, so a retry skips
                // decoding.
                checkGlError("create texture");
            }
        } catch (IOException e) {
            // An I/O failure while opening or decoding is printed, and the handle is still
            // registered below without image data.
            e.printStackTrace();
        }finally{
            try {
                if(is!=null)
                    is.close();
                is = null;
            } catch (IOException e) {
            }

        }

        mapGPUTextures.put(assetName, textureID);
        return textureID;
    }

    /**
     * Creates NPOT texture to use later.
     * @param assetName
     * @param texWidth
     * @param texHeight
     * @return
     */
    public int createNPOTTexture(String assetName, int texWidth, int texHeight, boolean useAlpha){
        // Allocates an RGB or RGBA texture of the given size with no image read from assets. Its
        // buffer and formats are kept under name + "-decoded", the same key
        // loadTextureNonPremultiplied uses, so one name used for both reuses whichever entry came
        // first.
        if(mapGPUTextures.containsKey(assetName)){
            return mapGPUTextures.get(assetName);
        }
        // generating a handle
        int texHandle[] = new int[1];
        GLES20.glGenTextures(1, texHandle, 0);

        int textureID = texHandle[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);

        // set texture scaling mode
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        // Clamp-to-edge wrapping with a non-mipmap min filter is what OpenGL ES 2.0 requires for a
        // non-power-of-two texture to be sampleable.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES31.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES31.GL_CLAMP_TO_EDGE);


        if(mapTextures.containsKey(assetName+"-decoded")){
            GLTextureData decodedTexture = mapTextures.get(assetName+"-decoded");
            decodedTexture.getBuffer().position(0);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, decodedTexture.getGlInternalFormat(),
                    decodedTexture.getWidth(), decodedTexture.getHeight(), 0, decodedTexture.getGlFormat(), GLES20.GL_UNSIGNED_BYTE,
                    decodedTexture.getBuffer());

        }else {
            GLTextureData textureData = new GLTextureData();

            int pixelSize = useAlpha?4:3;
            // Three or four bytes per pixel, e.g. RGB at 1080x1920 gives 6220800 bytes, and the
            // same amount is added to memoryUsed.
            int bufferByteSizeRequired = pixelSize * texWidth * texHeight;

            textureData.setBuffer(ensureBufferSize(textureData.getBuffer(), bufferByteSizeRequired));
            int internalFormat = GL_RGBA;
            int actualFormat = GL_RGBA;

            if (useAlpha) {
                actualFormat = GL_RGBA;
                internalFormat = GL_RGBA;
            } else {
                actualFormat = GL_RGB;
                internalFormat = GL_RGB;
            }


            textureData.getBuffer().flip();

            memoryUsed += bufferByteSizeRequired;

            mapTextures.put(assetName + "-decoded", textureData);

            textureData.getBuffer().position(0);
            //Transient data
            textureData.setGlFormat(actualFormat);
            textureData.setGlInternalFormat(internalFormat);
            textureData.setWidth(texWidth);
            textureData.setHeight(texHeight);

            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, internalFormat, texWidth, texHeight, 0, actualFormat, GLES20.GL_UNSIGNED_BYTE,
                    textureData.getBuffer());

            checkGlError("create texture");

        }

        mapGPUTextures.put(assetName, textureID);
        return textureID;
    }

    /**
     * Creates immutable multisampled RGBA8 or RGB8 storage with glTexStorage2DMultisample, which
     * needs an OpenGL ES 3.1 context, and unbinds the target afterwards. Nothing is cached or
     * counted, so each call makes a new texture, and a GL error, such as a sample count above the
     * driver's limit, throws from checkGlError to the caller.
     */
    public int createMultisampledTexture(int sampleCount, int width, int height, boolean useAlpha){
        // generating a handle
        int texHandle[] = new int[1];
        GLES20.glGenTextures(1, texHandle, 0);

        int textureID = texHandle[0];
        GLES20.glBindTexture(GLES31.GL_TEXTURE_2D_MULTISAMPLE, textureID);
        int internalFormat = GL_RGBA8;

        if (useAlpha) {
            internalFormat = GL_RGBA8;
        } else {
            internalFormat = GL_RGB8;
        }
        // The final true asks for the same sample locations in every texel.
        GLES31.glTexStorage2DMultisample(
                GLES31.GL_TEXTURE_2D_MULTISAMPLE, sampleCount, internalFormat, width, height, true
        );
        GLES31.glBindTexture(GLES31.GL_TEXTURE_2D_MULTISAMPLE, 0);
        checkGlError("create texture");

        return textureID;
    }

    /**
     * Creates GL_DEPTH_COMPONENT16 texture to use later.
     * @param assetName
     * @param texWidth
     * @param texHeight
     * @return
     */
    public int createDepthTexture(String assetName, int texWidth, int texHeight){
            // Returns the existing handle if this name was already created, logging the reuse.
            if(mapGPUTextures.containsKey(assetName)){
                Log.d(TAG, "Texture '"+ assetName +"' is already in GPU, reusing it.");
                return mapGPUTextures.get(assetName);
            }
        // generating a handle
        int texHandle[] = new int[1];
        GLES20.glGenTextures(1, texHandle, 0);

        int textureID = texHandle[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);

        // set texture scaling mode
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        // Nearest filtering on both axes, so sampled depth values are not blended.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES31.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES31.GL_CLAMP_TO_EDGE);

        GLTextureData textureData = null;
        // Only a descriptor without pixel data is cached, under the bare name; after
        // cleanUpGPUTextures a new handle is created with the stored size, and the texWidth and
        // texHeight passed in are then ignored.
        if(mapTextures.containsKey(assetName)){
            //already loaded
            textureData = mapTextures.get(assetName);
        }else{
            //never loaded
            textureData = new GLTextureData();
            mapTextures.put(assetName, textureData);

            textureData.setGlFormat(GLES20.GL_DEPTH_COMPONENT);
            textureData.setGlInternalFormat(GLES20.GL_DEPTH_COMPONENT16);
            textureData.setGlType(GLES20.GL_UNSIGNED_SHORT);
            textureData.setWidth(texWidth);
            textureData.setHeight(texHeight);
        }
        // Null data makes GL allocate 16-bit depth storage without filling it, so its contents are
        // undefined until something renders into it.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, textureData.getGlInternalFormat(),
                textureData.getWidth(), textureData.getHeight(), 0, textureData.getGlFormat(),
                textureData.getGlType(), null);

        checkGlError("create texture");

        mapGPUTextures.put(assetName, textureID);
        return textureID;
    }

    /**
     * Creates half-float GL_RGBA texture to use later.
     * @param assetName
     * @param texWidth
     * @param texHeight
     * @return
     */
    public int createFloatRGBATexture(String assetName, int texWidth, int texHeight){
        // Creates an RGBA texture with half-float texels, cached under the bare name like
        // createDepthTexture but with a pixel buffer; after cleanUpGPUTextures the stored size
        // wins over new arguments.
        if(mapGPUTextures.containsKey(assetName)){
            Log.d(TAG, "Texture '"+ assetName +"' is already in GPU, reusing it.");
            return mapGPUTextures.get(assetName);
        }
        // generating a handle
        int texHandle[] = new int[1];
        GLES20.glGenTextures(1, texHandle, 0);

        int textureID = texHandle[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);

        // set texture scaling mode
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES31.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES31.GL_CLAMP_TO_EDGE);


        if(mapTextures.containsKey(assetName)){
            GLTextureData decodedTexture = mapTextures.get(assetName);
            decodedTexture.getBuffer().position(0);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, decodedTexture.getGlInternalFormat(),
                    decodedTexture.getWidth(), decodedTexture.getHeight(), 0, decodedTexture.getGlFormat(), HALF_FLOAT_OES,
                    decodedTexture.getBuffer());

        }else {
            GLTextureData textureData = new GLTextureData();

            int pixelSize = 4;//4 bytes for float
            // Counts 16 bytes per texel, e.g. 256x256 gives 1048576 bytes, both for the buffer and
            // for memoryUsed.
            int bufferByteSizeRequired = pixelSize * texWidth * texHeight * 4;

            textureData.setBuffer(ensureBufferSize(textureData.getBuffer(), bufferByteSizeRequired));

            textureData.getBuffer().flip();

            memoryUsed += bufferByteSizeRequired;

            mapTextures.put(assetName, textureData);

            textureData.getBuffer().position(0);
            //Transient data
            textureData.setGlFormat(GLES20.GL_RGBA);
            textureData.setGlInternalFormat(GLES20.GL_RGBA);
            textureData.setWidth(texWidth);
            textureData.setHeight(texHeight);

            // HALF_FLOAT_OES as the pixel type needs half-float texture support in the context;
            // otherwise GL reports an error and checkGlError throws to the caller, since nothing
            // here catches it.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, texWidth, texHeight, 0, GLES20.GL_RGBA, HALF_FLOAT_OES,
                    textureData.getBuffer());

            checkGlError("create texture");

        }

        mapGPUTextures.put(assetName, textureID);
        return textureID;
    }


    /**
     * Copies source from index 0 up to its limit into a new heap buffer of the same capacity,
     * rewinds source so its position ends at 0 with its limit unchanged, and returns the copy
     * flipped for reading.
     */
    private ByteBuffer cloneByteBuffer(final ByteBuffer source) {
        ByteBuffer clone = ByteBuffer.allocate(source.capacity());
        source.rewind();//copy from the beginning
        clone.put(source);
        source.rewind();
        clone.flip();
        return clone;
    }

    /**
     * Loads six ETC1 faces into one cube map from files named base-posx.pkm, -negx, -posy, -negy,
     * -posz and -negz. Each call makes a new handle without caching it, and a failed face is
     * logged while the others still load.
     */
    public int loadETC1Cubemap(String assetName){
        // Let's check for the presence of matching PKM asset
        assetName = assetName.replace(".png", ".pkm");

        // GL errors in these setup steps throw from checkGlError outside any try, so they reach
        // the caller.
        int[] texHandle = new int[1];
        GLES20.glGenTextures(1, texHandle, 0);
        checkGlError("loadETC1Cubemap glGenTextures");
        int textureID = texHandle[0];

        GLES20.glBindTexture(GLES31.GL_TEXTURE_CUBE_MAP, textureID);
        checkGlError("loadETC1Cubemap glBindTexture");

        GLES20.glTexParameteri(GLES31.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_WRAP_S, GLES31.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES31.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_WRAP_T, GLES31.GL_CLAMP_TO_EDGE);
        checkGlError("loadETC1Cubemap glTexParameteri wrap");

        // set texture scaling mode
        GLES20.glTexParameteri(GLES31.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);

        GLES20.glTexParameteri(GLES31.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_NEAREST);

        checkGlError("loadETC1Cubemap glTexParameteri filter");
        // "sky.png" becomes "sky.pkm" and then "sky", so faces load from sky-posx.pkm and so on; a
        // name with no dot is used as it is.
        int dotPos = assetName.lastIndexOf(".");
        if (dotPos != -1) {
            assetName = assetName.substring(0, assetName.lastIndexOf("."));
        }
        Hashtable<Integer, String> mOrientationToFileMap =
                new Hashtable<Integer, String>();
        mOrientationToFileMap.put(GLES31.GL_TEXTURE_CUBE_MAP_POSITIVE_X,
                assetName + "-posx.pkm");
        mOrientationToFileMap.put(GLES31.GL_TEXTURE_CUBE_MAP_NEGATIVE_X,
                assetName + "-negx.pkm");
        mOrientationToFileMap.put(GLES31.GL_TEXTURE_CUBE_MAP_POSITIVE_Y,
                assetName + "-posy.pkm");
        mOrientationToFileMap.put(GLES31.GL_TEXTURE_CUBE_MAP_NEGATIVE_Y,
                assetName + "-negy.pkm");
        mOrientationToFileMap.put(GLES31.GL_TEXTURE_CUBE_MAP_POSITIVE_Z,
                assetName + "-posz.pkm");
        mOrientationToFileMap.put(GLES31.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z,
                assetName + "-negz.pkm");

        // Hashtable iteration order is unspecified, which makes no difference here because each
        // face is a separate upload to its own target.
        for(Integer target: mOrientationToFileMap.keySet()){
            InputStream is = getCachedStreamForFile(mOrientationToFileMap.get(target));
            try {
                // Uses the same ETC1Util fallback to RGB 5-6-5 as the 2D loaders; memoryUsed is
                // not changed.
                ETC1Util.loadTexture(target, 0, 0,
                        GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, is);
                checkGlError("loadETC1Cubemap loadTexture: " + mOrientationToFileMap.get(target));
            } catch (Exception e) {
                Log.w(TAG, "Could not load texture: " + e);
            } finally{
                try {
                    if(is!=null)
                        is.close();
                } catch (IOException e) {
                }
            }

        }
        return textureID;
    }

    /**
     * Format and size come from the ASTC header, with repeat wrapping and bilinear filtering.
     */
    public int loadAstcRgbaTexture(String assetName){
        return loadASTCTexture(assetName, -1, -1, -1, false, true);
    }

    /**
     * Also takes format and size from the header, and uploads levels 0 to mipmapLevel from
     * separate base_level.astc files.
     */
    public int loadAstcRgbaTexture(String assetName, int mipmapLevel){
        return loadASTCTexture(assetName, -1, -1, -1, false, true, mipmapLevel);
    }

    public int loadASTCTexture(String assetName, int format, int width, int height){
        return  loadASTCTexture(assetName, format, width, height, false, true);
    }

    /**
     * A mipmapLevel of -1 means one file at level 0 and no extra levels.
     */
    public int loadASTCTexture(String assetName, int format, int width, int height, Boolean bClamp, Boolean bHighQuality) {
        return  loadASTCTexture(assetName, format, width, height, bClamp, bHighQuality, -1);
    }

    public int loadASTCTexture(String assetName, int format, int width, int height, Boolean bClamp, Boolean bHighQuality, int mipmapLevel){
        // "bark.png" gives the key "bark.astc" and the mip base "bark"; the key is checked before
        // any GL work.
        assetName = assetName.replace(".png", ".astc");
        String filename = assetName.replace(".astc", "");
        if(mapGPUTextures.containsKey(assetName)){
            return mapGPUTextures.get(assetName);
        }
        // generating a handle
        int texHandle[] = new int[1];
        GLES20.glGenTextures(1, texHandle, 0);

        int textureID = texHandle[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);
        if(bHighQuality) {
            // set texture scaling mode
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                    GLES20.GL_LINEAR);

            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
                    GLES20.GL_LINEAR);
        }else{
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                    GLES20.GL_NEAREST);

            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
                    GLES20.GL_LINEAR);
        }

        if(bClamp) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES31.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES31.GL_CLAMP_TO_EDGE);
        }else{
            // Set wrapping mode
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
        }

        // Load the ASTC data
        ByteBuffer compressedTextureByteBuffer = null;

        // -1 loads one file at level 0, and any other value N loads N + 1 level files.
        if(mipmapLevel == -1) {
            InputStream is = getCachedStreamForFile(assetName);

            try {
                byte[] compressedTextureByteArray = readFile(is);

                compressedTextureByteBuffer = ByteBuffer.allocateDirect(compressedTextureByteArray.length).order(ByteOrder.LITTLE_ENDIAN);
                compressedTextureByteBuffer.put(compressedTextureByteArray).position(ASTC_HEADER_SIZE);

                // With format -1 the header supplies format, width and height, replacing the -1
                // values that were passed in.
                if (format == -1) {
                    AstcInfo info = getAstcInfo(compressedTextureByteArray);
                    format = info.getRGBACompression();
                    width = info.width;
                    height = info.height;
                }

                // A block size missing from getRGBACompression yields format 0, which GL rejects;
                // checkGlError then throws and the catch below logs it.
                GLES20.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, compressedTextureByteArray.length - ASTC_HEADER_SIZE, compressedTextureByteBuffer);
                checkGlError("Loading of ASTC texture; call to glCompressedTexImage2D()");
            } catch (Exception e) {
                Log.w(TAG, "Could not load ASTC texture: " + e);
            } finally {
                try {
                    if(is!=null)
                        is.close();
                } catch (IOException e) {
                }

            }
        }else{
            //Loading mipmap levels
            for(int level = 0; level<=mipmapLevel; level++) {
                // Level files are base + "_" + level + ".astc", e.g. bark_0.astc through
                // bark_3.astc for mipmapLevel 3.
                InputStream is = getCachedStreamForFile(filename + "_" + level + ".astc");
                try {
                    byte[] compressedTextureByteArray = readFile(is);

                    compressedTextureByteBuffer = ByteBuffer.allocateDirect(compressedTextureByteArray.length).order(ByteOrder.LITTLE_ENDIAN);
                    compressedTextureByteBuffer.put(compressedTextureByteArray).position(ASTC_HEADER_SIZE);

                    // format stops being -1 once the first level is parsed, so only level 0's
                    // header sets the format and base size.
                    if (format == -1) {
                        AstcInfo info = getAstcInfo(compressedTextureByteArray);
                        format = info.getRGBACompression();
                        width = info.width;
                        height = info.height;
                    }

                    // Each level's size is the base size divided by 2^level using integer
                    // division, e.g. base 1024 gives 128 at level 3 and base 1000 gives 125. The
                    // file sizes must agree with these dimensions, or GL rejects the upload.
                    int shift = (1<<level);
                    GLES20.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, level, format, width/shift, height/shift, 0, compressedTextureByteArray.length - ASTC_HEADER_SIZE, compressedTextureByteBuffer);
                    checkGlError("Loading of ASTC texture; call to glCompressedTexImage2D()");
                } catch (Exception e) {
                    Log.w(TAG, "Could not load ASTC texture: " + e);
                } finally {
                    try {
                        if(is!=null)
                            is.close();
                    } catch (IOException e) {
                    }

                }
            }

        }

        // Registered even when uploads failed; memoryUsed is not changed for ASTC.
        mapGPUTextures.put(assetName, textureID);
        return textureID;
    }

    // Reads size and block dimensions from the ASTC file header
    private AstcInfo getAstcInfo(byte[] header){
        AstcInfo result = new AstcInfo();
        // Width and height are 24-bit little-endian values in bytes 7-9 and 10-12, e.g. bytes
        // 0x00, 0x04, 0x00 give 1024. The array needs at least 13 bytes, or indexing throws and
        // the loader's catch logs it.
        result.width = uByteToInt(header[7]) + (uByteToInt(header[8])<<8) + (uByteToInt(header[9])<<16);
        result.height = uByteToInt(header[10]) + (uByteToInt(header[11])<<8) + (uByteToInt(header[12])<<16);
        // Block sizes come from bytes 4 and 5 as signed bytes, which gives the right value for
        // every size that getRGBACompression matches.
        result.blockWidth = header[4];
        result.blockHeight = header[5];

        return result;
    }

    /**
     * Header fields for one ASTC file; getRGBACompression maps the block size to a GL format enum.
     */
    private final class AstcInfo{
        int width, height;
        int blockWidth, blockHeight;


        /**
         * Matches block width first, then block height. Fourteen pairs give a format, and any
         * other pair, e.g. 4x6, returns 0.
         */
        int getRGBACompression(){
            int result = 0;
            if(blockWidth == 4){
                if(blockHeight == 4){
                    //4x4
                    result = GLES31Ext.GL_COMPRESSED_RGBA_ASTC_4x4_KHR;
                }
            }else if(blockWidth == 5){
                //5 - - blockHeight
                switch (blockHeight){
                    case 4:
                        //5x4
                        result = GLES31Ext.GL_COMPRESSED_RGBA_ASTC_5x4_KHR;
                        break;
                    case 5:
                        //5x5
                        result = GLES31Ext.GL_COMPRESSED_RGBA_ASTC_5x5_KHR;
                        break;
                }

            }else if(blockWidth == 6){
                //6 - - blockHeight
                switch (blockHeight){
                    case 5:
                        //6x5
                        result = GLES31Ext.GL_COMPRESSED_RGBA_ASTC_6x5_KHR;
                        break;
                    case 6:
                        //6x6
                        result = GLES31Ext.GL_COMPRESSED_RGBA_ASTC_6x6_KHR;
                        break;
                }
            }else if(blockWidth == 8){
                //8 - - blockHeight
                switch (blockHeight){
                    case 5:
                        //8x5
                        result = GLES31Ext.GL_COMPRESSED_RGBA_ASTC_8x5_KHR;
                        break;
                    case 6:
                        //8x6
                        result = GLES31Ext.GL_COMPRESSED_RGBA_ASTC_8x6_KHR;
                        break;
                    case 8:
                        //8x8
                        result = GLES31Ext.GL_COMPRESSED_RGBA_ASTC_8x8_KHR;
                        break;
                }
            }
            else if(blockWidth == 10){
                //10 - - blockHeight
                switch (blockHeight){
                    case 5:
                        //10x5
                        result = GLES31Ext.GL_COMPRESSED_RGBA_ASTC_10x5_KHR;
                        break;
                    case 6:
                        //10x6
                        result = GLES31Ext.GL_COMPRESSED_RGBA_ASTC_10x6_KHR;
                        break;
                    case 8:
                        //10x8
                        result = GLES31Ext.GL_COMPRESSED_RGBA_ASTC_10x8_KHR;
                        break;
                    case 10:
                        //10x10
                        result = GLES31Ext.GL_COMPRESSED_RGBA_ASTC_10x10_KHR;
                        break;
                }
            }else if(blockWidth == 12){
                //12 - - blockHeight
                switch (blockHeight){
                    case 10:
                        //12x10
                        result = GLES31Ext.GL_COMPRESSED_RGBA_ASTC_12x10_KHR;
                        break;
                    case 12:
                        //12x12
                        result = GLES31Ext.GL_COMPRESSED_RGBA_ASTC_12x12_KHR;
                        break;
                }
            }
            return result;
        }
    }

    /**
     * Copies the stream into memory in 1024-byte chunks and closes it. An IOException ends the
     * copy and returns the bytes gathered so far, and a null stream throws NullPointerException to
     * the caller.
     */
    private byte[] readFile(InputStream is){
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int readBytes = -1;
        try {
            while((readBytes = is.read(b))!=-1){
                bos.write(b, 0, readBytes);
            }
            bos.close();
            is.close();
        } catch (IOException e) {
        }
        return bos.toByteArray();
    }

    /**
     * Must be set before any method that opens assets.
     */
    public Context getContext() { return context; }
    public void setContext(Context context) { this.context = context; }

    /**
     * Estimate in bytes since construction or the last cleanUpGPUTextures, built from each
     * loader's own formula.
     */
    public long getMemoryUsed(){ return memoryUsed; }

    /**
     * Treats a byte as unsigned, e.g. (byte) 0xFF gives 255 instead of -1.
     */
    private int uByteToInt(byte uByte){
        return (uByte & 0xFF);
    }


}
