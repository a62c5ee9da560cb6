/*
 * Reads every file in the "shaders" asset folder into a static map of name to source, then
 * compiles and links GL programs from that text on demand. Each thread gets its own ShadersLoader
 * from a ThreadLocal, so each thread keeps separate program handles. onPause swaps in a fresh
 * ThreadLocal, so the next getInstance on any thread builds a loader whose handles are 0 and
 * rebuilt lazily. preloadShaders must run before a program is requested, because compileShader
 * reads only the map and a missing source gives a 0 program.
 */
package com.zalvizo.panosphere.renderer.loaders;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import androidx.annotation.NonNull;

import com.zalvizo.panosphere.io.StreamUtils;
import com.zalvizo.panosphere.renderer.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class ShadersLoader {
    /**
     * Held in an AtomicReference so onPause can replace the whole ThreadLocal at once, dropping
     * every thread's cached handles together.
     */
    private static final AtomicReference<PerThreadShadersLoader> instances = new AtomicReference<PerThreadShadersLoader>(new PerThreadShadersLoader());
    /**
     * Shared by all threads and keyed by asset file name such as "image.vsh"; the map is not
     * cleared by onPause.
     */
    private static Map<String, String> shaderSources = new HashMap<>();
    /**
     * A value of 0 means not created yet or failed, and the getters retry creation whenever they
     * see 0.
     */
    private int defaultProgramHandle = 0;
    private int oesProgramHandle = 0;

    private static class PerThreadShadersLoader extends ThreadLocal<ShadersLoader> {
        @Override
        protected ShadersLoader initialValue() {
            return new ShadersLoader();
        }
    }

    /**
     * Load and compile a shaders, returning a handle.
     */
    private static int createProgram(String vertexShaderName, String fragmentShaderName) {
        Utils.skipGlError("Before createProgram");
        final int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderName);
        if (vertexShader == 0) {
            return 0;
        }

        final int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderName);
        // The vertex shader already compiled is deleted here so a fragment failure does not leave
        // it behind.
        if (fragmentShader == 0) {
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }

        int program = GLES20.glCreateProgram();
        // A 0 from glCreateProgram passes straight through as the result.
        if (program != 0) {
            GLES20.glAttachShader(program, vertexShader);
            Utils.checkGlError("glAttachShader");
            GLES20.glAttachShader(program, fragmentShader);
            Utils.checkGlError("glAttachShader");

            GLES20.glLinkProgram(program);
            // Attached shaders are only flagged, and go with the program.
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            // On link failure the program is deleted and 0 returned, so 0 is the single failure
            // value callers check.
            if (linkStatus[0] != GLES20.GL_TRUE) {
                Log.e("ShadersLoader", "Could not link program: ");
                Log.e("ShadersLoader", GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        return program;
    }

    private static String loadShaderSource(final Context context, @NonNull final String fileName) {
        // Names are relative to the "shaders" asset folder, e.g. "image.fsh" becomes
        // "shaders/image.fsh".
        String shaderPath = "shaders/" + fileName;

        String shaderSource = null;
        try {
            shaderSource = StreamUtils.readTextFileFromAssets(context, shaderPath);
        } catch (IOException e) {
            Log.e("ShadersLoader", "Unable to read shader: " + fileName, e);
        }

        // Returns null on read failure; preloadShaders skips nulls, so the map never stores one.
        return shaderSource;
    }

    /**
     * Compiles a shaders, returning the new shaders handle.
     */
    private static int compileShader(final int shaderType, final String fileName) {
        // Returns 0 when the source was never preloaded.
        String shaderSource = shaderSources.get(fileName);
        int shader = shaderSource == null ? 0 : GLES20.glCreateShader(shaderType);

        if (shader != 0 && shaderSource != null) {
            GLES20.glShaderSource(shader, shaderSource);
            GLES20.glCompileShader(shader);
            int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
            // A failed compile deletes the shader and returns 0.
            if (compileStatus[0] == GLES20.GL_FALSE) {
                Log.e("ShadersLoader", "Could not compile shader " + shaderType + ":");
                Log.e("ShadersLoader", GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }
        return shader;
    }

    /**
     * The first call on a thread, or the first after onPause, creates a new loader for that
     * thread.
     */
    public static ShadersLoader getInstance() {
        return instances.get().get();
    }

    public static void onPause() {
        // Only the handle caches are reset; the preloaded sources stay, so no asset is read again.
        instances.set(new PerThreadShadersLoader());
        Log.i("ShadersLoader", "Release shaders");
    }

    /**
     * A repeated call overwrites entries of the same name; unreadable files are left out of the
     * map.
     */
    public static void preloadShaders(Context context) {
        String[] shaderFiles = StreamUtils.listAssets(context, "shaders");

        for (String shaderFile : shaderFiles) {
            String shaderSource = loadShaderSource(context, shaderFile);
            if (shaderSource != null) {
                shaderSources.put(shaderFile, shaderSource);
            }
        }
    }

    public int getDefaultProgram() {
        // Built on first use; if creation returns 0 the next call tries again.
        if (defaultProgramHandle == 0) {
            Log.i("ShadersLoader", "Creating new default program");
            defaultProgramHandle = createProgram("image.vsh", "image.fsh");
        }
        return defaultProgramHandle;
    }

    public int getOESProgram() {
        if (oesProgramHandle == 0) {
            oesProgramHandle = createProgram("video.vsh", "video.fsh");
            Log.i("ShadersLoader", "Creating new OES program");
        }
        return oesProgramHandle;
    }

    /**
     * Private, so instances come only from the ThreadLocal in getInstance.
     */
    private ShadersLoader() {
    }
}
