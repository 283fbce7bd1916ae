/*
 * A view matrix is rebuilt as position and rotation move linearly between the two keyframes of a
 * CameraPositionPair. setPosition turns the distance between the keyframes and the current speed
 * into a duration. Each iterate call advances the timer by elapsed time over that duration and
 * then recomputes the matrix. setPosition must be called before iterate or reset, because
 * updateMatrix reads the pair. setReverse swaps which keyframe the timer starts from.
 */
package org.nortavo.livewallpapertulips.common.camera;

import android.opengl.Matrix;

import org.nortavo.livewallpapertulips.common.Point3D;

// interpolates between two camera positions ( keyframes ) and manages
// timer that interpolates between course and time of camera movement. Timer range is 0.0 .. 1.0
public class CameraPositionInterpolator
{
   private CameraPositionPair _position;
   // movement speed
   private float _speed = 0.0f;
   // duration of current movement
   private float duration = 0.0f;
   /**
    * Lower bound for duration, in the same time units as the timestamps passed to iterate. Short
    * moves still take at least this long.
    */
   private float _minDuration = 3 * 1000;
   private boolean _reverse = false;

   private Point3D _cameraPosition = new Point3D();
   public Point3D getCameraPosition() { return _cameraPosition; }

   private Point3D _cameraRotation = new Point3D();
   public Point3D cameraRotation() { return _cameraRotation; }

   public void setReverse( boolean value ) { _reverse = value; }

   public void setMinDuration( float value ) { _minDuration = value; }

   private float[] _matrix = new float[16];
   public float[] getMatrix() { return _matrix; };

   public float getSpeed() { return _speed; }
   public void setSpeed( float value ) { _speed = value; }

   public void setPosition( CameraPositionPair value )
   {
      _position = value;
      // updating duration so current speed not is affected
      duration = Math.max( getLength() / getSpeed(), _minDuration );
   }

   // 0.0..1.0
   private double _timer = 0.0;
   public float getTimer() { return _timerFloat; }
   public void setTimer( double value )
   {
      _timer = value;
      _timerFloat = (float) value;
   }

   private float _timerFloat = 0.0f;


   private float getLength()
   {
      Point3D p1 = _position.start.position;
      Point3D p2 = _position.end.position;
      return (float)
         Math.sqrt(
            Math.pow(p2.x - p1.x, 2) +
               Math.pow(p2.y - p1.y, 2) +
               Math.pow(p2.z - p1.z, 2)
         );
   }

   private long lastTime = 0;

   public void iterate( long timeNow )
   {
      // A lastTime of zero marks the first call after construction or reset. That call only
      // records the time, so no jump is computed from zero.
      if ( lastTime != 0 )
      {
         double delta = (double) (timeNow - lastTime) / duration;
         _timer += delta;
         // Clamping holds the camera at the end keyframe once the move has finished.
         if ( _timer > 1.0 ) _timer = 1.0;
      }

      _timerFloat = (float) _timer;
      lastTime = timeNow;
      updateMatrix();
   }

   public void reset()
   {
      lastTime = 0;
      _timer = 0.0;
      _timerFloat = 0.0f;
      updateMatrix();
   }

   private static final float PI_HALF = (float) (Math.PI * 0.5f);

   /**
    * Each component is interpolated as start + timer·(end − start): with timer 0.25, x going from
    * 0 to 8 gives 2. Rotation angles are blended the same way, with no wrapping around a full
    * turn.
    */
   private void updateMatrix()
   {
      float timer = _timerFloat;
      CameraPosition p1 = _reverse ? _position.end : _position.start;
      CameraPosition p2 = _reverse ? _position.start : _position.end;

      _cameraPosition.x = p1.position.x + timer * ( p2.position.x - p1.position.x );
      _cameraPosition.y = p1.position.y + timer * ( p2.position.y - p1.position.y );
      _cameraPosition.z = p1.position.z + timer * ( p2.position.z - p1.position.z );

      _cameraRotation.x = p1.rotation.x + timer * ( p2.rotation.x - p1.rotation.x );
      _cameraRotation.y = p1.rotation.y + timer * ( p2.rotation.y - p1.rotation.y );
      _cameraRotation.z = p1.rotation.z + timer * ( p2.rotation.z - p1.rotation.z );

      // rotation angles are in radians, Matrix.rotateM expects degrees
      Matrix.setIdentityM( _matrix, 0 );
      // Subtracting PI_HALF tilts the x rotation by −90°. rotation.y turns about the z axis and
      // rotation.z about the y axis.
      Matrix.rotateM( _matrix, 0, ( _cameraRotation.x - PI_HALF ) * 57.2958f, 1, 0, 0 );
      Matrix.rotateM( _matrix, 0, _cameraRotation.y * 57.2958f, 0, 0, 1 );
      Matrix.rotateM( _matrix, 0, _cameraRotation.z * 57.2958f, 0, 1, 0 );
      // rotateM and translateM post-multiply, so a vertex is first translated by the negated
      // camera position and then rotated.
      Matrix.translateM( _matrix, 0, -_cameraPosition.x, -_cameraPosition.y, -_cameraPosition.z );
   }
}
