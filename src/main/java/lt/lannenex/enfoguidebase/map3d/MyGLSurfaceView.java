/*
 * Hosts the map renderer and turns input into view changes on it. One-finger drags pan the map,
 * and two fingers rotate and zoom relative to values captured when the second finger lands. The
 * accelerometer drives a gradual tilt through a chain of delayed runnables. Rendering runs
 * continuously, which also advances the renderer's zoom and move animations, and setPosition
 * forwards location fixes to the renderer. The accelerometer listener is registered in the
 * constructor and released in onDetachedFromWindow.
 */
package lt.lannenex.enfoguidebase.map3d;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;

import java.util.Calendar;
import java.util.Date;

import lt.lannenex.enfoguidebase.enfoguide.Models.ExhibitionModel;
import lt.lannenex.enfoguidebase.enfoguide.Models.MapModel;

/**
 * View that holds GL map.
 *
 */
public class MyGLSurfaceView extends GLSurfaceView {

    private final MyGLRenderer mRenderer;

    private float mStartX;
    private float mStartY;
    private SensorManager mSensorManager;
    private SensorEventListener mEventListener;
    private float mstartX2;
    private float mStartY2;
    /**
     * Finger spread, renderer distance and renderer angle at the moment the second finger lands;
     * each move is applied relative to these values.
     */
    private double mStartDistance;
    private double mLastAngleDiff;
    private double mStartAngle;
    private double mRenderAngle;
    private double mRenderDistance;
    /**
     * Tilt the current step chain is heading to. New readings within 20° of it are ignored.
     */
    private float mDestinationTilt;

    /**
     * Earliest time a new tilt target is accepted, set 2 s after each accepted one.
     */
    private Date mNextTilt;
    final float[] mValuesAccel = new float[3];

    public MyGLSurfaceView(Context context, MapModel mapModel, ExhibitionModel[] exhibitions, boolean showExhibition) {
        super(context);

        // Create an OpenGL ES 2.0 context
        setEGLContextClientVersion(2);

        // Set the Renderer for drawing on the GLSurfaceView
        mRenderer = new MyGLRenderer(context, mapModel, exhibitions, showExhibition);
        setRenderer(mRenderer);

        // Continuous drawing keeps onDrawFrame running, which is what steps the renderer's
        // time-based animations.
        setRenderMode(RENDERMODE_CONTINUOUSLY);

        mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        final float[] mValuesMagnet      = new float[3];

        mEventListener = new SensorEventListener()
        {
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }

            public void onSensorChanged(SensorEvent event) {
                switch(event.sensor.getType()) {
                    case Sensor.TYPE_ACCELEROMETER:
                        System.arraycopy(event.values, 0, mValuesAccel, 0, 3);
                        Date now = new Date();
                        if (mNextTilt == null || mNextTilt.before(now)) {
                            float currTilt;
                            // Tilt is 9 degrees per m/s² of the y-axis reading, since 90 / (10 /
                            // a) = 9a. A reading of 5 gives 45, and a non-positive one gives 0.
                            if(mValuesAccel[1] <= 0){
                                currTilt = 0.0f;
                            }else{
                                currTilt = 90.0f/(10.0f/mValuesAccel[1]);
                            }

                            if (Math.abs(currTilt - mDestinationTilt) < 20.0f) {
                                return;
                            }

                            mDestinationTilt = currTilt;

                            final float mLastTiltAngle = mRenderer.getTilt();
                            // Splits the change into 25 steps, one every 20 ms, about half a
                            // second in all. Going from 0 to 45, each step adds 1.8.
                            final float dTilt = (mDestinationTilt - mLastTiltAngle) / 25.0f;

                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(new Date());
                            calendar.add(Calendar.SECOND, 2);
                            mNextTilt = calendar.getTime();

                            postDelayed(getTiltRunnable(dTilt), 20);
                        }
                        break;
                    case Sensor.TYPE_MAGNETIC_FIELD:
                        System.arraycopy(event.values, 0, mValuesMagnet, 0, 3);
                        break;
                }
            }
        };

        setListners(mSensorManager, mEventListener);
    }

    private Runnable getTiltRunnable(final float dTilt) {
        return new Runnable() {
            @Override
            public void run() {
                float tilt = mRenderer.getTilt() + dTilt;
                // Steps only while the new value stays short of the target, so the chain stops
                // within one step of it. Each run posts the next.
                if ((dTilt > 0 && tilt < mDestinationTilt) || (dTilt < 0 && tilt > mDestinationTilt)) {
                    mRenderer.setTilt(tilt);
                    MyGLSurfaceView.this.requestRender();
                    postDelayed(getTiltRunnable(dTilt), 20);
                }
            }
        };
    }

    int tiltIndex = 0;

    /**
     * Registers the given listener for the default accelerometer at game rate.
     */
    public void setListners(SensorManager sensorManager, SensorEventListener mEventListener){
        sensorManager.registerListener(mEventListener, sensorManager.getDefaultSensor
                (Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * The view leaves its window when its screen goes, so the accelerometer is released here.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mSensorManager.unregisterListener(mEventListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = MotionEventCompat.getActionMasked(e);
        int actionIndex = MotionEventCompat.getActionIndex(e);

        // With two or more fingers only the first two are read, and they rotate and zoom.
        if (e.getPointerCount() > 1) {

            float x1 = MotionEventCompat.getX(e, 0);
            float y1 = MotionEventCompat.getY(e, 0);

            float x2 = MotionEventCompat.getX(e, 1);
            float y2 = MotionEventCompat.getY(e, 1);

            if(action == MotionEvent.ACTION_POINTER_DOWN){
                mStartAngle = Math.atan((y1 - y2) / (x1 - x2)) * 180 / Math.PI;
                mStartDistance = Math.sqrt((x1 - x2)*(x1 - x2) + (y1 - y2)*(y1 - y2));
                mStartX = x1;
                mStartY = y1;
                mstartX2 = x2;
                mStartY2 = y2;
                mRenderDistance = mRenderer.getWatchDistance();
                mRenderAngle = mRenderer.getAngle();
            }
            // The finger that stays down becomes the start of the one-finger pan that follows.
            if(action == MotionEvent.ACTION_POINTER_UP){
                mStartX = MotionEventCompat.getX(e, actionIndex == 0 ? 1 : 0);
                mStartY = MotionEventCompat.getY(e, actionIndex == 0 ? 1 : 0);
            }
            // Rotation is the change in direction of the line between the fingers since they
            // landed, in degrees, added to the start angle. Zoom subtracts the change in spread
            // divided by 50 from the start distance, so spreading 100 px further moves from 5 to
            // 3.
            if(action == MotionEvent.ACTION_MOVE) {
                double offsetAngle1 = Math.atan2(mStartX - mstartX2, mStartY - mStartY2);
                double offsetAngle2 = Math.atan2(x1 - x2, y1 - y2);
                double angleDiff = (offsetAngle1 - offsetAngle2) * 180 / Math.PI;

                double offsetDistance = Math.sqrt((x1 - x2)*(x1 - x2) + (y1 - y2)*(y1 - y2)) - mStartDistance;
                mRenderer.setAngle(mRenderAngle + angleDiff);
                mRenderer.setWatchDistance(mRenderDistance - offsetDistance/50);
                requestRender();
            }

        } else {

            if(action == MotionEvent.ACTION_DOWN){
                mStartX = (int) MotionEventCompat.getX(e, 0);
                mStartY =(int) MotionEventCompat.getY(e, 0);
            } else {
                // The offset is measured from the previous event, which becomes the next start
                // below, so the map moves as far as the finger.
                float diffX = mStartX - MotionEventCompat.getX(e, 0);
                float diffY =  mStartY - MotionEventCompat.getY(e, 0);
                double dist = mRenderer.getWatchDistance();
                double dratio = dist / (mRenderer.getMaxDistance() - mRenderer.getMinDistance());
                // Pan speed grows with distance. At distance 0, panDivisor is 6000 and a 100 px
                // drag moves 0.033 units. At distance 10, panDivisor is about 2923 and the same
                // drag moves about 0.068 units.
                double panDivisor = 6000 - 4000 * dratio;
                // Rotates the drag offset by the map angle so the map follows the finger in screen
                // directions after it has been turned.
                float angleRad = (float) Math.toRadians(mRenderer.getAngle());
                float fx = 2 * diffX / (float) panDivisor;
                float fy = 2 * diffY / (float) panDivisor;
                float cos = (float) Math.cos(angleRad);
                float sin = (float) Math.sin(angleRad);
                float newFx = cos * fx + sin * fy;
                float newFy = cos * fy - sin * fx;

                mRenderer.setLocation(mRenderer.getLocationX() + newFx, mRenderer.getmLocationY() + newFy);
                mStartX = MotionEventCompat.getX(e, 0);
                mStartY = MotionEventCompat.getY(e, 0);
                // Holds off location animations for 5 s so an incoming position does not pull the
                // view back during a drag.
                mRenderer.addWaitTime();
                requestRender();
            }
            int x  = (int) MotionEventCompat.getX(e, actionIndex);
            int y  = (int) MotionEventCompat.getY(e, actionIndex);
        }
        return true;
    }

    /**
     * Actions not listed give an empty string.
     */
    public static String actionToString(int action) {
        String string = "";
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                string = "Down";
                break;
            case MotionEvent.ACTION_MOVE:
                string = "Move";
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                string = "Pointer Down";
                break;
            case MotionEvent.ACTION_UP:
                string = "Up";
                break;
            case MotionEvent.ACTION_POINTER_UP:
                string = "Pointer Up";
                break;
            case MotionEvent.ACTION_OUTSIDE:
                string = "Outside";
                break;
            case MotionEvent.ACTION_CANCEL:
                string = "Cancel";
                break;
        }

        return string;
    }

    /**
     * Set position of user on map.
     * @param longitude that user is located
     * @param latitude that user is located
     */
    public void setPosition(double longitude, double latitude) {
        // The renderer animates the view only when no animation is running and no pan happened in
        // the last 5 s.
        mRenderer.setPosition(longitude, latitude);
    }
}
