package com.zalvizo.panosphere.matrix;

public class Vectors {

    /**
     * Returns cross product of vectorA and vectorB.
     * @param result    preallocated vector to store the result
     * @param vectorA   first vector
     * @param vectorB   second vector
     * @return  cross product of vectorA and vectorB.
     */
    public static float[] crossProduct(float[] result, float[] vectorA, float[] vectorB) {
        // The result must have at least 4 elements because index 3 is written. The result should
        // not alias either input, since inputs are read after earlier elements are written.
        result[0] = vectorA[1] * vectorB[2] - vectorA[2] * vectorB[1];
        result[1] = vectorA[2] * vectorB[0] - vectorA[0] * vectorB[2];
        result[2] = vectorA[0] * vectorB[1] - vectorA[1] * vectorB[0];
        result[3] = 1;   // scale must be 1 if for typical vector operation

        return result;
    }


    /**
     * Computes length of the vector
     * @param vector    the vector
     * @return  length of the vector
     */
    public static float length(float[] vector) {
        // Ignores the w component.
        return  (float)Math.sqrt(vector[0] * vector[0] + vector[1] * vector[1] + vector[2] * vector[2]);
    }


    /**
     * Transforms 2D, 3D or non-normalized homogeneous vector to vector that has all coordinates divided by
     * 'w' coordinate and 'w' coordinate equal to 1 (homogeneous vector).
     * @param vector    input vector
     * @return  homogeneous vector
     */
    public static float[] makeHomogeneousVector(float[] vector) {
        // The input is modified in place. If w is zero, the components become infinite or NaN.
        vector[0] = vector[0]  / vector[3];
        vector[1] = vector[1]  / vector[3];
        vector[2] = vector[2]  / vector[3];
        vector[3] = 1;

        return vector;
    }


    /**
     * Multiplies a 4x4 matrix with a vector (x, y, z, w).
     *
     * @param resultVec         The result of the multiplication, as array {x, y, z, w}
     * @param resultVecOffset   The offset to store the result at
     * @param matrix            A matrix to multiply by
     * @param matrixOffset      The offset of the matrix
     * @param vec               A point to multiply by
     * @param vecOffset         The offset of the point
     */
    public static void multiplyMV(float[] resultVec, int resultVecOffset,
                                  float[] matrix, int matrixOffset, float[] vec, int vecOffset) {
        for (int i = 0; i < 4; i++) {
            float total = 0;
            for (int k = 0; k < 4; k++) {
                // The matrix is read as rows of four consecutive values, element i*4+k, and w of
                // the vector is included.
                total += vec[vecOffset + k] * matrix[matrixOffset + k + i * 4];
            }
            resultVec[resultVecOffset + i] = total;
        }
    }



    /**
     * Normalizes the vector: sets length of the vector to 1.
     * @param vector    the vector
     * @return  same vector, but with normalized length
     */
    public static float[] normalize(float[] vector) {
        // A zero-length vector gives NaN components. The w component is left untouched.
        float length = length(vector);
        vector[0] /= length;
        vector[1] /= length;
        vector[2] /= length;
        return vector;
    }


    /**
     * Subtract vectorB from vectorA
     * @param vectorA   vector to subtract from, receives the result
     * @param vectorB   vector to subtract
     * @return  vectorA after the subtraction
     */
    public static float[] subtract(float[] vectorA, float[] vectorB) {
        vectorA[0] -= vectorB[0];
        vectorA[1] -= vectorB[1];
        vectorA[2] -= vectorB[2];
        // The w components are subtracted too, so two points with w of 1 give a difference with w
        // of 0.
        vectorA[3] -= vectorB[3];

        return vectorA;
    }
}
