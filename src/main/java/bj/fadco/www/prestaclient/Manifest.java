/*
 * Exposes the package's C2D_MESSAGE permission name as a single string constant.
 */
package bj.fadco.www.prestaclient;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="bj.fadco.www.prestaclient.permission.C2D_MESSAGE";
    }
}
