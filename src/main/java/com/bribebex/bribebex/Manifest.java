/*
 * Exposes the package's cloud-to-device message permission name as a constant.
 */
package com.bribebex.bribebex;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.bribebex.bribebex.permission.C2D_MESSAGE";
    }
}
