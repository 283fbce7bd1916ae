/*
 * Checks that BoundingBoxVisibility culls a model only when its bounding box lies wholly outside a
 * fixed camera's view. The renderer subclass stubs every loading and drawing hook and sets only
 * the view and projection matrices that the visibility object is built from. Each transform call
 * then repositions the model before culling is queried.
 */
package org.nortavo.livewallpapertulips.common.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.opengl.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.nortavo.livewallpapertulips.common.BaseRenderer;
import org.nortavo.livewallpapertulips.common.FullModel;
import org.nortavo.livewallpapertulips.common.Point3D;
import org.nortavo.livewallpapertulips.common.RendererWithExposedMethods;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BoundingBoxVisibilityTest {

    /** A renderer whose camera stands at y = -10 and looks at the origin. */
    static class CameraRenderer extends BaseRenderer implements RendererWithExposedMethods {
        CameraRenderer() {
            super(RuntimeEnvironment.getApplication(), null);
            // Eye at (0, -10, 0), looking at the origin with z as up, so the view looks along +y.
            Matrix.setLookAtM(mVMatrix, 0, 0, -10, 0, 0, 0, 0, 0, 0, 1);
            // 60 degree vertical field, square aspect, near plane 1 and far 1000; at the origin,
            // 10 away, the view spans about ±5.8.
            Matrix.perspectiveM(mProjMatrix, 0, 60, 1, 1, 1000);
        }

        @Override protected void createShaders() {}
        @Override protected void loadModels() {}
        @Override protected void loadTextures() {}
        @Override protected void loadGLData() {}
        @Override protected void drawObjects() {}
        @Override public void freeGLResources() {}
        @Override public void setXOffset(float xOffset) {}
        @Override public void onDrawFrame(javax.microedition.khronos.opengles.GL10 gl) {}
    }

    @Test
    public void aBoxIsCulledOnlyWhenItLiesWhollyOutsideTheView() {
        BoundingBoxVisibility visibility = new BoundingBoxVisibility(new CameraRenderer());
        FullModel model = new FullModel(RuntimeEnvironment.getApplication(), "none");

        visibility.transform(0, -30, 0, 0, 0, 0, 1, 1, 1);
        // Without a box the model is always drawn.
        assertFalse(visibility.isModelCulled(model));

        model.setPointBoundingMin(new Point3D(-1, -1, -1));
        model.setPointBoundingMax(new Point3D(1, 1, 1));
        // At y = -30 the box sits 20 units behind the camera, so it is culled.
        assertTrue(visibility.isModelCulled(model));

        // Scaled up, the box straddles the view's side planes and still shows.
        visibility.transform(0, 0, 0, 0, 0, 45, 20, 20, 1);
        assertFalse(visibility.isModelCulled(model));

        visibility.transform(100, 0, 0, 0, 0, 0, 1, 1, 1);
        // Shifted 100 sideways, the box is far beyond the ±5.8 half-width at that depth.
        assertTrue(visibility.isModelCulled(model));
    }
}
