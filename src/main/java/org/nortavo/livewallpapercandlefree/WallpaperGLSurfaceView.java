/*
 * Standalone GL view that shows the candle outside the wallpaper service, for example in the
 * daydream. It builds and configures the renderer while the base constructor runs, registers a
 * battery receiver that feeds the renderer a charge fraction kept within 0 to 1, and unregisters
 * that receiver once when the surface is destroyed. Horizontal swipes change the renderer's speed,
 * using the same thresholds as the wallpaper engine.
 */
package org.nortavo.livewallpapercandlefree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import org.nortavo.livewallpapertulips.common.BaseRenderer;
import org.nortavo.livewallpapertulips.common.BaseWallpaperGLSurfaceView;
import org.nortavo.livewallpapertulips.common.IWallpaper;

public class WallpaperGLSurfaceView extends BaseWallpaperGLSurfaceView {
    /**
     * Hides the base class field of the same name; the setup methods in this class write to this
     * field.
     */
    private SharedPreferences mPreferences;
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        int scale = -1;
        int level = -1;

        @Override
        public void onReceive(Context context, Intent intent) {
            level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Level divided by scale gives a fraction, and the checks below keep it within 0 to 1
            // before it reaches the renderer.
            float percent = (float) level / scale;

            if (percent < 0.0f) {
                percent = 0.0f;
            }
            if (percent > 1.0f) {
                percent = 1.0f;
            }
            ((CandleRendererFree) renderer).setBatteryLevel(percent);
        }
    };
    private IntentFilter filterBattery = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    private float prevX;
    private float prevY;
    private long lastTouchTime;

    public WallpaperGLSurfaceView(Context context) {
        super(context);

        // Field initializers have run once super returns, so the receiver exists by the time it is
        // registered here.
        context.registerReceiver(batteryReceiver, filterBattery);
    }

    @Override
    protected BaseRenderer getRendererInstance(Context ctx, IWallpaper wallpaper) {
        // Called from the base constructor, before this class's own fields are initialized, so the
        // preferences are opened here instead of relying on a field set elsewhere.
        mPreferences = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        CandleRendererFree renderer = new CandleRendererFree(ctx, wallpaper);
        renderer.setResources(getResources());
        renderer.setWoodTexture("wood2.pkm");
        renderer.setAutoRotate(Prefs.getAutoRotate(mPreferences));
        renderer.setSpeed(Prefs.getSpeed(mPreferences));

        return renderer;
    }

    @Override
    protected void initSettings(boolean isVR) {
        // Rereads the same package-named file; the base class calls this after creating the
        // renderer and again on resume in VR mode.
        mPreferences = getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
        // Setting filterBattery to null marks the receiver as removed, so repeated surface
        // destruction unregisters it only once.
        if (filterBattery != null) {
            mContext.unregisterReceiver(batteryReceiver);
            filterBattery = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            prevX = event.getX();
            prevY = event.getY();
            lastTouchTime = System.currentTimeMillis();
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float currentX = event.getX();
            float currentY = event.getY();
            float diffX = currentX - prevX;
            float diffY = currentY - prevY;
            // Same swipe test as the wallpaper engine: more than 30 px sideways, mostly
            // horizontal, and within 700 ms of the touch-down.
            if (Math.abs(diffX) > 30f &&
                    Math.abs(diffX / diffY) > 0.5f &&
                    System.currentTimeMillis() - lastTouchTime < 700) {

                ((CandleRendererFree) renderer).changeSpeed(diffX);
            }
        }
        // Returning true consumes ACTION_DOWN, which is what makes the view receive the matching
        // ACTION_UP.
        return true;
    }

}
