package com.renmevex.stubserver;

/** Test-only: someone else's like of a user's entry on the running replacement server, which has no call for it. */
public final class Likes {
    private Likes() {
    }

    public static void add(BackendServer server, long userId, long logId, int likerId) {
        synchronized (server.store) {
            for (Store.Entry log : server.store.users.get((int) userId).logs) {
                if (log.id == logId) {
                    log.likes.add(likerId);
                }
            }
        }
    }
}
