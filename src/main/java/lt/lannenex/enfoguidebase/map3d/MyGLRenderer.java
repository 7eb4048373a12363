/*
 * Renders a tiled museum map with OpenGL ES 2.0 and animates the camera over it. onSurfaceCreated
 * builds one shader program, loads a texture for each map tile and for each accepted exhibition
 * photo through prepareMap, and starts a zoom animation. onDrawFrame then advances any running
 * animation by the time since the last frame and draws tiles, the position marker and exhibition
 * markers with one shared matrix. Callers steer the view through setLocation, setAngle and
 * setWatchDistance, which clamp or wrap their input, or through setPosition. Zoom and move
 * animations share one busy flag, so only one runs at a time.
 */
package lt.lannenex.enfoguidebase.map3d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.SystemClock;

import java.io.File;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import lt.lannenex.enfoguidebase.enfoguide.Core;
import lt.lannenex.enfoguidebase.enfoguide.DataManager;
import lt.lannenex.enfoguidebase.enfoguide.Models.ExhibitionModel;
import lt.lannenex.enfoguidebase.enfoguide.Models.MapModel;
import lt.lannenex.enfoguidebase.enfoguide.api.MediaModel;

@SuppressWarnings("deprecation")
/**
 * OpenGL renderer. Draws Map.
 * */
public class MyGLRenderer implements GLSurfaceView.Renderer {
    private final float[] mMVPMatrix = new float[16];
    private final float[] mProjectionMatrix = new float[16];
    private final float[] mViewMatrix = new float[16];
    private float[] mRotationMatrix = new float[16];
    private float[] mRotationMatrixTiltX = new float[16];
    private float[] mRotationMatrixTiltY = new float[16];
    private long lastDrawTime;

    /**
     * Texture handles. The first rows*cols belong to map tiles in row-major order and the rest to
     * exhibition photos, in the order prepareMap accepts them.
     */
    private int[] textures;
    private int expositionTextureId;

    private int mProgram;
    private float ratio;
    /**
     * Pixel size of one tile image, taken from the map model. Together with squareSizeGl it
     * converts map model coordinates to GL units.
     */
    private int squareSize = 500;
    private int viewWidth, viewHeight, densityDpi;

    private float centerX, centerY;
    private float[] positionMarkerColor = new float[] {0.1f, 0.1f, 0.9f, 1.0f};
    private float[] positionMarkerColor2 = new float[] {0.9f, 0.1f, 0.1f, 1.0f};
    private float[] triangleColor = new float[] {0.0f, 0.0f, 0.0f, 1.0f};
    private ExpositionMarker[] mExpositionMarkers;
    private PositionMarker mPositionMarker;
    private float mLocationX, mLocationY;

    private float mTiltAngle;
    /**
     * Height at which setPosition places the position marker.
     */
    private float mPositionMarkerZ = -0.25f;
    /**
     * mWatchistance is the camera offset along z used in onDrawFrame, kept within
     * minDistance..maxDistance. mAngle is the map rotation in degrees about the current location.
     */
    private double mAngle, mWatchistance;
    private ArrayList<Square> squares;
    private MapModel mMapModel;
    private Context mContext;
    private ExhibitionModel[] mExhibitions;
    private int cols, rows;

    private int mCurrentMuseum;
    public boolean mShowExhibition;

    /**
     * Edge length of one tile in GL units, so the map spans cols*5 by rows*5 units.
     */
    private float squareSizeGl = 5.0f;
    /**
     * Uptime in ms before which startLocationAnimation ignores requests. addWaitTime pushes it 5 s
     * ahead.
     */
    private long waitUntil;
    private float minDistance = -3f;
    private float maxDistance = 10.0f;
    /**
     * Transforms each vertex by the matrix passed from onDrawFrame and hands its texture
     * coordinate on to the fragment stage.
     */
    private final String mVertexShader =
            "uniform mat4 uMVPMatrix;\n" +

                    "attribute vec4 aPosition;\n" +
                    "attribute vec2 aTextureCoord;\n" +

                    "varying vec2 vTextureCoord;\n" +

                    "void main() {\n" +
                    "  gl_Position = uMVPMatrix * aPosition;\n" +
                    "  vTextureCoord = aTextureCoord;\n" +
                    "}\n";

    /**
     * Paints either the bound texture or the flat vColor, as the useTexture uniform selects, so
     * textured tiles and plain markers can share one program.
     */
    private final String mFragmentShader =
            "precision mediump float;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "uniform sampler2D sTexture;\n" +
                    "uniform bool useTexture;\n" +
                    "uniform vec4 vColor;\n" +
                    "void main() {\n" +
                    " if (useTexture) {" +
                    "gl_FragColor = texture2D(sTexture, vTextureCoord);" +
                    "}\n" +
                    " else {" +
                    "gl_FragColor = vColor;" +
                    "}\n" +
                    "}\n";

    public MyGLRenderer(Context context, MapModel mapModel, ExhibitionModel[] exhibitions, boolean showExhibition) {
        mMapModel = mapModel;
        squareSize = mapModel.GetSquareSize();
        mContext = context;
        mExhibitions = exhibitions;
        mShowExhibition = showExhibition;

        // If the museum id lookup throws, mCurrentMuseum keeps 0 and every file path is built for
        // id 0.
        try {
            mCurrentMuseum = DataManager.getCurrentMuseumId(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private long deltaTime;


    public void onDrawFrame(GL10 gl) {

        long currentTime = SystemClock.elapsedRealtime();
        deltaTime = currentTime - lastDrawTime;
        // The first frame has no previous time, so its deltaTime would be the whole uptime.
        // Animation therefore starts on the second frame.
        if (lastDrawTime != 0){
            calculateChanges();
        }

        lastDrawTime = currentTime;

        float[] scratch = new float[16];

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1f);

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // The camera sits at z -5 looking toward (0, -3, 0) with negative y as up, so the map is
        // seen at a slant.
        Matrix.setLookAtM(mViewMatrix, 0, 0.0f, 0f, -5f, 0.0f, -3f, 0f, 0.0f, -1.0f, 0.0f);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mViewMatrix, 0);
        // Moves the current location under the camera and pushes the map along z by the watch
        // distance, so a larger distance shows more of the map.
        Matrix.translateM(mMVPMatrix, 0, -mLocationX, -mLocationY, (float) getWatchDistance());

        // Builds a rotation about the z axis through the current location (translate there,
        // rotate, translate back), so turning pivots around the point being viewed.
        Matrix.setIdentityM(mRotationMatrix, 0);
        Matrix.translateM(mRotationMatrix, 0, mLocationX, mLocationY, 0);
        Matrix.rotateM(mRotationMatrix, 0, (float) mAngle, 0, 0, 1f);
        Matrix.translateM(mRotationMatrix, 0, -mLocationX, -mLocationY, 0);
        Matrix.multiplyMM(scratch, 0, mMVPMatrix, 0, mRotationMatrix, 0);

        for (int i = 0; i < squares.size(); i++){
            squares.get(i).draw(scratch);
        }

        mPositionMarker.draw(scratch);

        for (int i = 0; i < mExpositionMarkers.length; i++){
            mExpositionMarkers[i].draw(scratch, mAngle);
        }

    }

    private float destinationDistance;
    private float destinationX, destinationY;
    private boolean isAnimating;

    private long animateTime;
    private long currentAnimationTime;

    /**
     * Advances the one running animation by this frame's deltaTime. Each step covers the fraction
     * deltaTime / remaining time of the remaining gap, so motion is linear and ends on time. For
     * example, zooming from 3 to 10 over 2000 ms, a first 20 ms frame moves 7 * 20 / 2000 = 0.07.
     * A zero destination means nothing is pending, so a target of exactly 0 (distance, or either
     * coordinate) is never animated.
     */
    public void calculateChanges(){
        if (destinationDistance != 0){
            float deltaRatio = ((float) deltaTime/ (animateTime - currentAnimationTime));
            float distanceDelta = (float) (destinationDistance - mWatchistance) * deltaRatio;

            // If the step would pass the target, it is cut to land exactly on it. This happens,
            // for example, when a late frame makes deltaRatio exceed 1.
            if ((destinationDistance > mWatchistance && destinationDistance < mWatchistance + distanceDelta) ||
                    destinationDistance < mWatchistance && destinationDistance > mWatchistance + distanceDelta){
                distanceDelta = destinationDistance - (float)mWatchistance;
            }
            setWatchDistance(mWatchistance + distanceDelta);

            currentAnimationTime += deltaTime;

            // Clearing the destination and isAnimating lets the next start call be accepted.
            if(currentAnimationTime >= animateTime){
                destinationDistance = 0;
                animateTime = 0;
                isAnimating = false;
            }
        }

        if (destinationX != 0 && destinationY != 0){
            float deltaRatio = ((float) deltaTime/ (animateTime - currentAnimationTime));
            float locationXDelta= (destinationX - mLocationX) * deltaRatio;
            float locationYDelta = (destinationY - mLocationY) * deltaRatio;

            if (destinationX > mLocationX && destinationX < mLocationX + locationXDelta ||
                    destinationX < mLocationX && destinationX > mLocationX + locationXDelta){
                locationXDelta = destinationX - mLocationX;
            }
            if (destinationY > mLocationY && destinationY < mLocationY + locationYDelta ||
                    destinationY < mLocationY && destinationY > mLocationY + locationYDelta){
                locationYDelta = destinationY -mLocationY;
            }
            setLocation(mLocationX + locationXDelta, mLocationY + locationYDelta);


            currentAnimationTime += deltaTime;

            if(currentAnimationTime >= animateTime){
                destinationX = 0;
                destinationY = 0;
                animateTime = 0;
                isAnimating = false;
            }

        }
    }

    /**
     * Runs on the GL thread when the surface is created, so the program, all textures and the
     * markers are built here before any frame is drawn.
     */
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, mVertexShader);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, mFragmentShader);

        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, vertexShader);
        GLES20.glAttachShader(mProgram, fragmentShader);

        mAngle = 0;

        prepareMap();

        mPositionMarker = new PositionMarker(1.0f, positionMarkerColor, positionMarkerColor2, mProgram);


        GLES20.glEnable(GLES20.GL_TEXTURE_2D);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.5f);
        GLES20.glClearDepthf(1.0f);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        GLES20.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GLES20.GL_NICEST);

        // Starts at distance 3 and animates over 2 s. With mShowExhibition the target is
        // minDistance + 5 = 2; otherwise it is the maximum, 10.
        setWatchDistance(3);
        startDistanceAnimation(mShowExhibition ? minDistance + 5 : maxDistance, 2000);

    }

    /**
     * Loads tile textures and builds one Square per tile and one ExpositionMarker per accepted
     * exhibition, then picks the starting location.
     */
    private void prepareMap(){
        squares = new ArrayList<>();

        cols = mMapModel.GetCols();
        rows = mMapModel.GetRows();
        int totalExhibitions = 0;

        int textureCount = rows * cols;

        // This first pass only counts accepted exhibitions to size the texture array. The second
        // pass must apply the same test in the same order so that marker i gets texture
        // textureCount + i.
        for (int i = 0; i < mExhibitions.length; i++){
            if (mExhibitions[i].getShowInMap() || mShowExhibition){
                MediaModel photo = mExhibitions[i].getPhoto();
                if (photo != null){
                    File expositionBitmap = new File(Core.getFilePath(mContext, mCurrentMuseum, photo.GetFileName()));
                    if (expositionBitmap.exists()){
                        totalExhibitions += 1;
                    }
                }
            }
        }
        textures = new int[textureCount + totalExhibitions];
        GLES20.glGenTextures(textures.length, textures, 0);

        int textureIndex = 0;
        for (int y = 0; y < rows; y++){
            for (int x = 0; x < cols; x++){
                // Tile images are looked up as Map/<x>_<y>.jpg in the museum's files; for example,
                // column 2, row 1 is Map/2_1.jpg.
                String filePath = String.format("Map/%s_%s.jpg", x, y);
                String fileName = Core.getFilePath(mContext, mCurrentMuseum, filePath);
                Bitmap b = BitmapFactory.decodeFile(fileName);
                // A missing or unreadable tile leaves its square without a picture.
                if (b != null)
                    loadGLTexture(mContext, b, textureIndex);
                // Each square gets its texture handle even when no image was loaded, which keeps
                // textureIndex aligned with row-major tile order.
                Square square = new Square(x, y, textures[textureIndex], mProgram);
                squares.add(square);
                textureIndex +=1;
            }
        }

        mExpositionMarkers = new ExpositionMarker[totalExhibitions];

        int expositionIndex = 0;
        for (int i = 0; i < mExhibitions.length; i++){
            if (mExhibitions[i].getShowInMap() || mShowExhibition) {
                MediaModel photo = mExhibitions[i].getPhoto();
                if (photo != null) {
                    File expositionBitmap = new File(Core.getFilePath(mContext, mCurrentMuseum, photo.GetFileName()));
                    if (expositionBitmap.exists()) {
                        ExhibitionModel exhibition = mExhibitions[i];
                        mExpositionMarkers[expositionIndex] = new ExpositionMarker(getXByLongitude(exhibition.getLongitude()), getYByLatitude(exhibition.getLatitude()), triangleColor, textures[textureCount + expositionIndex], mProgram);
                        Bitmap b = BitmapFactory.decodeFile(expositionBitmap.getAbsolutePath());
                        // loadGLTexture recycles the bitmap, so it is decoded just for this
                        // upload.
                        loadGLTexture(mContext, b, textureCount + expositionIndex);
                        expositionIndex++;
                    }
                }
            }
        }

        // Center of the tiled area in GL units; for example, 4 columns by 3 rows give (10, 7.5).
        centerX = cols * squareSizeGl / 2;
        centerY = rows * squareSizeGl / 2;

        // Without any exhibition marker fall back to the map center
        if (!mShowExhibition || mExpositionMarkers.length == 0){
            setLocation(centerX, centerY);
        } else {
            // Starts two units past the first exhibition marker along y.
            setLocation(mExpositionMarkers[0].getX(), mExpositionMarkers[0].getY() + 2);
        }

    }

    /**
     * Copies one squareSize tile out of a larger bitmap. With squareSize 500, tile (2, 1) reads
     * the source rectangle from (1000, 500) to (1500, 1000).
     */
    private Bitmap cropBitmap(Bitmap source, int x, int y) {
        Rect src = new Rect(squareSize * x, squareSize * y, squareSize * x + squareSize, squareSize * y + squareSize);
        Rect dest = new Rect(0, 0, squareSize, squareSize);

        Bitmap bitmap = Bitmap.createBitmap(squareSize, squareSize, source.getConfig());

        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(source, src, dest, new Paint());

        return bitmap;
    }

    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);

        ratio = (float) width / height;

        // The frustum spans ±ratio horizontally and ±1 vertically at near plane 1, with far plane
        // 200, so the map keeps its proportions at any aspect ratio.
        Matrix.frustumM(mProjectionMatrix, 0, -ratio, ratio, -1, 1, 1, 200);
    }

    /**
     * Creates a shader of the given type, compiles the source and returns the handle for
     * glAttachShader.
     */
    public static int loadShader(int type, String shaderCode){
        int shader = GLES20.glCreateShader(type);

        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);

        return shader;
    }

    /**
     * Binds textures[textureIndex], so the handles must already be generated. The bitmap is
     * recycled at the end and must not be used by the caller afterwards.
     */
    public void loadGLTexture(final Context context, final Bitmap bitmap, int textureIndex)
    {
        //Bind to the texture in OpenGL
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[textureIndex]);

        //Set filtering
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        //Load the bitmap into the bound texture.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

        //We are done using the bitmap so we should recycle it.
        bitmap.recycle();
    }

    /**
     * Clamps both coordinates to ±(larger of rows and cols) * squareSizeGl. With 3 rows and 4
     * columns, x and y stay within -20..20.
     */
    public void setLocation(float x, float y){
        float maxLocation;
        if (rows > cols){
            maxLocation = (rows * squareSizeGl);
        } else {
            maxLocation = (cols * squareSizeGl);
        }

        if (x < -maxLocation){
            x = -maxLocation;
        }
        if (x > maxLocation){
            x = maxLocation;
        }
        if (y < -maxLocation){
            y = -maxLocation;
        }
        if (y > maxLocation){
            y = maxLocation;
        }
        mLocationX = x;
        mLocationY = y;
    }

    public float getLocationX(){
        return mLocationX;
    }

    public float getmLocationY(){
        return mLocationY;
    }

    /**
     * Wraps into degrees. For example, 370 becomes 10, -30 becomes 330, and 360 stays 360.
     */
    public void setAngle(double angle){
        if (angle > 360){
            angle = angle%360;
        }
        mAngle = angle >= 0 ? angle : angle + 360;
    }

    public double getAngle() {
        return mAngle;
    }

    /**
     * Clamps the distance to minDistance..maxDistance, -3..10, so pinch zoom and animations cannot
     * leave that range.
     */
    public void setWatchDistance(double distance){

        if(distance < minDistance){
            distance = minDistance;
        }
        if (distance > maxDistance){
            distance = maxDistance;
        }
        mWatchistance = distance;
    }

    public double getMaxDistance(){
        return maxDistance;
    }
    public double getMinDistance(){
        return minDistance;
    }

    public double getWatchDistance() {
        return mWatchistance;
    }

    public void setTilt(float tilt){
        mTiltAngle = tilt;
    }

    public float getTilt(){
        return mTiltAngle;
    }

    /**
     * Scales the map model's X for this longitude by squareSizeGl / squareSize. With squareSize
     * 500, a value of 250 becomes 2.5, half a tile.
     */
    public float getXByLongitude(double longitude){
        double squareRatio = squareSizeGl / squareSize;
        return (float) squareRatio * mMapModel.GetX(longitude);
    }

    public float getYByLatitude(double latitude){
        double squareRatio = squareSizeGl / squareSize;
        return (float) squareRatio * mMapModel.GetY(latitude);
    }

    private float currentX, currentY;

    /**
     * The marker moves at once, while the view follows through a 1 s location animation that may
     * be refused (see startLocationAnimation).
     */
    public void setPosition(double longitude, double latitude){
        float locationX = getXByLongitude(longitude);
        float locationY = getYByLatitude(latitude);

        currentX = locationX;
        currentY = locationY;

        startLocationAnimation(locationX, locationY, 1000);

        mPositionMarker.setCenter(new float[]{currentX, currentY, mPositionMarkerZ});
    }

    /**
     * Ignored while any animation runs, since zoom and move share isAnimating, animateTime and
     * currentAnimationTime.
     */
    public void startDistanceAnimation(float newDistace, long time){
        if(!isAnimating){
            isAnimating = true;
            destinationDistance = newDistace;
            animateTime = time;
            currentAnimationTime = 0;
        }
    }
    /**
     * Ignored within 5 s after addWaitTime and while another animation runs.
     */
    public void startLocationAnimation(float x, float y, long time){
        if (waitUntil <= SystemClock.elapsedRealtime()) {
            if (!isAnimating){
                isAnimating = true;
                destinationX = x;
                destinationY = y;
                animateTime = time;
                currentAnimationTime = 0;
            }
        }
    }

    /**
     * Called on each one-finger pan so that position updates do not pull the view away from where
     * the user dragged it.
     */
    public void addWaitTime(){
        waitUntil = SystemClock.elapsedRealtime() + 5000;
    }
}
