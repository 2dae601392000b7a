/*
 * Reads GameCanvas's private static fields by reflection for assertions: get returns the boxed
 * value, integer narrows any Number to an int, and gameLoops scans the stacks of every live
 * thread.
 */
package new_project;

import java.lang.reflect.Field;
import java.util.Iterator;

/** Reads the game's private static state for assertions. */
final class Peek {

    private Peek() {
    }

    static Object get(String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            // The null receiver reads static fields only. A missing name or failed access becomes
            // an IllegalStateException that names the field.
            return f.get(null);
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }

    static int integer(String name) {
        return ((Number) get(name)).intValue();
    }

    /** Counts the threads that are running the game loop. */
    static int gameLoops() {
        int n = 0;
        for (Iterator it = Thread.getAllStackTraces().values().iterator(); it.hasNext();) {
            StackTraceElement[] stack = (StackTraceElement[]) it.next();
            for (int i = 0; i < stack.length; i++) {
                if (stack[i].getClassName().equals("new_project.GameCanvas") && stack[i].getMethodName().equals("run")) {
                    n++;
                    // Break so that a thread counts once, even if run appears more than once on
                    // its stack.
                    break;
                }
            }
        }
        return n;
    }
}
