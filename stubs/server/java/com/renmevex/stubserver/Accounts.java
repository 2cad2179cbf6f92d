// Stand-in replacement of the app's backend server for local runs and tests (not the real service).
// Accounts: login/logout, passwords, usermgmt/* profiles, pictures, providers, health profile.
package com.renmevex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.*;

import static com.renmevex.stubserver.BackendServer.*;

final class Accounts {
    private Accounts() { }

    static final String[] ACTIVITY = {"Sedentary", "Low_Active", "Very_Active"};

    static void register(BackendServer s) {
        Store st = s.store;
        Data d = s.data;

        s.open("login", c -> {
            Store.User u = st.byName(c.s("userName"));
            if (u == null || !u.password.equals(c.s("password")))
                throw new ApiError(401, 100, "Invalid user name or password");
            return o("userAccountDetails", account(s, c, u, st.login(u)));
        });

        s.open("logout", c -> {
            for (String t : new String[]{c.header("authToken"), c.s("authToken")}) st.sessions.remove(t);
            return o("status", "SUCCESS");
        });

        s.open("usermgmt/createConsumer", c -> {
            String name = c.s("userName").trim(), email = c.s("email").trim();
            if (name.isEmpty() || c.s("password").isEmpty()) throw bad("User name and password are required");
            if (!c.s("password").equals(c.s("reTypePassword"))) throw bad("Passwords do not match");
            if (!bool(c.body, "termsOfServiceAgreed", false)) throw bad("The terms of service must be accepted");
            if (st.byName(name) != null) throw new ApiError(409, 409, "Duplicate User Name");
            if (st.byEmail(email) != null) throw new ApiError(409, 410, "DuplicateEmailId");
            Store.User u = new Store.User();
            u.id = st.id();
            u.userName = name;
            u.password = c.s("password");
            u.email = email;
            u.personal = o("firstName", c.s("firstName"), "lastName", c.s("lastName"));
            u.contact = o("email", email);
            u.prefs = o("timeZone", c.s("timeZone"), "locale", c.s("locale"), "measurementId", c.l("measurementId", 2));
            st.users.put(u.id, u);
            st.notify(u, 4, 0, "Welcome", "Welcome " + c.s("firstName") + ", your account is ready.", "Care team");
            return o("userId", u.id);
        });

        s.open("sendUserName", c -> {
            Store.User u = st.byEmail(c.s("emailId"));
            if (u == null) throw notFound("No account uses that e-mail address");
            st.outbox.add(o("to", u.email, "subject", "Your user name", "text", "Your user name is " + u.userName));
            return o("status", "SUCCESS");
        });

        s.open("sendForgotPasswordLink", c -> {
            Store.User u = st.byName(c.s("userName"));
            if (u == null) throw notFound("No account with that user name");
            String t = st.token(), url = c.s("forgotPasswordURL");
            st.resetTokens.put(t, new Object[]{u.id, System.currentTimeMillis() + 24 * 3600_000L});
            st.outbox.add(o("to", u.email, "subject", "Reset your password", "link", (url.isEmpty() ? c.base + "/portal/changeOldPassword" : url) + "?hashToken=" + t));
            return o("status", "SUCCESS");
        });

        s.open("checkHashTokenExpiry", c -> {
            String t = c.s("hashToken");
            Object[] r = st.resetTokens.get(t);
            Store.Session ses = st.sessions.get(t);
            boolean ok = (r != null && (long) r[1] > System.currentTimeMillis()) || (ses != null && !ses.expired(st.ttlMillis));
            if (!ok) throw new ApiError(401, 14, "The link has expired");
            return o("isExpired", false);
        });

        s.secured("changePassword", c -> {
            if (!c.user.password.equals(c.s("oldPassword"))) throw new ApiError(400, 100, "The current password is wrong");
            if (c.s("newPassword").isEmpty() || !c.s("newPassword").equals(c.s("reTypePassword"))) throw bad("Passwords do not match");
            c.user.password = c.s("newPassword");
            return o("status", "SUCCESS");
        });

        s.secured("usermgmt/getUserAllProfiles", c -> {
            long id = c.l("userId", c.user.id);
            if (id == c.user.id) return o("allUserDetails", o("userPersonalDetails", personal(c, c.user), "userContactDetails", contact(c.user),
                    "userHealthDetails", c.user.health.deepCopy(), "userOtherDetails", new JsonObject()));
            JsonObject p = d.providers.get(id);
            if (p == null) throw notFound("No user " + id);
            return o("allUserDetails", providerProfile(c, p));
        });

        s.secured("usermgmt/getUserPersonalProfile", c -> o("userPersonalDetails", personal(c, c.user)));

        s.secured("usermgmt/updateUserPersonalProfile", c -> {
            copy(c.body, c.user.personal, "title", "firstName", "middleName", "lastName", "gender", "birthDate", "company");
            return o("status", "SUCCESS", "userPersonalDetails", personal(c, c.user));
        });

        s.secured("usermgmt/updateUserContactProfile", c -> {
            String email = c.s("email").trim();
            Store.User other = st.byEmail(email);
            if (other != null && other != c.user) throw new ApiError(409, 410, "DuplicateEmailId");
            copy(c.body, c.user.contact, "email", "address", "suiteOrApt", "city", "state", "zip", "country", "landLineNo", "mobilePrimaryNo", "mobileSecondaryNo", "fax");
            if (!email.isEmpty()) c.user.email = email;
            return o("status", "SUCCESS");
        });

        s.secured("usermgmt/updateUserHealthProfile", c -> {
            c.body.entrySet().forEach(e -> {
                if (!Set.of("userId", "loggedInUserId", "appId").contains(e.getKey())) c.user.health.add(e.getKey(), e.getValue().deepCopy());
            });
            return o("status", "SUCCESS");
        });

        s.secured("usermgmt/uploadProfilePicture", c -> {
            BackendServer.Part p = c.parts.get("image");
            if (p == null || p.data.length == 0) throw bad("No image in the request");
            Store.Media m = Logs.storeMedia(st, c.user, p, 0, 0, 1);
            c.user.pictureId = m.id;
            String url = Logs.mediaUrl(c, m);
            return o("imgUrl", url, "thumbImgUrl", url);
        });

        s.secured("usermgmt/updatePreference", c -> {
            copy(c.body, c.user.prefs, "timeZone", "locale", "measurementId");
            return o("status", "SUCCESS");
        });

        s.secured("usermgmt/addOrRemovePatientProviderMapping", c -> {
            String code = c.s("programCode");
            List<Long> chosen = ids(arrOf(c.body, "providersIdList"));
            if (chosen.isEmpty()) throw bad("Please select at least one provider");
            List<String> codes = code.isEmpty() ? new ArrayList<>(c.user.programs.keySet()) : List.of(code.toUpperCase());
            if (codes.isEmpty()) throw bad("The patient has no program");
            for (String pc : codes) {
                JsonObject prog = d.programs.get(pc);
                if (prog == null) throw notFound("No program " + pc);
                Set<Long> allowed = new HashSet<>(ids(arrOf(prog, "providers"))), sel = new LinkedHashSet<>();
                for (long id : chosen) if (allowed.contains(id)) sel.add(id); else if (!code.isEmpty()) throw bad("Provider " + id + " is not part of " + pc);
                Store.Sub sub = c.user.programs.get(pc);
                if (sub != null) { sub.providers.clear(); sub.providers.addAll(sel); } else c.user.pendingProviders.put(pc, sel);
            }
            return o("status", "SUCCESS");
        });

        s.open("usermgmt/checkProgramCodeOrOrgName", c -> {
            String name = c.s("name").trim().toUpperCase();
            JsonObject p = s.data.programs.get(name);
            if (p != null) return o("type", "programCode", "programCode", name, "programName", str(p, "programName"));
            for (JsonObject org : s.data.orgs)
                if (str(org, "orgName").equalsIgnoreCase(name)) return o("type", "orgName", "orgName", str(org, "orgName"), "orgId", num(org, "orgId", 0));
            return o("type", "invalid");
        });

        s.secured("usermgmt/getProgramProviderMap", c -> {
            JsonObject r = new JsonObject();
            c.user.programs.values().forEach(sub -> { if (sub.status == 1) r.add(sub.code, providers(c, d, sub.code, sub.providers)); });
            return r;
        });

        s.open("usermgmt/gotoSelectProgramPage", c -> Pages.marketplace(s, c));
        s.open("usermgmt/confirm", c -> Raw.html(Pages.page("Program selected", "<p>Program " + esc(c.q("programCode")) + " selected.</p>")));

        s.secured("form/getUserHealthProfile", c -> {
            JsonArray programs = new JsonArray();
            Set<String> codes = new LinkedHashSet<>(c.user.programFields.keySet());
            c.user.programs.values().forEach(sub -> { if (sub.status == 1) codes.add(sub.code); });
            for (String code : codes) {
                // every field of the program's profile form, answered or not (an empty fieldValue list)
                JsonObject vals = c.user.programFields.getOrDefault(code, new JsonObject()).deepCopy();
                for (JsonObject f : d.formsOf(code))
                    if ("USER_PROFILE_FORM".equals(str(f, "categoryName")))
                        for (JsonElement sec : arrOf(f, "sections"))
                            for (JsonElement fe : arrOf(sec.getAsJsonObject(), "fields")) {
                                // height, weight and activity level arrive as the top-level Height/Weight/ActivityLevel
                                JsonObject fo = fe.getAsJsonObject(), hp = c.user.healthProfile;
                                String id = str(fo, "fieldId"), name = str(fo, "fieldName").toLowerCase();
                                int level = Arrays.asList(ACTIVITY).indexOf(str(hp, "activityLevel"));
                                JsonArray opts = arrOf(arrOf(fo, "fieldOptionValue").size() > 0 ? arrOf(fo, "fieldOptionValue").get(0).getAsJsonObject() : fo, "optionValueTexts");
                                String v = name.contains("height") ? str(hp, "height") : name.contains("weight") ? str(hp, "weight").split(" ")[0]
                                        : name.contains("activity") && level >= 0 && level < opts.size() ? opts.get(level).getAsString() : "";
                                if (!vals.has(id)) vals.add(id, v.isEmpty() ? null : new JsonPrimitive(v));
                            }
                JsonArray list = new JsonArray();
                vals.entrySet().forEach(e -> list.add(o("fieldId", Long.parseLong(e.getKey()), "fieldValue", e.getValue().isJsonNull() ? new JsonArray() : a(o("fieldValue", e.getValue())))));
                programs.add(o("programCode", code, "programFieldDetails", o("fieldInfoList", list)));
            }
            return o("profileDetails", c.user.healthProfile.deepCopy(), "healthProfileDetails", programs);
        });

        s.secured("form/insertHealthProfile", c -> {
            saveHealthProfile(c.user, c.body, c.s("programCode"));
            return o("status", "SUCCESS");
        });
    }

    static JsonObject account(BackendServer s, Call c, Store.User u, Store.Session ses) {
        JsonArray progs = new JsonArray();
        String org = "";
        for (Store.Sub sub : u.programs.values()) {
            JsonObject p = s.data.programs.get(sub.code);
            progs.add(o("programCode", sub.code, "programName", str(p, "programName"), "subscriptionStatus", sub.status,
                    "providerIds", arr(sub.providers), "isSendEvent", sub.eventSent));
            for (JsonObject o : s.data.orgs) if (num(o, "orgId", 0) == num(p, "orgId", -1) && org.isEmpty()) org = str(o, "orgName");
        }
        String pic = u.pictureId == null ? "" : Logs.mediaUrl(c, s.store.media.get(u.pictureId));
        return o("userId", u.id, "userName", u.userName, "firstName", str(u.personal, "firstName"), "lastName", str(u.personal, "lastName"),
                "email", u.email, "profileImgUrl", pic, "profileThumbImgUrl", pic, "status", u.status,
                "rolePermissionMap", o("3", a("PATIENT")), "authToken", ses.authToken, "appToken", ses.appToken,
                "appVersion", s.data.version(), "orgLogoUrl", org.isEmpty() ? "" : "/webservices/files/img/org-" + org.toLowerCase() + ".png",
                "patientProgramsDetails", progs);
    }

    static JsonObject personal(Call c, Store.User u) {
        JsonObject p = u.personal.deepCopy();
        String pic = u.pictureId == null ? "" : Logs.mediaUrl(c, c.srv.store.media.get(u.pictureId));
        p.addProperty("userId", u.id);
        p.addProperty("userName", u.userName);
        p.addProperty("imgUrl", pic);
        p.addProperty("thumbImgUrl", pic);
        return p;
    }

    static JsonObject contact(Store.User u) {
        JsonObject p = u.contact.deepCopy();
        p.addProperty("email", u.email);
        return p;
    }

    static String imageUrl(Call c, String name) { return c.base + "/webservices/files/img/" + name.toLowerCase().replaceAll("[^a-z0-9]+", "-") + ".png"; }

    /** The provider summary the registration and care-team screens read. */
    static JsonObject provider(Call c, JsonObject p, boolean selected) {
        return o("providerId", num(p, "providerId", 0), "title", str(p, "title"), "firstName", str(p, "firstName"), "lastName", str(p, "lastName"),
                "companyName", str(p, "companyName"), "role", str(p, "role"), "email", str(p, "email"),
                "imageLink", imageUrl(c, "provider-" + num(p, "providerId", 0)), "selected", selected);
    }

    static JsonArray providers(Call c, Data d, String program, Set<Long> selected) {
        JsonArray r = new JsonArray();
        for (long id : ids(arrOf(d.programs.get(program), "providers")))
            if (d.providers.containsKey(id)) r.add(provider(c, d.providers.get(id), selected.contains(id)));
        return r;
    }

    static JsonObject providerProfile(Call c, JsonObject p) {
        long id = num(p, "providerId", 0);
        JsonObject personal = o("userId", id, "title", str(p, "title"), "firstName", str(p, "firstName"), "lastName", str(p, "lastName"),
                "company", str(p, "companyName"), "imgUrl", imageUrl(c, "provider-" + id), "thumbImgUrl", imageUrl(c, "provider-" + id));
        JsonObject contact = new JsonObject();
        copy(p, contact, "email", "address", "city", "state", "country", "zip", "mobilePrimaryNo");
        JsonObject other = o("providerAwards", arrOf(p, "awards"), "providerEducations", arrOf(p, "educations"),
                "providerDetails", o("role", str(p, "role"), "shortSummary", str(p, "shortSummary"), "longSummary", str(p, "longSummary"),
                        "approach", str(p, "approach"), "website", str(p, "website")),
                "providerServicesOffered", new JsonArray());
        return o("userPersonalDetails", personal, "userContactDetails", contact, "userOtherDetails", other);
    }

    /** Stores the profile part of a subscription or insertHealthProfile call. */
    static void saveHealthProfile(Store.User u, JsonObject src, String program) {
        JsonObject hp = u.healthProfile;
        if (!str(src, "Height").isEmpty()) { hp.addProperty("height", str(src, "Height")); u.health.addProperty("heightInCms", str(src, "Height")); }
        if (!str(src, "Weight").isEmpty()) { hp.addProperty("weight", str(src, "Weight") + " lbs"); u.health.addProperty("weightInPounds", str(src, "Weight")); }
        long level = num(src, "ActivityLevel", 0);
        if (level >= 1 && level <= 3) hp.addProperty("activityLevel", ACTIVITY[(int) level - 1]);
        if (!str(src, "Gender").isEmpty()) { hp.addProperty("gender", str(src, "Gender")); u.personal.addProperty("gender", str(src, "Gender")); }
        if (!str(src, "DateOfBirth").isEmpty()) { hp.addProperty("birthDate", str(src, "DateOfBirth")); u.personal.addProperty("birthDate", str(src, "DateOfBirth")); }
        JsonObject vals = u.programFields.computeIfAbsent(program.isEmpty() ? "GENERAL" : program, k -> new JsonObject());
        for (JsonElement f : arrOf(src, "fieldLogList")) {
            JsonObject fo = f.getAsJsonObject();
            JsonArray v = arrOf(fo, "fieldValueList");
            vals.addProperty(str(fo, "fieldId"), v.size() > 0 ? str(v.get(0).getAsJsonObject(), "fieldValue") : "");
        }
    }

    static void copy(JsonObject from, JsonObject to, String... keys) {
        for (String k : keys) if (from.has(k) && !from.get(k).isJsonNull()) to.add(k, from.get(k).deepCopy());
    }
}
