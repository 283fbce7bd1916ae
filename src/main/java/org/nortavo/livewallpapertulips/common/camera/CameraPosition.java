package org.nortavo.livewallpapertulips.common.camera;

import org.nortavo.livewallpapertulips.common.Point3D;

/**
 * A camera keyframe: position in world units and rotation in radians.
 */
public class CameraPosition
{
   public Point3D position = new Point3D();
   public Point3D rotation = new Point3D();

   public CameraPosition()
   {
   }

   /**
    * At (x, y, z), pitched by pitch (rotation.x) and turned about Z by turn (rotation.y).
    */
   public CameraPosition(float x, float y, float z, float pitch, float turn)
   {
      position = new Point3D(x, y, z);
      rotation = new Point3D(pitch, turn, 0);
   }
}
