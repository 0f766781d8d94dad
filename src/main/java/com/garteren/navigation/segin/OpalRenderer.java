/*
 * Draws the current car position as one textured quad: drawCCP takes the CCP's pixel position and
 * orientation from the map view, maps them to normalized device coordinates, builds a model matrix
 * and draws a four-vertex strip.
 */
package com.garteren.navigation.segin;

import android.content.Context;
import android.opengl.GLES20;

/**
 * OpalRenderer with a simpler drawing of the CCP bitmap.
 */

class OpalRenderer extends com.garteren.navigation.sdk.OpalRenderer {
	/**
	 * The map view.
	 */
	MapViewNavigation mapView;
	
	public OpalRenderer(MapViewNavigation mv, Context ctx) {
		super(mv, ctx);
		mapView = mv;
	}
	
	// Override CCP drawing with simpler version
	@Override
	protected void drawCCP() {
		CCP ccp  = mapView.getCCP();
		
		int bx = ccp.getPosition().getX();
		int by = ccp.getPosition().getY();
		
		shader.bind();

		float[] uMatrix = new float[16];
		android.opengl.Matrix.setIdentityM(uMatrix, 0);
		
		// Position
		int texPosAttrib = shader.getTexturePositionHandle();
		int posAttrib = shader.getPositionHandle();
		
		GLES20.glEnableVertexAttribArray(texPosAttrib);
		GLES20.glEnableVertexAttribArray(posAttrib);
		
		
		// Texture
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[1]); // CCP
		GLES20.glUniform1i(shader.getTextureHandle(), 0);
		
		// Translate
		float ndx = (float)by/(float)opalHeight*2-1;
		float ndy = (float)bx/(float)opalWidth*2-1;
		
		// Scales the quad to the icon's size relative to the view.
		float sx = (float)icon.getWidth()/(float)width;
		float sy = (float)icon.getHeight()/(float)height;
		
		android.opengl.Matrix.translateM(uMatrix, 0, ndy,-ndx, 0);
		android.opengl.Matrix.scaleM(uMatrix, 0, sx, sy, 1);
		android.opengl.Matrix.rotateM(uMatrix, 0, -ccp.getOrientation(), 0, 0, 1);
		
		GLES20.glUniformMatrix4fv(shader.getuModelHandle(), 1, false, uMatrix, 0);
		
		// Draw
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}
	
	
}
