/*
 * Bounds check for queue indexes: for a list of three items, index 2 is valid and 3 is not.
 */
package app.media;

import java.util.List;

/**
 * Helpers for the play queue.
 */
public class QueueUtils {

    /**
     * True when index points at an item of queue; a null or empty queue has no valid index.
     */
    public static boolean isValidIndex(int index, List<?> queue) {
        return queue != null && index >= 0 && index < queue.size();
    }
}
