/*
 * Draws a map marker with OpenGL ES 2.0: a textured square of side size centred on (x, y) and
 * turned by an angle, plus a coloured triangle from the square's z=-1 edge to a point at (x, y,
 * 0). draw rebuilds both shapes through buildBuffers from the angle it is given, draws the square
 * with the texture, then calls drawTriangle on the freshly built triangle buffer. Both passes use
 * the one program passed in at construction and switch its useTexture uniform between 1 and 0. All
 * calls need the current GL context on the calling thread.
 */
package lt.lannenex.enfoguidebase.map3d;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class ExpositionMarker {
    /**
     * Static, so all markers share it; each buildBuffers call replaces it with the same four
     * texture coordinates.
     */
    public static float[] uvs;
    private final int vertexStride = COORDS_PER_VERTEX * 4;
    static final int COORDS_PER_VERTEX = 3;
    private float[] squareCoords;
    private float[] triangleCoords;
    private float[] mTriangleColor;
    private FloatBuffer vertexBuffer;
    private FloatBuffer vertexBuffer2;
    private FloatBuffer uvBuffer;
    private ShortBuffer drawListBuffer;
    private int mProgram;
    private int mPositionHandle;
    private int mMVPMatrixHandle;
    private int mTexturePositionHandle;
    private int vertexCount;
    private int mTextureId;
    private float size = 1f;
    private float x, y;


    /**
     * Two triangles, corners 0-1-2 and 0-2-3, cover the square.
     */
    private short[] drawOrder = {0, 1, 2, 0, 2, 3};

    public ExpositionMarker(float x, float y, float []color, int textureId, int program) {
        mProgram = program;
        mTextureId = textureId;
        mTriangleColor = color;
        this.x = x;
        this.y = y;
    }

    public void buildBuffers(double angle) {
        // Approximates pi/180. With angle 0 the offset is (1, 0), so the square spans x-0.5 to
        // x+0.5 at fixed y; with angle 90 it is (0, -1), spanning y+0.5 to y-0.5.
        double degToRad = 0.0174533;

        double newX = Math.cos(-angle * degToRad) * size;
        double newY = Math.sin(-angle * degToRad) * size;


        // Corners 0 and 3 lie at z=-1 and corners 1 and 2 at z=-1-size; the triangle shares the
        // z=-1 edge and rises to (x, y, 0).
        squareCoords = new float[] { x-(float)newX/2, y-(float)newY/2, -1, x-(float)newX/2, y-(float)newY/2, -1 - size, x+(float)newX/2, y+(float)newY/2, -1-size, x+(float)newX/2, y+(float)newY/2, -1 };
        triangleCoords = new float[] { x, y,  0f , x-(float)newX/2, y-(float)newY/2, -1, x+(float)newX/2, y+(float)newY/2, -1};

        ByteBuffer bb = ByteBuffer.allocateDirect(squareCoords.length * 4);
        bb.order(ByteOrder.nativeOrder());

        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(squareCoords);
        vertexBuffer.position(0);

        vertexCount = squareCoords.length / COORDS_PER_VERTEX;

        ByteBuffer bb2 = ByteBuffer.allocateDirect(triangleCoords.length * 4);
        bb2.order(ByteOrder.nativeOrder());

        vertexBuffer2 = bb2.asFloatBuffer();
        vertexBuffer2.put(triangleCoords);
        vertexBuffer2.position(0);

        ByteBuffer dlb = ByteBuffer.allocateDirect(drawOrder.length * 2);
        dlb.order(ByteOrder.nativeOrder());
        drawListBuffer = dlb.asShortBuffer();
        drawListBuffer.put(drawOrder);
        drawListBuffer.position(0);

        // Corner 0 gets (0,1), 1 gets (0,0), 2 gets (1,0) and 3 gets (1,1), so texture v=0 runs
        // along the z=-1-size side.
        uvs = new float[] {0, 1, 0, 0, 1, 0, 1, 1};

        ByteBuffer bbb = ByteBuffer.allocateDirect(uvs.length * 4);
        bbb.order(ByteOrder.nativeOrder());
        uvBuffer = bbb.asFloatBuffer();
        uvBuffer.put(uvs);
        uvBuffer.position(0);
    }

    public void draw(float[] mvpMatrix, double angle) {
        // Geometry and all direct buffers are rebuilt on every call, so the square follows this
        // call's angle.
        buildBuffers(angle);

        GLES20.glUseProgram(mProgram);
        int useTextureHandle = GLES20.glGetUniformLocation(mProgram, "useTexture");
        GLES20.glUniform1i(useTextureHandle, 1);

        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");

        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX,
                GLES20.GL_FLOAT, false,
                vertexStride, vertexBuffer);

        mTexturePositionHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");

        GLES20.glEnableVertexAttribArray(mTexturePositionHandle);
        GLES20.glVertexAttribPointer(mTexturePositionHandle, 2,
                GLES20.GL_FLOAT, false,
                0, uvBuffer);

        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);

        int mSamplerLoc = GLES20.glGetUniformLocation (mProgram, "sTexture" );
        // The sampler reads unit 0, so this texture shows only if unit 0 is the active unit when
        // it is bound.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
        GLES20.glUniform1i ( mSamplerLoc, 0 );

        GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawOrder.length,
                GLES20.GL_UNSIGNED_SHORT, drawListBuffer);

        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mTexturePositionHandle);

        // Drawn after the square with the same program and matrix, but with useTexture set to 0
        // and a flat colour.
        drawTriangle(mvpMatrix);
    }

    /**
     * buildBuffers must have run first, because this reads vertexBuffer2. mTriangleColor must hold
     * four floats.
     */
    public void drawTriangle(float[] mvpMatrix) {

        GLES20.glUseProgram(mProgram);

        int useTextureHandle = GLES20.glGetUniformLocation(mProgram, "useTexture");
        GLES20.glUniform1i(useTextureHandle, 0);

        int mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");

        GLES20.glEnableVertexAttribArray(mPositionHandle);

        GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX,
                GLES20.GL_FLOAT, false,
                vertexStride, vertexBuffer2);

        int mColorHandle = GLES20.glGetUniformLocation(mProgram, "vColor");

        GLES20.glUniform4fv(mColorHandle, 1, mTriangleColor, 0);

        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);

        // A fan of three vertices is a single triangle.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 3);

        GLES20.glDisableVertexAttribArray(mPositionHandle);
    }

    public float getX(){
        return x;
    }

    public float getY(){
        return y;
    }
}
