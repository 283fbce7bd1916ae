/*
 * Tests library helpers one at a time over small hand-built inputs. Model flattening, asset
 * loading through the PlaceholderAssets zip, texture loading of missing and grey files, ray
 * picking, spline camera flight and animation frame blending each get their own test.
 * triangleModel is the shared fixture: one triangle whose single part indexes its positions and
 * texture coordinates. Each test builds its own objects, so none depends on another's state.
 */
package org.nortavo.livewallpapertulips.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.opengl.Matrix;

import com.example.objLoader.TDModel;
import com.example.objLoader.TDModelPart;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.nortavo.livewallpapertulips.common.camera.CameraPositionInterpolator;
import org.nortavo.livewallpapertulips.common.camera.CameraPositionPair;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryHelpersTest {

    /**
     * The triangle has corners (0,0,0), (2,0,0) and (2,2,0), with normals along +Z. vt holds three
     * floats per entry, so texture pointer 0 reads (0, 0) and pointer 1 reads (1, 0.25). The
     * second and third corners share entry 1.
     */
    private static TDModel triangleModel() {
        TDModel model = new TDModel();
        model.v.addAll(Arrays.asList(0f, 0f, 0f, 2f, 0f, 0f, 2f, 2f, 0f));
        model.vt.addAll(Arrays.asList(0f, 0f, 0f, 1f, 0.25f, 0f));
        model.vn.addAll(Arrays.asList(0f, 0f, 1f, 0f, 0f, 1f, 0f, 0f, 1f));
        TDModelPart part = new TDModelPart();
        part.faces.addAll(Arrays.asList(0, 1, 2));
        part.vtPointer.addAll(Arrays.asList(0, 1, 1));
        model.parts.add(part);
        return model;
    }

    @Test
    public void modelContainerFlattensTheFirstPartOfATDModel() {
        ModelContainer container = new ModelContainer(triangleModel());

        // Three corners of five floats each make 15.
        float[] vertices = new float[15];
        container.getBuffer().get(vertices);
        // One triangle gives a count of 3, one per face index.
        assertEquals(3, container.getNumPolys());
        // x, y, z, u, 1 - v for each face corner
        assertArrayEquals(new float[] {
                0, 0, 0, 0, 1,
                2, 0, 0, 1, 0.75f,
                2, 2, 0, 1, 0.75f}, vertices, 1e-6f);
        // With the flag set, the same three corners take 24 floats, eight per corner instead of
        // five.
        assertEquals(24, new ModelContainer(triangleModel(), true).getBuffer().capacity());
    }

    @Test
    public void modelsLoadedWithoutTheCacheKeepTheirFile() throws Exception {
        // The zip holds the vertex and index files for models/a and a box file of six floats, (1,
        // 2, 3) and (-1, -2, -5).
        Context context = new PlaceholderAssets().models("models/a").floats("models/data/a-bb.bin", 1, 2, 3, -1, -2, -5)
                .wallpaper().getContext();
        // Loaded without the cache, a model still knows its file: its box loads, and it reloads.
        FullModel a = new FullModel(context, "models/a.bin");
        // Whichever order the two corners are stored in, the centre's z is (3 + (-5)) / 2 = -1.
        a.loadDataBoundingBox(context);
        assertEquals(-1f, a.getPointCenter().z, 0);
        // A model that already knows its file comes back as the same instance. The three
        // placeholder 16-bit indices give an index count of 1.
        assertSame(a, FullModel.loadModel(a, context, "models/a.bin"));
        assertEquals(1, a.getNumIndeces());

        // Through the loader, a missing model is empty.
        GLLoader loader = new GLLoader();
        loader.setContext(context);
        a.loadModelToVBOOptimized("models/none.bin", 0, loader);
        assertEquals(0, a.getNumIndeces());
    }

    @Test
    public void missingTexturesAreLoggedAndLoadingGoesOn() throws Exception {
        // Each of these calls must return without throwing, and a later loadETC1Texture must still
        // yield an id of zero or more.
        GLLoader loader = new GLLoader();
        loader.setContext(RuntimeEnvironment.getApplication());
        loader.loadDXTTexture("textures/none.dds", 0, 4, 4);
        loader.loadETC2Texture("textures/none.pkm", 0);
        loader.loadASTCTexture("textures/none.astc", 0, 4, 4);
        loader.loadASTCTexture("textures/none2.astc", 0, 4, 4, false, true, 1);
        loader.loadETC1TextureWithMipmaps("textures/none.pkm", 1);
        loader.loadETC1Cubemap("textures/none");
        assertTrue(loader.loadETC1Texture("textures/wax.pkm") >= 0);
    }

    @Test
    public void aGreyPngIsUploadedWithRowsOfOneBytePerPixel() throws Exception {
        // The image is 4x2 grey: the top row is left at 0 and the bottom row is set to 200.
        BufferedImage image = new BufferedImage(4, 2, BufferedImage.TYPE_BYTE_GRAY);
        image.getRaster().setSamples(0, 1, 4, 1, 0, new int[] {200, 200, 200, 200});
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        GLLoader loader = new GLLoader();
        loader.setContext(new PlaceholderAssets().file("grey.png", png.toByteArray()).wallpaper().getContext());
        // The decoded pixels are cached under the file name plus -decoded, one byte per grey
        // pixel. Two rows of four therefore give eight bytes, four zeros and then four 200s.
        loader.loadTextureNonPremultiplied("grey.png", false, false, false);

        ByteBuffer decoded = loader.getCachedDataForFile("grey.png-decoded").getBuffer();
        byte[] rows = new byte[decoded.remaining()];
        decoded.get(rows);
        // 200 is out of range for a signed byte, so it is compared as (byte) 200, which is -56.
        byte w = (byte) 200;
        assertArrayEquals(new byte[] {0, 0, 0, 0, w, w, w, w}, rows);
    }

    @Test
    public void aTapHitsTheTriangleUnderItAndMissesBesideIt() {
        // IntersectionsUtil reads the model as bare positions, 9 floats per triangle.
        final FloatBuffer positions = FloatBuffer.wrap(new float[] {-1, 0, -1, 1, 0, -1, 0, 0, 1});
        FullModel model = new FullModel(RuntimeEnvironment.getApplication(), "none");
        // The container's buffer is swapped for the nine positions above, and the index count is
        // set to 1 for this single triangle.
        model.setModel(new ModelContainer(triangleModel()) {
            @Override
            public FloatBuffer getBuffer() {
                return positions;
            }
        });
        model.setNumIndeces(1);

        // Camera 5 units back along -Y looking at the origin, Z up; the ray is unprojected in
        // normalised device space, where the triangle is projected too.
        float[] view = new float[16];
        float[] proj = new float[16];
        float[] mvp = new float[16];
        float[] identity = new float[16];
        // The eye is at (0, -5, 0), looking at the origin with +Z up. The triangle lies in the y =
        // 0 plane facing the camera, and it contains the origin: at z = 0 it spans x from -0.5 to
        // 0.5.
        Matrix.setLookAtM(view, 0, 0, -5, 0, 0, 0, 0, 0, 0, 1);
        Matrix.perspectiveM(proj, 0, 60, 1, 1, 100);
        Matrix.multiplyMM(mvp, 0, proj, 0, view, 0);
        Matrix.setIdentityM(identity, 0);

        IntersectionsUtil util = new IntersectionsUtil();
        util.setScreenWidth(100);
        util.setScreenHeight(100);
        // The camera and the projection reach IntersectionsUtil only through mvp; the model and
        // projection matrices it is given are identity.
        util.setmMMatrix(identity);
        util.setmProjMatrix(identity);
        util.setmMVPMatrix(mvp);

        // Pixel (50, 50) is the centre of the 100x100 screen and looks at the origin. The hit
        // depth must equal the origin's projected z / w.
        assertTrue(util.checkIntersection(model, 50, 50));
        float[] hit = new float[4];
        Matrix.multiplyMV(hit, 0, mvp, 0, new float[] {0, 0, 0, 1}, 0);
        assertEquals(hit[2] / hit[3], util.getIntersectionCoords()[2], 1e-4f);

        // With a 60-degree field of view at distance 5, the view's half-width is about 5 × tan 30°
        // ≈ 2.9 units. Pixel (10, 10) is 80% of the way to the corner, about 2.3 units off in x
        // and z. That is outside the triangle, whose x never leaves -1..1.
        assertFalse(util.checkIntersection(model, 10, 10));
    }

    @Test
    public void theCameraFliesAlongASplinePath() {
        // The control points run along x = 0, 100, 200, with y rising to 50 at the middle point
        // and z held at 10; parameter 0.5 lands on that middle point.
        Spline3D path = new Spline3D(new double[] {0, 100, 200}, new double[] {0, 50, 0}, new double[] {10, 10, 10});
        assertEquals(100f, path.getCurrentPoint(0.5).x, 1e-4f);
        assertEquals(50f, path.getCurrentPoint(0.5).y, 1e-4f);
        // Heading along +X at the middle of the path, in degrees.
        assertEquals(180f, Math.abs(path.getRotation(0.5).z), 1f);

        // The straight pair runs from the spline's ends, (0, 0, 10) and (200, 0, 10).
        CameraPositionPair pair = new CameraPositionPair();
        Point3D start = path.getCurrentPoint(0);
        pair.start.position = new Point3D(start.x, start.y, start.z);
        Point3D end = path.getCurrentPoint(1);
        pair.end.position = new Point3D(end.x, end.y, end.z);

        CameraPositionInterpolator camera = new CameraPositionInterpolator();
        camera.setSpeed(0.05f);
        camera.setPosition(pair);
        // The first iterate, at 10000, sets where timing starts; the second, 2000 ms later, is
        // half of the 4000 ms pass.
        camera.iterate(10000);
        camera.iterate(12000);

        // 200 units at 0.05 per ms take 4000 ms, so after 2000 ms the camera is half way.
        assertEquals(0.5f, camera.getTimer(), 1e-6f);
        assertEquals(100f, camera.getCameraPosition().x, 1e-3f);
        float[] eye = new float[4];
        // (100, 0, 10) is the half-way camera position, so the camera matrix must map it to the
        // eye-space origin.
        Matrix.multiplyMV(eye, 0, camera.getMatrix(), 0, new float[] {100, 0, 10, 1}, 0);
        assertArrayEquals(new float[] {0, 0, 0, 1}, eye, 1e-3f);
    }

    @Test
    public void combinedAnimationBlendsTheLastFrameBackIntoTheFirst() {
        // With five frames, phase 0.9 is position 0.9 × 5 = 4.5. That lies between the last frame,
        // 4, and frame 0, which follows it by wrapping round, with a blend of 0.5.
        CombinedAnimation animation = new CombinedAnimation(5);
        animation.animate(0.9f);

        assertEquals(4, animation.getStart());
        assertEquals(0, animation.getEnd());
        assertEquals(0.5f, animation.getCurrentCoeff(), 1e-5f);
    }
}
