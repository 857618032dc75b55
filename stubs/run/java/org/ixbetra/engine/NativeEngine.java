package org.ixbetra.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the native game engine's side of the JNI callbacks: the shadows beside it record
 * each call here as "name(args)", so a run shows what native code would have received.
 */
public class NativeEngine {
    private static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    static void record(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            sb.append(i > 0 ? ", " : "").append(args[i]);
        }
        calls.add(sb.append(')').toString());
    }

    public static List<String> getCalls() {
        return new ArrayList<>(calls);
    }

    /** Call from @Before: shadows listed in robolectric.properties get no @Resetter run. */
    public static void reset() {
        calls.clear();
    }
}
