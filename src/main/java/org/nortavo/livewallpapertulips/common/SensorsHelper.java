/*
 * Turns rotation-vector sensor events into a 4x4 rotation matrix, remapped to the current screen
 * rotation, plus three angles taken from that matrix. The constructor gets the default display and
 * init picks the sensor. start registers this listener and stop unregisters it; between the two
 * calls each event overwrites the shared matrix and angles. getRotationMatrix returns that same
 * array, so its contents change with every event.
 */
package org.nortavo.livewallpapertulips.common;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class SensorsHelper implements SensorEventListener {
	
    private SensorManager mSensorManager;
    private Sensor mRotationVectorSensor;
    
    /**
     * Both arrays hold 16 floats, so the SensorManager calls fill them in 4x4 row-major form;
     * mTempMatrix holds the matrix before it is remapped.
     */
    private final float[] mTempMatrix = new float[16];
    private final float[] mRotationMatrix = new float[16];

	private float rotX;
	private float rotY;
	private float rotZ;
    
	private Display display;
	
	private Context mContext;
	
    private boolean bForceUsualGyro = false;
    
	public SensorsHelper(Context context)
	{
		this(context, false);
	}

	
	public SensorsHelper(Context context, boolean bUseUsualGyro)
	{
		bForceUsualGyro = bUseUsualGyro;
		mContext = context;
		
		WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE); 
		display = window.getDefaultDisplay();  
		
		init();
	}	
	
	
	public void init()
	{
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        
        // On API 18 and later, unless the usual sensor is forced, the game rotation vector is
        // preferred, and the plain rotation vector is used when the device lacks it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && !bForceUsualGyro)
        {
            mRotationVectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);                
            if (mRotationVectorSensor == null)
                mRotationVectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }
        else 
            mRotationVectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);        
	}
	
	
	public float[] getRotationMatrix()
	{
		return mRotationMatrix;		
	}
	
	
	public void start()
	{
		// The rate argument is a sampling period in microseconds, which asks for events about
		// every 15 ms.
		mSensorManager.registerListener(this, mRotationVectorSensor, 15000);
	}
	
	
	public void stop()
	{
		mSensorManager.unregisterListener(this);		
	}
	
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	
	@Override
	public void onSensorChanged(SensorEvent event) 
	{
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR || event.sensor.getType() == Sensor.TYPE_GAME_ROTATION_VECTOR) {
            
        	int mode = display.getOrientation();
 
        	// These defaults also stay in force when the rotation matches none of the cases below.
        	int X_AXIS = SensorManager.AXIS_X;
        	int Y_AXIS = SensorManager.AXIS_Y;
        	
            // Remap device axes according to the current screen rotation
            switch (mode) 
            {
                case Surface.ROTATION_0:
                {
                    X_AXIS = SensorManager.AXIS_X;
                    Y_AXIS = SensorManager.AXIS_Y;                               
           
                    break;
                }
                // With the screen turned 90 degrees, screen x follows device y and screen y
                // follows device minus x.
                case Surface.ROTATION_90:
                {
                    X_AXIS = SensorManager.AXIS_Y;                        
                    Y_AXIS = SensorManager.AXIS_MINUS_X;                               

                    break;
                }
                case Surface.ROTATION_180:
                {
                    X_AXIS = SensorManager.AXIS_MINUS_X;                        
                    Y_AXIS = SensorManager.AXIS_MINUS_Y;                                

                    break;
                }

                case Surface.ROTATION_270:
                {
                    X_AXIS = SensorManager.AXIS_MINUS_Y;                        
                    Y_AXIS = SensorManager.AXIS_X;                               

                    break;
                }
            }
            
            SensorManager.getRotationMatrixFromVector(mTempMatrix , event.values);            
            SensorManager.remapCoordinateSystem(mTempMatrix , X_AXIS, Y_AXIS, mRotationMatrix);
            
    		// The angles are in radians, read from the 4x4 matrix. Indices 9, 10 and 8 are row 2
    		// at columns 1, 2 and 0, and indices 4 and 0 are column 0 of rows 1 and 0. Since rotY
    		// comes from asin, it lies in [-pi/2, pi/2].
    		rotX = (float)Math.atan2( mRotationMatrix[9], mRotationMatrix[10] );
    		rotY = (float)Math.asin( -mRotationMatrix[8] );
    		rotZ = (float)Math.atan2( mRotationMatrix[4], mRotationMatrix[0] );
        }
		
	}
	

	public float getRotX()
	{
		return rotX;	
	}
	
	
	public float getRotY()
	{
		return rotY;	
	}
	
	
	public float getRotZ()
	{
		return rotZ;	
	}
}
