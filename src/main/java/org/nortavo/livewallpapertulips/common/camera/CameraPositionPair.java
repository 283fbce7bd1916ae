package org.nortavo.livewallpapertulips.common.camera;

/**
 * The two keyframes of one camera move; speedMultiplier scales how fast it is flown.
 */
public class CameraPositionPair
{
   public CameraPosition start = new CameraPosition();
   public CameraPosition end = new CameraPosition();
   public float speedMultiplier = 1.0f;
}
