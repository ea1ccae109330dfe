// Stand-in for the native engine's lock on a file location, shared with the engine's own file
// access: one re-entrant lock per path, held until close.
package com.evdazo;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class MclLocationLock implements AutoCloseable {

    private static final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();
    private static final Map<String, Integer> references = new ConcurrentHashMap<>();

    private final String path;
    private boolean closed;

    MclLocationLock(String path) {
        this.path = path;
        if (path != null) {
            locks.computeIfAbsent(path, p -> new ReentrantLock()).lock();
        }
    }

    public void AddRef(String locationPath) {
        if (locationPath != null) {
            references.merge(locationPath, 1, Integer::sum);
        }
    }

    @Override
    public synchronized void close() throws IOException {
        if (closed || path == null) {
            return;
        }
        closed = true;
        references.computeIfPresent(path, (p, count) -> count > 1 ? count - 1 : null);
        locks.get(path).unlock();
    }

    /** True while some thread holds the lock on this path. */
    public static boolean IsLocked(String path) {
        ReentrantLock lock = locks.get(path);
        return lock != null && lock.isLocked();
    }
}
