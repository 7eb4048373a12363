package lt.lannenex.enfoguidebase.map3d;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 *It is a basic shape class to render pictures as a planes.
 */

public class Square {

    private FloatBuffer vertexBuffer;
    private FloatBuffer uvBuffer;
    private ShortBuffer drawListBuffer;


    static final int COORDS_PER_VERTEX = 3;
    private float squareCoords[];

    /**
     * uvs is static, so each constructor replaces the array shared by all instances. put copies
     * the values, so each uvBuffer keeps its own data.
     */
    public static float uvs[];

    /**
     * Two triangles share vertices 0 and 2, the top left and bottom right corners, and together
     * cover the quad.
     */
    private short drawOrder[] = { 0, 1, 2, 0, 2, 3 }; // order to draw vertices
    private int mTextureID;
    /**
     * Each square is 5 units wide at grid cell (x, y). For example, x=2, y=1 spans 10 to 15 in x
     * and 5 to 10 in y.
     */
    private float size=5.0f;

    private final int vertexStride = COORDS_PER_VERTEX * 4; // 4 bytes per coordinate
    private final int vertexCount;
    private int mProgram;
    private int mPositionHandle;
    private int mColorHandle;
    private int mMVPMatrixHandle;
    private int mTexturePositionHandle;
    public Square(int x,int y, int textureID, int mProgram)
    {

        mTextureID=textureID;
        this.mProgram=mProgram;
        squareCoords= new float[]{
                (size*x), (size*y)+size,  0.0f,   // top left
                (size*x), (size*y),   0.0f,   // bottom left
                (size*x)+size, (size*y),   0.0f,   // bottom right
                (size*x)+size, (size*y)+size,  0.0f}; // top right

        // initialize vertex byte buffer for shape coordinates
        ByteBuffer bb = ByteBuffer.allocateDirect(
                // (number of coordinate values * 4 bytes per float)
                squareCoords.length * 4);
        // use the device hardware's native byte order
        bb.order(ByteOrder.nativeOrder());

        // create a floating point buffer from the ByteBuffer
        vertexBuffer = bb.asFloatBuffer();
        // add the coordinates to the FloatBuffer
        vertexBuffer.put(squareCoords);
        // set the buffer to read the first coordinate
        vertexBuffer.position(0);
        // vertexCount is 12 values / 3, which gives 4.
        vertexCount = squareCoords.length / COORDS_PER_VERTEX;

        ByteBuffer dlb = ByteBuffer.allocateDirect(
                // (# of coordinate values * 2 bytes per short)
                drawOrder.length * 2);
        dlb.order(ByteOrder.nativeOrder());
        drawListBuffer = dlb.asShortBuffer();
        drawListBuffer.put(drawOrder);
        drawListBuffer.position(0);
        // The UV order matches squareCoords: the top left vertex takes v=1 and the bottom left
        // takes v=0.
        uvs=new float[]
                {0.0f, 1.0f,
                        0.0f, 0.0f,
                        1.0f, 0.0f,
                        1.0f, 1.0f};
        ByteBuffer bbb = ByteBuffer.allocateDirect(
                // (number of coordinate values * 4 bytes per float)
                uvs.length * 4);
        // use the device hardware's native byte order
        bbb.order(ByteOrder.nativeOrder());

        uvBuffer = bbb.asFloatBuffer();
        uvBuffer.put(uvs);

        uvBuffer.position(0);
        // The program is relinked for every Square built. This needs a current GL context, like
        // every GLES20 call here.
        GLES20.glLinkProgram(mProgram);


    }
    public void draw(float[] mvpMatrix) {
        // Add program to OpenGL environment
        GLES20.glUseProgram(mProgram);
        // get handle for use or not texture
        int useTextureHandle = GLES20.glGetUniformLocation(mProgram, "useTexture");
        //set textureusage on:
        GLES20.glUniform1i(useTextureHandle, 1);
        // get handle to vertex shader's aPosition member
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");

        // Enable a handle to the triangle vertices
        GLES20.glEnableVertexAttribArray(mPositionHandle);

        // Prepare the triangle coordinate data
        GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX,
                GLES20.GL_FLOAT, false,
                vertexStride, vertexBuffer);
        // get handle to vertex shader's aTextureCoord member
        mTexturePositionHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");

        // Enable a handle to the triangle uvs
        GLES20.glEnableVertexAttribArray(mTexturePositionHandle);

        // Prepare the triangle coordinate data
        GLES20.glVertexAttribPointer(mTexturePositionHandle, 2,
                GLES20.GL_FLOAT, false,
                0, uvBuffer);


        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");

        // Apply the projection and view transformation
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);
//uniform sampler2D sTexture; code for using texture
        int mSamplerLoc = GLES20.glGetUniformLocation (mProgram, "sTexture" );

        // Bind the texture

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureID);
        // The sampler reads texture unit 0. The texture is bound to whichever unit is active,
        // which is not set here.
        GLES20.glUniform1i ( mSamplerLoc, 0);//0 is the active texture unit
        // Draw the square
        GLES20.glDrawElements(
                GLES20.GL_TRIANGLES, drawOrder.length,
                GLES20.GL_UNSIGNED_SHORT, drawListBuffer);

        // Disable vertex array
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        // Both attributes are disabled, so shapes that set only aPosition do not keep the uv array
        // enabled.
        GLES20.glDisableVertexAttribArray(mTexturePositionHandle);
    }






}
