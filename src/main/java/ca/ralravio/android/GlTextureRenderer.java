/*
 * Holds a textured triangle mesh and draws it with OpenGL ES 2.0. The constructor copies positions
 * (three floats per vertex) and texture coordinates (two per vertex) into native-order direct
 * buffers and measures the x and y extent. setRotation and setTextureId store state that draw
 * applies when it binds the caller's shader program and issues one glDrawArrays call.
 */
package ca.ralravio.android;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

public final class GlTextureRenderer {

    /**
     * Flat x, y, z list; its size divided by three is the vertex count given to glDrawArrays.
     */
    List<Float> vertices = new ArrayList<>();


    List<Float> texCoords = new ArrayList<>();

    private FloatBuffer vertexBuffer, texBuffer;

    private int textureId = 0;

    /**
     * Stored negated by setRotation and applied in degrees about the z axis in draw.
     */
    private float rotation;



    /**
     * Larger and smaller of the x and y extents; z never contributes.
     */
    private float maxSpan = 0.0f;
    private float minSpan = 0;

    public GlTextureRenderer(List<Float> vertices, List<Float> texCoords) {
        this.vertices = vertices;
        this.texCoords = texCoords;

        if (vertexBuffer == null) {
            ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect(vertices.size() * 4); // 4 bytes per float
            vertexByteBuffer.order(ByteOrder.nativeOrder()); // Use native byte order
            vertexBuffer = vertexByteBuffer.asFloatBuffer();
        }

        // Clear the buffer before loading new vertex data
        vertexBuffer.clear();

        float xmax = 0.0f;
        float ymax = 0;
        float zmax = 0;
        float xmin = 1000000f;
        float ymin = 1000000f;

        // component cycles 1, 2, 3 to class each float as x, y or z; for 1,2,0,4,6,0 the x span is
        // 3 and the y span 4, so maxSpan is 4 and minSpan 3.
        for (int i = 1, component = 1; i < vertices.size()+1;i++) {

            Float val = vertices.get(i - 1);
            vertexBuffer.put(val);
            if ( component == 1) {
                xmax = Math.max(val, xmax);
                xmin = Math.min(val, xmin);
            }
            if (component == 2) {
                ymax = Math.max(val, ymax);
                ymin = Math.min(val, ymin);
            }
            if (component == 3) {
                zmax = Math.max(zmax, val);
                component = 0;
            }
            component++;
        }
        float xspan = Math.abs(xmax - xmin);
        float yspan = Math.abs(ymax - ymin);
        this.maxSpan = xspan>yspan ?  xspan : yspan;
        this.minSpan = xspan>yspan ?  yspan : xspan;



        // Rewind so GL reads from the first float, since put left the position at the end.
        vertexBuffer.position(0);

        // Allocate the texture coordinate buffer
        if (texBuffer == null) {
            ByteBuffer texByteBuffer = ByteBuffer.allocateDirect(texCoords.size() * 4); // 4 bytes per float
            texByteBuffer.order(ByteOrder.nativeOrder()); // Use native byte order
            texBuffer = texByteBuffer.asFloatBuffer();
        }

        // Clear the buffer before loading new texture coordinate data
        texBuffer.clear();

        // Load texture coordinate data into the buffer
        for (float val : texCoords) {
            texBuffer.put(val);
        }
        texBuffer.position(0);
    }

    public float getMaxSpan() {
        return maxSpan;
    }

    public void setRotation(float rotation) {
        this.rotation = -rotation;
    }

    public float getMinSpan() {
        return minSpan;
    }

    public void setTextureId(int textureId) { this.textureId = textureId; }


    public void draw(ShaderPrograms.TextureProgram state, float[] mvpMatrix) {
        // Rotates the caller's array in place, so passing the same matrix again adds the rotation
        // again.
        Matrix.rotateM(mvpMatrix, 0, this.rotation, 0f, 0, 1.0f);
        GLES20.glUseProgram(state.programId);

        // Clear the depth buffer
        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);

        // Enable depth testing
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);

        // Enables depth writes so triangles of this mesh hide one another after the depth clear.
        GLES20.glDepthMask(true);

        // Enable alpha blending
        GLES20.glEnable(GLES20.GL_BLEND);

        // Set blending function for transparency
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // Blending color set to opaque white (1,1,1,1).
        GLES20.glBlendColor( 1.0f, 1.0f, 1.0f, 1.0f);


        // Bind texture
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

        // Set texture coordinates
        GLES20.glEnableVertexAttribArray(state.texCoordHandle);
        // Two floats per texture coordinate, eight-byte stride; three floats and twelve bytes for
        // positions below.
        GLES20.glVertexAttribPointer(state.texCoordHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, texBuffer);

        // Set vertex coordinates
        GLES20.glEnableVertexAttribArray(state.positionHandle);
        GLES20.glVertexAttribPointer(state.positionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, vertexBuffer);

        // Model-View-Projection Matrix
        GLES20.glUniformMatrix4fv(state.mvpMatrixHandle, 1, false, mvpMatrix, 0);

        // Render
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, this.vertices.size() / 3);


        // Unbinds the texture, arrays and program so later GL code does not inherit them.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        // Disable depth testing
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);

        GLES20.glDisableVertexAttribArray(state.positionHandle);
        GLES20.glDisableVertexAttribArray(state.texCoordHandle);
        GLES20.glUseProgram(0);

    }


    /**
     * Empties the vertex list, so the next draw issues no vertices, and resets the texture
     * buffer's position and limit without erasing its data.
     */
    public void clear2() {
        this.vertices.clear();
        this.texBuffer.clear();
    }

}
