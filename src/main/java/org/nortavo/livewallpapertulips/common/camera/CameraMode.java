package org.nortavo.livewallpapertulips.common.camera;

/**
 * How a scene moves its camera: turning around the scene or flying between preset positions.
 */
public enum CameraMode
{
   Rotating,
   RandomPositions
}
