package org.nortavo.livewallpapertulips.common.camera;

import org.nortavo.livewallpapertulips.common.Point3D;

/**
 * A camera keyframe: position in world units and rotation in radians.
 */
public class CameraPosition
{
   public Point3D position = new Point3D();
   public Point3D rotation = new Point3D();
}
