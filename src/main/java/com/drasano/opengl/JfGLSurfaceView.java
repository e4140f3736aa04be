/*
 * Frames, rotation and zoom can be set from any thread. They are stored under lock, then
 * requestRender wakes the GL thread. The renderer copies the three planes into luminance textures
 * and draws one textured quad. Each frame it builds a single matrix: the quad is stretched to the
 * frame's pixel size, rotated, scaled to fit, then mapped by an orthographic projection measured
 * in view pixels around the view centre. The fragment shader converts YUV to RGB per pixel.
 */
package com.drasano.opengl;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.AttributeSet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows the latest I420 frame, fitted into the view, rotated by a multiple of 90 degrees and
 * zoomed around its centre. Frames are drawn on demand (RENDERMODE_WHEN_DIRTY).
 */
public class JfGLSurfaceView extends GLSurfaceView {

    /**
     * Guards the frame fields, rotate and scale. The setters write them on the caller's thread and
     * onDrawFrame reads them on the GL thread.
     */
    private final Object lock = new Object();
    // The frame held for drawing; y null means a black view.
    private int frameWidth;
    private int frameHeight;
    /**
     * The plane arrays are held by reference, so later writes into them by the caller show up in
     * the next draw.
     */
    private byte[] yPlane;
    private byte[] uPlane;
    private byte[] vPlane;
    /**
     * rotate % 180 decides whether width and height swap when fitting.
     */
    private int rotate;
    private float scale = 1f;
    /**
     * Keeps onPause and onResume paired, so repeated pause() or resume() calls reach GLSurfaceView
     * only once.
     */
    private boolean isPaused;

    public JfGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must come before setRenderer, which starts the GL thread with this context version.
        setEGLContextClientVersion(2);
        setRenderer(new YuvRenderer());
        // Must follow setRenderer. From here on nothing draws until requestRender, which is why
        // every setter calls it.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void setYUVData(int width, int height, byte[] y, byte[] u, byte[] v) {
        synchronized (lock) {
            frameWidth = width;
            frameHeight = height;
            yPlane = y;
            uPlane = u;
            vPlane = v;
        }
        requestRender();
    }

    /**
     * degrees: 0, 90, 180 or 270, clockwise.
     */
    public void setRotate(int degrees) {
        synchronized (lock) {
            rotate = degrees;
        }
        requestRender();
    }

    /**
     * 1 shows the whole frame; larger values zoom in.
     */
    public void setScale(float scale) {
        synchronized (lock) {
            this.scale = scale;
        }
        requestRender();
    }

    /**
     * Stops the GL thread; the last frame is kept.
     */
    public void pause() {
        if (!isPaused) {
            isPaused = true;
            onPause();
        }
    }

    /**
     * Called for every frame, so it only acts after a pause.
     */
    public void resume() {
        if (isPaused) {
            isPaused = false;
            onResume();
        }
    }

    /**
     * Drops the held frame and draws black.
     */
    public void setBlackBackground() {
        synchronized (lock) {
            yPlane = null;
            uPlane = null;
            vPlane = null;
        }
        requestRender();
    }

    private class YuvRenderer implements Renderer {
        private static final String VERTEX_SHADER =
                "uniform mat4 uMatrix;\n"
                        + "attribute vec4 aPosition;\n"
                        + "attribute vec2 aTexCoord;\n"
                        + "varying vec2 vTexCoord;\n"
                        + "void main() {\n"
                        + "  gl_Position = uMatrix * aPosition;\n"
                        + "  vTexCoord = aTexCoord;\n"
                        + "}\n";
        // BT.601 video range to RGB.
        private static final String FRAGMENT_SHADER =
                "precision mediump float;\n"
                        + "varying vec2 vTexCoord;\n"
                        + "uniform sampler2D sY;\n"
                        + "uniform sampler2D sU;\n"
                        + "uniform sampler2D sV;\n"
                        + "void main() {\n"
                        + "  float y = 1.164 * (texture2D(sY, vTexCoord).r - 0.0625);\n"
                        + "  float u = texture2D(sU, vTexCoord).r - 0.5;\n"
                        + "  float v = texture2D(sV, vTexCoord).r - 0.5;\n"
                        + "  gl_FragColor = vec4(y + 1.596 * v, y - 0.392 * u - 0.813 * v, y + 2.017 * u, 1.0);\n"
                        + "}\n";
        // Triangle strip: x, y, s, t. Texture row 0 is the top of the image.
        private final float[] quad = {
                -1f, -1f, 0f, 1f,
                1f, -1f, 1f, 1f,
                -1f, 1f, 0f, 0f,
                1f, 1f, 1f, 0f};

        /**
         * Direct buffer in native byte order, as glVertexAttribPointer needs for client-side
         * arrays: 16 floats of 4 bytes each.
         */
        private final FloatBuffer vertices = ByteBuffer.allocateDirect(quad.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        private final int[] textures = new int[3];
        private final float[] projection = new float[16];
        private final float[] model = new float[16];
        private final float[] mvp = new float[16];
        private int program;
        private int viewWidth;
        private int viewHeight;

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // position(0) after the put makes later reads start at the first float.
            vertices.put(quad).position(0);
            program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
            GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
            GLES20.glLinkProgram(program);
            // Texture units 0, 1 and 2 hold Y, U and V, matching sY, sU and sV in onDrawFrame.
            GLES20.glGenTextures(3, textures, 0);
            for (int texture : textures) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
                // The default minifying filter needs mipmaps, which these textures never get.
                // Without GL_LINEAR they would be incomplete and sample as black.
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                // GLES 2.0 needs clamp-to-edge to sample textures whose size is not a power of
                // two, such as 1280x720.
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            }
            // Plane rows are tightly packed, and chroma rows can have odd lengths. For example,
            // width 638 gives 319-byte rows, which the default 4-byte alignment would misread.
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            GLES20.glClearColor(0f, 0f, 0f, 1f);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            viewWidth = width;
            viewHeight = height;
            GLES20.glViewport(0, 0, width, height);
            // One unit equals one view pixel, with the origin at the view centre.
            Matrix.orthoM(projection, 0, -width / 2f, width / 2f, -height / 2f, height / 2f, -1f, 1f);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // Cleared first, so the early return below leaves the view black.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            int w;
            int h;
            synchronized (lock) {
                if (yPlane == null) {
                    return;
                }
                w = frameWidth;
                h = frameHeight;
                // Uploaded under the lock, so a setter cannot swap the arrays partway through.
                upload(0, yPlane, w, h);
                upload(1, uPlane, w / 2, h / 2);
                upload(2, vPlane, w / 2, h / 2);
                // Fit the rotated frame into the view, then zoom.
                boolean sideways = rotate % 180 != 0;
                // Example: view 1080x1920, frame 1280x720, rotate 90 gives min(1080/720,
                // 1920/1280) = 1.5, so the turned frame fills 1080x1920. With rotate 0 it is
                // min(0.84375, 2.67) = 0.84375, giving 1080x607.5.
                float fit = Math.min(viewWidth / (float) (sideways ? h : w), viewHeight / (float) (sideways ? w : h)) * scale;
                Matrix.setIdentityM(model, 0);
                Matrix.scaleM(model, 0, fit, fit, 1f);
                // scaleM and rotateM post-multiply, so vertices take these steps in reverse order:
                // size to pixels, rotate, then fit. The angle is negated because a positive angle
                // here turns counterclockwise.
                Matrix.rotateM(model, 0, -rotate, 0f, 0f, 1f);
                Matrix.scaleM(model, 0, w / 2f, h / 2f, 1f);
            }
            Matrix.multiplyMM(mvp, 0, projection, 0, model, 0);

            GLES20.glUseProgram(program);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMatrix"), 1, false, mvp, 0);
            String[] samplers = {"sY", "sU", "sV"};
            for (int i = 0; i < 3; i++) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
                GLES20.glUniform1i(GLES20.glGetUniformLocation(program, samplers[i]), i);
            }
            int position = GLES20.glGetAttribLocation(program, "aPosition");
            int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
            vertices.position(0);
            // The stride of 16 bytes is one vertex of four floats. Positions start at float 0 and
            // texture coordinates at float 2.
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, vertices);
            GLES20.glEnableVertexAttribArray(position);
            vertices.position(2);
            GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, vertices);
            GLES20.glEnableVertexAttribArray(texCoord);
            // Four strip vertices form the two triangles of the quad.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }

        private void upload(int index, byte[] plane, int width, int height) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + index);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[index]);
            // The texture is reallocated on every upload, so the frame size may change from one
            // frame to the next.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(plane));
        }

        private int loadShader(int type, String source) {
            int shader = GLES20.glCreateShader(type);
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            return shader;
        }
    }
}
