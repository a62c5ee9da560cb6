/*
 * Opens a Wavefront OBJ model under external storage and hands its stream to WavefrontObject, with
 * a ResourceLoader that resolves each requested name against the model file's own directory.
 */
package com.zalvizo.panosphere.renderer.loaders;

import android.os.Environment;
import android.util.Log;

import com.zalvizo.panosphere.renderer.Object3D;
import com.obj.ResourceLoader;
import com.obj.WavefrontObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ObjModel extends Object3D {
	private final static String logTag = ObjModel.class.getSimpleName();

	public ObjModel(String fileName) {
		// The name is joined to the storage path with no separator, so it must start with one,
		// e.g. "/mesh/mesh.obj".
		File file = new File(Environment.getExternalStorageDirectory() + fileName);
		final String parentDir = file.getParent();

		ResourceLoader loader = new ResourceLoader() {

			@Override
			public InputStream openFile(String name) {
				try {
					String filePath = parentDir + File.separator + name;
					Log.d(logTag, "Loading " + filePath);
					// A missing file is logged and yields null, so every caller of openFile must
					// check for null.
					return new FileInputStream(filePath);
				} catch (FileNotFoundException e) {
					Log.e(logTag, "Unable to open file: " + name, e);
				}
				return null;
			}
		};

		// The model itself goes through the same loader, so it is resolved the same way as any
		// later requested name.
		InputStream is = loader.openFile(file.getName());

		if (is != null) {
			try {
				new WavefrontObject(loader, is);
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					Log.e(logTag, "Unable to close file: " + fileName, e);
				}
			}
		}

	}

}
