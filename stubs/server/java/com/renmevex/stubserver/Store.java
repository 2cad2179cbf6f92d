// Stand-in replacement of the app's backend server for local runs and tests (not the real service).
// In-memory store: accounts, sessions, journal entries, trackers, messages, notifications, media.
package com.renmevex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.*;

import static com.renmevex.stubserver.BackendServer.*;

final class Store {
    /** Idle time after which a session token expires (errCode 14). */
    final long ttlMillis = Long.getLong("stubserver.sessionSeconds", 1800L) * 1000L;
    private int nextId = 1000;
    private final SecureRandom random = new SecureRandom();

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Object[]> resetTokens = new HashMap<>();   // token -> {userId, expiry}
    final Map<Integer, Media> media = new HashMap<>();
    final Map<Integer, MsgThread> threads = new LinkedHashMap<>();
    final List<JsonObject> outbox = new ArrayList<>();            // e-mails the server would have sent
    final List<JsonObject> clientLogs = new ArrayList<>();

    static final class Session {
        String authToken, appToken; int userId; long lastUse = System.currentTimeMillis();
        boolean expired(long ttl) { return System.currentTimeMillis() - lastUse > ttl; }
    }

    static final class Sub {
        String code; int status = 1; boolean eventSent; long since = System.currentTimeMillis();
        final Set<Long> providers = new LinkedHashSet<>();
    }

    static final class User {
        int id; String userName, password, appToken, email = "";
        JsonObject personal = new JsonObject(), contact = new JsonObject(), health = new JsonObject(), prefs = new JsonObject();
        JsonObject healthProfile = new JsonObject();                 // profileDetails of form/getUserHealthProfile
        final Map<String, JsonObject> programFields = new LinkedHashMap<>(); // programCode -> {fieldId: value}
        Integer pictureId;
        int status = 2;                                               // 2 = registration not finished
        final Map<String, Sub> programs = new LinkedHashMap<>();
        final Map<String, Set<Long>> pendingProviders = new HashMap<>();
        final List<Entry> logs = new ArrayList<>();
        final List<JsonObject> trackers = new ArrayList<>(), notifications = new ArrayList<>(), meds = new ArrayList<>(), devices = new ArrayList<>();
        final Map<Long, JsonObject> protocolRuns = new HashMap<>();  // userProtocolStatusId -> run
        final List<JsonObject> customFoods = new ArrayList<>();      // the user's custom foods, in the shape of foods.json
        JsonObject push = new JsonObject();
        boolean cloudPaired; final List<Long> cloudPulls = new ArrayList<>();
        String name() { return (str(personal, "firstName") + " " + str(personal, "lastName")).trim(); }
    }

    /** One journal entry; details are kept in the shape getLogs answers. */
    static final class Entry {
        int id; long type, time; JsonObject details = new JsonObject(); Integer threadId; boolean deleted;
        final Set<Integer> likes = new LinkedHashSet<>();
        final List<Integer> media = new ArrayList<>();
    }

    static final class Media { int id, logId, seq, fileType, ownerId; String contentType, ext; byte[] bytes; }

    static final class MsgThread { int id, ownerId; Integer logId; long logType; final List<JsonObject> messages = new ArrayList<>(); }

    synchronized int id() { return nextId++; }

    String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    User byName(String name) {
        for (User u : users.values()) if (u.userName.equalsIgnoreCase(name == null ? "" : name.trim())) return u;
        return null;
    }

    User byEmail(String email) {
        for (User u : users.values()) if (!u.email.isEmpty() && u.email.equalsIgnoreCase(email == null ? "" : email.trim())) return u;
        return null;
    }

    Session login(User u) {
        Session s = new Session();
        s.userId = u.id;
        s.authToken = token();
        // The application token stays the user's across logins: after a silent re-login the app
        // resends the failed call with only its authToken renewed.
        s.appToken = u.appToken != null ? u.appToken : (u.appToken = token());
        sessions.put(s.authToken, s);
        return s;
    }

    Entry entry(User u, long id) {
        for (Entry e : u.logs) if (e.id == id && !e.deleted) return e;
        return null;
    }

    void notify(User u, int typeId, long entityId, String title, String message, String initiator) {
        int id = id();
        u.notifications.add(o("notificationId", id, "typeId", typeId, "entityId", entityId == 0 ? id : entityId, "readStatus", false,
                "timeStamp", fmt(System.currentTimeMillis()), "intiatorName", initiator, "notificationTypeDetails", title,
                "notificationTitle", title, "notificationMessage", message));
    }

    /** Adds a message to a thread (a new thread when threadId is 0) and returns it. */
    JsonObject message(User from, int threadId, Integer logId, long logType, String content, String tz, String when, JsonArray receivers) {
        MsgThread t = threads.get(threadId);
        if (t == null || t.ownerId != from.id) {
            t = new MsgThread();
            t.id = id();
            t.ownerId = from.id;
            t.logId = logId;
            t.logType = logType;
            threads.put(t.id, t);
        }
        return add(t, from.id, str(from.personal, "firstName"), str(from.personal, "lastName"), content, tz, when, receivers);
    }

    /** Adds a message from the sender to the thread, addressed to the receivers and unread by them. */
    JsonObject add(MsgThread t, long senderId, String firstName, String lastName, String content, String tz, String when, JsonArray receivers) {
        JsonArray rec = new JsonArray();
        for (long r : ids(receivers)) rec.add(o("receiverId", r, "readStatus", false));
        JsonObject m = o("id", id(), "messageThreadId", t.id, "messageTypeId", 1, "content", content, "senderId", senderId,
                "recordedTimestamp", when.isEmpty() ? fmt(System.currentTimeMillis()) : when, "timezone", tz.isEmpty() ? TimeZone.getDefault().getID() : tz,
                "timezoneId", TimeZone.getTimeZone(tz).getRawOffset() / 60000, "logId", t.logId, "logTypeId", t.logType,
                "userInfoOutDTOList", a(o("userId", senderId, "firstName", firstName, "lastName", lastName)),
                "receiverOutDTO", rec, "mediaFiles", new JsonArray());
        t.messages.add(m);
        return m;
    }

    /** Messages of a thread addressed to the user and not yet read. */
    static int unread(MsgThread t, int userId) {
        int n = 0;
        for (JsonObject m : t.messages)
            for (var r : arrOf(m, "receiverOutDTO"))
                if (num(r.getAsJsonObject(), "receiverId", -1) == userId && !bool(r.getAsJsonObject(), "readStatus", false)) n++;
        return n;
    }
}
