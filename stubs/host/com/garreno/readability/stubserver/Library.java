// Stand-in for the book and word content of the app's servers: reads the small books and word list
// in stubs/host/stubserver-data/, zips the EPUB book at start-up from its text, and makes the
// pictures (one solid colour) and the speech clips (a plain tone WAV) that the server hands out.
package com.garreno.readability.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Library {

    static final class Question {
        long bqid;
        String question, answer, scope;
    }

    static final class Book {
        long bid;
        String title, format, credits, colour;
        int level, grade, age, lexileStart, lexileEnd;
        float arScore;
        /** Page texts; for the EPUB book one page a chapter. */
        final List<String> pages = new ArrayList<>();
        final List<String> chapterTitles = new ArrayList<>();
        final List<Question> questions = new ArrayList<>();
        final List<String> vocab = new ArrayList<>();
        byte[] epub;

        boolean isEpub() { return "epub".equals(format); }
        int pageCount() { return pages.size(); }
        long chapterId(int page) { return bid * 100 + page; }
        String fullText() { return String.join(" ", pages); }
    }

    static final class Word {
        String word, partOfSpeech, pronunciation, definition;
    }

    final Map<Long, Book> books = new LinkedHashMap<>();
    final Map<String, Word> words = new LinkedHashMap<>();

    Library() {
        File dir = dataDir();
        try {
            JsonArray arr = new Gson().fromJson(Files.readString(new File(dir, "books.json").toPath()), JsonArray.class);
            for (JsonElement e : arr) {
                JsonObject o = e.getAsJsonObject();
                Book b = new Book();
                b.bid = o.get("bid").getAsLong();
                b.title = o.get("title").getAsString();
                b.format = o.get("format").getAsString();
                b.credits = o.get("credits").getAsString();
                b.colour = o.get("colour").getAsString();
                b.level = o.get("level").getAsInt();
                b.grade = o.get("grade").getAsInt();
                b.age = o.get("age").getAsInt();
                b.lexileStart = o.getAsJsonArray("lexile").get(0).getAsInt();
                b.lexileEnd = o.getAsJsonArray("lexile").get(1).getAsInt();
                b.arScore = o.get("arscore").getAsFloat();
                if (o.has("pages")) {
                    for (JsonElement p : o.getAsJsonArray("pages")) b.pages.add(p.getAsString());
                } else {
                    for (JsonElement c : o.getAsJsonArray("chapters")) {
                        b.chapterTitles.add(c.getAsJsonObject().get("title").getAsString());
                        b.pages.add(c.getAsJsonObject().get("text").getAsString());
                    }
                }
                int n = 1;
                for (JsonElement q : o.getAsJsonArray("questions")) {
                    Question qq = new Question();
                    qq.bqid = b.bid * 10 + n++;
                    qq.question = q.getAsJsonObject().get("question").getAsString();
                    qq.answer = q.getAsJsonObject().get("answer").getAsString();
                    qq.scope = q.getAsJsonObject().get("scope").getAsString();
                    b.questions.add(qq);
                }
                for (JsonElement w : o.getAsJsonArray("vocab")) b.vocab.add(w.getAsString());
                if (b.isEpub()) b.epub = zipEpub(b);
                books.put(b.bid, b);
            }
            for (String line : Files.readAllLines(new File(dir, "words.txt").toPath())) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] f = line.split("\\|", 4);
                Word w = new Word();
                w.word = f[0];
                w.partOfSpeech = f[1];
                w.pronunciation = f[2];
                w.definition = f[3];
                words.put(w.word.toLowerCase(Locale.US), w);
            }
        } catch (IOException ex) {
            throw new IllegalStateException("stand-in server data not readable in " + dir, ex);
        }
    }

    /** stubs/host/stubserver-data, found from the working directory upwards (or -Dreadability.stubdata). */
    static File dataDir() {
        String given = System.getProperty("readability.stubdata");
        if (given != null) return new File(given);
        File d = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (d != null) {
            File f = new File(d, "stubs/host/stubserver-data");
            if (f.isDirectory()) return f;
            d = d.getParentFile();
        }
        return new File("stubs/host/stubserver-data");
    }

    Book book(long bid) { return books.get(bid); }

    Question question(long bqid) {
        for (Book b : books.values()) for (Question q : b.questions) if (q.bqid == bqid) return q;
        return null;
    }

    Word word(String w) {
        return w == null ? null : words.get(w.toLowerCase(Locale.US).replaceAll("[^a-z']", ""));
    }

    static List<String> sentences(String text) {
        List<String> out = new ArrayList<>();
        for (String s : text.split("(?<=[.!?][\"']?)\\s+")) if (!s.isBlank()) out.add(s.trim());
        return out;
    }

    // ---------------------------------------------------------------- EPUB (two chapters, own text)

    private static byte[] zipEpub(Book b) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            ZipEntry m = new ZipEntry("mimetype");
            m.setMethod(ZipEntry.STORED);
            m.setSize(mimetype.length);
            CRC32 crc = new CRC32();
            crc.update(mimetype);
            m.setCrc(crc.getValue());
            zip.putNextEntry(m);
            zip.write(mimetype);
            zip.closeEntry();
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?>\n"
                    + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            StringBuilder manifest = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder();
            for (int i = 0; i < b.pages.size(); i++) {
                String id = "chap" + (i + 1);
                manifest.append("<item id=\"").append(id).append("\" href=\"").append(id)
                        .append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
                spine.append("<itemref idref=\"").append(id).append("\"/>");
                nav.append("<li><a href=\"").append(id).append(".xhtml\">").append(xml(b.chapterTitles.get(i))).append("</a></li>");
                StringBuilder body = new StringBuilder();
                for (String s : sentences(b.pages.get(i))) body.append("<p>").append(xml(s)).append("</p>");
                put(zip, "OEBPS/" + id + ".xhtml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                        + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + xml(b.chapterTitles.get(i))
                        + "</title></head><body><h1>" + xml(b.chapterTitles.get(i)) + "</h1>" + body + "</body></html>");
            }
            // Back matter after the story, as published EPUBs have: the reader's last content page is then
            // not the book's last page, so its forward flip leads to the book end.
            manifest.append("<item id=\"about\" href=\"about.xhtml\" media-type=\"application/xhtml+xml\"/>");
            spine.append("<itemref idref=\"about\"/>");
            nav.append("<li><a href=\"about.xhtml\">About This Book</a></li>");
            put(zip, "OEBPS/about.xhtml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                    + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>About This Book</title></head><body>"
                    + "<h1>About This Book</h1><p>" + xml(b.credits) + ".</p></body></html>");
            put(zip, "OEBPS/nav.xhtml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                    + "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\"><head><title>"
                    + xml(b.title) + "</title></head><body><nav epub:type=\"toc\"><ol>" + nav + "</ol></nav></body></html>");
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                    + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"bookid\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"bookid\">book-" + b.bid
                    + "</dc:identifier><dc:title>" + xml(b.title) + "</dc:title><dc:language>en</dc:language>"
                    + "<meta property=\"dcterms:modified\">2024-01-01T00:00:00Z</meta></metadata>"
                    + "<manifest><item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
                    + manifest + "</manifest><spine>" + spine + "</spine></package>");
        }
        return bytes.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- pictures and sound

    /** A small PNG of one solid colour (covers, page pictures, avatars), written by hand. */
    static byte[] png(String colour) {
        int rgb = Integer.parseInt(colour.substring(1), 16), size = 64;
        byte[] raw = new byte[size * (1 + size * 3)];
        for (int y = 0, i = 0; y < size; y++) {
            raw[i++] = 0;
            for (int x = 0; x < size; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteBuffer ihdr = ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2)
                    .put((byte) 0).put((byte) 0).put((byte) 0);
            chunk(out, "IHDR", ihdr.array());
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
                d.write(raw);
            }
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** A mono 16 kHz 16-bit WAV: a soft tone of the given length. */
    static byte[] wav(double seconds) {
        int rate = 16000, n = Math.max(1, (int) (seconds * rate));
        ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n * 2);
        for (int i = 0; i < n; i++) b.putShort((short) (2000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        return b.array();
    }
}
