// Stand-in replacement of the app's backend server for local runs and tests (not the real service).
// HTML pages the app's WebViews load (portal/, cms/, support pages, program market place) and the
// files it fetches by URL (generated icons and pictures, uploaded media).
package com.renmevex.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.*;

import static com.renmevex.stubserver.BackendServer.*;

final class Pages {
    private Pages() { }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'><title>" + esc(title)
                + "</title><style>body{font-family:sans-serif;margin:16px}a.btn{display:inline-block;padding:8px 14px;background:#2a7;color:#fff;"
                + "text-decoration:none;border-radius:4px;margin:4px 0}li{margin:6px 0}</style></head><body><h2>" + esc(title) + "</h2>" + body + "</body></html>";
    }

    /** The session of a page: authToken in the query (portal links) or header (content panels). */
    static Store.User pageUser(BackendServer s, Call c) {
        String t = c.q("authToken").isEmpty() ? c.header("authToken") : c.q("authToken");
        Store.Session ses = s.store.sessions.get(t);
        if (ses == null || ses.expired(s.store.ttlMillis)) return null;
        ses.lastUse = System.currentTimeMillis();
        return s.store.users.get(ses.userId);
    }

    /** The page of an expired session; its OK link is the one the showing screen watches for. */
    static Raw expired(Call c, String link) {
        return Raw.html(page("Session expired", "<p>Please sign in again.</p><p><a class='btn' href='" + c.base + "/portal/" + link + "'>OK</a></p>"));
    }

    static String auth(Call c) { return "authToken=" + c.q("authToken") + "&appToken=" + c.q("appToken"); }

    // ---------------------------------------------------------------- market place

    static Raw marketplace(BackendServer s, Call c) {
        JsonObject org = null;
        for (JsonObject o : s.data.orgs)
            if (str(o, "orgName").equalsIgnoreCase(c.q("orgName")) || str(o, "orgId").equals(c.q("orgId"))) org = o;
        if (org == null) return Raw.html(page("Programs", "<p>Unknown organisation.</p><a class='btn' href='confirm?action=BACK'>Back</a>"));
        StringBuilder b = new StringBuilder("<p>Choose a program of " + esc(str(org, "orgName")) + ".</p><ul>");
        for (JsonElement e : arrOf(org, "programs")) {
            JsonObject p = s.data.programs.get(e.getAsString());
            if (p == null) continue;
            b.append("<li><b>").append(esc(str(p, "programName"))).append("</b> - ").append(esc(str(p, "intro")))
                    .append(bool(p, "isPaid", false) ? " (" + num(p, "price", 0) + " " + esc(str(p, "currencyName")) + ")" : " (free)")
                    .append("<br><a class='btn' href='").append(c.base).append("/webservices/usermgmt/confirm?programCode=").append(str(p, "programCode"))
                    .append("&programName=").append(str(p, "programName").replace(" ", "%20")).append("'>Select</a></li>");
        }
        b.append("</ul><a class='btn' href='").append(c.base).append("/webservices/usermgmt/confirm?action=BACK'>Back</a>");
        return Raw.html(page("Select Program", b.toString()));
    }

    // ---------------------------------------------------------------- portal and support pages

    static Object site(BackendServer s, Call c, String path) {
        Store st = s.store;
        if (path.equals("/") || path.equals("/index.html"))
            return Raw.html(page("Stand-in backend", "<p>API under <code>/webservices/</code>. Users: " + st.users.size() + ".</p>"
                    + "<ul><li><a href='/FitNinja/support/AboutFitNinja.htm'>About</a></li><li><a href='/faq_html/index.html'>FAQ</a></li></ul>"));
        if (path.startsWith("/FitNinja/support/") || path.startsWith("/faq_html/")) return support(path);
        if (!path.startsWith("/portal/")) return new Raw(404, "text/html", page("Not found", "<p>" + esc(path) + "</p>").getBytes());
        String name = path.substring("/portal/".length());
        switch (name) {
            case "fitbitSuccess": return Raw.html(page("Connected", "<p>Your activity account is connected.</p>"));
            case "fitbitSyncSuccess": return Raw.html(page("Synced", "<p>Your activity and sleep were synced.</p>"));
            case "fitbitError": return Raw.html(page("Not connected", "<p>The activity account could not be reached.</p>"));
            case "fitbitSessionExpire": case "sessionExpire": case "returnControl": case "redirectToMobile": case "success":
                return Raw.html(page("Continue in the app", "<p>You can go back to the app.</p>"));
            case "changeOldPassword": return changePassword(s, c);
        }
        if (!Set.of("myPrograms", "patientTrendsDetails", "getWeightScaleDevicePage", "getBloodPressureDevicePage", "clientMessages", "getMessageInfoForClientApp",
                "sendMessage", "authenticateFitBit", "fitbitConnect", "getActivities").contains(name))
            return new Raw(404, "text/html", page("Not found", "<p>" + esc(name) + "</p>").getBytes());
        Store.User u = pageUser(s, c);
        if (u == null) return expired(c, name.equals("myPrograms") ? "sessionExpire" : "fitbitSessionExpire");
        switch (name) {
            case "myPrograms": {
                StringBuilder b = new StringBuilder("<ul>");
                for (Store.Sub sub : u.programs.values()) {
                    JsonObject p = s.data.programs.get(sub.code);
                    b.append("<li><b>").append(esc(str(p, "programName"))).append("</b> since ").append(fmtDate(sub.since))
                            .append(sub.status == 1 ? " (active)" : " (ended)").append("<br>").append(esc(str(p, "intro"))).append("</li>");
                }
                if (u.programs.isEmpty()) b.append("<li>No programs yet.</li>");
                return Raw.html(page("My Programs", b + "</ul>"));
            }
            case "patientTrendsDetails": return trends(s, c, u);
            case "getWeightScaleDevicePage": case "getBloodPressureDevicePage": {
                String what = name.contains("Weight") ? "weight scale" : "blood pressure monitor";
                StringBuilder b = new StringBuilder("<p>Turn on Bluetooth, switch on your " + what + " and take a measurement; the app pairs it and logs the reading.</p><ul>");
                for (JsonObject dv : u.devices) b.append("<li>").append(esc(str(dv, "manufacturer"))).append(" ").append(esc(str(dv, "model"))).append("</li>");
                return Raw.html(page("Pair your " + what, b + "</ul>"));
            }
            case "clientMessages": case "getMessageInfoForClientApp": return messages(s, c, u, name);
            case "sendMessage": {
                String text = c.s("content").trim();
                long thread = c.l("messageThreadId", 0);
                if (!text.isEmpty()) {
                    com.google.gson.JsonArray team = new com.google.gson.JsonArray();
                    for (Store.Sub sub : u.programs.values()) sub.providers.forEach(team::add);
                    JsonObject m = st.message(u, (int) thread, null, 22, text, "", "", team);
                    thread = num(m, "messageThreadId", 0);
                }
                return Raw.redirect(c.base + "/portal/getMessageInfoForClientApp?messageThreadId=" + thread + "&" + auth(c));
            }
            case "authenticateFitBit":
                return Raw.html(page("Connect activity account", "<p>Allow the app to read your daily activity and sleep.</p><p><a class='btn' href='"
                        + c.base + "/portal/fitbitConnect?" + auth(c) + "'>Allow</a> <a class='btn' href='" + c.base + "/portal/fitbitError'>Deny</a></p>"));
            case "fitbitConnect":
                u.cloudPaired = true;
                return Raw.redirect(c.base + "/portal/fitbitSuccess");
            case "getActivities":
                try { Misc.pull(s, u, ""); } catch (ApiError e) { return Raw.redirect(c.base + "/portal/" + (e.code == 23 ? "FIT-TEMB-ERR-23" : "fitbitError")); }
                return Raw.redirect(c.base + "/portal/fitbitSyncSuccess");
            default: throw new IllegalStateException(name);
        }
    }

    static Raw support(String path) {
        String f = path.substring(path.lastIndexOf('/') + 1);
        String title = f.startsWith("About") ? "About" : f.startsWith("Privacy") ? "Privacy Policy" : f.startsWith("Terms") ? "Terms of Service" : "FAQ";
        String text = title.equals("FAQ") ? "<h4>How do I log a reading?</h4><p>Tap + on the home screen and pick a log type.</p>"
                + "<h4>Who sees my data?</h4><p>You and the care team of the programs you joined.</p>"
                : "<p>This page is served by the local stand-in backend.</p>";
        return Raw.html(page(title, text));
    }

    static Raw changePassword(BackendServer s, Call c) {
        String t = c.s("hashToken");
        Object[] r = s.store.resetTokens.get(t);
        if (r == null || (long) r[1] < System.currentTimeMillis()) return Raw.html(page("Link expired", "<p>Request a new link from the app.</p>"));
        if ("POST".equals(c.method)) {
            if (c.s("newPassword").isEmpty() || !c.s("newPassword").equals(c.s("reTypePassword")))
                return Raw.html(page("Change password", "<p>The passwords do not match.</p>"));
            s.store.users.get((int) r[0]).password = c.s("newPassword");
            s.store.resetTokens.remove(t);
            return Raw.html(page("Password changed", "<p>You can sign in with the new password.</p>"));
        }
        return Raw.html(page("Change password", "<form method='post'><input type='hidden' name='hashToken' value='" + esc(t) + "'>"
                + "<p><input type='password' name='newPassword' placeholder='New password'></p><p><input type='password' name='reTypePassword' placeholder='Repeat'></p>"
                + "<p><input type='submit' value='Save'></p></form>"));
    }

    static Raw trends(BackendServer s, Call c, Store.User u) {
        Map<Long, List<Store.Entry>> byType = new TreeMap<>();
        for (Store.Entry e : u.logs) if (!e.deleted) byType.computeIfAbsent(e.type, k -> new ArrayList<>()).add(e);
        StringBuilder b = new StringBuilder("<ul>");
        byType.forEach((type, list) -> {
            list.sort(Comparator.comparingLong(e -> -e.time));
            String name = s.data.categoryName(type);
            StringBuilder last = new StringBuilder();
            for (JsonElement r : arrOf(list.get(0).details, "readings"))
                last.append(str(r.getAsJsonObject(), "readingType")).append(' ').append(str(r.getAsJsonObject(), "readingImperial")).append(' ').append(str(r.getAsJsonObject(), "unit")).append("; ");
            b.append("<li><b>").append(esc(name)).append("</b>: ").append(list.size()).append(" entries, latest ").append(fmt(list.get(0).time))
                    .append(last.length() > 0 ? " (" + esc(last.toString()) + ")" : "")
                    .append("<br><a class='btn' href='").append(c.base).append("/portal/redirectToMobile?logType=").append(name).append("&formId=").append(type).append("'>Log ").append(esc(name)).append("</a></li>");
        });
        if (byType.isEmpty()) b.append("<li>No entries yet.</li>");
        return Raw.html(page("Trends", b + "</ul>"));
    }

    static Raw messages(BackendServer s, Call c, Store.User u, String name) {
        StringBuilder b = new StringBuilder();
        long only = c.l("messageThreadId", -1);
        for (Store.MsgThread t : s.store.threads.values()) {
            if (t.ownerId != u.id || (name.equals("getMessageInfoForClientApp") && t.id != only)) continue;
            b.append("<h4>Conversation ").append(t.id).append("</h4><ul>");
            for (JsonObject m : t.messages) {
                JsonObject from = arrOf(m, "userInfoOutDTOList").get(0).getAsJsonObject();
                b.append("<li>").append(esc(str(from, "firstName") + " " + str(from, "lastName") + ", " + str(m, "recordedTimestamp"))).append(": ").append(esc(str(m, "content"))).append("</li>");
            }
            b.append("</ul>");
            if (name.equals("getMessageInfoForClientApp")) Misc.markRead(t, u.id);
        }
        b.append("<form method='post' action='").append(c.base).append("/portal/sendMessage?").append(auth(c)).append(only > 0 ? "&messageThreadId=" + only : "")
                .append("'><p><textarea name='content' rows='3' cols='30'></textarea></p><p><input type='submit' value='Send'></p></form>")
                .append("<p><a class='btn' href='").append(c.base).append("/portal/returnControl'>Done</a></p>");
        return Raw.html(page("Messages", b.toString()));
    }

    // ---------------------------------------------------------------- cms pages

    static Object cms(BackendServer s, Call c) {
        String api = c.api.substring(c.api.lastIndexOf('/') + 1);
        Data d = s.data;
        Store.User u = pageUser(s, c);
        switch (api) {
            case "cmsDisplayContentPanelsByUserId": {
                StringBuilder b = new StringBuilder();
                if (u == null) b.append("<p>Sign in to see your program tips.</p>");
                else {
                    long week = System.currentTimeMillis() - 7 * 24 * 3600_000L;
                    int n = 0;
                    for (Store.Entry e : u.logs) if (!e.deleted && e.time >= week) n++;
                    b.append("<p>Hello ").append(esc(str(u.personal, "firstName"))).append(", you logged ").append(n).append(" entries this week.</p><ul>");
                    for (Store.Sub sub : u.programs.values()) b.append("<li>").append(esc(str(d.programs.get(sub.code), "intro"))).append("</li>");
                    b.append("</ul>");
                }
                return Raw.html(page("Today", b.toString()));
            }
            case "cmsDisplayBrowsableView": case "programRssContent": {
                JsonObject p = d.programs.get(c.q("programCode").toUpperCase());
                if (p == null) return Raw.html(page("Explore", "<p>No content for this program.</p>"));
                StringBuilder b = new StringBuilder("<p>" + esc(str(p, "intro")) + "</p><h4>What you will track</h4><ul>");
                for (String lt : d.logTypesOf(str(p, "programCode")))
                    b.append("<li>").append(esc(str(objOf(d.masters, "categoryTypeIdDisplayNameMap"), String.valueOf(d.categoryIds.getOrDefault(lt, 0))))).append("</li>");
                b.append("</ul><h4>Your care team</h4><ul>");
                for (long id : ids(arrOf(p, "providers"))) {
                    JsonObject pr = d.providers.get(id);
                    if (pr != null) b.append("<li><a href='").append(c.base).append("/webservices/cms/cmsDisplayProvider?providerId=").append(id).append("'>")
                            .append(esc(str(pr, "title") + " " + str(pr, "firstName") + " " + str(pr, "lastName") + ", " + str(pr, "role"))).append("</a></li>");
                }
                // the program guide as a file; the app finds a file link's type in the page's file list
                String ref = str(p, "programCode").toLowerCase() + "-guide";
                b.append("</ul><h4>Read</h4><p><a href='").append(c.base).append("/webservices/cms/cmsGetFileContent?fileUrlEncoded=").append(ref)
                        .append("'>Program guide (PDF)</a></p><script>var files = [{\n\"fileUrlEncoded\" : \"").append(ref).append("\",\n\"mimeType\" : \"application/pdf\"\n}];</script>");
                return Raw.html(page(str(p, "programName"), b.toString()));
            }
            case "cmsDisplayProvider": {
                JsonObject pr = d.providers.get(c.l("providerId", -1));
                if (pr == null) throw notFound("No provider " + c.q("providerId"));
                return Raw.html(page(str(pr, "title") + " " + str(pr, "firstName") + " " + str(pr, "lastName"), "<p><b>" + esc(str(pr, "role")) + "</b>, "
                        + esc(str(pr, "companyName")) + "</p><p>" + esc(str(pr, "longSummary")) + "</p><p>" + esc(str(pr, "approach")) + "</p>"));
            }
            case "cmsGetFileContent": {
                String ref = c.q("fileUrlEncoded");
                JsonObject p = d.programs.get(ref.replaceAll("-guide$", "").toUpperCase());
                if (p == null || !ref.endsWith("-guide")) throw notFound("No file " + ref);
                Raw r = new Raw(200, "application/pdf", pdf(str(p, "programName") + " guide", str(p, "intro")));
                r.headers.put("Content-Disposition", "attachment; filename=" + ref + ".pdf");
                return r;
            }
            case "cmsDisplayElement": {
                JsonObject proto = d.protocols.get(c.l("protocolId", -1));
                if (proto == null || "NONE".equals(c.q("action"))) return Raw.html(page("Check-in finished", "<p>Thank you.</p>"));
                for (JsonElement x : arrOf(proto, "elements")) {
                    JsonObject el = x.getAsJsonObject();
                    if (num(el, "elementId", 0) != c.l("elementId", -1)) continue;
                    String q = c.base + "/webservices/cms/appFalseUrl?protocolId=" + num(proto, "protocolId", 0) + "&userProtocolStatusId=" + c.q("userProtocolStatusId")
                            + "&programId=" + num(proto, "programId", 0) + "&elementId=" + num(el, "elementId", 0);
                    String b = "<p>" + esc(str(el, "text")) + "</p>" + (str(el, "logForm").isEmpty() ? "" : "<p><a class='btn' href='" + q + "&action=LOG_ENTRY_FORM&formName="
                            + str(el, "logForm") + "'>Log it now</a></p>") + "<p><a class='btn' href='" + q + "&action=NEXT_ELEMENT'>Next</a></p>";
                    return Raw.html(page(str(proto, "name") + ": " + str(el, "title"), b));
                }
                throw notFound("No element " + c.q("elementId"));
            }
            case "appFalseUrl": return Raw.html(page("Continue in the app", "<p>You can go back to the app.</p>"));
            default: throw notFound("Unknown page " + c.api);
        }
    }

    // ---------------------------------------------------------------- files

    /** A one-page PDF with a title and a line of text (ASCII). */
    static byte[] pdf(String title, String text) {
        String content = "BT /F1 18 Tf 50 780 Td (" + pdfText(title) + ") Tj /F1 11 Tf 0 -30 Td (" + pdfText(text) + ") Tj ET";
        String[] objs = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        int[] at = new int[objs.length];
        for (int i = 0; i < objs.length; i++) { at[i] = b.length(); b.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n"); }
        int xref = b.length();
        b.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int o : at) b.append(String.format("%010d 00000 n \n", o));
        b.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return b.toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    static String pdfText(String s) { return s.replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)"); }

    static Raw file(BackendServer s, Call c) {
        String[] p = c.api.split("/");
        if (p.length == 3 && (p[1].equals("img") || p[1].equals("icons")) && p[2].endsWith(".png"))
            return new Raw(200, "image/png", Data.png(p[1] + "/" + p[2]));
        if (p.length == 3 && p[1].equals("media")) {
            Store.Media m = s.store.media.get((int) num(new com.google.gson.JsonPrimitive(p[2].split("[-.]")[0]), -1));
            if (m != null) return new Raw(200, m.contentType, m.bytes);
        }
        throw notFound("No file " + c.api);
    }
}
