// Part of the stand-in server (see StubServer): accounts and sign-in, readers, the subscription,
// notifications, uploads and files, customer devices and events, remote config.
package com.garreno.readability.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.garreno.readability.stubserver.StubServer.bytes;
import static com.garreno.readability.stubserver.StubServer.error;
import static com.garreno.readability.stubserver.StubServer.json;
import static com.garreno.readability.stubserver.StubServer.jsonString;
import static com.garreno.readability.stubserver.StubServer.obj;
import static com.garreno.readability.stubserver.StubServer.ok;
import static com.garreno.readability.stubserver.StubServer.open;
import static com.garreno.readability.stubserver.StubServer.route;
import static com.garreno.readability.stubserver.StubServer.status;

final class AccountRoutes {

    private AccountRoutes() {
    }

    private static Store s() {
        return StubServer.store;
    }

    static void register() {
        // ---------------------------------------------------------------- sign-in and sign-up
        open("POST", "users/authenticate", AccountRoutes::authenticate);
        open("POST", "users/signup/agent", AccountRoutes::signUp);
        open("POST", "users/agent/signin/social", r -> json(status(0,
                "Signing in with " + nameOf(r.json().get("socialmedia")) + " is not available right now.")));
        open("POST", "users/forgotpassword", r -> {
            Store.Account a = s().byEmail(r.str("username"));
            if (a == null) return jsonString(status(0, "We could not find an account with this email."));
            return jsonString(status(1, "We sent a link to reset your password to " + a.email + "."));
        });

        // ---------------------------------------------------------------- the account
        route("GET", "users/v1/agent/{pid}/profile", r -> json(ok(profile(s().accounts.get(r.id("pid"))))));
        route("GET", "users/v1/agent/{userId}/children/{chid}/profile", r -> {
            Store.Reader reader = s().reader(r.id("chid"));
            if (reader == null || reader.pid != r.id("userId")) return error(404, "No such reader");
            return json(ok(profile(s().accounts.get(reader.pid))));
        });
        route("GET", "users/{userId}", r -> {
            Store.Account a = s().accounts.get(r.id("userId"));
            if (a == null) return error(404, "No such user");
            JsonArray data = new JsonArray();
            data.add(userJson(a, null, ""));
            return json(ok(data));
        });
        route("POST", "user/profile", AccountRoutes::postProfile);
        route("POST", "readability/deleteaccount/{userId}", r -> {
            Store.Account a = s().accounts.remove(r.id("userId"));
            if (a == null) return json(status(-1, "No such account"));
            s().readers.values().removeIf(x -> x.pid == a.pid);
            s().tokens.values().removeIf(pid -> pid == a.pid);
            s().events.add(obj("pid", a.pid, "name", "account_deleted", "remark", r.str("remark"),
                    "description", r.str("description")));
            return json(status(1, "Your account has been deleted."));
        });
        open("GET", "readability/user/{pid}/record", r -> {
            // Sessions are recorded while the account is in its free trial (as the reading recordings).
            // Called by the start before anyone signs in (pid 0): no account is not a paid one.
            Store.Account a = s().accounts.get(r.id("pid"));
            boolean record = a == null || !s().paidActive(a);
            return json(status(record ? 1 : 0, record ? "Session recording is on." : "Session recording is off."));
        });

        // ---------------------------------------------------------------- readers
        route("GET", "readability/v1/user/{userId}/child/{chid}", r -> json(readerList(r.id("userId"), r.id("chid"))));
        route("GET", "readability/user/{userId}/children/{chid}/remove", r -> {
            Store.Reader reader = s().reader(r.id("chid"));
            if (reader == null || reader.pid != r.id("userId")) return json(status(-1, "No such reader"));
            s().readers.remove(reader.chid);
            return json(readerList(reader.pid, 0));
        });
        route("POST", "readability/v1/children/{chid}", AccountRoutes::addOrUpdateReader);

        // ---------------------------------------------------------------- uploads and files
        open("POST", "home/FileUploader.ashx", AccountRoutes::upload);
        open("GET", "files/{kind}/{name}", AccountRoutes::file);
        open("PUT", "files/recordings/{name}", r -> {
            if (!s().files.containsKey("recordings/" + r.param("name"))) return error(404, "No such upload slot");
            byte[] data = r.body;
            Map<String, Multipart.Part> parts = r.parts();
            if (!parts.isEmpty()) data = parts.values().iterator().next().data;
            s().files.put("recordings/" + r.param("name"), data);
            s().fileTypes.put("recordings/" + r.param("name"), "audio/wave");
            return json(obj("audioText", ""));
        });

        // ---------------------------------------------------------------- the subscription
        route("GET", "agent/v1/{pid}/offer/{offerId}/mobile", r -> json(ok(offer(s().accounts.get(r.id("pid"))))));
        route("POST", "agent/{pid}/paymentinfo/mobile", AccountRoutes::savePurchase);
        route("POST", "agent/{pid}/subscriptions/{subscriptionId}/cancel", r -> {
            Store.Account a = s().accounts.get(r.id("pid"));
            if (!s().paidActive(a) || a.cancelled) return jsonString(status(0, "There is no active subscription to cancel."));
            if (!a.handle.equals(r.param("subscriptionId"))) return jsonString(status(0, "This subscription is not on your account."));
            a.cancelled = true;
            s().note(a, "Subscription cancelled", "Your plan stays active until " + a.paidUntil.format(Store.US_DATE) + ".", "");
            return jsonString(status(1, "Your subscription has been cancelled."));
        });
        route("GET", "agent/{pid}/cancel/rebuttal/android", r -> {
            Store.Account a = s().accounts.get(r.id("pid"));
            JsonObject o = new JsonObject();
            o.addProperty("cancelsurveyeventid", "cancel-" + a.pid);
            boolean offer = s().paidActive(a) && !a.cancelled && !a.offerTaken;
            o.add("data", offer ? obj("noofferbuttontitle", "No thanks, cancel", "offerbuttontitle", "Keep my plan at 50% off",
                    "offercode", offerCode(a), "offerprocessor", "google", "discounttext", "50% off",
                    "discountedprice", String.format(Locale.US, "%.2f", Double.parseDouble(s().price(a.productId)) / 2),
                    "discountduration", "3 months", "textmessage", "Stay and get 50% off your next 3 months.") : JsonNull.INSTANCE);
            o.addProperty("message", offer ? "" : "No offer is available.");
            o.addProperty("statuscode", offer ? "1" : "0");
            return json(o);
        });
        route("POST", "agent/{pid}/v1/web/offer", r -> {
            Store.Account a = s().accounts.get(r.id("pid"));
            if (!s().paidActive(a) || a.cancelled || a.offerTaken) return json(status(-1, "This offer is no longer available."));
            if (!offerCode(a).equals(r.str("offercode"))) return json(status(-1, "This offer code is not valid."));
            a.offerTaken = true;
            s().note(a, "Offer applied", "You get 50% off your next 3 months.", "");
            return json(status(1, "The offer has been applied."));
        });
        route("GET", "agent/{pid}/payless/trial/restore", r -> {
            Store.Account a = s().accounts.get(r.id("pid"));
            if (s().paidActive(a)) return json(status(1, "Your subscription has been restored."));
            return json(status(0, "We could not find a subscription to restore."));
        });
        route("GET", "agent/{pid}/payless/trial/extend/7", r -> {
            Store.Account a = s().accounts.get(r.id("pid"));
            if (a.paid || a.extended || s().daysLeft(a) != 1)
                return json(status(-1, "Your trial cannot be extended."));
            LocalDate from = a.trialEnd.isAfter(s().today()) ? a.trialEnd : s().today();
            a.trialEnd = from.plusDays(7);
            a.extended = true;
            s().note(a, "Trial extended", "Your free trial now ends on " + a.trialEnd.format(Store.US_DATE) + ".", "");
            return json(status(1, "Your trial has been extended by 7 days."));
        });
        route("GET", "readability/v1/user/{pid}/realtimepaymentstatus", r -> {
            Store.Account a = s().accounts.get(r.id("pid"));
            boolean paid = s().paidActive(a);
            LocalDate end = paid ? a.paidUntil : a.trialEnd;
            return json(ok(obj("expirationdate", end.format(Store.US_DATE), "settoexpire", !paid || a.cancelled)));
        });
        route("GET", "agent/0/paymentstatus", r -> {
            Store.Account a = s().byToken(r);
            if (a == null) return jsonString(status(0, "No account"));
            return jsonString(ok(obj("status", s().status(a), "subscriptionstatus", s().subscriptionStatus(a))));
        });

        // ---------------------------------------------------------------- notifications
        route("GET", "agent/{pid}/notifications/compact/pageindex/0/pagesize/10/filter/none",
                r -> json(notifications(s().accounts.get(r.id("pid")))));
        route("GET", "agent/{pid}/notifications/{pqid}/notificationread", r -> {
            Store.Account a = s().accounts.get(r.id("pid"));
            for (Store.Note n : a.notes) if (n.pqid == r.id("pqid")) n.read = true;
            return json(notifications(a));
        });
        route("GET", "agent/{pid}/notifications/settings", r -> json(settings(s().accounts.get(r.id("pid")), "")));
        route("POST", "agent/{pid}/notifications/settings", r -> {
            Store.Account a = s().accounts.get(r.id("pid"));
            JsonObject n = new JsonObject();
            for (String k : new String[]{"aaemail", "aapush", "aatext", "rremail", "rrpush", "rrtext"})
                n.addProperty(k, r.json().has(k) && r.json().get(k).getAsBoolean());
            n.addProperty("agentid", a.pid);
            a.notificationSettings = n;
            return json(settings(a, "Your settings have been saved."));
        });

        // ---------------------------------------------------------------- devices and events
        route("PUT", "customers/{pid}/devices", r -> {
            JsonObject device = r.json().has("device") ? r.json().getAsJsonObject("device") : new JsonObject();
            String id = device.has("id") ? device.get("id").getAsString() : "";
            s().devices.removeIf(d -> d.get("pid").getAsLong() == r.id("pid") && d.get("id").getAsString().equals(id));
            s().devices.add(obj("pid", r.id("pid"), "id", id, "device", device));
            return json(status(1, "registered"));
        });
        route("DELETE", "customers/{pid}/devices/{device_id}", r -> unregister(r, r.param("device_id")));
        route("DELETE", "customers/{pid}/devices", r -> unregister(r, r.query.getOrDefault("device_id", "")));
        route("POST", "readability/user/{pid}/track/event", r -> {
            JsonObject e = r.json().deepCopy();
            e.addProperty("pid", r.id("pid"));
            e.addProperty("at", s().now().toString());
            s().events.add(e);
            return json(status(1, "tracked"));
        });

        // ---------------------------------------------------------------- remote config
        route("POST", "v1/API/GetRemoteConfig", r -> {
            JsonElement cfg = s().remoteConfig.getOrDefault(configKey(r), defaultReadingConfig());
            JsonObject reply = status(1, "ok");
            reply.add("data", obj("readingConfig", cfg));
            return json(reply);
        });
        route("POST", "v1/API/SetRemoteConfig", r -> {
            JsonElement data = r.json().get("data");
            JsonElement cfg = data != null && data.isJsonObject() ? data.getAsJsonObject().get("readingConfig") : null;
            if (cfg == null || !cfg.isJsonObject()) return json(status(-1, "missing-readingConfig"));
            s().remoteConfig.put(configKey(r), cfg);
            return json(status(1, "saved"));
        });
        route("POST", "v1/API/DeleteRemoteConfig", r -> {
            s().remoteConfig.put(configKey(r), JsonNull.INSTANCE);
            return json(status(1, "deleted"));
        });
    }

    // -------------------------------------------------------------------- sign-in

    private static StubServer.Res authenticate(StubServer.Req r) {
        JsonObject body = r.json();
        if (body.has("child") && body.get("child").isJsonObject()) {
            JsonObject child = body.getAsJsonObject("child");
            String code = child.has("logincode") ? child.get("logincode").getAsString().trim() : "";
            String pin = child.has("pin") ? child.get("pin").getAsString().trim() : "";
            for (Store.Reader reader : s().readers.values()) {
                if (reader.loginCode.equalsIgnoreCase(code) && reader.pin.equals(pin)) {
                    Store.Account a = s().accounts.get(reader.pid);
                    return jsonString(ok(userJson(a, reader, s().issueToken(a))));
                }
            }
            return jsonString(status(0, "The login code or PIN is not correct."));
        }
        String username = r.str("username");
        if (username.isEmpty() && body.has("socialmedia"))
            return jsonString(status(0, "Signing in with " + nameOf(body.get("socialmedia")) + " is not available right now."));
        Store.Account a = s().byEmail(username);
        if (a == null || !a.password.equals(r.str("password")))
            return jsonString(status(0, "The email or password is not correct."));
        return jsonString(ok(userJson(a, null, s().issueToken(a))));
    }

    private static StubServer.Res signUp(StubServer.Req r) {
        String email = r.str("emailaddress").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return jsonString(status(0, "Please enter a valid email address."));
        if (r.str("password").isEmpty()) return jsonString(status(0, "Please choose a password."));
        if (s().byEmail(email) != null) return jsonString(status(0, "This email is already in use."));
        Store.Account a = new Store.Account();
        a.pid = s().nextPid++;
        a.email = email;
        a.password = r.str("password");
        a.firstname = r.str("firstname");
        a.lastname = r.str("lastname");
        a.referrer = r.str("referrer");
        a.created = s().today();
        a.trialEnd = a.created.plusDays(Store.TRIAL_DAYS);
        s().accounts.put(a.pid, a);
        s().note(a, "Welcome, " + a.firstname + "!", "Your " + Store.TRIAL_DAYS + "-day free trial has started. Add a reader to begin.", "");
        return jsonString(ok(userJson(a, null, s().issueToken(a))));
    }

    private static String nameOf(JsonElement social) {
        if (social != null && social.isJsonObject() && social.getAsJsonObject().has("name")) {
            String n = social.getAsJsonObject().get("name").getAsString();
            if (!n.isEmpty()) return n;
        }
        return "this service";
    }

    static JsonObject userJson(Store.Account a, Store.Reader child, String token) {
        return obj("agentid", a.pid, "emailaddress", a.email, "parentId", a.pid, "firstname", a.firstname,
                "lastname", a.lastname, "legalparent", "", "token", token,
                "addreaderbeforepaywall", 1, "contactphoneno", a.phone,
                "childlogin", child == null ? null : obj("childloginid", child.chid, "childonlymode", true));
    }

    // -------------------------------------------------------------------- the account

    private static StubServer.Res postProfile(StubServer.Req r) {
        Store.Account a = s().accounts.get(r.num("userid"));
        if (a == null) return json(status(-1, "No such account."));
        String current = r.str("currentusername").trim();
        if (!current.isEmpty() && !current.equalsIgnoreCase(a.email)) return json(status(-1, "This is not the account's email."));
        String newEmail = r.str("username").trim();
        if (!newEmail.isEmpty() && !newEmail.equalsIgnoreCase(a.email) && r.num("changeemail") == 1) {
            if (s().byEmail(newEmail) != null) return json(status(-1, "This email is already in use."));
            a.email = newEmail;
        }
        // A new password is taken when the request does not ask to keep the old one.
        if (!r.str("newpassword").isEmpty() && r.num("preservepassword") == 0) a.password = r.str("newpassword");
        if (!r.str("firstname").isEmpty()) a.firstname = r.str("firstname");
        if (!r.str("lastname").isEmpty()) a.lastname = r.str("lastname");
        if (r.json().has("contactphoneno")) a.phone = r.str("contactphoneno");
        return json(status(1, "Your profile has been updated."));
    }

    /** The profile: the account and its subscription (read both as the status and as the profile). */
    static JsonObject profile(Store.Account a) {
        Store st = s();
        boolean paid = st.paidActive(a);
        boolean monthly = Store.MONTHLY.equals(a.productId);
        String charge = paid ? "$" + st.price(a.productId) + (monthly ? " / month" : " / year") : "Free trial";
        JsonObject view = obj("title", "Manage subscription", "header", "Your plan",
                "apptitle", "Reading plan", "appsubtitle", paid ? (monthly ? "Monthly plan" : "Annual plan") : "Free trial",
                "appcharge", charge, "appnext", paid ? a.paidUntil.format(Store.US_DATE) : a.trialEnd.format(Store.US_DATE),
                "appiconurl", st.base + "/files/cover/101.png",
                "pmtitle", "Payment method", "pmdescription", paid ? "Google Play" : "None",
                "pmmsbuttontitle", paid ? "Change plan" : "Subscribe",
                "pmmsupgrademessage", paid && monthly ? "Save with the annual plan" : "",
                "pmtype", paid ? (monthly ? "Monthly" : "Annual") : "",
                "googleplanid", paid ? a.productId : "", "googletoken", paid ? a.purchaseToken : "",
                "pmiconurl", "", "cancelbuttontext", "Cancel subscription",
                "lastrenewaldate", paid ? a.paidUntil.minusMonths(monthly ? 1 : 12).format(Store.US_DATE) : "",
                "nextrenewaldate", paid && !a.cancelled ? a.paidUntil.format(Store.US_DATE) : "",
                "membersince", a.created.format(Store.US_DATE));
        JsonArray reasons = new JsonArray();
        reasons.add(obj("value", "price", "text", "It costs too much"));
        reasons.add(obj("value", "time", "text", "We don't have time to read"));
        reasons.add(obj("value", "other", "text", "Something else"));
        JsonObject cancel = obj("title", "Cancel subscription", "description", "We are sorry to see you go.",
                "reasontext", "Why are you leaving?", "reasons", reasons, "phonetitle", "Phone number",
                "phoneplaceholder", "Your phone number", "feedbacktitle", "Anything else?",
                "feedbackplaceholder", "Tell us more", "cancelbuttontext", "Cancel subscription",
                "cancelurl", st.base + "/files/page/cancel.html",
                "ccconfirmationmessage", "Do you really want to cancel your subscription?",
                "cccancelsuccessmessage", "Your subscription has been cancelled.");
        JsonObject auth = obj("subscriptionstatus", st.subscriptionStatus(a), "status", st.status(a), "navigateto", "",
                "cancelui", obj("pre", obj("buttontext", "Manage subscription", "subscriptiontext", charge),
                        "veiw", view, "cancel", cancel),
                "paylesstrial", st.paylessTrial(a));
        JsonObject prompts = obj("novttprompt", obj("showaftercount", 2, "description", "I cannot hear you? Are you still there?",
                        "buttonoktitle", "Yes", "buttoninfodetails", obj("header", "", "bullets", "", "footer", "")),
                "wrongwordsprompt", obj("showaftercount", 10, "description", "I am having a hard time understanding you.",
                        "buttonoktitle", "Let's try again"));
        JsonArray images = new JsonArray();
        if (!a.imageUrl.isEmpty()) images.add(obj("createddate", a.created.format(Store.CREATED), "imageurl", a.imageUrl));
        return obj("authenticationstatus", auth, "vttprompts", prompts, "subscriptionhandle", a.handle,
                "paymentplatform", "", "firstname", a.firstname, "lastname", a.lastname, "emailaddress", a.email,
                "planId", a.productId, "trialenddate", a.trialEnd.format(Store.US_DATE), "addreaderbeforepaywall", 1,
                "agentid", a.pid, "images", images, "contactphoneno", a.phone,
                "createddate", a.created.format(Store.CREATED), "enableLogging", true);
    }

    // -------------------------------------------------------------------- readers

    private static JsonObject readerList(long pid, long chid) {
        JsonArray data = new JsonArray();
        for (Store.Reader reader : s().readersOf(pid))
            if (chid <= 0 || reader.chid == chid) data.add(s().readerJson(reader));
        return ok(data);
    }

    private static StubServer.Res addOrUpdateReader(StubServer.Req r) {
        long pid = r.num("pid");
        Store.Account a = s().accounts.get(pid);
        if (a == null) return json(status(-1, "No such account."));
        long chid = r.id("chid");
        Store.Reader reader;
        if (chid <= 0) {
            if (r.str("firstname").trim().isEmpty()) return json(status(-1, "Please enter the reader's name."));
            reader = new Store.Reader();
            reader.chid = s().nextChid++;
            reader.pid = pid;
            reader.created = s().today();
            String letters = r.str("firstname").toLowerCase(Locale.US).replaceAll("[^a-z]", "");
            reader.loginCode = (letters.isEmpty() ? "reader" : letters) + reader.chid;
            reader.pin = String.valueOf(1000 + (reader.chid * 7919) % 9000);
        } else {
            reader = s().reader(chid);
            if (reader == null || reader.pid != pid) return json(status(-1, "No such reader."));
        }
        reader.firstname = r.str("firstname");
        reader.lastname = r.str("lastname");
        reader.age = (int) r.num("age");
        reader.grade = (int) r.num("grade");
        reader.level = r.json().has("level") ? (int) r.num("level") : reader.level;
        reader.school = r.str("school");
        reader.imageid = r.num("imageid");
        if (reader.imageUrl.isEmpty() || !reader.imageUrl.contains("/upload/"))
            reader.imageUrl = s().base + "/files/avatar/" + reader.imageid + ".png";
        reader.mpd = (int) r.num("mpd");
        reader.excludedays = r.str("excludedays");
        reader.comprehension = r.json().has("comprehension") && r.json().get("comprehension").getAsBoolean();
        reader.readnotify = r.json().has("readnotify") && r.json().get("readnotify").getAsBoolean();
        reader.readtime = r.str("readtime");
        reader.timezone = r.str("timezone");
        reader.phone = r.str("phoneno");
        // The wizard asks for the parent's phone while the account has none (the app's isPhoneNumberSet).
        if (a.phone.isEmpty()) a.phone = reader.phone;
        reader.speakingmode = (int) r.num("speakingmode");
        reader.aiStrictness = r.json().has("aiStrictness") && !r.json().get("aiStrictness").isJsonNull() ? r.str("aiStrictness") : null;
        if (chid <= 0) {
            s().readers.put(reader.chid, reader);
            s().note(a, reader.firstname + " is ready to read",
                    "School login for " + reader.firstname + ": code " + reader.loginCode + ", PIN " + reader.pin + ".", "");
        }
        return json(status(reader.chid, chid <= 0 ? "The reader has been added." : "The reader has been updated."));
    }

    // -------------------------------------------------------------------- uploads and files

    private static StubServer.Res upload(StubServer.Req r) {
        Map<String, Multipart.Part> parts = r.parts();
        String token = parts.containsKey("token") ? parts.get("token").text() : "";
        Long pid = s().tokens.get(token);
        if (pid == null) return error(401, "Your session has expired. Please sign in again.");
        Multipart.Part file = parts.get("file");
        if (file == null || file.data.length == 0) return json(status(-1, "No file was sent."));
        String name = "upload/" + s().nextFile++ + "-" + (file.filename == null ? "image.jpg" : file.filename.replaceAll("[^A-Za-z0-9._-]", "_"));
        String type = file.type == null || file.type.startsWith("multipart") ? "image/jpeg" : file.type;
        String url = s().base + "/files/" + name;
        String kind = parts.containsKey("imagetype") ? parts.get("imagetype").text() : "1";
        if ("2".equals(kind)) {
            Store.Reader reader = s().reader(parseLong(parts.containsKey("chId") ? parts.get("chId").text() : ""));
            if (reader == null || reader.pid != pid) return json(status(-1, "No such reader."));
            reader.imageUrl = url;
        } else {
            s().accounts.get(pid).imageUrl = url;
        }
        s().files.put(name, file.data);
        s().fileTypes.put(name, type);
        return json(status(1, url));
    }

    private static StubServer.Res file(StubServer.Req r) {
        String kind = r.param("kind"), name = r.param("name");
        String stem = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        switch (kind) {
            case "cover": {
                Library.Book b = s().library.book(parseLong(stem));
                return b == null ? error(404, "No such cover") : bytes(Library.png(b.colour), "image/png");
            }
            case "page": {
                if (name.endsWith(".html"))
                    return bytes("<html><body><p>To cancel, open your subscriptions in the store app.</p></body></html>"
                            .getBytes(java.nio.charset.StandardCharsets.UTF_8), "text/html");
                Library.Book b = s().library.book(parseLong(stem) / 100);
                return b == null ? error(404, "No such page") : bytes(Library.png(b.colour), "image/png");
            }
            case "avatar": {
                String[] colours = {"#F4A259", "#5B8E7D", "#BC4B51", "#8CB369", "#4D7EA8", "#9B5DE5"};
                return bytes(Library.png(colours[Math.floorMod((int) parseLong(stem), colours.length)]), "image/png");
            }
            case "epub": {
                Library.Book b = s().library.book(parseLong(stem.replace("book-", "")));
                return b == null || b.epub == null ? error(404, "No such book") : bytes(b.epub, "application/epub+zip");
            }
            default: {
                byte[] data = s().files.get(kind + "/" + name);
                return data == null ? error(404, "No such file") : bytes(data, s().fileTypes.getOrDefault(kind + "/" + name, "application/octet-stream"));
            }
        }
    }

    static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    // -------------------------------------------------------------------- the subscription

    private static JsonObject offer(Store.Account a) {
        Store st = s();
        long left = st.daysLeft(a);
        JsonObject annual = obj("annualplan", null, "discountedpricemonthly", 11.67f, "discountpercent", 42,
                "producttype", "subs", "googleproductid", Store.ANNUAL, "showoffer", true, "price", Store.ANNUAL_PRICE,
                "pricefrequency", "year", "restore", false, "subhead", "Best value", "strikeannualprice", 239.88f,
                "title", "Annual plan", "trialdays", left, "trialenddate", a.trialEnd.format(Store.US_DATE));
        return obj("annualplan", annual, "discountedpricemonthly", 19.99f, "discountpercent", 0, "producttype", "subs",
                "googleproductid", Store.MONTHLY, "showoffer", false, "price", Store.MONTHLY_PRICE, "pricefrequency", "month",
                "restore", st.paidActive(a), "subhead", "Cancel any time", "strikeannualprice", 0f, "title", "Monthly plan",
                "trialdays", left, "trialenddate", a.trialEnd.format(Store.US_DATE));
    }

    private static StubServer.Res savePurchase(StubServer.Req r) {
        Store.Account a = s().accounts.get(r.id("pid"));
        JsonObject product = r.json().has("product") && r.json().get("product").isJsonObject()
                ? r.json().getAsJsonObject("product") : new JsonObject();
        String productId = product.has("product_id") ? product.get("product_id").getAsString() : "";
        if (r.num("agentid") != a.pid) return jsonString(status(-1, "This purchase belongs to another account."));
        if (!Store.MONTHLY.equals(productId) && !Store.ANNUAL.equals(productId))
            return jsonString(status(-1, "Unknown product " + productId + "."));
        if (r.str("transaction_identifier").isEmpty()) return jsonString(status(-1, "The purchase has no transaction."));
        if (!s().price(productId).equals(r.str("amount")))
            return jsonString(status(-1, "The amount does not match the plan."));
        a.paid = true;
        a.cancelled = false;
        a.productId = productId;
        a.purchaseToken = r.str("transaction_identifier");
        a.orderId = r.str("order_id");
        a.handle = a.orderId.isEmpty() ? "sub-" + a.pid + "-" + productId : a.orderId;
        a.paidUntil = Store.MONTHLY.equals(productId) ? s().today().plusMonths(1) : s().today().plusYears(1);
        s().note(a, "Thank you for subscribing", (Store.MONTHLY.equals(productId) ? "Monthly" : "Annual")
                + " plan active until " + a.paidUntil.format(Store.US_DATE) + ".", "");
        return jsonString(status(1, "Your subscription has been saved."));
    }

    private static String offerCode(Store.Account a) {
        return "STAY50-" + a.pid;
    }

    // -------------------------------------------------------------------- notifications

    private static JsonObject notifications(Store.Account a) {
        List<Store.Note> notes = new ArrayList<>(a.notes);
        long left = s().daysLeft(a);
        if (!s().paidActive(a) && left <= 2) {
            Store.Note n = new Store.Note();
            n.pqid = 0;
            n.title = left < 1 ? "Your free trial has ended" : "Your free trial ends soon";
            n.content = left < 1 ? "Subscribe to keep reading." : left + " day(s) left in your free trial.";
            n.action = "https://links.example/payless-trial";
            n.at = s().now();
            n.read = false;
            notes.add(n);
        }
        notes.sort((x, y) -> y.at.compareTo(x.at));
        JsonArray list = new JsonArray();
        String section = null;
        int unread = 0;
        DateTimeFormatter time = DateTimeFormatter.ofPattern("h:mm a", Locale.US), day = DateTimeFormatter.ofPattern("MMM d", Locale.US);
        for (Store.Note n : notes) {
            boolean today = n.at.toLocalDate().equals(s().today());
            String title = today ? "Today" : "Earlier";
            if (!title.equals(section)) {
                list.add(obj("agentid", a.pid, "pqid", -1, "notificationtype", "section", "title", title, "isread", true,
                        "content", "", "mobileaction", "", "pushdate", ""));
                section = title;
            }
            if (!n.read) unread++;
            list.add(obj("agentid", a.pid, "category", "account", "content", n.content, "isread", n.read,
                    "mobileaction", n.action, "notificationtype", "", "pqid", n.pqid,
                    "pushdate", today ? n.at.format(time) : n.at.format(day), "pushmessage", n.content, "pushstatus", true,
                    "smimageurl", "", "smname", "", "smupdatemessage", "", "smupdatesubject", "", "smupdatetitle", "",
                    "templateid", "", "title", n.title, "webaction", n.action));
        }
        return obj("data", obj("id", a.pid, "max", list.size(), "pageindex", 0, "pages", 1, "unread", unread, "list", list),
                "message", "", "statuscode", 1);
    }

    private static JsonObject settings(Store.Account a, String message) {
        JsonObject n = a.notificationSettings;
        if (n == null) n = obj("aaemail", true, "aapush", true, "aatext", false, "agentid", a.pid,
                "rremail", true, "rrpush", true, "rrtext", false);
        return obj("data", n, "message", message, "statuscode", 1);
    }

    private static StubServer.Res unregister(StubServer.Req r, String id) {
        int before = s().devices.size();
        Iterator<JsonObject> it = s().devices.iterator();
        while (it.hasNext()) {
            JsonObject d = it.next();
            if (d.get("pid").getAsLong() == r.id("pid") && (id.isEmpty() || d.get("id").getAsString().equals(id))) it.remove();
        }
        return json(status(before > s().devices.size() ? 1 : 0, before > s().devices.size() ? "removed" : "unknown-device"));
    }

    // -------------------------------------------------------------------- remote config

    private static String configKey(StubServer.Req r) {
        Store.Account a = s().byToken(r);
        return a == null ? "all" : String.valueOf(a.pid);
    }

    private static JsonObject defaultReadingConfig() {
        JsonArray values = new JsonArray();
        for (String v : new String[]{"0", "1", "2", "3"}) values.add(v);
        return obj("aiStrictnessValues", values, "defaultValue", "1", "gopEnabled", true, "id", "reading");
    }
}
