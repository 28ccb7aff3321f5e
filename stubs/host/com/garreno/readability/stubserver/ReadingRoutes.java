// Part of the stand-in server (see StubServer): books and pages, reading logs and the reports made
// from them, the library, comprehension (questions, answers, the AI chat and its speech-to-text),
// vocabulary, stars, badges and the journey, and Google text-to-speech.
package com.garreno.readability.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.garreno.readability.stubserver.StubServer.error;
import static com.garreno.readability.stubserver.StubServer.json;
import static com.garreno.readability.stubserver.StubServer.jsonString;
import static com.garreno.readability.stubserver.StubServer.obj;
import static com.garreno.readability.stubserver.StubServer.ok;
import static com.garreno.readability.stubserver.StubServer.open;
import static com.garreno.readability.stubserver.StubServer.route;
import static com.garreno.readability.stubserver.StubServer.status;

final class ReadingRoutes {

    private ReadingRoutes() {
    }

    private static Store s() {
        return StubServer.store;
    }

    static void register() {
        // ---------------------------------------------------------------- books and pages
        route("GET", "readability/v1/book/{bid}", r -> {
            Library.Book b = s().library.book(r.id("bid"));
            if (b == null) return json(status(-1, "No such book."));
            JsonObject o = status(1, "");
            o.add("book", s().bookJson(b, 0));
            o.addProperty("fulltext", b.fullText());
            return json(o);
        });
        route("GET", "readability/v2/user/{pid}/child/{chid}/book/{bid}/chapter/{bcid}/page/{pageid}/attempt/{attempt}",
                r -> json(page(r)));
        route("GET", "readability/user/{pid}/child/{chid}/book/{bid}/chapter/{bcid}/page/{pageid}/attempt/{attempt}",
                r -> jsonString(page(r)));
        route("POST", "readability/v2/children/{chid}/log/{log}", ReadingRoutes::log);
        route("POST", "readability/user/{pid}/issue", r -> {
            JsonObject issue = r.json().deepCopy();
            issue.addProperty("at", s().now().toString());
            s().issues.add(issue);
            return jsonString(status(1, "Thank you, we will look into it."));
        });
        route("GET", "readability/user/{pid}/child/{chid}/library", ReadingRoutes::library);

        // ---------------------------------------------------------------- reports
        route("GET", "readability/v1/user/{pid}/child/{chid}/dashboard", ReadingRoutes::dashboard);
        route("GET", "readability/v1/user/{pid}/child/{chid}/dashboard/{dayDate}/details", ReadingRoutes::dayDetails);
        route("GET", "readability/user/{pid}/child/{chid}/dashboard/{weekReport}", ReadingRoutes::weekReport);

        // ---------------------------------------------------------------- comprehension
        route("GET", "readability/v3/user/{pid}/child/{chid}/book/{bid}/chapter/{bcid}/comprehension", r -> {
            Library.Book b = s().library.book(r.id("bid"));
            Store.Reader reader = s().reader(r.id("chid"));
            if (b == null || reader == null) return json(status(-1, "No questions for this book."));
            StubServer.hear(); // the answers start now: words said while reading are not answers
            JsonArray qs = new JsonArray();
            for (Library.Question q : b.questions) qs.add(questionJson(b, q));
            JsonObject o = status(1, "");
            o.add("data", obj("comprehensionType", reader.level == 51 || reader.level == 0 ? "classic" : "chat", "questions", qs));
            return json(o);
        });
        route("GET", "readability/user/{pid}/child/{chid}/book/{bid}/chapter/{bcid}/comprehension/question/0", r -> {
            Library.Book b = s().library.book(r.id("bid"));
            if (b == null) return jsonString(status(0, "No questions for this book."));
            for (Library.Question q : b.questions) {
                if (answered(r.id("chid"), q.bqid)) continue;
                JsonObject o = status(1, String.valueOf(q.bqid));
                o.add("data", questionJson(b, q));
                return jsonString(o);
            }
            return jsonString(status(0, "All questions are answered."));
        });
        route("POST", "readability/v2/children/{chid}/comprehension/0", r -> json(answer(r)));
        route("POST", "readability/children/{chid}/comprehension/{n}", r -> jsonString(answer(r)));
        open("GET", "comp-dataset.json", r -> {
            Set<String> words = new LinkedHashSet<>();
            for (Library.Book b : s().library.books.values()) {
                for (Library.Question q : b.questions) words.addAll(Arrays.asList(normal(q.answer).split(" ")));
                words.addAll(b.vocab);
            }
            words.remove("");
            JsonObject o = status(1, "");
            o.addProperty("words", String.join(" ", words));
            return json(o);
        });
        open("POST", "chat", ReadingRoutes::chat);
        open("POST", "v2/speech-to-text", r -> {
            Map<String, Multipart.Part> parts = r.parts();
            if (!parts.containsKey("audioFile")) return error(400, "No audio was sent.");
            String heard = StubServer.hear();
            s().recordings.add(obj("kind", "speech-to-text", "readerId", text(parts, "readerId"), "bookId", text(parts, "bookId"),
                    "questionId", text(parts, "questionId"), "bytes", parts.get("audioFile").data.length, "heard", heard));
            return json(obj("audioText", heard));
        });
        route("POST", "v1/API/BookRead/SaveChildrenComprehensionLogAI", ReadingRoutes::chatHistory);
        open("POST", "recordings", r -> {
            String name = s().nextFile++ + "-" + r.str("filename").replaceAll("[^A-Za-z0-9._-]", "_");
            if (!name.endsWith(".wav")) name += ".wav";
            s().files.put("recordings/" + name, new byte[0]);
            JsonObject rec = r.json().deepCopy();
            rec.addProperty("file", "recordings/" + name);
            s().recordings.add(rec);
            return json(obj("url", s().base + "/files/recordings/" + name));
        });
        open("POST", "logs", r -> {
            s().sessionLogs.add(r.json().deepCopy());
            return json(obj("code", 200, "message", "Log saved"));
        });
        route("GET", "users/{pid}/config", r -> {
            Store.Account a = s().accounts.get(r.id("pid"));
            return json(obj("recordingsEnabled", !s().paidActive(a), "logsEnabled", true));
        });

        // ---------------------------------------------------------------- vocabulary
        route("GET", "readability/word/-/child/{chid}/book/{bid}", r -> {
            JsonArray words = new JsonArray();
            for (Store.Vocab v : vocabOf(r.id("chid")).values()) if (v.bid == r.id("bid")) words.add(wordJson(v, r.id("chid")));
            return json(obj("data", obj("words", words), "message", "", "statuscode", 1));
        });
        route("POST", "readability/word/{word}/child/{chid}/book/{bid}", r -> {
            if (s().reader(r.id("chid")) == null) return json(status(-1, "No such reader."));
            String w = normal(r.param("word")).replace(" ", "");
            if (w.isEmpty()) return json(status(-1, "No word was given."));
            Store.Vocab v = vocabOf(r.id("chid")).get(w);
            if (v == null) {
                v = new Store.Vocab();
                v.word = w;
                v.vwid = s().nextVocab++;
                vocabOf(r.id("chid")).put(w, v);
            }
            v.bid = r.id("bid");
            return json(status(1, "\"" + w + "\" is in your word list."));
        });
        route("GET", "readability/globalvocabulary/child/{chid}", r -> {
            JsonArray all = new JsonArray(), byBook = new JsonArray();
            for (Store.Vocab v : vocabOf(r.id("chid")).values()) {
                all.add(wordJson(v, r.id("chid")));
                if (s().library.book(v.bid) != null) byBook.add(wordJson(v, r.id("chid")));
            }
            JsonObject o = status(1, "");
            o.add("data", obj("bookvocabwords", byBook, "globalvocabwords", all));
            return json(o);
        });
        route("GET", "readability/word/{word}/book/{bid}", r -> {
            Library.Word w = s().library.word(r.param("word"));
            if (w == null) return json(obj("data", obj("words", new JsonArray()), "message", "We don't know this word yet.", "statuscode", 0));
            Store.Vocab v = new Store.Vocab();
            v.word = w.word;
            v.bid = r.id("bid");
            JsonArray words = new JsonArray();
            words.add(wordJson(v, 0));
            return json(obj("data", obj("words", words), "message", "", "statuscode", 1));
        });
        route("POST", "readability/word/{word}/child/{chid}/delete", r -> {
            Store.Vocab v = vocabOf(r.id("chid")).remove(normal(r.param("word")).replace(" ", ""));
            return json(v == null ? status(0, "This word is not in the list.") : status(1, "The word has been removed."));
        });

        // ---------------------------------------------------------------- stars, badges, journey
        route("POST", "v1/API/Star/Me", r -> {
            long chid = r.num("readerId");
            Map<String, Integer> byType = new LinkedHashMap<>();
            for (String t : new String[]{"books-read", "accuracy-bouns", "comprehension"}) byType.put(t, 0);
            for (Store.Star st : s().stars) if (st.chid == chid) byType.merge(st.type, st.count, Integer::sum);
            JsonArray data = new JsonArray();
            byType.forEach((t, n) -> data.add(obj("type", t, "numberOfStars", n)));
            return json(ok(data));
        });
        route("POST", "v1/API/Badge/Me", r -> json(ok(badges(r.num("readerId")))));
        route("POST", "v1/API/Journey/Me", r -> {
            Store.Reader reader = s().reader(r.num("readerId"));
            if (reader == null) return json(status(-1, "No such reader."));
            return json(ok(journey(reader)));
        });
        route("POST", "v1/API/BookRead/Me", ReadingRoutes::booksRead);
        route("POST", "v1/API/Star/Complete-Action/Book/Me", ReadingRoutes::completeAction);

        // ---------------------------------------------------------------- text-to-speech
        open("POST", "v1beta1/text:synthesize", ReadingRoutes::synthesize);
        // Unlike the Google text-to-speech voices list, which leaves out voices a language lacks
        // and lists every language's voices when no languageCode is given, this stub always
        // returns the same three voice names. It prefixes them with whatever code is asked for,
        // and uses en-US when none is given.
        open("GET", "v1/voices", r -> {
            JsonArray voices = new JsonArray();
            String lang = r.query.getOrDefault("languageCode", "en-US");
            for (String[] v : new String[][]{{"Wavenet-F", "FEMALE"}, {"Wavenet-I", "MALE"}, {"Standard-C", "FEMALE"}}) {
                JsonArray codes = new JsonArray();
                codes.add(lang);
                voices.add(obj("languageCodes", codes, "name", lang + "-" + v[0], "ssmlGender", v[1], "naturalSampleRateHertz", 24000));
            }
            return json(obj("voices", voices));
        });
    }

    // -------------------------------------------------------------------- books and pages

    private static JsonObject page(StubServer.Req r) {
        Library.Book b = s().library.book(r.id("bid"));
        Store.Reader reader = s().reader(r.id("chid"));
        if (b == null || reader == null) return status(-1, "This book is not available.");
        long pageId = r.id("pageid");
        int page = pageId <= 0 ? s().resumePage(reader.chid, b.bid) : (int) Math.min(pageId, b.pageCount());
        JsonArray texts = new JsonArray();
        for (String p : b.pages) texts.add(p);
        String lastText = "", bookmark = null;
        Set<String> missed = new LinkedHashSet<>();
        for (Store.Log l : s().logsOf(reader.chid)) {
            if (l.bid != b.bid) continue;
            if (!l.bookmark.isEmpty()) bookmark = l.bookmark;
            if (l.page != page) continue;
            lastText = l.logText;
            missed.addAll(missedWords(l.readText));
        }
        JsonObject data = obj("book", s().bookJson(b, reader.chid), "bookchapter", chapterJson(b, page, String.join(",", missed)),
                "bookchapterstext", texts,
                "booklevel", obj("blid", 1, "bcid", b.chapterId(page), "bid", b.bid, "category", "Fiction", "age", b.age,
                        "tags", b.format, "grade", b.grade, "level", b.level),
                "bookmark", bookmark, "childrenlog", obj("logtextext", lastText), "booktitlevoice", b.title,
                "comprehensiononly", comprehensionDue(reader, b), "qamaxattempt", 3,
                "startreadingprompt", "Let's read " + b.title + "! Read each word out loud.",
                "nowyoureadprompt", "Now you read.", "nextpageprompt", "Great reading! Let's turn the page.",
                "fulltext", b.fullText(), "epub", b.isEpub() ? s().epubConfig(b) : null);
        JsonObject o = ok(data);
        o.addProperty("attempt", r.id("attempt"));
        return o;
    }

    /** A finished book whose questions the reader (with comprehension on) has not answered yet. */
    private static boolean comprehensionDue(Store.Reader reader, Library.Book b) {
        if (!reader.comprehension || b.questions.isEmpty() || !s().finished(reader.chid).containsKey(b.bid)) return false;
        for (Store.Answer a : s().answers) if (a.chid == reader.chid && a.bid == b.bid) return false;
        return true;
    }

    static JsonObject chapterJson(Library.Book b, int page, String optional) {
        JsonArray sentences = new JsonArray();
        for (String sentence : Library.sentences(b.pages.get(page - 1))) sentences.add(sentence);
        return obj("bcid", b.chapterId(page), "bid", b.bid,
                "title", b.isEpub() ? b.chapterTitles.get(page - 1) : b.title + " - page " + page, "page", page,
                "textplain", b.pages.get(page - 1), "image", "page-" + b.chapterId(page) + ".png",
                "imageurl", s().base + "/files/page/" + b.chapterId(page) + ".png", "active", true,
                "optionalwords", optional, "textsentences", sentences, "spellingJSON", null, "soundExJson", null);
    }

    /** Words of a log's readtext ([{wtf, userinput, matchfound}]) that were not matched. */
    private static Set<String> missedWords(String readText) {
        Set<String> out = new LinkedHashSet<>();
        try {
            JsonElement e = com.google.gson.JsonParser.parseString(readText);
            if (!e.isJsonArray()) return out;
            for (JsonElement w : e.getAsJsonArray()) {
                JsonObject o = w.getAsJsonObject();
                boolean matched = o.has("matchfound") && !o.get("matchfound").isJsonNull()
                        && ("true".equalsIgnoreCase(o.get("matchfound").getAsString()) || "1".equals(o.get("matchfound").getAsString()));
                if (!matched && o.has("wtf")) out.add(o.get("wtf").getAsString());
            }
        } catch (RuntimeException ignored) {
            // no readable readtext: nothing was missed
        }
        return out;
    }

    private static StubServer.Res log(StubServer.Req r) {
        Store.Reader reader = s().reader(r.id("chid"));
        Library.Book b = s().library.book(r.num("bid"));
        if (reader == null || b == null) return json(status(-1, "No such reader or book."));
        Store.Log l = new Store.Log();
        l.chid = reader.chid;
        l.bid = b.bid;
        long bcid = r.num("bcid");
        l.page = bcid / 100 == b.bid ? (int) (bcid % 100) : 0;
        if (r.json().has("ePubBookProgress")) l.epubProgress = (int) r.num("ePubBookProgress");
        l.mode = r.num("readingmode") == 2 ? 2 : 1;
        l.seconds = (int) r.num("seconds");
        l.words = (int) r.num("wnew");
        l.skipped = (int) r.num("wskip");
        l.score = r.json().has("score") ? (int) r.num("score") : l.words == 0 ? 0 : (l.words - l.skipped) * 100 / l.words;
        l.wcpm = (int) r.num("wcpm");
        l.done = r.num("done") == 1;
        l.bookmark = r.str("bookmark");
        l.chapterTitle = r.str("ePubChapterTitle");
        l.readText = r.str("readtext");
        l.logText = r.str("logtextext");
        l.at = s().now();
        boolean before = s().finished(reader.chid).containsKey(b.bid);
        s().logs.add(l);
        int levelUp = 0;
        if (!before && s().finishes(l)) {
            Store.Account a = s().accounts.get(reader.pid);
            s().note(a, reader.firstname + " finished a book", b.title, "https://links.example/parent-mode");
            if (++reader.levelSteps % 3 == 0 && reader.level != 12) {
                reader.level = reader.level == 51 ? 0 : reader.level + 1;
                levelUp = 1;
                s().note(a, reader.firstname + " moved up a level", "Now reading at grade " + reader.level + " level.", "");
            }
        }
        JsonObject o = status(1, "");
        o.add("data", obj("LevelUpgrade", levelUp));
        return json(o);
    }

    private static StubServer.Res library(StubServer.Req r) {
        Store.Reader reader = s().reader(r.id("chid"));
        if (reader == null) return json(status(-1, "No such reader."));
        String format = r.query.getOrDefault("format", "epub,book");
        String filter = r.query.getOrDefault("filter", "").trim().toLowerCase(Locale.US);
        List<Library.Book> all = new ArrayList<>();
        for (Library.Book b : s().library.books.values()) {
            if (!Arrays.asList(format.split(",")).contains(b.format)) continue;
            if (!filter.isEmpty() && !b.title.toLowerCase(Locale.US).contains(filter)) continue;
            all.add(b);
        }
        int size = (int) Math.max(1, AccountRoutes.parseLong(r.query.getOrDefault("pagesize", "30")));
        int pageNo = (int) Math.max(1, AccountRoutes.parseLong(r.query.getOrDefault("page", "1")));
        int pages = Math.max(1, (all.size() + size - 1) / size);
        JsonArray list = new JsonArray();
        for (int i = (pageNo - 1) * size; i < Math.min(all.size(), pageNo * size); i++) list.add(s().bookJson(all.get(i), reader.chid));
        JsonObject o = status(1, "");
        o.add("data", obj("comingbooks", list, "max", all.size(), "pageindex", pageNo, "pages", pages));
        return json(o);
    }

    // -------------------------------------------------------------------- reports

    private static LocalDate date(String text, LocalDate fallback) {
        for (DateTimeFormatter f : new DateTimeFormatter[]{Store.US_DATE, Store.DASH_DATE}) {
            try {
                return LocalDate.parse(text.trim(), f);
            } catch (DateTimeParseException | NullPointerException ignored) {
                // try the next form
            }
        }
        return fallback;
    }

    private static final class Day {
        int accuracy, minutes, story, wpm, comp;
    }

    private static Day day(long chid, LocalDate d) {
        Day out = new Day();
        int scored = 0;
        for (Store.Log l : s().logsOf(chid)) {
            if (!l.at.toLocalDate().equals(d) || l.mode != 1 || l.words == 0) continue;
            out.accuracy += l.score;
            out.wpm += l.wcpm;
            scored++;
        }
        if (scored > 0) {
            out.accuracy /= scored;
            out.wpm /= scored;
        }
        out.minutes = s().minutes(chid, d, 1);
        out.story = s().minutes(chid, d, 2);
        out.comp = s().comprehension(chid, 0, d, d);
        return out;
    }

    private static StubServer.Res dashboard(StubServer.Req r) {
        Store.Reader reader = s().reader(r.id("chid"));
        if (reader == null) return json(status(-1, "No such reader."));
        LocalDate from = date(r.query.get("startdate"), s().today()), to = date(r.query.get("enddate"), from);
        if (to.isBefore(from) || ChronoUnit.DAYS.between(from, to) > 366) to = from;
        StringBuilder acc = new StringBuilder(), accT = new StringBuilder(), comp = new StringBuilder(), compT = new StringBuilder(),
                dur = new StringBuilder(), durT = new StringBuilder(), story = new StringBuilder(), wpm = new StringBuilder(),
                wpmT = new StringBuilder(), x = new StringBuilder();
        JsonArray days = new JsonArray();
        int sumAcc = 0, accDays = 0, sumMin = 0, sumStory = 0, sumWpm = 0, sumComp = 0, compDays = 0;
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            Day day = day(reader.chid, d);
            String sep = d.equals(from) ? "" : ",";
            acc.append(sep).append(day.accuracy);
            accT.append(sep).append(100);
            comp.append(sep).append(day.comp);
            compT.append(sep).append(100);
            dur.append(sep).append(day.minutes);
            durT.append(sep).append(reader.mpd);
            story.append(sep).append(day.story);
            wpm.append(sep).append(day.wpm);
            wpmT.append(sep).append(100);
            x.append(sep).append(d.format(Store.US_DATE));
            days.add(obj("accuracy", day.accuracy, "accuracymeasurementunit", "%", "accuracytitle", "Accuracy", "accuracytotal", 100,
                    "charttitle", d.format(Store.US_DATE), "chid", String.valueOf(reader.chid), "comp", day.comp,
                    "compmeasurementunit", "%", "comptitle", "Comprehension", "comptotal", 100, "date", d.format(Store.US_DATE),
                    "day", d.getDayOfMonth(), "dayofweek", d.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US),
                    "duration", day.minutes, "durationmeasurementunit", "m", "durationtitle", "Reading time",
                    "durationtotal", reader.mpd, "storytimedurationtitle", "Story time", "storytimeduration", day.story,
                    "month", String.valueOf(d.getMonthValue()), "monthname", d.getMonth().getDisplayName(TextStyle.SHORT, Locale.US),
                    "pid", String.valueOf(reader.pid), "week", String.valueOf(d.get(java.time.temporal.IsoFields.WEEK_OF_WEEK_BASED_YEAR)),
                    "wpm", day.wpm, "wpmmeasurementunit", "wpm", "wpmtitle", "Words per minute", "wpmtotal", 100, "year", d.getYear()));
            if (day.minutes > 0) {
                sumAcc += day.accuracy;
                sumWpm += day.wpm;
                accDays++;
            }
            if (s().comprehension(reader.chid, 0, d, d) > 0 || hasAnswers(reader.chid, d)) {
                sumComp += day.comp;
                compDays++;
            }
            sumMin += day.minutes;
            sumStory += day.story;
        }
        long span = ChronoUnit.DAYS.between(from, to) + 1;
        String title = from.equals(to) ? from.format(DateTimeFormatter.ofPattern("MMM d", Locale.US))
                : from.format(DateTimeFormatter.ofPattern("MMM d", Locale.US)) + " - " + to.format(DateTimeFormatter.ofPattern("MMM d", Locale.US));
        JsonObject summary = obj("accuracy", accDays == 0 ? 0 : sumAcc / accDays, "accuracymeasurementunit", "%",
                "accuracytitle", "Accuracy", "accuracytotal", 100, "charttitle", title,
                "comp", compDays == 0 ? 0 : sumComp / compDays, "compmeasurementunit", "%", "comptitle", "Comprehension",
                "comptotal", 100, "duration", sumMin, "durationmeasurementunit", "min", "durationtitle", "Reading time",
                "durationtotal", reader.mpd * span, "storytimeduration", sumStory, "wpm", accDays == 0 ? 0 : sumWpm / accDays,
                "wpmmeasurementunit", "wpm", "wpmtitle", "Words per minute", "wpmtotal", 100);
        JsonArray readBooks = new JsonArray();
        for (Long bid : booksReadBetween(reader.chid, from, to)) readBooks.add(s().bookJson(s().library.book(bid), reader.chid));
        JsonObject graph = obj("accuracy", acc.toString(), "accuracytotal", accT.toString(), "comp", comp.toString(),
                "comptotal", compT.toString(), "duration", dur.toString(), "durationtotal", durT.toString(),
                "storytimeduration", story.toString(), "wpm", wpm.toString(), "wpmtotal", wpmT.toString(), "xdata", x.toString());
        JsonObject o = status(1, "");
        o.add("data", obj("dashboard", days, "readbooks", readBooks, "summary", summary, "graphdata", graph));
        return json(o);
    }

    private static boolean hasAnswers(long chid, LocalDate d) {
        for (Store.Answer a : s().answers) if (a.chid == chid && a.at.toLocalDate().equals(d)) return true;
        return false;
    }

    private static Set<Long> booksReadBetween(long chid, LocalDate from, LocalDate to) {
        Set<Long> out = new LinkedHashSet<>();
        for (Store.Log l : s().logsOf(chid)) {
            LocalDate d = l.at.toLocalDate();
            if (!d.isBefore(from) && !d.isAfter(to) && s().library.book(l.bid) != null) out.add(l.bid);
        }
        return out;
    }

    private static StubServer.Res dayDetails(StubServer.Req r) {
        Store.Reader reader = s().reader(r.id("chid"));
        if (reader == null) return json(status(-1, "No such reader."));
        LocalDate d = date(r.param("dayDate"), s().today());
        Set<Long> read = booksReadBetween(reader.chid, d, d);
        JsonArray readBooks = new JsonArray(), coming = new JsonArray();
        Map<Long, LocalDateTime> finished = s().finished(reader.chid);
        for (Library.Book b : s().library.books.values()) {
            if (read.contains(b.bid)) readBooks.add(s().bookJson(b, reader.chid));
            else if (!finished.containsKey(b.bid)) coming.add(s().bookJson(b, reader.chid));
        }
        JsonObject o = status(1, "");
        o.add("data", obj("readbooks", readBooks, "comingbooks", coming));
        return json(o);
    }

    private static StubServer.Res weekReport(StubServer.Req r) {
        Store.Reader reader = s().reader(r.id("chid"));
        if (reader == null) return jsonString(status(0, "No such reader."));
        long weeksBack = AccountRoutes.parseLong(r.param("weekReport"));
        LocalDate start = s().today().minusWeeks(Math.max(0, weeksBack)).with(DayOfWeek.MONDAY).minusDays(1);
        JsonObject w = obj("chid", reader.chid, "pid", reader.pid, "firstname", reader.firstname, "lastname", reader.lastname,
                "reporttitle", reader.firstname + "'s week",
                "weekrange", start.format(DateTimeFormatter.ofPattern("MMM d", Locale.US)) + " - "
                        + start.plusDays(6).format(DateTimeFormatter.ofPattern("MMM d", Locale.US)),
                "level", reader.level, "leveldesc", reader.level == 51 ? "Pre K" : reader.level == 0 ? "K" : "Grade " + reader.level);
        int minutes = 0, acc = 0, accDays = 0, comp = 0;
        for (int i = 0; i < 7; i++) {
            LocalDate d = start.plusDays(i);
            Day day = day(reader.chid, d);
            String k = "d" + (i + 1);
            w.addProperty(k + "date", d.format(Store.US_DATE));
            w.addProperty(k + "day", String.valueOf(d.getDayOfMonth()));
            w.addProperty(k + "noread", day.minutes + day.story == 0);
            w.addProperty(k + "duration", String.valueOf(day.minutes));
            w.addProperty(k + "schduration", String.valueOf(reader.excludedays.contains(d.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US)) ? 0 : reader.mpd));
            w.addProperty(k + "accuracy", String.valueOf(day.accuracy));
            w.addProperty(k + "comprehension", String.valueOf(day.comp));
            minutes += day.minutes;
            if (day.minutes > 0) {
                acc += day.accuracy;
                accDays++;
            }
        }
        comp = s().comprehension(reader.chid, 0, start, start.plusDays(6));
        w.addProperty("duration1title", minutes + " min");
        w.addProperty("duration1subtitle", "read this week");
        w.addProperty("duration1misc", "Goal: " + reader.mpd * 7 + " min");
        w.addProperty("acc1misc", (accDays == 0 ? 0 : acc / accDays) + "%");
        w.addProperty("comp1misc", comp + "%");
        JsonArray data = new JsonArray();
        data.add(w);
        return jsonString(ok(data));
    }

    // -------------------------------------------------------------------- comprehension

    private static final Set<String> STOP = new HashSet<>(Arrays.asList("a", "an", "the", "is", "it", "was", "his", "her",
            "of", "to", "and", "i", "think", "my", "its", "it's", "that", "this", "he", "she", "they", "in", "on", "at"));

    static String normal(String text) {
        return text == null ? "" : text.toLowerCase(Locale.US).replaceAll("[^a-z0-9' ]", " ").replaceAll("\\s+", " ").trim();
    }

    private static String stem(String w) {
        return w.endsWith("s") && w.length() > 3 ? w.substring(0, w.length() - 1) : w;
    }

    /** The child's words hold the answer when each of its main words is among them. */
    static boolean holds(String said, String answer) {
        Set<String> words = new HashSet<>();
        for (String w : normal(said).split(" ")) words.add(stem(w));
        boolean any = false;
        for (String w : normal(answer).split(" ")) {
            if (w.isEmpty() || STOP.contains(w)) continue;
            any = true;
            if (!words.contains(stem(w))) return false;
        }
        return any || normal(said).contains(normal(answer)) && !normal(answer).isEmpty();
    }

    private static JsonObject questionJson(Library.Book b, Library.Question q) {
        int page = 1;
        for (int i = 0; i < b.pages.size(); i++) if (b.pages.get(i).contains(q.scope)) page = i + 1;
        int start = Math.max(0, b.pages.get(page - 1).indexOf(q.scope));
        JsonArray details = new JsonArray();
        details.add(obj("answer", q.answer, "scope", q.scope, "scopestartindex", start, "scopeendindex", start + q.scope.length()));
        return obj("bqid", q.bqid, "bid", b.bid, "bcid", b.chapterId(page), "question", q.question, "mainanswer", q.answer,
                "otheranswers", "", "exceptions", "", "passageid", String.valueOf(b.chapterId(page)), "deleted", false,
                "comprehensionprompt", obj("preprompt", "Listen to the question.", "greatjob", "Great job!",
                        "tryagain1", "Not quite. Try again!", "tryagain2", "Let's look at the story together.",
                        "sayanswer", "The answer is " + q.answer + "."),
                "bookchapter", chapterJson(b, page, ""), "answerdetails", details);
    }

    private static boolean answered(long chid, long bqid) {
        for (Store.Answer a : s().answers) if (a.chid == chid && a.bqid == bqid) return true;
        return false;
    }

    /** Classic voice answers: right moves on; wrong repeats, then helps, then moves on. */
    private static JsonObject answer(StubServer.Req r) {
        Library.Question q = s().library.question(r.num("bqid"));
        Library.Book b = s().library.book(r.num("bid"));
        if (q == null || b == null) return status(-1, "No such question.");
        boolean right = holds(r.str("answer"), q.answer);
        long attempt = Math.max(1, r.num("attempt"));
        boolean last = b.questions.indexOf(q) == b.questions.size() - 1;
        String st;
        if (right) st = last ? "end_correct_answer" : "next_q_correct_answer";
        else if (attempt == 1) st = "repeat_q_wrong_answer";
        else if (attempt == 2) st = "present_help_wrong_answer";
        else st = last ? "end_wrong_answer" : "next_q_wrong_answer";
        if (right || attempt >= 3) {
            Store.Answer a = new Store.Answer();
            a.chid = r.id("chid");
            a.bid = b.bid;
            a.bqid = q.bqid;
            a.correct = right;
            a.at = s().now();
            s().answers.add(a);
        }
        JsonObject o = status(1, "");
        o.add("data", obj("status", st, "booksurveyeventid", st.startsWith("end") ? "survey-" + r.id("chid") + "-" + b.bid : null));
        return o;
    }

    private static final String RIGHT = "Great job! ", REVEAL = "Good try! ";

    /** The AI tutor: completed when the child's last message holds the answer, else a hint; the answer after 3 tries. */
    private static StubServer.Res chat(StubServer.Req r) {
        JsonObject body = r.json();
        String correct = r.str("correctAnswer"), hint = r.str("hint");
        JsonArray in = body.has("chatMessages") && body.get("chatMessages").isJsonArray() ? body.getAsJsonArray("chatMessages") : new JsonArray();
        JsonArray thread = new JsonArray();
        String lastUser = null;
        int tries = 0;
        for (JsonElement e : in) {
            JsonObject m = e.getAsJsonObject();
            if (m.has("isLoading") && m.get("isLoading").getAsBoolean()) continue;
            thread.add(m);
            if (m.has("role") && "user".equals(m.get("role").getAsString())) {
                tries++;
                lastUser = m.has("content") ? m.get("content").getAsString() : "";
            }
        }
        boolean completed;
        String reply;
        if (lastUser == null) {
            completed = false;
            reply = "Take your time. Tell me your answer when you are ready.";
        } else if (holds(lastUser, correct)) {
            completed = true;
            reply = RIGHT + "That's right, the answer is " + correct + ".";
        } else if (tries >= 3) {
            completed = true;
            reply = REVEAL + "The answer is " + correct + ". Let's keep going.";
        } else {
            completed = false;
            reply = "Not quite. Here is a hint: " + hint + " Can you try again?";
        }
        thread.add(obj("role", "assistant", "content", reply, "isLoading", false));
        StubServer.hear(); // the tutor speaks next; the next answer is what is said after it
        return json(obj("completed", completed, "chatMessages", thread));
    }

    /** The chat thread of a book; its right answers count as the book's comprehension. */
    private static StubServer.Res chatHistory(StubServer.Req r) {
        long chid = r.num("childId"), bid = r.num("bookId"), asked = r.num("totalQuestions");
        String history = r.str("chatHistory");
        Library.Book b = s().library.book(bid);
        if (s().reader(chid) == null || b == null) return json(status(-1, "No such reader or book."));
        JsonObject saved = r.json().deepCopy();
        saved.addProperty("at", s().now().toString());
        s().chatHistories.add(saved);
        int right = count(history, RIGHT);
        for (int i = 0; i < Math.min(asked, b.questions.size()); i++) {
            Store.Answer a = new Store.Answer();
            a.chid = chid;
            a.bid = bid;
            a.bqid = b.questions.get(i).bqid;
            a.correct = i < right;
            a.at = s().now();
            s().answers.add(a);
        }
        return json(status(1, "saved"));
    }

    private static int count(String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) n++;
        return n;
    }

    private static String text(Map<String, Multipart.Part> parts, String name) {
        return parts.containsKey(name) ? parts.get(name).text() : "";
    }

    // -------------------------------------------------------------------- vocabulary

    private static Map<String, Store.Vocab> vocabOf(long chid) {
        return s().vocab.computeIfAbsent(chid, k -> new LinkedHashMap<>());
    }

    private static JsonObject wordJson(Store.Vocab v, long chid) {
        Library.Word w = s().library.word(v.word);
        Library.Book b = s().library.book(v.bid);
        return obj("bids", String.valueOf(v.bid), "chid", chid, "cvwid", v.vwid, "defs", w == null ? "" : w.definition,
                "refs", "", "vwid", v.vwid, "word", v.word, "worddef", w == null ? "" : w.definition, "wordref", "",
                "booktitle", b == null ? "" : b.title, "partofspeech", w == null ? "" : w.partOfSpeech,
                "rawpronciation", w == null ? "" : w.pronunciation, "isSelected", false, "isBookModel", false);
    }

    // -------------------------------------------------------------------- stars, badges, journey

    private static JsonArray badges(long chid) {
        int total = s().totalStars(chid);
        JsonArray out = new JsonArray();
        for (int i = 0; i < Store.BADGE_STARS.length; i++)
            out.add(obj("badgeId", i + 1, "url", s().base + "/files/avatar/" + (i + 1) + ".png", "imageUrl",
                    s().base + "/files/avatar/" + (i + 1) + ".png", "name", Store.BADGE_NAMES[i],
                    "numberOfStars", Store.BADGE_STARS[i], "order", i + 1, "isEarned", total >= Store.BADGE_STARS[i]));
        return out;
    }

    private static JsonObject journey(Store.Reader reader) {
        JsonArray list = new JsonArray(), starsDetails = new JsonArray();
        for (Long bid : s().finished(reader.chid).keySet()) {
            Library.Book b = s().library.book(bid);
            list.add(obj("bookId", bid, "bookName", b.title, "bookImageUrl", s().base + "/files/cover/" + bid + ".png"));
        }
        Map<String, Integer> byType = new LinkedHashMap<>();
        for (Store.Star st : s().stars) if (st.chid == reader.chid) byType.merge(st.type, st.count, Integer::sum);
        byType.forEach((t, n) -> starsDetails.add(obj("type", t, "numberOfStars", n)));
        int earned = s().badgesEarned(reader.chid);
        JsonObject current = earned == 0 ? obj("badgeId", 0, "imageUrl", "", "name", "", "numberOfStars", 0, "order", 0, "isEarned", false)
                : badges(reader.chid).get(earned - 1).getAsJsonObject();
        LocalDate today = s().today();
        JsonArray week = new JsonArray();
        for (LocalDate d = today.with(DayOfWeek.MONDAY); !d.isAfter(today); d = d.plusDays(1))
            if (readOn(reader.chid, d)) week.add(d.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US));
        int streak = 0;
        for (LocalDate d = readOn(reader.chid, today) ? today : today.minusDays(1); readOn(reader.chid, d); d = d.minusDays(1)) streak++;
        return obj("childrenId", reader.chid, "childrenName", reader.firstname + " " + reader.lastname,
                "childrenImageUrl", reader.imageUrl, "level", reader.level, "totalNumberOfStars", s().totalStars(reader.chid),
                "totalNumberOfBadges", earned, "totalNumberOfBookRead", list.size(), "currentBadge", current,
                "starsDetails", starsDetails, "readBookList", list,
                "weekStreakDays", obj("numberOfStreakDays", streak, "weekStreakDays", week));
    }

    private static boolean readOn(long chid, LocalDate d) {
        for (Store.Log l : s().logsOf(chid)) if (l.at.toLocalDate().equals(d)) return true;
        return false;
    }

    private static StubServer.Res booksRead(StubServer.Req r) {
        long chid = r.num("readerId");
        Store.Reader reader = s().reader(chid);
        if (reader == null) return json(status(-1, "No such reader."));
        LocalDate from = date(r.str("startDate"), LocalDate.MIN), to = date(r.str("endDate"), LocalDate.MAX);
        List<Map.Entry<Long, LocalDateTime>> rows = new ArrayList<>();
        for (Map.Entry<Long, LocalDateTime> e : s().finished(chid).entrySet()) {
            LocalDate d = e.getValue().toLocalDate();
            if (!d.isBefore(from) && !d.isAfter(to)) rows.add(e);
        }
        // Ordered by title (the report's A to Z / Z to A), or by the day finished when orderBy asks for the date.
        boolean asc = !"desc".equalsIgnoreCase(r.str("orderSequence"));
        boolean byDate = r.str("orderBy").toLowerCase(Locale.US).contains("date");
        rows.sort((x, y) -> {
            int c = byDate ? x.getValue().compareTo(y.getValue())
                    : s().library.book(x.getKey()).title.compareToIgnoreCase(s().library.book(y.getKey()).title);
            return asc ? c : -c;
        });
        int size = (int) Math.max(1, r.num("pageSize")), index = (int) Math.max(0, r.num("pageIndex"));
        int first = index >= 1 ? (index - 1) * size : 0;
        JsonArray records = new JsonArray();
        for (int i = first; i < Math.min(rows.size(), first + size); i++) {
            Library.Book b = s().library.book(rows.get(i).getKey());
            JsonObject bj = s().bookJson(b, chid);
            int books = 0, acc = 0, comp = 0;
            for (Store.Star st : s().stars) {
                if (st.chid != chid || st.bid != b.bid) continue;
                if ("books-read".equals(st.type)) books += st.count;
                else if ("comprehension".equals(st.type)) comp += st.count;
                else acc += st.count;
            }
            int right = 0, all = 0;
            for (Store.Answer a : s().answers) if (a.chid == chid && a.bid == b.bid) {
                all++;
                if (a.correct) right++;
            }
            LocalDateTime start = LocalDateTime.parse(bj.get("starttime").getAsString(), Store.ISO_TIME);
            LocalDateTime end = rows.get(i).getValue();
            records.add(obj("bookId", b.bid, "bookName", b.title, "bookImageUrl", bj.get("coverimageurl").getAsString(),
                    "summaryDate", end.toLocalDate().format(Store.US_DATE),
                    "accuracy", bj.get("accuracy").getAsString().isEmpty() ? 0f : Float.parseFloat(bj.get("accuracy").getAsString()),
                    "totalComprehension", all, "correctComprehension", right, "comprehension", bj.get("comprehension").getAsString(),
                    "speed", Integer.parseInt(bj.get("speed").getAsString()), "duration", Integer.parseInt(bj.get("duration").getAsString()),
                    "totalNumberOfStar", books + acc + comp, "accuracyStarCount", acc, "comprehensionStarCount", comp,
                    "bookReadStarCount", books, "storyTimeDuration", Integer.parseInt(bj.get("storytimeduration").getAsString()),
                    "lexileLevelStart", b.lexileStart, "lexileLevelEnd", b.lexileEnd, "arScore", b.arScore,
                    "startTime", start.format(Store.ISO_TIME), "startDate", start.toLocalDate().format(Store.US_DATE),
                    "endTime", end.format(Store.ISO_TIME), "endDate", end.toLocalDate().format(Store.US_DATE)));
        }
        return json(ok(obj("totalCount", rows.size(), "pageIndex", index, "pageSize", size, "recordList", records)));
    }

    /** Stars for a finished book (once), an accuracy bonus at 90%+, one per right answer not yet rewarded. */
    private static StubServer.Res completeAction(StubServer.Req r) {
        long chid = r.num("readerId"), bid = r.num("bookId");
        String action = r.str("actionType");
        Store.Reader reader = s().reader(chid);
        Library.Book b = s().library.book(bid);
        if (reader == null || b == null) return json(status(-1, "No such reader or book."));
        int badgesBefore = s().badgesEarned(chid);
        JsonArray earned = new JsonArray();
        if ("books-read".equals(action)) {
            if (s().finished(chid).containsKey(bid) && awarded(chid, bid, "books-read") == 0) {
                earned.add(award(chid, bid, "books-read", 1, "Book finished!", "You read all of " + b.title + ".", 1));
                String accuracy = s().bookJson(b, chid).get("accuracy").getAsString();
                if (!accuracy.isEmpty() && Integer.parseInt(accuracy) >= 90)
                    earned.add(award(chid, bid, "accuracy-bouns", 1, "Accuracy bonus!", "You read " + accuracy + "% of the words right.", 2));
            }
        } else if ("comprehension".equals(action)) {
            int right = 0;
            for (Store.Answer a : s().answers) if (a.chid == chid && a.bid == bid && a.correct) right++;
            int due = right - awarded(chid, bid, "comprehension");
            if (due > 0) earned.add(award(chid, bid, "comprehension", due, "Great answers!", "You answered " + right + " question(s) right.", 3));
        } else {
            return json(status(-1, "Unknown action " + action + "."));
        }
        JsonArray newBadges = new JsonArray();
        JsonArray all = badges(chid);
        Store.Account a = s().accounts.get(reader.pid);
        for (int i = badgesBefore; i < s().badgesEarned(chid); i++) {
            newBadges.add(all.get(i));
            s().note(a, reader.firstname + " earned a badge", Store.BADGE_NAMES[i], "");
        }
        return json(ok(obj("totalNumberOfStars", s().totalStars(chid), "earnedStars", earned, "earnedBadges", newBadges)));
    }

    private static int awarded(long chid, long bid, String type) {
        int n = 0;
        for (Store.Star st : s().stars) if (st.chid == chid && st.bid == bid && st.type.equals(type)) n += st.count;
        return n;
    }

    private static JsonObject award(long chid, long bid, String type, int count, String title, String message, int order) {
        Store.Star st = new Store.Star();
        st.chid = chid;
        st.bid = bid;
        st.type = type;
        st.count = count;
        st.title = title;
        st.message = message;
        st.at = s().now();
        s().stars.add(st);
        return obj("order", order, "numberOfStars", count, "title", title, "message", message, "type", type);
    }

    // -------------------------------------------------------------------- text-to-speech

    private static final Pattern MARK = Pattern.compile("<mark\\s+name=\"([^\"]*)\"\\s*/>");

    /** Synthesized speech starts after a short silence, as a real voice's clip does. */
    private static final double LEAD_IN = 0.25;

    /** A tone clip as long as the words take to say, and the time of each SSML mark. */
    private static StubServer.Res synthesize(StubServer.Req r) {
        JsonObject body = r.json();
        JsonObject input = body.has("input") && body.get("input").isJsonObject() ? body.getAsJsonObject("input") : new JsonObject();
        double rate = 1;
        // Only the snake_case key is read, so a request that sends the camelCase speakingRate gets
        // rate 1 here. Google's JSON API accepts both spellings. There is also no upper limit here
        // on the rate.
        if (body.has("audioConfig") && body.getAsJsonObject("audioConfig").has("speaking_rate"))
            rate = Math.max(0.25, body.getAsJsonObject("audioConfig").get("speaking_rate").getAsDouble());
        double perWord = 0.4 / rate;
        JsonArray points = new JsonArray();
        int words;
        String said;
        if (input.has("ssml")) {
            String ssml = input.get("ssml").getAsString();
            said = ssml.replaceAll("<[^>]*>", " ");
            Matcher m = MARK.matcher(ssml);
            int last = 0, before = 0;
            // Mark times are always returned here whenever the SSML holds marks. Google v1beta1
            // returns timepoints only when the request asks for SSML marks through
            // enableTimePointing. Each time here is a word count times 0.4 s divided by the rate,
            // plus the lead-in, not a measured time.
            while (m.find()) {
                before += countWords(ssml.substring(last, m.start()).replaceAll("<[^>]*>", " "));
                points.add(obj("markName", m.group(1), "timeSeconds", Math.round((LEAD_IN + before * perWord) * 1000) / 1000.0));
                last = m.end();
            }
            words = before + countWords(ssml.substring(last).replaceAll("<[^>]*>", " "));
        } else {
            said = input.has("text") ? input.get("text").getAsString() : "";
            words = countWords(said);
        }
        if (words == 0) return error(400, "Nothing to say.");
        s().speech.add(said.trim().replaceAll("\\s+", " "));
        // Google returns the spoken text in the audioEncoding the request asks for, using the
        // chosen voice. This stub ignores voice and encoding and always returns a 16 kHz mono
        // 16-bit WAV of a 440 Hz tone. At rate 1, three words give 0.25 + 3 × 0.4 + 0.2 = 1.65 s.
        String audio = Base64.getEncoder().encodeToString(Library.wav(LEAD_IN + words * perWord + 0.2));
        return json(obj("audioContent", audio, "timepoints", points, "audioConfig", body.get("audioConfig")));
    }

    private static int countWords(String text) {
        String t = text.trim();
        return t.isEmpty() ? 0 : t.split("\\s+").length;
    }
}
