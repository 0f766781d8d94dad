/*
 * Draws the map on a GL surface with a bitmap that native code paints. Each surface change sizes
 * that bitmap to the surface, divided by the half-resolution factor when half resolution is on,
 * has the view set up native code with it, and posts onInitialize to the main thread. Each frame,
 * native code draws into the bitmap, which is uploaded to texture 0 and drawn as a quad over the
 * whole viewport. When the view shows the CCP and an icon is set, the icon is then blended on top
 * from texture 1. Frames draw nothing until onSurfaceChanged has created the bitmap, and
 * iconChanged and drawn decide when the icon is uploaded again and when the one-time first-frame
 * callback fires.
 */
package com.garteren.navigation.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Handler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL ES 2 renderer that lets the native core draw the map into a bitmap, shows that bitmap as
 * a texture and draws the city center point (CCP) icon above it.
 */
public class OpalRenderer implements MapViewRenderer {

	/**
	 * Shader program drawing a textured unit quad moved by a model matrix.
	 */
	protected static class Shader {
		/**
		 * Uses the model matrix as the whole transform; with the identity matrix the -1..1 quad
		 * fills clip space and so the whole viewport.
		 */
		private static final String VERTEX = "attribute vec2 aPosition;\n"
				+ "attribute vec2 aTexturePosition;\n"
				+ "uniform mat4 uModel;\n"
				+ "varying vec2 vTexturePosition;\n"
				+ "void main() {\n"
				+ "  vTexturePosition = aTexturePosition;\n"
				+ "  gl_Position = uModel * vec4(aPosition, 0.0, 1.0);\n"
				+ "}\n";
		private static final String FRAGMENT = "precision mediump float;\n"
				+ "uniform sampler2D uTexture;\n"
				+ "varying vec2 vTexturePosition;\n"
				+ "void main() {\n"
				+ "  gl_FragColor = texture2D(uTexture, vTexturePosition);\n"
				+ "}\n";
		/** Triangle strip of the unit quad: x, y. */
		private static final float[] QUAD = { -1, -1, 1, -1, -1, 1, 1, 1 };
		/** Texture coordinates of the quad; bitmap rows run top down. */
		private static final float[] TEXTURE = { 0, 1, 1, 1, 0, 0, 1, 0 };

		private final int program;
		/**
		 * GLES20 reads vertex attributes from direct buffers, so the arrays are copied into
		 * direct, native-order buffers once per shader.
		 */
		private final FloatBuffer quad = toBuffer(QUAD);
		private final FloatBuffer texture = toBuffer(TEXTURE);

		Shader() {
			program = GLES20.glCreateProgram();
			GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX));
			GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT));
			GLES20.glLinkProgram(program);
		}

		private static int compile(int type, String source) {
			int shader = GLES20.glCreateShader(type);
			GLES20.glShaderSource(shader, source);
			GLES20.glCompileShader(shader);
			return shader;
		}

		private static FloatBuffer toBuffer(float[] values) {
			// Allocates 4 bytes per float; for example, the 8 values of QUAD take 32 bytes.
			FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder())
					.asFloatBuffer();
			// Resets the position to 0, because GL reads a buffer from its current position.
			buffer.put(values).position(0);
			return buffer;
		}

		/** Uses the program and points its attributes at the quad. */
		public void bind() {
			GLES20.glUseProgram(program);
			// Stride 0 means the x,y pairs are tightly packed.
			GLES20.glVertexAttribPointer(getPositionHandle(), 2, GLES20.GL_FLOAT, false, 0, quad);
			GLES20.glVertexAttribPointer(getTexturePositionHandle(), 2, GLES20.GL_FLOAT, false, 0, texture);
		}

		/**
		 * Looks the location up on each call; it is not cached.
		 */
		public int getPositionHandle() {
			return GLES20.glGetAttribLocation(program, "aPosition");
		}

		public int getTexturePositionHandle() {
			return GLES20.glGetAttribLocation(program, "aTexturePosition");
		}

		public int getTextureHandle() {
			return GLES20.glGetUniformLocation(program, "uTexture");
		}

		public int getuModelHandle() {
			return GLES20.glGetUniformLocation(program, "uModel");
		}
	}

	private final MapView view;
	private final Context context;
	private OnInitializeListener onInitializeListener;
	private boolean drawn = false;
	private boolean halfResolution = false;
	private float halfResolutionFactor = 1.0f;
	private boolean iconChanged = false;

	protected Shader shader;
	/** Texture 0 holds the map, texture 1 the CCP icon. */
	protected int[] textures = new int[2];
	/** The CCP icon. */
	protected Bitmap icon;
	/** Size of the surface. */
	protected int width = 0;
	protected int height = 0;
	/** Size of the map bitmap the native core draws, smaller than the surface in half resolution. */
	protected int opalWidth = 0;
	protected int opalHeight = 0;

	public OpalRenderer(MapView view, Context context) {
		this.view = view;
		this.context = context;
	}

	/**
	 * Sets the drawable shown as city center point.
	 */
	public void setCcpId(int drawableRes) {
		icon = BitmapFactory.decodeResource(context.getResources(), drawableRes);
		iconChanged = true;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		shader = new Shader();
		// A new surface gets new texture names, so the icon is marked to be uploaded again into
		// the new texture 1.
		GLES20.glGenTextures(2, textures, 0);
		iconChanged = true;
		drawn = false;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		this.width = width;
		this.height = height;
		// With a 1080x1920 surface and factor 2, the bitmap is 540x960 and is stretched over the
		// full viewport with linear filtering. Math.max keeps each side at least 1.
		float factor = halfResolution ? halfResolutionFactor : 1;
		opalWidth = Math.max(1, (int) (width / factor));
		opalHeight = Math.max(1, (int) (height / factor));
		view.map = view.getBitmap(opalWidth, opalHeight);
		view.initializeNative(view.map);
		view.nativeInitialized = true;
		GLES20.glViewport(0, 0, width, height);
		drawn = false;
		// Renderer callbacks run on the GL thread; the view and the listener are called on the
		// main thread.
		runOnUIThread(new Runnable() {
			public void run() {
				view.onInitialized();
				if (onInitializeListener != null)
					onInitializeListener.onInitialize();
			}
		});
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// The bitmap exists only after onSurfaceChanged, so frames before that draw nothing.
		if (view.map == null)
			return;
		// Native code paints the bitmap, which is uploaded again with texImage2D on every frame.
		MapViewJNI.draw(view.jniCPtr, view.map);

		shader.bind();
		GLES20.glEnableVertexAttribArray(shader.getTexturePositionHandle());
		GLES20.glEnableVertexAttribArray(shader.getPositionHandle());
		loadTexture(textures[0], view.map);
		// Sets the sampler to unit 0, which is the unit that loadTexture and drawCCP activate.
		GLES20.glUniform1i(shader.getTextureHandle(), 0);
		float[] identity = new float[16];
		android.opengl.Matrix.setIdentityM(identity, 0);
		GLES20.glUniformMatrix4fv(shader.getuModelHandle(), 1, false, identity, 0);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

		// Blending is on only for the icon and is turned off again, so the next frame's map quad
		// is drawn opaque.
		if (view.ccpVisible && icon != null) {
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			if (iconChanged) {
				loadTexture(textures[1], icon);
				iconChanged = false;
			}
			drawCCP();
			GLES20.glDisable(GLES20.GL_BLEND);
		}

		// drawn is reset by surface creation, surface change and cleanup, so the first frame after
		// each of these reports onFirstTimeDrawn.
		if (!drawn) {
			if (onInitializeListener != null)
				runOnUIThread(new Runnable() { public void run() { onInitializeListener.onFirstTimeDrawn(); } });
			drawn = true;
		}
	}

	private static void loadTexture(int texture, Bitmap bitmap) {
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
	}

	/**
	 * Draws the CCP icon in the middle of the map; the texture of the icon is bound to textures[1].
	 */
	protected void drawCCP() {
		float[] uMatrix = new float[16];
		android.opengl.Matrix.setIdentityM(uMatrix, 0);
		// The quad is 2 clip units, or one surface width, wide, so this scale keeps the icon at
		// its pixel size. For example, a 64 px icon on a 1080 px surface gives a scale of about
		// 0.059, so the quad spans 64 px, centred with no translation. It uses the surface size,
		// not the bitmap size, so the icon is not enlarged in half resolution.
		android.opengl.Matrix.scaleM(uMatrix, 0, (float) icon.getWidth() / width, (float) icon.getHeight() / height, 1);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[1]);
		GLES20.glUniform1i(shader.getTextureHandle(), 0);
		GLES20.glUniformMatrix4fv(shader.getuModelHandle(), 1, false, uMatrix, 0);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	void runOnUIThread(Runnable runnable) {
		// Creates a new Handler for each call and posts to the main looper.
		new Handler(context.getMainLooper()).post(runnable);
	}

	@Override
	public void cleanup() {
		drawn = false;
	}

	@Override
	public void finish() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void setHalfResolution(boolean halfResolution, float halfResolutionFactor) {
		// Both values are only read in onSurfaceChanged, so they take effect at the next surface
		// change.
		this.halfResolution = halfResolution;
		this.halfResolutionFactor = halfResolutionFactor;
	}

	@Override
	public void setOnInitializeListener(OnInitializeListener onInitializeListener) {
		this.onInitializeListener = onInitializeListener;
	}
}
