/*
 * Draws up to quadCount textured quads in one indexed call from a single quad template.
 * prepareBuffers copies the template quadCount times into a vertex buffer and builds the matching
 * indices. The first draw that has a bitmap uploads the texture, gets the shader program and moves
 * both buffers into GPU buffer objects. Later draws only bind that state and set the color, the
 * per-quad positions and the matrices. Before draw runs, prepareBuffers and setShaderProvider must
 * already have been called, and release frees the GL objects.
 */
package ca.ralravio.android;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.amap.api.maps.model.BitmapDescriptor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public final class GlBitmapSprite {
   /**
    * Shared by all instances and read when buffers are sized, filled and uploaded, so changing it
    * affects sprites prepared later; draw sets it to 1 when getting the program throws.
    */
   public static int quadCount = 200;
   private ShaderProvider.ShaderProgram program;
   private FloatBuffer vertexBuffer;
   private BitmapDescriptor bitmapDescriptor;
   private ShortBuffer indexBuffer;
   private ShaderProvider shaderProvider;
   private boolean buffersReady = false;
   private boolean textureLoaded = false;
   /**
    * One quad's template, six floats per vertex: four position floats, the fourth overwritten per
    * copy, then two texture coordinates.
    */
   float[] vertices = null;
   private int textureId = 0;
   int vboVertices = 0;
   int vboIndices = 0;

   public GlBitmapSprite(float[] vertices) {
      this.vertices = vertices;
   }

   private static synchronized void checkGlError(String operation) {
      int error = GLES20.glGetError();
      if(error != 0) {
         new StringBuilder().append(operation).append(": glError ").append(error);
         throw new RuntimeException(operation + ": glError " + error);
      }
   }

   public final void prepareBuffers() {
      // Builds only once until release; a null template leaves buffersReady false.
      if(this.vertices != null && !this.buffersReady) {
         float[] template = this.vertices;
         if(template != null) {
            if(this.vertexBuffer == null) {
               // Four bytes per float: a 24-float template with quadCount 200 gives 4800 floats,
               // or 19200 bytes, in direct native-order memory as GL uploads need.
               ByteBuffer vertexBytes = ByteBuffer.allocateDirect(template.length * quadCount * 4);
               vertexBytes.order(ByteOrder.nativeOrder());
               this.vertexBuffer = vertexBytes.asFloatBuffer();
            }

            ((Buffer)this.vertexBuffer).clear();

            int quad = 0;
            for(int copy = 0; copy < quadCount; ++copy) {
               int component = 0;

               for(float value : template) {
                  // slot 3 of each six-float vertex carries the quad index
                  if(component % 6 == 3) {
                     // Every vertex of copy 2 gets 2.0 here; the template's own value in that slot
                     // is ignored.
                     this.vertexBuffer.put(copy);
                  } else {
                     this.vertexBuffer.put(value);
                  }

                  ++component;
               }
            }

            ((Buffer)this.vertexBuffer).position(0);
            // Indices depend only on quadCount, so they are built on the first call and kept.
            if(this.indexBuffer == null) {
               ByteBuffer indexBytes = ByteBuffer.allocateDirect(quadCount * 6 * 2);
               indexBytes.order(ByteOrder.nativeOrder());
               this.indexBuffer = indexBytes.asShortBuffer();
               short[] indices = new short[quadCount * 6];

               // two triangles per quad: (0, 1, 2) and (0, 2, 3)
               for(; quad < quadCount; ++quad) {
                  // Each quad has four vertices and six indices: quad 2 has offsets 12 and 8,
                  // giving 8, 9, 10, 8, 10, 11. The indices are stored as shorts, so quadCount * 4
                  // must stay below 32768.
                  int indexOffset = quad * 6;
                  int vertexOffset = quad * 4;
                  short first = (short)(vertexOffset + 0);
                  indices[indexOffset + 0] = first;
                  indices[indexOffset + 1] = (short)(vertexOffset + 1);
                  short third = (short)(vertexOffset + 2);
                  indices[indexOffset + 2] = third;
                  indices[indexOffset + 3] = first;
                  indices[indexOffset + 4] = third;
                  indices[indexOffset + 5] = (short)(vertexOffset + 3);
               }

               // The following flip sets the limit to quadCount * 6 and the position to 0 for the
               // upload.
               this.indexBuffer.put(indices);
               ((Buffer)this.indexBuffer).flip();
            }

            this.buffersReady = true;
         }
      }
   }

   public final void setShaderProvider(ShaderProvider shaderProvider) {
      this.shaderProvider = shaderProvider;
   }

   public final void draw(float[] viewMatrix, float[] projectionMatrix, float[] positions, float red, float green, float blue, float alpha, int count) {
      // The texture is uploaded on the first draw that finds a bitmap; until then textureId is 0
      // and draw returns without drawing or creating anything else.
      if(!this.textureLoaded) {
         BitmapDescriptor descriptor = this.bitmapDescriptor;
         if(descriptor != null) {
            Bitmap bitmap = descriptor.getBitmap();
            if(bitmap != null) {
               if(this.textureId == 0) {
                  int[] textures = new int[1];
                  GLES20.glGenTextures(1, textures, 0);
                  this.textureId = textures[0];
               }

               if(this.textureId != 0) {
                  GLES20.glActiveTexture(33984);
                  GLES20.glBindTexture(3553, this.textureId);
                  GLES20.glTexParameterf(3553, 10241, 9728.0F);
                  GLES20.glTexParameterf(3553, 10240, 9729.0F);
                  GLES20.glTexParameterf(3553, 10242, 33071.0F);
                  GLES20.glTexParameterf(3553, 10243, 33071.0F);
                  GLUtils.texImage2D(3553, 0, bitmap, 0);
                  if(this.textureId != 0) {
                     this.textureLoaded = true;
                  }
               }
            }
         }
      }

      if(this.textureId == 0) {
         return;
      }

      BaseShaderProgram current = this.program;
      // A missing or destroyed program is fetched again; if that throws, quadCount drops to 1 and
      // the fetch is retried once, and a second throw leaves draw.
      if(current == null || current.isDestroyed()) {
         try {
            ShaderProvider provider = this.shaderProvider;
            if(provider != null) {
               this.program = (ShaderProvider.ShaderProgram)provider.getProgram(4);
            }
         } catch (Throwable e) {
            quadCount = 1;
            ShaderProvider provider = this.shaderProvider;
            if(provider != null) {
               this.program = (ShaderProvider.ShaderProgram)provider.getProgram(4);
            }
         }
      }

      // Runs while no buffer objects exist. The upload size is vertexBuffer.limit() floats times
      // four bytes, so prepareBuffers must have run; afterwards the CPU vertex buffer is dropped
      // and only the buffer object holds the data.
      if(this.vboVertices == 0) {
         int[] buffers = new int[2];
         GLES20.glGenBuffers(2, buffers, 0);
         int vertexVbo = this.vboVertices = buffers[0];
         this.vboIndices = buffers[1];
         GLES20.glBindBuffer(34962, vertexVbo);
         GLES20.glBufferData(34962, this.vertexBuffer.limit() * 4, this.vertexBuffer, 35044);
         GLES20.glBindBuffer(34963, this.vboIndices);
         GLES20.glBufferData(34963, quadCount * 6 * 2, this.indexBuffer, 35044);
         checkGlError("bindVbo");
         ((Buffer)this.vertexBuffer).clear();
         this.vertexBuffer = null;
      }

      // A program must exist here, so a shader provider has to be set before the first textured
      // draw.
      GLES20.glUseProgram(this.program.programId);
      GLES20.glUniform4f(this.program.colorHandle, red, green, blue, alpha);
      // Reads count vec3 values, so positions needs at least count * 3 floats.
      GLES20.glUniform3fv(this.program.positionsHandle, count, positions, 0);
      GLES20.glDisable(2929);
      GLES20.glEnable(3042);
      GLES20.glBlendFunc(770, 771);
      GLES20.glBlendColor(1.0F, 1.0F, 1.0F, 1.0F);
      GLES20.glActiveTexture(33984);
      GLES20.glBindTexture(3553, this.textureId);
      GLES20.glEnableVertexAttribArray(this.program.positionHandle);
      GLES20.glBindBuffer(34962, this.vboVertices);
      // Both attributes read the same interleaved buffer with a 24-byte (six-float) stride:
      // position from byte 0 and texture coordinates from byte 16.
      GLES20.glVertexAttribPointer(this.program.positionHandle, 4, 5126, false, 24, 0);
      GLES20.glEnableVertexAttribArray(this.program.texCoordHandle);
      GLES20.glVertexAttribPointer(this.program.texCoordHandle, 2, 5126, false, 24, 16);
      GLES20.glUniformMatrix4fv(this.program.viewMatrixHandle, 1, false, viewMatrix, 0);
      GLES20.glUniformMatrix4fv(this.program.projectionMatrixHandle, 1, false, projectionMatrix, 0);
      GLES20.glBindBuffer(34963, this.vboIndices);
      // count * 6 indices draw count quads, so count must not exceed quadCount.
      GLES20.glDrawElements(4, count * 6, 5123, 0);
      GLES20.glBindTexture(3553, 0);
      GLES20.glBindBuffer(34962, 0);
      GLES20.glDisableVertexAttribArray(this.program.positionHandle);
      GLES20.glDisableVertexAttribArray(this.program.texCoordHandle);
      GLES20.glUseProgram(0);
   }

   public final void setBitmapDescriptor(BitmapDescriptor bitmapDescriptor) {
      this.bitmapDescriptor = bitmapDescriptor;
   }

   /**
    * Frees both buffer objects and the texture, clears the CPU buffers and flags, and nulls the
    * template, so a later prepareBuffers does nothing until vertices is set again; the GL calls
    * need the context current.
    */
   public final void release() {
      FloatBuffer vertices = this.vertexBuffer;
      if(vertices != null) {
         ((Buffer)vertices).clear();
      }

      ShortBuffer indices = this.indexBuffer;
      if(indices != null) {
         ((Buffer)indices).clear();
      }

      if(this.bitmapDescriptor != null) {
         this.bitmapDescriptor = null;
      }

      GLES20.glDeleteBuffers(2, new int[]{this.vboVertices, this.vboIndices}, 0);
      int texture = this.textureId;
      if(texture != 0) {
         GLES20.glDeleteTextures(1, new int[]{texture}, 0);
      }

      this.vboVertices = 0;
      this.vboIndices = 0;
      this.vertices = null;
      this.buffersReady = false;
      this.textureLoaded = false;
      this.vboVertices = 0;
      this.vboIndices = 0;
      this.shaderProvider = null;
   }

   public final boolean isBuffersReady() {
      return this.buffersReady;
   }

   public final boolean hasShaderProvider() {
      boolean present;
      if(this.shaderProvider != null) {
         present = true;
      } else {
         present = false;
      }

      return present;
   }
}
