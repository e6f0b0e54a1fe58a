/*
 * Holds one custom permission name, C2D_MESSAGE, as a string constant.
 */
package jp.co.sylalio.mobpsycho100.puzzle.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.co.sylalio.mobpsycho100.puzzle.android.permission.C2D_MESSAGE";
    }
}
