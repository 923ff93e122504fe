package org.objectweb.jorm.api;

/**
 * The life cycle of a binding. Statuses: 1 stored, 2 unexported, 3 exported and new, 4 initial.
 * Actions: 5 exist, 6 read, 7 write. The result 5 means the action is refused.
 */
public class PStateGraph {

    private static final byte[][] NEXT = {
        // exist, read, write
        {1, 1, 1},
        {2, 5, 4},
        {3, 5, 1},
        {4, 1, 4},
    };

    public static byte nextStatePBinding(byte status, byte action) {
        if (status < 1 || status > 4 || action < 5 || action > 7) {
            return 5;
        }
        return NEXT[status - 1][action - 5];
    }
}
