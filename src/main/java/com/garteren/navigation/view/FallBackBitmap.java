/*
 * Decodes a placeholder image from resources once and writes it as a PNG into a data folder. Each
 * later getBitmap call decodes that file again, so every call returns a new bitmap object.
 */
package com.garteren.navigation.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class FallBackBitmap {
	private static final String FALL_BACK_FILE_NAME = "fallBack.png";
	private File folder;
	private Bitmap bitmap;

	public FallBackBitmap(Resources resources, int fallBackBitmap, String dataDir) {
		folder = new File(dataDir);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		BitmapFactory.Options option = new BitmapFactory.Options();
		// Turns off density scaling, so the stored PNG keeps the resource's pixel size.
		option.inScaled = false;
		this.bitmap = BitmapFactory.decodeResource(resources, fallBackBitmap, option);
		try {
			File d = new File(folder, FALL_BACK_FILE_NAME);
			FileOutputStream fileOutputStream = new FileOutputStream(d);
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
			fileOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public Bitmap getBitmap(){
		File fallBackFile = new File(folder,FALL_BACK_FILE_NAME);
		if (fallBackFile.exists()){
			try {
				return  BitmapFactory.decodeStream(new FileInputStream(fallBackFile)); 
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
