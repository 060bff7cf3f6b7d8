/*
 * Kind 0 releases the loader's queued callbacks; any other kind starts radio playback.
 */
package app.prayer;

import java.util.ArrayList;

public final class QueueFlusher implements Runnable {
    public final int kind;

    public QueueFlusher(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ArrayList arrayList = PrayerDataLoader.pendingCallbacks;
                ArrayList arrayList2;
                // Resetting loading and taking the queue happen under one lock, so code that locks
                // the list sees both change together. Running a copy lets callbacks touch the list
                // without disturbing the loop.
                synchronized (arrayList) {
                    PrayerDataLoader.loading = false;
                    arrayList2 = new ArrayList(arrayList);
                    arrayList.clear();
                }
                // callbacks run outside the lock
                int size = arrayList2.size();
                for (int i = 0; i < size; i++) {
                    ((Runnable) arrayList2.get(i)).run();
                }
                return;
            default:
                RadioPlayer.startPlayback();
                return;
        }
    }
}
