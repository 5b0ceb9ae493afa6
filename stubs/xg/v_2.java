// Stand-in for a shrunk name of Kotlin's kotlin.Unit: the one value a, returned where there is nothing to return.
package xg;

public final class v_2 {
    public static final v_2 a = new v_2();

    private v_2() {
    }

    @Override
    public String toString() {
        return "kotlin.Unit";
    }
}
