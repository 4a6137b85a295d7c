/*
 * Holds, as string constants in the nested permission class, the names of four custom permissions
 * under the app package.
 */
package com.syrevan.PointFit;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.syrevan.PointFit.permission.C2D_MESSAGE";
        public static final String PROCESS_PUSH_MSG = "com.syrevan.PointFit.permission.PROCESS_PUSH_MSG";
        public static final String PUSH_PROVIDER = "com.syrevan.PointFit.permission.PUSH_PROVIDER";
        public static final String PUSH_WRITE_PROVIDER = "com.syrevan.PointFit.permission.PUSH_WRITE_PROVIDER";
    }
}
