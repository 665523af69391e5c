/*
 * Keeps a 3x4 affine transform that starts as the identity, updates it in place with rotations
 * about the X and Y axes, and applies it to 3D points. Each rotate call rewrites two rows, so the
 * new rotation acts after whatever the matrix already did, and apply then maps a point through the
 * combined result.
 */
package com.solvarex.appygamer.widget;

/**
 * 3D rotation matrix (rotateX and rotateY)
 */
class Matrix {

    private float m_xx = 1, m_xy = 0, m_xz = 0, m_xt = 0;
    private float m_yx = 0, m_yy = 1, m_yz = 0, m_yt = 0;
    private float m_zx = 0, m_zy = 0, m_zz = 1, m_zt = 0;


    public Matrix() {
    }

    /**
     * Rewrites the y and z rows as cosine and sine blends of each other and leaves the x row as it
     * is. For an angle of pi/2 radians, the new y row is the old z row and the new z row is the
     * old y row negated.
     */
    public void rotateX(float angle) {

        float ca = (float) Math.cos(angle), sa = (float) Math.sin(angle);

        float Nyx = m_yx * ca + m_zx * sa, Nyy = m_yy * ca + m_zy * sa, Nyz = m_yz * ca + m_zz * sa, Nyt = m_yt * ca + m_zt * sa;
        float Nzx = m_zx * ca - m_yx * sa, Nzy = m_zy * ca - m_yy * sa, Nzz = m_zz * ca - m_yz * sa, Nzt = m_zt * ca - m_yt * sa;

        m_yx = Nyx; m_yy = Nyy; m_yz = Nyz; m_yt = Nyt;
        m_zx = Nzx; m_zy = Nzy; m_zz = Nzz; m_zt = Nzt;
    }

    public void rotateY(float angle) {

        float ca = (float) Math.cos(angle), sa = (float) Math.sin(angle);

        float Nxx = m_xx * ca - m_zx * sa, Nxy = m_xy * ca - m_zy * sa, Nxz = m_xz * ca - m_zz * sa, Nxt = m_xt * ca - m_zt * sa;
        float Nzx = m_zx * ca + m_xx * sa, Nzy = m_zy * ca + m_xy * sa, Nzz = m_zz * ca + m_xz * sa, Nzt = m_zt * ca + m_xt * sa;

        m_xx = Nxx; m_xy = Nxy; m_xz = Nxz; m_xt = Nxt;
        m_zx = Nzx; m_zy = Nzy; m_zz = Nzz; m_zt = Nzt;
    }

    /**
     * Transforms v in place, so it needs at least three entries; the inputs are copied first
     * because each output uses all three of them.
     */
    public void apply(float[] v) {

        float x = v[0], y = v[1], z = v[2];

        v[0] = m_xx * x + m_xy * y + m_xz * z + m_xt;
        v[1] = m_yx * x + m_yy * y + m_yz * z + m_yt;
        v[2] = m_zx * x + m_zy * y + m_zz * z + m_zt;
    }
}
