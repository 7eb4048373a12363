package lt.lannenex.enfoguidebase.map3d;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/*
 *  virtual 3d point in space
 *
 */

public class PositionMarker {
    /**
     * Each vertex is x, y, z. vertexStride below is this times 4 bytes per float, which gives 12.
     */
    static final   int    COORDS_PER_VERTEX = 3;
    private        int    mMVPMatrixHandle;
    private final  int    mProgram;
    /**
     * Both arrays hold 364 vertices of 3 floats, 1092 values in all. setCenter fills every slot
     * and each draw reads exactly 364 vertices.
     */
    private        float  vertices[]  = new float[(364*COORDS_PER_VERTEX)];
    private        float  vertices2[]  = new float[(364*COORDS_PER_VERTEX)];
    private        int    vertexCount = 10;
    private        int    vertexStride= COORDS_PER_VERTEX*4;
    private        float  color[]     = new float[4];
    private        float  color2[]     = new float[4];
    private FloatBuffer    vertexBuffer;
    private FloatBuffer    vertexBuffer2;
    private boolean        coordinatesAreSet;


    public PositionMarker(float radius, float[] specificColor,float[] specificColor2, int mProgram) {
        this.mProgram=mProgram;
        this.color=specificColor;
        this.color2=specificColor2;



    }
    /**
     * Builds two flat discs around center: inner radius 0.1 and outer radius 0.15. center needs at
     * least three values, and nothing is drawn until this has run once.
     */
    public void setCenter(float[] center)
    {
        for (int i=0; i<364; i++) {
            // i is taken as degrees and turned into radians with 3.14/180. For example, i=90 gives
            // a point just right of center x, at center y + 0.1.
            vertices[i*3+0] = (float) (center[0] + 0.1*Math.cos((float)i*(3.14/180.0f)));
            vertices[i*3+1] = (float)(center[1]+0.1*Math.sin((float) i*(3.14/180.0f)));
            vertices[i*3+2] = center[2];
            vertices2[i*3+0] = (float) (center[0] + 0.15*Math.cos((float)i*(3.14/180.0f)));
            vertices2[i*3+1] = (float)(center[1]+0.15*Math.sin((float) i*(3.14/180.0f)));
            // The outer disc sits 0.01 higher in z, so the two discs never share a depth.
            vertices2[i*3+2] = center[2]+0.01f;

        }

        // initialize vertex byte buffer for shape coordinates
        ByteBuffer bb = ByteBuffer.allocateDirect(
                // (number of coordinate values * 4 bytes per float)
                vertices.length * 4);
        // use the device hardware's native byte order
        bb.order(ByteOrder.nativeOrder());

        // create a floating point buffer from the ByteBuffer
        vertexBuffer = bb.asFloatBuffer();
        // add the coordinates to the FloatBuffer
        vertexBuffer.put(vertices);
        // set the buffer to read the first coordinate
        vertexBuffer.position(0);
        // Direct buffers in native order are needed because glVertexAttribPointer reads this
        // memory as it is.
        ByteBuffer bb2 = ByteBuffer.allocateDirect(
                // (number of coordinate values * 4 bytes per float)
                vertices2.length * 4);
        // use the device hardware's native byte order
        bb2.order(ByteOrder.nativeOrder());

        // create a floating point buffer from the ByteBuffer
        vertexBuffer2 = bb2.asFloatBuffer();
        // add the coordinates to the FloatBuffer
        vertexBuffer2.put(vertices2);
        // set the buffer to read the first coordinate
        vertexBuffer2.position(0);
        // draw does nothing until this flag is set, so draw before setCenter renders nothing.
        coordinatesAreSet=true;

    }


    public void draw(float[] mvpMatrix) {
        // Add program to OpenGL environment
            if (coordinatesAreSet) {

                // useTexture is set to 0 so the shader colours with vColor instead of a texture.
                GLES20.glUseProgram(mProgram);
                // get handle for use or not texture
                int useTextureHandle = GLES20.glGetUniformLocation(mProgram, "useTexture");
                //set textureusage off:
                GLES20.glUniform1i(useTextureHandle, 0);


                // get handle to vertex shader's aPosition member
                int mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");

                // Enable a handle to the triangle vertices
                GLES20.glEnableVertexAttribArray(mPositionHandle);

                // Prepare the triangle coordinate data
                GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX,
                        GLES20.GL_FLOAT, false,
                        vertexStride, vertexBuffer);
//set color for drawing the triangle
                int mColorHandle = GLES20.glGetUniformLocation(mProgram, "vColor");
                GLES20.glUniform4fv(mColorHandle, 1, color, 0);
                mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");

                // Apply the projection and view transformation
                GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);


                // There is no centre vertex, so the fan pivots on the first rim point. The ring is
                // convex, so this still fills the disc.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0,
                        364);


                // Disable vertex array
                GLES20.glDisableVertexAttribArray(mPositionHandle);

                // The outer disc is drawn after the inner one, with color2 and vertexBuffer2.
                drawOuter(mvpMatrix);
            }
    }
    /**
     * This repeats the setup of draw with vertexBuffer2 and color2. It does not check
     * coordinatesAreSet, so setCenter must have run first.
     */
    public void drawOuter(float[] mvpMatrix) {
        GLES20.glUseProgram(mProgram);
        // get handle for use or not texture
        int useTextureHandle = GLES20.glGetUniformLocation(mProgram, "useTexture");
        //set textureusage off:
        GLES20.glUniform1i(useTextureHandle, 0);


        // get handle to vertex shader's aPosition member
        int mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");

        // Enable a handle to the triangle vertices
        GLES20.glEnableVertexAttribArray(mPositionHandle);

        // Prepare the triangle coordinate data
        GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX,
                GLES20.GL_FLOAT, false,
                vertexStride, vertexBuffer2);
//set color for drawing the triangle
        int mColorHandle = GLES20.glGetUniformLocation(mProgram, "vColor");
        GLES20.glUniform4fv(mColorHandle, 1, color2, 0);
        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");

        // Apply the projection and view transformation
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);


        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0,
                364);


        // Disable vertex array
        GLES20.glDisableVertexAttribArray(mPositionHandle);

    }





}
