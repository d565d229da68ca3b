/*
 * A bounded FIFO. Every method locks the instance, so producer and consumer threads see one
 * consistent list, and poll returns frames oldest first.
 */
package android.goscam.media;

import java.util.LinkedList;

/** A thread-safe frame queue of at most max entries; adding to a full queue drops the oldest. */
public class AVFrameLinkedList<T> {
    private final LinkedList<T> mList = new LinkedList<T>();
    private final int mMax;

    public AVFrameLinkedList(int max) {
        mMax = max;
    }

    public synchronized void add(T frame) {
        // With max 3 and three frames queued, add drops the oldest and then appends. The isEmpty
        // check ends the loop when max is zero or less, so such a queue holds one frame.
        while (mList.size() >= mMax && !mList.isEmpty()) {
            mList.removeFirst();
        }
        mList.addLast(frame);
    }

    /** The oldest frame, removed, or null when empty. */
    public synchronized T poll() {
        return mList.pollFirst();
    }

    public synchronized int size() {
        return mList.size();
    }

    public synchronized void clear() {
        mList.clear();
    }
}
