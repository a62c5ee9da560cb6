/*
 * Fuses gyroscope rates with accelerometer readings, and optionally magnetometer readings, into an
 * orientation quaternion [w,x,y,z] kept in the public Quaternion array. Each Update compares the
 * gravity direction, and the field direction when present, predicted by the current quaternion
 * with the normalised measurement. It turns their cross-product error into a proportional and
 * optional integral correction of the gyro rates, integrates the corrected rates over deltaT, and
 * renormalises. The quaternion and the integral error carry over between calls, so samples must
 * arrive in order with their own elapsed time.
 */
package com.zalvizo.panosphere.matrix;

public class MahonyAHRS {

    /**
     * Starts as the identity rotation. Update writes into this same array instead of replacing it,
     * so a caller holding the reference sees each new orientation.
     */
    public float[] Quaternion;

    public float Kp;     // 2 * proportional gain (Kp)
    public float Ki;      // 2 * integral gain (Ki)
    /**
     * Per-axis running sum of the feedback error. It is used only while Ki > 0 and is cleared on
     * every update otherwise.
     */
    private float[] integralError;

    /**
     * Kp 1 with Ki 0 gives proportional correction only.
     */
    public MahonyAHRS()
    {
        this(1.0f, 0.0f);
    }

    public MahonyAHRS(float Kp)
    {
        this(Kp, 0.0f);
    }

    public MahonyAHRS(float Kp, float Ki)
    {
        this.Kp = Kp;
        this.Ki = Ki;

        Quaternion = new float[]{ 1f, 0f, 0f, 0f };
        integralError = new float[]{ 0f, 0f, 0f };
    }

    /**
     * Accelerometer-only update. gx..gz are angular rates whose time unit must match deltaT.
     */
    public void Update(float gx, float gy, float gz, float ax, float ay, float az, float deltaT) {
        float[] q = Quaternion;
        float q0 = q[0];
        float q1 = q[1];
        float q2 = q[2];
        float q3 = q[3];
        float norm;
        float vx, vy, vz;
        float ex, ey, ez;
        float pa, pb, pc;

        // Normalise accelerometer measurement
        norm = (float)Math.sqrt(ax * ax + ay * ay + az * az);
        // A zero vector would make the reciprocal infinite. Returning skips the whole step, gyro
        // integration included, and leaves the quaternion and integral unchanged.
        if (norm == 0f) return; // handle NaN

        norm = 1f / norm; // use reciprocal for division
        ax *= norm;
        ay *= norm;
        az *= norm;

        // Estimated direction of gravity
        vx = 2f * (q1 * q3 - q0 * q2);
        // (vx, vy, vz) is the third row of the quaternion's rotation matrix, the world vertical
        // expressed in sensor axes. For the identity quaternion it is (0,0,1).
        vy = 2f * (q0 * q1 + q2 * q3);
        vz = q0 * q0 - q1 * q1 - q2 * q2 + q3 * q3;

        // Error is sum of cross product between estimated and measured direction of gravity
        ex = ay * vz - az * vy;
        ey = az * vx - ax * vz;
        ez = ax * vy - ay * vx;

        // Worked case: the identity quaternion with measured gravity (0,1,0) gives error (1,0,0).
        // With Kp 1 and Ki 0, gx is raised by 1, which tilts the estimate toward the measurement.
        if (Ki > 0f)
        {
            integralError[0] += ex;      // accumulate integral error
            integralError[1] += ey;
            integralError[2] += ez;
        }
        else
        {
            integralError[0] = 0.0f;     // prevent integral wind up
            integralError[1] = 0.0f;
            integralError[2] = 0.0f;
        }

        // Apply feedback terms
        gx = gx + Kp * ex + Ki * integralError[0];
        gy = gy + Kp * ey + Ki * integralError[1];
        gz = gz + Kp * ez + Ki * integralError[2];

        // Integrate rate of change of quaternion
        pa = q1;
        pb = q2;
        pc = q3;
        // One Euler step of the derivative 0.5·q⊗(0,gx,gy,gz). pa..pc keep the old x, y and z,
        // because q1..q3 are overwritten before the new q0 is computed from them.
        q1 = pa + (q0 * gx + pb * gz - pc * gy) * (0.5f * deltaT);
        q2 = pb + (q0 * gy - pa * gz + pc * gx) * (0.5f * deltaT);
        q3 = pc + (q0 * gz + pa * gy - pb * gx) * (0.5f * deltaT);
        q0 = q0 + (-pa * gx - pb * gy - pc * gz) * (0.5f * deltaT);

        // Normalise quaternion
        norm = (float)Math.sqrt(q0 * q0 + q1 * q1 + q2 * q2 + q3 * q3);
        // The Euler step drifts off unit length. Rescaling restores it, and the gravity formula
        // above assumes a unit quaternion.
        norm = 1.0f / norm;
        q[0] = q0 * norm;
        q[1] = q1 * norm;
        q[2] = q2 * norm;
        q[3] = q3 * norm;
    }


    /**
     * Accelerometer-plus-magnetometer update. A zero accelerometer vector or a zero magnetometer
     * vector returns before any state changes.
     */
    public void Update(float gx, float gy, float gz, float ax, float ay, float az, float mx, float my, float mz, float deltaT) {
        float[] q = Quaternion;
        float q0 = q[0];
        float q1 = q[1];
        float q2 = q[2];
        float q3 = q[3];

        float q0q0 = q0 * q0;
        float q0q1 = q0 * q1;
        float q0q2 = q0 * q2;
        float q0q3 = q0 * q3;
        float q1q1 = q1 * q1;
        float q1q2 = q1 * q2;
        float q1q3 = q1 * q3;
        float q2q2 = q2 * q2;
        float q2q3 = q2 * q3;
        float q3q3 = q3 * q3;

        float norm = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (norm == 0f) return; // handle NaN

        norm = 1f / norm;
        ax *= norm;
        ay *= norm;
        az *= norm;

        norm = (float) Math.sqrt(mx * mx + my * my + mz * mz);
        if (norm == 0f) return; // handle NaN

        norm = 1f / norm;
        mx *= norm;
        my *= norm;
        mz *= norm;

        // R takes sensor-frame vectors into the world frame. Its third row doubles as the
        // predicted gravity direction, and for a unit quaternion vz equals R[2][2].
        float[][] R = new float[3][3];

        R[0][0] = 2f * (0.5f - q2q2 - q3q3);
        R[0][1] = 2f * (q1q2 - q0q3);
        R[0][2] = 2f * (q1q3 + q0q2);
        R[1][0] = 2f * (q1q2 + q0q3);
        R[1][1] = 2f * (0.5f - q1q1 - q3q3);
        R[1][2] = 2f * (q2q3 - q0q1);
        R[2][0] = 2f * (q1q3 - q0q2);
        R[2][1] = 2f * (q2q3 + q0q1);
        R[2][2] = 2f * (0.5f - q1q1 - q2q2);

        // Reference direction of Earth's magnetic field
        float[] bm = new float[3];
        bm[0] = mx * R[0][0] + my * R[0][1] + mz * R[0][2];
        bm[1] = mx * R[1][0] + my * R[1][1] + mz * R[1][2];
        bm[2] = mx * R[2][0] + my * R[2][1] + mz * R[2][2];

        // Rotating the measured field into the world frame and folding its horizontal part onto x
        // gives a reference (bx, 0, bz) that keeps the inclination but not the heading. For
        // example, bm (3,4,5) becomes bx 5, bz 5.
        float bx = (float) Math.sqrt(bm[0] * bm[0] + bm[1] * bm[1]);
        float bz = bm[2];

        // Estimated direction of gravity
        float vx = R[2][0];
        float vy = R[2][1];
        float vz = q0q0 - q1q1 - q2q2 + q3q3;

        // Estimated direction of magnetic field
        float[] wm = new float[3];
        // Multiplying by the transpose of R carries the reference field back into sensor axes for
        // comparison with the measurement.
        wm[0] = bx*R[0][0] + bz*R[2][0];
        wm[1] = bx*R[0][1] + bz*R[2][1];
        wm[2] = bx*R[0][2] + bz*R[2][2];

        // The field term m × wm is added to the gravity cross product, so tilt and heading errors
        // drive one combined correction.
        float ex = ay * vz - az * vy + (my * wm[2] - mz * wm[1]);
        float ey = az * vx - ax * vz + (mz * wm[0] - mx * wm[2]);
        float ez = ax * vy - ay * vx + (mx * wm[1] - my * wm[0]);

        if (Ki > 0f)
        {
            integralError[0] += ex;      // accumulate integral error
            integralError[1] += ey;
            integralError[2] += ez;
        }
        else
        {
            integralError[0] = 0.0f;     // prevent integral wind up
            integralError[1] = 0.0f;
            integralError[2] = 0.0f;
        }

        // Apply feedback terms
        gx = gx + Kp * ex + Ki * integralError[0];
        gy = gy + Kp * ey + Ki * integralError[1];
        gz = gz + Kp * ez + Ki * integralError[2];

        float pa = q1;
        float pb = q2;
        float pc = q3;
        q1 = pa + (q0 * gx + pb * gz - pc * gy) * (0.5f * deltaT);
        q2 = pb + (q0 * gy - pa * gz + pc * gx) * (0.5f * deltaT);
        q3 = pc + (q0 * gz + pa * gy - pb * gx) * (0.5f * deltaT);
        q0 = q0 + (-pa * gx - pb * gy - pc * gz) * (0.5f * deltaT);

        // Normalise quaternion
        norm = (float) Math.sqrt(q0 * q0 + q1 * q1 + q2 * q2 + q3 * q3);
        norm = 1f / norm;
        q[0] = q0 * norm;
        q[1] = q1 * norm;
        q[2] = q2 * norm;
        q[3] = q3 * norm;
    }

}
