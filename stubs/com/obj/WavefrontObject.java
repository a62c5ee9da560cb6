/*
 * Stand-in for the com.obj loader's WavefrontObject: reads a Wavefront OBJ model, with the
 * materials of the libraries it names, into lists of vertices and faces by group.
 */
package com.obj;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WavefrontObject {
    public static class Material {
        public float[] diffuseColor;
        public String diffuseTexture;
    }

    public final List<float[]> vertices = new ArrayList<>();
    public final List<float[]> textureCoordinates = new ArrayList<>();
    public final List<float[]> normals = new ArrayList<>();
    /**
     * Faces of each group ("g" or "o"); a face holds its corners, each {v, vt, vn} as 0-based
     * indices, -1 where absent.
     */
    public final Map<String, List<int[][]>> groups = new LinkedHashMap<>();
    public final Map<String, Material> materials = new HashMap<>();

    private final ResourceLoader loader;
    private List<int[][]> group;
    private Material material;

    public WavefrontObject(ResourceLoader loader, InputStream stream) {
        this.loader = loader;
        try {
            read(stream);
        } catch (IOException e) {
            throw new RuntimeException("Unable to read the model", e);
        }
    }

    private void read(InputStream stream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            String name = words.length > 1 ? words[1] : "default";
            switch (words[0]) {
                case "v":
                    vertices.add(floats(words));
                    break;
                case "vt":
                    textureCoordinates.add(floats(words));
                    break;
                case "vn":
                    normals.add(floats(words));
                    break;
                case "f":
                    if (group == null) {
                        startGroup("default");
                    }
                    int[][] face = new int[words.length - 1][];
                    for (int i = 1; i < words.length; i++) {
                        String[] refs = words[i].split("/");
                        face[i - 1] = new int[]{index(refs, 0, vertices), index(refs, 1, textureCoordinates),
                                index(refs, 2, normals)};
                    }
                    group.add(face);
                    break;
                case "g":
                case "o":
                    startGroup(name);
                    break;
                case "mtllib":
                    for (int i = 1; i < words.length; i++) {
                        InputStream library = loader.openFile(words[i]);
                        if (library != null) {
                            try {
                                read(library);
                            } finally {
                                library.close();
                            }
                        }
                    }
                    break;
                case "newmtl":
                    material = new Material();
                    materials.put(name, material);
                    break;
                case "Kd":
                    material.diffuseColor = floats(words);
                    break;
                case "map_Kd":
                    material.diffuseTexture = words[words.length - 1];
                    break;
            }
        }
    }

    private void startGroup(String name) {
        group = groups.get(name);
        if (group == null) {
            group = new ArrayList<>();
            groups.put(name, group);
        }
    }

    private static float[] floats(String[] words) {
        float[] values = new float[words.length - 1];
        for (int i = 1; i < words.length; i++) {
            values[i - 1] = Float.parseFloat(words[i]);
        }
        return values;
    }

    /**
     * OBJ indices count from 1, or back from the end of the list read so far when negative.
     */
    private static int index(String[] refs, int slot, List<float[]> list) {
        if (slot >= refs.length || refs[slot].isEmpty()) {
            return -1;
        }
        int index = Integer.parseInt(refs[slot]);
        return index < 0 ? list.size() + index : index - 1;
    }
}
