package com.nornerex.stubs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.oscim.renderer.GLMatrix;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN (tests only): the native half of vtm's org.oscim.renderer.GLMatrix, in plain Java.
 *
 * vtm keeps its 4x4 matrices in native memory of libvtm-jni, a library built only for Android
 * devices. Under Robolectric (org.oscim is an instrumented package, see robolectric.properties)
 * System.loadLibrary does nothing and this shadow answers GLMatrix's native methods instead, so
 * the map's viewport (position, bounding box, screen/map point conversion) is computed for real.
 *
 * A "pointer" is a key into a table of direct buffers of 16 floats, one per matrix, in OpenGL's
 * column-major order (element [row, col] at index col * 4 + row); getBuffer hands the same buffer
 * to GLMatrix, which only passes it to GL when drawing (never here).
 */
@Implements(value = GLMatrix.class, isInAndroidSdk = false)
public class ShadowGLMatrix {

    private static final Map<Long, FloatBuffer> MATRICES = new ConcurrentHashMap<>();
    private static final Map<Long, ByteBuffer> BUFFERS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong(1);

    /** Depth shift per step of addDepthOffset, in normalized device z. */
    private static final float DEPTH_STEP = 1f / (1 << 16);

    private static float[] read(long p) {
        float[] m = new float[16];
        FloatBuffer fb = MATRICES.get(p);
        for (int i = 0; i < 16; i++) m[i] = fb.get(i);
        return m;
    }

    private static void write(long p, float[] m) {
        FloatBuffer fb = MATRICES.get(p);
        for (int i = 0; i < 16; i++) fb.put(i, m[i]);
    }

    /** a * b, both column-major. */
    private static float[] product(float[] a, float[] b) {
        float[] r = new float[16];
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                float sum = 0;
                for (int k = 0; k < 4; k++) sum += a[k * 4 + row] * b[col * 4 + k];
                r[col * 4 + row] = sum;
            }
        }
        return r;
    }

    private static float[] identityArray() {
        float[] m = new float[16];
        m[0] = m[5] = m[10] = m[15] = 1;
        return m;
    }

    /** Transforms the point (x, y, z, 1) and divides by w; returns {x, y, z}. */
    private static float[] project(float[] m, float x, float y, float z) {
        float px = m[0] * x + m[4] * y + m[8] * z + m[12];
        float py = m[1] * x + m[5] * y + m[9] * z + m[13];
        float pz = m[2] * x + m[6] * y + m[10] * z + m[14];
        float pw = m[3] * x + m[7] * y + m[11] * z + m[15];
        return new float[]{px / pw, py / pw, pz / pw};
    }

    @Implementation
    protected static long alloc() {
        long p = NEXT.getAndIncrement();
        ByteBuffer bb = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder());
        BUFFERS.put(p, bb);
        MATRICES.put(p, bb.asFloatBuffer());
        return p;
    }

    @Implementation
    protected static void delete(long p) {
        MATRICES.remove(p);
        BUFFERS.remove(p);
    }

    @Implementation
    protected static ByteBuffer getBuffer(long p) {
        return BUFFERS.get(p);
    }

    @Implementation
    protected static void set(long p, float[] m) {
        write(p, m);
    }

    @Implementation
    protected static void get(long p, float[] m) {
        System.arraycopy(read(p), 0, m, 0, 16);
    }

    @Implementation
    protected static void copy(long dst, long src) {
        write(dst, read(src));
    }

    @Implementation
    protected static void identity(long p) {
        write(p, identityArray());
    }

    /** this = this * rhs */
    @Implementation
    protected static void mul(long p, long rhs) {
        write(p, product(read(p), read(rhs)));
    }

    /** this = lhs * rhs */
    @Implementation
    protected static void smul(long p, long lhs, long rhs) {
        write(p, product(read(lhs), read(rhs)));
    }

    /** this = this * rhs */
    @Implementation
    protected static void smulrhs(long p, long rhs) {
        write(p, product(read(p), read(rhs)));
    }

    /** this = lhs * this */
    @Implementation
    protected static void smullhs(long p, long lhs) {
        write(p, product(read(lhs), read(p)));
    }

    /** this = transpose(src) */
    @Implementation
    protected static void strans(long p, long src) {
        float[] s = read(src);
        float[] t = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) t[row * 4 + col] = s[col * 4 + row];
        }
        write(p, t);
    }

    /** Projects the point vec[0..2] in place. */
    @Implementation
    protected static void prj(long p, float[] vec) {
        float[] r = project(read(p), vec[0], vec[1], vec[2]);
        System.arraycopy(r, 0, vec, 0, 3);
    }

    /** Projects cnt 3D points in place, starting at point number offset. */
    @Implementation
    protected static void prj3D(long p, float[] vec, int offset, int cnt) {
        float[] m = read(p);
        for (int i = offset * 3, end = (offset + cnt) * 3; i < end; i += 3) {
            float[] r = project(m, vec[i], vec[i + 1], vec[i + 2]);
            System.arraycopy(r, 0, vec, i, 3);
        }
    }

    /** Projects cnt 2D points (z = 0) in place, starting at point number offset. */
    @Implementation
    protected static void prj2D(long p, float[] vec, int offset, int cnt) {
        float[] m = read(p);
        for (int i = offset * 2, end = (offset + cnt) * 2; i < end; i += 2) {
            float[] r = project(m, vec[i], vec[i + 1], 0);
            vec[i] = r[0];
            vec[i + 1] = r[1];
        }
    }

    /** Projects cnt 2D points from src (from point srcOffset) into dst (from point dstOffset). */
    @Implementation
    protected static void prj2D2(long p, float[] src, int srcOffset, float[] dst, int dstOffset, int cnt) {
        float[] m = read(p);
        for (int n = 0; n < cnt; n++) {
            int s = (srcOffset + n) * 2;
            int d = (dstOffset + n) * 2;
            float[] r = project(m, src[s], src[s + 1], 0);
            dst[d] = r[0];
            dst[d + 1] = r[1];
        }
    }

    /** Rotation by angle degrees about the axis (x, y, z), counter-clockwise looking down the axis. */
    @Implementation
    protected static void setRotation(long p, float angle, float x, float y, float z) {
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        x /= len;
        y /= len;
        z /= len;
        double rad = Math.toRadians(angle);
        float c = (float) Math.cos(rad);
        float s = (float) Math.sin(rad);
        float t = 1 - c;
        float[] m = identityArray();
        m[0] = x * x * t + c;
        m[1] = y * x * t + z * s;
        m[2] = z * x * t - y * s;
        m[4] = x * y * t - z * s;
        m[5] = y * y * t + c;
        m[6] = z * y * t + x * s;
        m[8] = x * z * t + y * s;
        m[9] = y * z * t - x * s;
        m[10] = z * z * t + c;
        write(p, m);
    }

    @Implementation
    protected static void setScale(long p, float x, float y, float z) {
        float[] m = identityArray();
        m[0] = x;
        m[5] = y;
        m[10] = z;
        write(p, m);
    }

    @Implementation
    protected static void setTranslation(long p, float x, float y, float z) {
        float[] m = identityArray();
        m[12] = x;
        m[13] = y;
        m[14] = z;
        write(p, m);
    }

    /** Translation (x, y) and x/y scale; the scale does not apply to the translation. */
    @Implementation
    protected static void setTransScale(long p, float x, float y, float scale) {
        float[] m = identityArray();
        m[0] = scale;
        m[5] = scale;
        m[12] = x;
        m[13] = y;
        write(p, m);
    }

    @Implementation
    protected static void setValueAt(long p, int pos, float value) {
        MATRICES.get(p).put(pos, value);
    }

    /** Shifts the projected depth by delta steps (adds delta * step * w to z). */
    @Implementation
    protected static void addDepthOffset(long p, int delta) {
        float[] m = read(p);
        float d = delta * DEPTH_STEP;
        for (int col = 0; col < 4; col++) m[col * 4 + 2] += d * m[col * 4 + 3];
        write(p, m);
    }
}
