/*
 * Live wallpaper service that creates one candle engine per wallpaper instance. Each engine builds
 * a CandleRendererFree, configures its texture, rotation and speed from the package-named
 * preference file, and registers a battery receiver that passes the charge fraction to the
 * renderer. The engine recenters the view vertically in preview mode or when the launcher reports
 * a zero offset. A quick horizontal swipe changes the renderer's speed, and preference changes are
 * queued onto the GL thread.
 */
package org.nortavo.livewallpapercandlefree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import org.nortavo.livewallpapertulips.common.BaseRenderer;
import org.nortavo.livewallpapertulips.common.BaseWallpaper;

public class Wallpaper extends BaseWallpaper {

	@Override
	public WallpaperService.Engine onCreateEngine() {
		
		// The preference file is named after the package, which is the same file Prefs.PREFERENCES
		// points to.
		return new CandleEngine(getSharedPreferences(getPackageName(), MODE_PRIVATE));
	}

	public class CandleEngine extends WallpaperEngine {
		
		private float prevX, prevY;
		private long lastTouchTime;
		private BroadcastReceiver batteryReceiver;

		public CandleEngine(SharedPreferences preferences) {
			super(preferences);
		}
			@Override
		   protected BaseRenderer getRenderer() {
			   CandleRendererFree renderer;
			   renderer=new CandleRendererFree(getApplicationContext(), Wallpaper.this);
			   renderer.setResources(getResources());
			   
			   // The receiver captures the local renderer, so battery updates go to the renderer
			   // built in this call.
			   batteryReceiver = new BroadcastReceiver() {
				   int scale = -1;
				   int level = -1;

				@Override
				public void onReceive(Context context, Intent intent) {
					level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
					scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
					// Charge as a fraction of the full scale: a level of 45 on a scale of 100
					// gives 0.45.
					float percent = (float) level / scale;
					renderer.setBatteryLevel(percent);
				}
			};
			IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
			// level at once and the renderer starts with a real value.
			registerReceiver(batteryReceiver, filter );
			renderer.setWoodTexture("wood2.pkm");
			renderer.setAutoRotate(Prefs.getAutoRotate(mPreferences));
			renderer.setSpeed(Prefs.getSpeed(mPreferences));
			
			return renderer;
		   }

		@Override
		public void onDestroy() {
			// Unregistered before the base teardown so the receiver cannot reach a destroyed
			// renderer.
			unregisterReceiver(batteryReceiver);
			super.onDestroy();
		}

		@Override
		public void onOffsetsChanged(float offsetx, float offsety, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			super.onOffsetsChanged(offsetx, offsety, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
			if (!isPreview()) {
				// A vertical offset of exactly zero is treated as the centre, 0.5; other values
				// are passed through unchanged.
				if (offsety==0f) renderer.setYOffset(0.5f); else renderer.setYOffset(offsety);
			} else {
				// The preview always uses the centred vertical offset.
				renderer.setYOffset(0.5f);
			}
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			// Records where and when the gesture started, for the swipe test on release.
			if(event.getAction()==MotionEvent.ACTION_DOWN) {
				prevX = event.getX();
				prevY = event.getY();
				lastTouchTime = System.currentTimeMillis();
			}
			if(event.getAction()==MotionEvent.ACTION_UP) {
				float currentX = event.getX();
				float currentY = event.getY();
				float diffX = currentX - prevX;
				float diffY = currentY - prevY;
				// Counts as a swipe only if the finger moved more than 30 px sideways, mostly
				// horizontally, and was released within 700 ms; for example dx 80 and dy 40 give a
				// ratio of 2 and pass, while dx 40 and dy 100 give 0.4 and are ignored.
				if( Math.abs(diffX) > 30f &&
						Math.abs(diffX/diffY) > 0.5f &&
						System.currentTimeMillis() - lastTouchTime < 700) {
					
					((CandleRendererFree)renderer).changeSpeed(diffX);
				}
			}
		}
		
		@Override
		public void onSharedPreferenceChanged(final SharedPreferences prefs, String key) {
			// Renderer updates are queued with queueEvent so they run on the GL thread and not on
			// the thread that calls the listener.
			if(key.equals(Prefs.OPT_AUTOROTATE)) {
				queueEvent(new Runnable() {
					@Override
					public void run() {
						((CandleRendererFree) renderer).setAutoRotate(
								Prefs.getAutoRotate(prefs));
					}
				});
			}
			if(key.equals(Prefs.OPT_SPEED)) {
				queueEvent(new Runnable() {
					@Override
					public void run() {
						((CandleRendererFree) renderer).setSpeed(
								Prefs.getSpeed(mPreferences));
					}
				});
			}
		}
	}
	
}
