/*
 * Three int constants are assigned in a static block, so they are not compile-time constants and
 * are read at run time.
 */
package app.resids;

public final class ResourceIds {

    public static final int resourceIdFirst;
    public static final int resourceIdSecond;
    public static final int resourceIdThird;

    static {
        resourceIdFirst = 2131361794;
        resourceIdSecond = 2131361831;
        resourceIdThird = 2131361843;
    }

}
