// Part of the stand-in server (see StubServer): the in-memory state of the app's servers (accounts,
// sessions, the subscription, readers, reading logs, answers, stars, words, notifications, files)
// and the rules that derive the replies' figures from it.
package com.garreno.readability.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import static com.garreno.readability.stubserver.StubServer.obj;

final class Store {

    static final int TRIAL_DAYS = 7;
    /** A token's lifetime in days on the server's calendar (see today()). */
    static final int TOKEN_DAYS = 30;
    static final String MONTHLY = "permonth29", ANNUAL = "annual139";
    static final String MONTHLY_PRICE = "19.99", ANNUAL_PRICE = "139.99";
    /** Stars a reader needs for each badge, in badge order; the app knows the badges by order (its BadgesEnum), with these names. */
    static final int[] BADGE_STARS = {1, 5, 10, 20, 35, 50, 75, 100, 150, 200, 300, 400};
    static final String[] BADGE_NAMES = {"Student", "Chef", "Firefighter", "Teacher", "Scientist", "Athlete", "Zookeeper",
            "Builder", "Singer", "Doctor", "Artist", "Astronaut"};
    static final DateTimeFormatter US_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy", Locale.US);
    static final DateTimeFormatter DASH_DATE = DateTimeFormatter.ofPattern("MM-dd-yyyy", Locale.US);
    static final DateTimeFormatter ISO_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    static final DateTimeFormatter CREATED = DateTimeFormatter.ofPattern("MMM d yyyy", Locale.US);

    static final class Account {
        long pid;
        String email, password, firstname, lastname, phone = "", imageUrl = "", referrer = "";
        LocalDate created, trialEnd;
        boolean extended, paid, cancelled, offerTaken;
        String productId = "", orderId = "", handle = "", purchaseToken = "";
        LocalDate paidUntil;
        JsonObject notificationSettings;
        final List<Note> notes = new ArrayList<>();
    }

    static final class Note {
        long pqid;
        String title, content, action = "";
        LocalDateTime at;
        boolean read;
    }

    static final class Reader {
        long chid, pid;
        String firstname, lastname, school = "", imageUrl = "", readtime = "", timezone = "", phone = "",
                excludedays = "", aiStrictness, loginCode, pin;
        int age, grade, level, mpd, speakingmode;
        long imageid;
        boolean comprehension, readnotify;
        LocalDate created;
        int levelSteps;
    }

    static final class Log {
        long chid, bid;
        int page, seconds, words, skipped, score, wcpm, mode, epubProgress = -1;
        boolean done;
        String bookmark = "", chapterTitle = "", readText = "", logText = "";
        LocalDateTime at;
    }

    static final class Answer {
        long chid, bid, bqid;
        boolean correct;
        LocalDateTime at;
    }

    static final class Star {
        long chid, bid;
        String type, title, message;
        int count;
        LocalDateTime at;
    }

    static final class Vocab {
        String word;
        long bid, vwid;
    }

    final Library library;
    final String base;
    int dayShift;
    long nextPid = 1001, nextChid = 201, nextNote = 1, nextVocab = 1, nextFile = 1;
    final Map<Long, Account> accounts = new LinkedHashMap<>();
    final Map<String, Long> tokens = new HashMap<>();
    final Map<String, LocalDate> tokenIssued = new HashMap<>();
    final Map<Long, Reader> readers = new LinkedHashMap<>();
    final List<Log> logs = new ArrayList<>();
    final List<Answer> answers = new ArrayList<>();
    final List<Star> stars = new ArrayList<>();
    final Map<Long, Map<String, Vocab>> vocab = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, String> fileTypes = new HashMap<>();
    final Map<String, JsonElement> remoteConfig = new HashMap<>();
    final List<JsonObject> sessionLogs = new ArrayList<>(), chatHistories = new ArrayList<>(), issues = new ArrayList<>(),
            devices = new ArrayList<>(), events = new ArrayList<>(), recordings = new ArrayList<>();
    /** The texts that text-to-speech was asked to say, in order (markup dropped). */
    final List<String> speech = new ArrayList<>();

    Store(Library library, String base) {
        this.library = library;
        this.base = base;
    }

    LocalDate today() {
        return LocalDate.now().plusDays(dayShift);
    }

    LocalDateTime now() {
        return LocalDateTime.now().plusDays(dayShift);
    }

    // ------------------------------------------------------------------ sessions

    String issueToken(Account a) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, a.pid);
        tokenIssued.put(t, today());
        return t;
    }

    /** Forgets the tokens whose lifetime has run out: they answer 401, as expired ones do. */
    void dropExpiredTokens() {
        tokens.keySet().removeIf(t -> !today().isBefore(tokenIssued.get(t).plusDays(TOKEN_DAYS)));
    }

    /** A sent token must be live, and an account or reader the path names must exist. */
    boolean sessionOk(StubServer.Req r) {
        String t = r.token();
        if (!t.isEmpty() && !tokens.containsKey(t)) return false;
        for (String key : new String[]{"pid", "userId"}) {
            String v = r.param(key);
            if (v == null) continue;
            try {
                long id = Long.parseLong(v);
                if (!accounts.containsKey(id)) return false;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }

    /** The account a token names, if any. */
    Account byToken(StubServer.Req r) {
        Long pid = tokens.get(r.token());
        return pid == null ? null : accounts.get(pid);
    }

    Account byEmail(String email) {
        for (Account a : accounts.values()) if (a.email.equalsIgnoreCase(email.trim())) return a;
        return null;
    }

    void note(Account a, String title, String content, String action) {
        Note n = new Note();
        n.pqid = nextNote++;
        n.title = title;
        n.content = content;
        n.action = action;
        n.at = now();
        a.notes.add(n);
    }

    // ------------------------------------------------------------------ the subscription

    /** Paid and not run out, or still in the free trial. */
    int status(Account a) {
        return paidActive(a) || daysLeft(a) >= 1 ? 1 : 0;
    }

    boolean paidActive(Account a) {
        return a.paid && (a.paidUntil == null || !today().isAfter(a.paidUntil));
    }

    /** Whole days of trial left: 7 on the sign-up day, 0 once it has ended. */
    long daysLeft(Account a) {
        return Math.max(0, ChronoUnit.DAYS.between(today(), a.trialEnd));
    }

    String subscriptionStatus(Account a) {
        if (paidActive(a)) return a.cancelled ? "cancelled" : "active";
        return daysLeft(a) >= 1 ? "trial" : "expired";
    }

    /** The payless-trial block: none once paid; the paywall version shows on the last day and after. */
    JsonObject paylessTrial(Account a) {
        if (paidActive(a)) return null;
        long left = daysLeft(a);
        StringBuilder names = new StringBuilder();
        for (Reader r : readersOf(a.pid)) names.append(names.length() == 0 ? "" : ", ").append(r.firstname);
        // The last day (and after) shows the paywall: the one-time extension offer first (granted on the last
        // day only, not once the trial has ended), then the plans.
        String version = left > 1 ? "" : a.extended || a.paid ? "V2" : "V1";
        JsonArray stickers = new JsonArray();
        stickers.add(obj("name", "A parent", "title", "Reads every night", "text", "My son asks for his reading time.", "stars", 5, "other", ""));
        return obj("status", left >= 1, "daysleft", left, "booksread", finishedBooksOfAccount(a.pid),
                "childs", names.toString(), "trialenddate", a.trialEnd.format(US_DATE), "showversion", version,
                "resourceurl", "", "ratingstickers", stickers);
    }

    String price(String productId) {
        return MONTHLY.equals(productId) ? MONTHLY_PRICE : ANNUAL_PRICE;
    }

    // ------------------------------------------------------------------ readers and reading

    List<Reader> readersOf(long pid) {
        List<Reader> out = new ArrayList<>();
        for (Reader r : readers.values()) if (r.pid == pid) out.add(r);
        return out;
    }

    Reader reader(long chid) {
        return readers.get(chid);
    }

    List<Log> logsOf(long chid) {
        List<Log> out = new ArrayList<>();
        for (Log l : logs) if (l.chid == chid) out.add(l);
        return out;
    }

    /** A log finishes its book on the last page (or at 100% of an EPUB). */
    boolean finishes(Log l) {
        Library.Book b = library.book(l.bid);
        if (b == null) return false;
        if (l.epubProgress >= 0) return l.epubProgress >= 100;
        return l.done && l.page >= b.pageCount();
    }

    /** bid -> time first finished, in order. */
    Map<Long, LocalDateTime> finished(long chid) {
        Map<Long, LocalDateTime> out = new LinkedHashMap<>();
        for (Log l : logs) if (l.chid == chid && finishes(l)) out.putIfAbsent(l.bid, l.at);
        return out;
    }

    int finishedBooksOfAccount(long pid) {
        int n = 0;
        for (Reader r : readersOf(pid)) n += finished(r.chid).size();
        return n;
    }

    /** Per cent of the book's pages read (page books) or the last EPUB progress. */
    int progress(long chid, long bid) {
        Library.Book b = library.book(bid);
        int best = 0, epub = -1;
        for (Log l : logs) {
            if (l.chid != chid || l.bid != bid) continue;
            if (l.epubProgress >= 0) epub = l.epubProgress;
            else if (l.done) best = Math.max(best, l.page);
        }
        if (epub >= 0) return epub;
        return b == null || b.pageCount() == 0 ? 0 : Math.min(100, best * 100 / b.pageCount());
    }

    /** The page to resume on: after the last page read, back to 1 after the end. */
    int resumePage(long chid, long bid) {
        Library.Book b = library.book(bid);
        int last = 0;
        for (Log l : logs) if (l.chid == chid && l.bid == bid && l.done && l.epubProgress < 0) last = l.page;
        return last >= b.pageCount() || last < 1 ? 1 : last + 1;
    }

    /** Minutes read aloud (mode 1) or listened to (mode 2) on a day. */
    int minutes(long chid, LocalDate day, int mode) {
        int seconds = 0;
        for (Log l : logs) if (l.chid == chid && l.mode == mode && l.at.toLocalDate().equals(day)) seconds += l.seconds;
        return (seconds + 59) / 60;
    }

    int totalStars(long chid) {
        int n = 0;
        for (Star s : stars) if (s.chid == chid) n += s.count;
        return n;
    }

    int badgesEarned(long chid) {
        int total = totalStars(chid), n = 0;
        for (int need : BADGE_STARS) if (total >= need) n++;
        return n;
    }

    /** Per cent of comprehension answers right on a book (or all books when bid is 0) within days. */
    int comprehension(long chid, long bid, LocalDate from, LocalDate to) {
        int right = 0, all = 0;
        for (Answer a : answers) {
            if (a.chid != chid || bid != 0 && a.bid != bid) continue;
            LocalDate d = a.at.toLocalDate();
            if (from != null && (d.isBefore(from) || d.isAfter(to))) continue;
            all++;
            if (a.correct) right++;
        }
        return all == 0 ? 0 : right * 100 / all;
    }

    JsonObject readerJson(Reader r) {
        return obj("chid", r.chid, "pid", r.pid, "firstname", r.firstname, "lastname", r.lastname, "age", r.age,
                "aiStrictness", r.aiStrictness, "grade", r.grade, "school", r.school, "active", true,
                "imageid", r.imageid, "imageurl", r.imageUrl, "imageurlv2", r.imageUrl, "mpd", r.mpd,
                "mpda", minutes(r.chid, today(), 1) + minutes(r.chid, today(), 2),
                "mpdaInSeconds", 60 * (minutes(r.chid, today(), 1) + minutes(r.chid, today(), 2)),
                "excludedays", r.excludedays, "excludeweekends", r.excludedays.contains("Sat") && r.excludedays.contains("Sun"),
                "createddate", r.created.format(US_DATE), "readingmode", r.speakingmode == 2 ? 2 : 1,
                "speakingmode", r.speakingmode, "level", r.level, "readnotify", r.readnotify, "readtime", r.readtime,
                "timezone", r.timezone, "comprehension", r.comprehension, "totalNumberOfStar", totalStars(r.chid));
    }

    /** A book as the app's BookModel, with this reader's figures. */
    JsonObject bookJson(Library.Book b, long chid) {
        List<Log> mine = new ArrayList<>();
        for (Log l : logs) if (l.chid == chid && l.bid == b.bid) mine.add(l);
        int seconds = 0, story = 0, score = 0, wcpm = 0, scored = 0;
        LocalDateTime first = null, last = null;
        for (Log l : mine) {
            if (l.mode == 2) story += l.seconds;
            else {
                seconds += l.seconds;
                if (l.words > 0) {
                    score += l.score;
                    wcpm += l.wcpm;
                    scored++;
                }
            }
            if (first == null) first = l.at;
            last = l.at;
        }
        JsonObject o = obj("ARScore", b.arScore, "LexileLevelEnd", b.lexileEnd, "LexileLevelStart", b.lexileStart,
                "bid", b.bid, "title", b.title, "credits", b.credits, "coverimage", "cover-" + b.bid + ".png",
                "coverimageurl", base + "/files/cover/" + b.bid + ".png", "copyrightimage", "",
                "copyrightimageurl", base + "/files/cover/" + b.bid + ".png", "bookurl", "",
                "bookremoteurl", b.isEpub() ? epubUrl(b) : "", "pages", b.pageCount(), "optionalwords", "",
                "active", true, "starttime", first == null ? "" : first.format(ISO_TIME),
                "duration", String.valueOf((seconds + 59) / 60), "storytimeduration", String.valueOf((story + 59) / 60),
                "storytimeduration_v1", story, "accuracy", scored == 0 ? "" : String.valueOf(score / scored),
                "comprehension", String.valueOf(comprehension(chid, b.bid, null, null)), "startgrade", b.grade,
                "bookprogress", b.isEpub() ? 0 : progress(chid, b.bid),
                "readdate", first == null ? "" : first.toLocalDate().format(US_DATE),
                "enddate", last == null ? "" : last.toLocalDate().format(US_DATE),
                "endtime", last == null ? "" : last.format(ISO_TIME),
                "speed", scored == 0 ? "0" : String.valueOf(wcpm / scored),
                "ePubExtraJSON", b.isEpub() ? StubServer.GSON.toJson(epubConfig(b)) : null,
                "ePubBookProgress", b.isEpub() ? progress(chid, b.bid) : 0, "ePubEnabled", b.isEpub());
        return o;
    }

    String epubUrl(Library.Book b) {
        return base + "/files/epub/book-" + b.bid + ".epub";
    }

    JsonObject epubConfig(Library.Book b) {
        JsonArray names = new JsonArray();
        for (String t : b.chapterTitles) names.add(t);
        JsonArray skipped = new JsonArray();
        skipped.add("Cover"); // the chapter the reader skips; the book has none of that name
        return obj("ePubSoundEx", null, "firstChapterName", b.chapterTitles.get(0),
                "lastChapterName", b.chapterTitles.get(b.chapterTitles.size() - 1), "selectedChapterNames", names,
                "skippedChapterNames", skipped, "url", epubUrl(b), "coverLink", null,
                "firstChapterLink", "chap1.xhtml", "firstChapterId", 0, "lastChapterId", b.chapterTitles.size() - 1);
    }

    JsonObject dump() {
        JsonObject o = new JsonObject();
        o.add("accounts", StubServer.GSON.toJsonTree(accounts.values()));
        o.add("readers", StubServer.GSON.toJsonTree(readers.values()));
        o.add("logs", StubServer.GSON.toJsonTree(logs));
        o.add("answers", StubServer.GSON.toJsonTree(answers));
        o.add("stars", StubServer.GSON.toJsonTree(stars));
        o.add("vocabulary", StubServer.GSON.toJsonTree(vocab));
        o.add("sessionLogs", StubServer.GSON.toJsonTree(sessionLogs));
        o.add("chatHistories", StubServer.GSON.toJsonTree(chatHistories));
        o.add("issues", StubServer.GSON.toJsonTree(issues));
        o.add("devices", StubServer.GSON.toJsonTree(devices));
        o.add("events", StubServer.GSON.toJsonTree(events));
        o.add("recordings", StubServer.GSON.toJsonTree(recordings));
        o.add("speech", StubServer.GSON.toJsonTree(speech));
        o.add("files", StubServer.GSON.toJsonTree(files.keySet()));
        return o;
    }
}
