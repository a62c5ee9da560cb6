package com.zalvizo.panosphere.matrix;

public class Quaternions {

    /**
     * Converts the normalized quaternion q into a 4x4 rotation matrix m
     * @param q   a normalized quaternion [w,x,y,z]
     * @param m   a 4x4 matrix
     */
    public static void normalizedQuaternionToMatrix(float[] q, float[] m) {
        // len(m) must be >= 16
        if (m == null || m.length < 16) throw new RuntimeException("len(m) must be >= 16");
        // len(q) must be >= 4 so we can use w,x,y,z
        if (q == null || q.length < 4) throw new RuntimeException("len(q) must be >= 4");

        // Pre-calculate repeated terms
        float ww = q[0] * q[0];
        float xx = q[1] * q[1];
        float yy = q[2] * q[2];
        float zz = q[3] * q[3];

        m[3]  = 0f;
        m[7]  = 0f;
        m[11] = 0f;
        m[12] = 0f;
        m[13] = 0f;
        m[14] = 0f;
        m[15] = 1f;

        // The diagonal uses ww, so the quaternion must be normalised for a pure rotation.
        m[0]  =  xx - yy - zz + ww;
        m[5]  = -xx + yy - zz + ww;
        m[10] = -xx - yy + zz + ww;

        float xy = q[1] * q[2];
        float zw = q[3] * q[0];
        // The off-diagonal pairs differ only in the sign of the w term, one pair per axis plane.
        m[4] = 2f * (xy + zw);
        m[1] = 2f * (xy - zw);

        float xz = q[1] * q[3];
        float yw = q[2] * q[0];
        m[8] = 2f * (xz - yw);
        m[2] = 2f * (xz + yw);

        float yz = q[2] * q[3];
        float xw = q[1] * q[0];
        m[9] = 2f * (yz + xw);
        m[6] = 2f * (yz - xw);
    }

}
