// Stand-in for the native EPUB renderer (libselvimex, libskia_android) of the Selvimex SDK: see the class comment.
package com.garreno.readability.shadows;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.selvimex.HighlightBox;
import com.selvimex.SelvimexSdk;
import com.selvimex.SymbolRect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stands in for the native EPUB renderer of the Selvimex SDK (libselvimex + libskia_android) behind
 * com.selvimex.SelvimexSdk: a Robolectric shadow of its natives. It opens the EPUB (zip,
 * META-INF/container.xml, the OPF's metadata, manifest and spine, the nav or NCX table of
 * contents), takes the text of each spine document's headings and paragraphs, lays it out into
 * pages for the view size, font package and font size, keeps one SymbolRect per character (spaces
 * included), draws the text plainly into the registered bitmaps (previous, current and next page)
 * and reports through the SDK's own private callbacks (initDisplay, onPageCount, invalidateRequest,
 * chapterLoadingStarted, chapterReady, bookmarkFoundOnPage, cfiesHighlighting), so that its Handler
 * calls the app's listeners. Pages and chapter pages are numbered from 1, chapters from 0. In a
 * landscape view (double page) the centre bitmap shows a spread: an odd page and the next. CFIs
 * look like epubcfi(/6/2[chapter1]!/4/4/1:10) (spine item, block, character offset), ranges like
 * epubcfi(/6/2[chapter1]!/4,/4/1:10,/4/1:16). Images, media, links and search are not rendered.
 */
@Implements(SelvimexSdk.class)
public class ShadowSelvimexSdk {

    private static final int DEFAULT_FONT_SIZE = 18;
    private static final Pattern CFI = Pattern.compile(
            "epubcfi\\(/6/(\\d+)(?:\\[[^\\]]*])?!/4(?:/(\\d+)/1:(\\d+)|,/(\\d+)/1:(\\d+),/(\\d+)/1:(\\d+))\\)");
    private static final Pattern BLOCK = Pattern.compile(
            "<(h[1-6]|p|li|blockquote|pre|dt|dd)\\b[^>]*>(.*?)</\\1\\s*>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    @RealObject
    private SelvimexSdk real;

    private AssetManager assets;
    private Typeface packageTypeface;
    private int fontSize;
    private float lineSpacing = 1.2f;
    private int textColor = Color.BLACK;
    private int backgroundColor = Color.WHITE;
    private String cachePath;

    // the document
    private boolean open;
    private String opf = "";
    private final Map<String, String> meta = new HashMap<>();
    private final List<Chapter> chapters = new ArrayList<>();
    /** link (relative to the OPF, may have a #fragment) -> name, in reading order. */
    private final Map<String, String> toc = new LinkedHashMap<>();

    // the layout
    private int viewWidth;
    private int viewHeight;
    /** Two pages side by side (a spread: an odd page and the next); each chapter has an even number of pages. */
    private boolean doublePage;
    private final List<Page> pages = new ArrayList<>();
    private int current;
    private final Map<Integer, Bitmap> bitmaps = new TreeMap<>();
    private final Set<String> bookmarks = new LinkedHashSet<>();
    private final Set<String> importedCfis = new LinkedHashSet<>();
    /** The renderer that showed a page last. */
    private static ShadowSelvimexSdk shown;

    private static final class Chapter {
        String path;
        String id;
        String href;
        final List<String> blocks = new ArrayList<>();
    }

    private static final class Page {
        int chapter;
        int chapterPage;
        final List<SymbolRect> symbols = new ArrayList<>();
        /** block and offset of each symbol, in step with symbols. */
        final List<int[]> positions = new ArrayList<>();
        /** words to draw: text, x, baseline. */
        final List<Object[]> runs = new ArrayList<>();
    }

    /**
     * For the start and tests: the symbols of the page (or spread) in the centre bitmap of the renderer
     * that showed a page last, in the view's coordinates, as the SDK hands them to the app; null if none.
     */
    public static SymbolRect[] shownSymbols() {
        ShadowSelvimexSdk s = shown;
        return s == null ? null : s.real.getCurrentPageSymbols(true);
    }

    // ---- set-up ----

    @Implementation
    protected void init(AssetManager manager, String userName, String userInfo, String userKey) {
        assets = manager;
    }

    @Implementation
    protected synchronized void initFonts(AssetManager manager, String path, boolean reload) {
        assets = manager;
        try (InputStream in = manager.open(path); ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                String name = e.getName().toLowerCase();
                if (!name.endsWith(".ttf") && !name.endsWith(".otf")) continue;
                File dir = new File(real.getContext().getCacheDir(), "selvimex-fonts");
                dir.mkdirs();
                File font = new File(dir, path + name.substring(name.length() - 4));
                try (FileOutputStream out = new FileOutputStream(font)) {
                    copy(zip, out);
                }
                packageTypeface = Typeface.createFromFile(font);
                break;
            }
        } catch (IOException | RuntimeException e) {
            return; // no such font package: the fonts stay as they were
        }
        if (reload) relayout();
    }

    @Implementation
    protected void enableUrls(boolean enable) {
    }

    @Implementation
    protected synchronized void enableUserFonts(boolean enable) {
        relayout();
    }

    @Implementation
    protected void setPreprocessingEnabled(boolean state) {
    }

    @Implementation
    protected void updateImageCallback() {
    }

    @Implementation
    protected void setCachePath(String path) {
        cachePath = path;
        new File(path).mkdirs();
    }

    @Implementation
    protected synchronized void setFontColor(int red, int green, int blue, int alpha) {
        textColor = Color.argb(alpha, red, green, blue);
        redraw();
    }

    @Implementation
    protected synchronized void setDefaultFontColor() {
        textColor = Color.BLACK;
        redraw();
    }

    @Implementation
    protected synchronized void setBackgroundColor(int red, int green, int blue, int alpha) {
        backgroundColor = Color.argb(alpha, red, green, blue);
        redraw();
    }

    @Implementation
    protected synchronized void setDefaultBackgroundColor() {
        backgroundColor = Color.WHITE;
        redraw();
    }

    @Implementation
    protected synchronized void setCurrentFontSize(int size, boolean reload) {
        fontSize = Math.max(0, size);
        relayout();
    }

    @Implementation
    protected synchronized int getCurrentFontSize() {
        return fontSize;
    }

    @Implementation
    protected synchronized void increaseFont(int step) {
        fontSize = effectiveFontSize() + step;
        relayout();
    }

    @Implementation
    protected synchronized void decreaseFont(int step) {
        fontSize = Math.max(6, effectiveFontSize() - step);
        relayout();
    }

    @Implementation
    protected synchronized float getLineSpacing() {
        return lineSpacing;
    }

    @Implementation
    protected synchronized void setLineSpacing(float spacing, boolean reload) {
        lineSpacing = spacing > 0 ? spacing : 1.2f;
        relayout();
    }

    @Implementation
    protected void setMasterCss(String css, boolean reload) {
    }

    // ---- the document ----

    @Implementation
    protected synchronized void openDocumentFile(String filePath) throws IOException {
        load(Files.readAllBytes(new File(filePath).toPath()));
    }

    @Implementation
    protected synchronized void openDocumentData(String filePath) throws IOException {
        byte[] data = real.getMFileData();
        if (data == null) throw new IOException("No document data");
        load(data);
    }

    @Implementation
    protected synchronized void openDocumentStream(String fileName, SeekableByteChannel channel) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);
        channel.position(0);
        while (channel.read(buffer) > 0) {
            out.write(buffer.array(), 0, buffer.position());
            buffer.clear();
        }
        load(out.toByteArray());
    }

    @Implementation
    protected synchronized void getToCTree() {
        for (Map.Entry<String, String> e : toc.entrySet()) {
            ReflectionHelpers.callInstanceMethod(real, "addToCItem", ClassParameter.from(String.class, e.getKey()),
                    ClassParameter.from(String.class, e.getValue()), ClassParameter.from(String.class, ""));
        }
    }

    @Implementation
    protected synchronized void closeDocumentFile() {
        open = false;
        chapters.clear();
        toc.clear();
        meta.clear();
        pages.clear();
        current = 0;
        importedCfis.clear();
    }

    @Implementation
    protected void free() {
    }

    @Implementation
    protected synchronized String getDocumentTitle() {
        return meta.getOrDefault("title", "");
    }

    @Implementation
    protected synchronized String getDocumentLanguage() {
        return meta.getOrDefault("language", "");
    }

    @Implementation
    protected synchronized String getFileMeta(int typeIndex) {
        String[] names = {"identifier", "title", "creator", "contributor", "subject", "publisher", "description",
                "date", "type", "format", "source", "language", "relation", "coverage", "rights", "meta"};
        return typeIndex >= 0 && typeIndex < names.length ? meta.getOrDefault(names[typeIndex], "") : "";
    }

    @Implementation
    protected String getDataMeta(int typeIndex) {
        return getFileMeta(typeIndex);
    }

    @Implementation
    protected synchronized String getOpfData() {
        return opf;
    }

    @Implementation
    protected String unpackCover(String fileName, String targetPath) throws IOException {
        throw new IOException("The book has no cover image");
    }

    @Implementation
    protected boolean isBookFixedViewport() {
        return false;
    }

    @Implementation
    protected boolean isBookVerticalText() {
        return false;
    }

    @Implementation
    protected boolean isTextRtl() {
        return false;
    }

    @Implementation
    protected synchronized String getPerformanceReport() {
        return "chapters: " + chapters.size() + ", pages: " + pages.size() + ", view: " + viewWidth + "x" + viewHeight;
    }

    // ---- view and bitmaps ----

    @Implementation
    protected synchronized void registerBitmap(int position, Bitmap bitmap) {
        bitmaps.put(position, bitmap);
        draw(position);
    }

    @Implementation
    protected synchronized void replaceBitmap(int position, Bitmap bitmap) {
        registerBitmap(position, bitmap);
    }

    @Implementation
    protected synchronized void unregisterBitmap(int position) {
        bitmaps.remove(position);
    }

    @Implementation
    protected synchronized void updateViewSize(int width, int height, boolean doublePage) {
        viewWidth = width;
        viewHeight = height;
        this.doublePage = doublePage;
        if (bitmaps.isEmpty()) ReflectionHelpers.callInstanceMethod(real, "initDisplay");
        relayout();
    }

    @Implementation
    protected synchronized void updateDisplays(int chapter, float koef) {
        redraw();
    }

    // ---- pages ----

    @Implementation
    protected synchronized int getTotalPageCount() {
        return pages.size();
    }

    @Implementation
    protected synchronized int getPage() {
        return current;
    }

    @Implementation
    protected synchronized int getChapterPageCount(int index) {
        int count = 0;
        for (Page p : pages) if (p.chapter == index) count++;
        return count;
    }

    @Implementation
    protected synchronized int getCurrentChapterIndex() {
        return current > 0 ? pages.get(current - 1).chapter : 0;
    }

    @Implementation
    protected synchronized int getCurrentChapterPage() {
        return current > 0 ? pages.get(current - 1).chapterPage : 0;
    }

    @Implementation
    protected synchronized String getCurrentChapterTitle() {
        return getChapterTitleByIndex(getCurrentChapterIndex());
    }

    @Implementation
    protected synchronized String getChapterTitleByIndex(int index) {
        if (index < 0 || index >= chapters.size()) return "";
        for (Map.Entry<String, String> e : toc.entrySet()) {
            if (e.getKey().split("#")[0].equals(chapters.get(index).href)) return e.getValue();
        }
        return "";
    }

    @Implementation
    protected synchronized String getText(int chapterIndex) {
        if (chapterIndex < 0 || chapterIndex >= chapters.size()) return "";
        return String.join("\n", chapters.get(chapterIndex).blocks);
    }

    @Implementation
    protected String getSelectionText() {
        return "";
    }

    @Implementation
    protected synchronized HashMap<Integer, SymbolRect[]> getTextSymbols(int position, boolean isFullTextFromPage) {
        int index = pageAt(position);
        if (index < 1) return null;
        Page page = pages.get(index - 1);
        HashMap<Integer, SymbolRect[]> result = new HashMap<>();
        result.put(page.chapterPage, symbols(page, 0, isFullTextFromPage));
        if (doublePage && index < pages.size()) {
            // the spread as the SDK reads it: its left page under an even key, the right page under the next
            int key = page.chapterPage % 2 != 0 ? page.chapterPage + 1 : page.chapterPage;
            result.put(key, result.get(page.chapterPage));
            result.put(key + 1, symbols(pages.get(index), viewWidth, isFullTextFromPage));
        }
        return result;
    }

    private SymbolRect[] symbols(Page page, float dx, boolean full) {
        List<SymbolRect> symbols = page.symbols;
        if (!full && !symbols.isEmpty()) {
            float top = symbols.get(0).top;
            int end = 0;
            while (end < symbols.size() && symbols.get(end).top == top) end++;
            symbols = symbols.subList(0, end);
        }
        SymbolRect[] result = new SymbolRect[symbols.size()];
        for (int i = 0; i < result.length; i++) {
            SymbolRect s = symbols.get(i);
            result[i] = dx == 0 ? s : new SymbolRect(s.left + dx, s.top, s.right + dx, s.bottom, s.getCodePoint());
        }
        return result;
    }

    @Implementation
    protected synchronized void setPage(int number) {
        showPage(number);
    }

    @Implementation
    protected synchronized void nextPage() {
        int step = doublePage ? 2 : 1;
        if (current + step <= pages.size()) showPage(current + step);
    }

    @Implementation
    protected synchronized void previousPage() {
        if (current > 1) showPage(current - (doublePage ? 2 : 1));
    }

    @Implementation
    protected synchronized void openToC(String link) {
        String href = link.split("#")[0];
        for (int i = 0; i < chapters.size(); i++) {
            if (chapters.get(i).href.equals(href)) {
                showPage(firstPageOf(i));
                return;
            }
        }
    }

    @Implementation
    protected boolean onTouchDown(float x, float y) {
        return false;
    }

    @Implementation
    protected boolean onTouchMove(float x, float y) {
        return false;
    }

    @Implementation
    protected boolean onTouchUp(float x, float y) {
        return false;
    }

    // ---- bookmarks and CFIs ----

    @Implementation
    protected synchronized String createBookmark() throws IOException {
        if (current < 1) throw new IOException("No page is open");
        Page page = pages.get(current - 1);
        int[] at = page.positions.isEmpty() ? new int[]{0, 0} : page.positions.get(0);
        String cfi = pointCfi(page.chapter, at[0], at[1]);
        bookmarks.add(cfi);
        return cfi;
    }

    @Implementation
    protected synchronized String deleteBookmark(String bookmarkId) {
        return bookmarks.remove(bookmarkId) ? bookmarkId : "";
    }

    @Implementation
    protected synchronized String[] getBookmarks() {
        return bookmarks.toArray(new String[0]);
    }

    @Implementation
    protected synchronized void openBookmark(String bookmarkId) {
        openCfi(bookmarkId);
    }

    @Implementation
    protected synchronized void openCfi(String cfi) {
        int[] range = parseCfi(cfi);
        if (range == null) return;
        int page = pageOf(range[0], range[1], range[2]);
        if (page > 0) showPage(page);
    }

    @Implementation
    protected synchronized void importCfi(String[] cfies) {
        for (String cfi : cfies) if (parseCfi(cfi) != null) importedCfis.add(cfi);
        reportHighlights();
    }

    @Implementation
    protected synchronized void removeCfi(String[] cfies) {
        for (String cfi : cfies) importedCfis.remove(cfi);
    }

    @Implementation
    protected synchronized void removeAllReceivedCfi() {
        importedCfis.clear();
    }

    @Implementation
    protected void fetchImageBasedOnCfies(String[] cfies) {
    }

    @Implementation
    protected synchronized HighlightBox[] getCfiBoxes(String[] cfies) {
        Map<Integer, HashMap<String, RectF[]>> byPage = new TreeMap<>();
        for (String cfi : cfies) {
            for (Map.Entry<Integer, RectF[]> e : rectsOf(cfi).entrySet()) {
                byPage.computeIfAbsent(e.getKey(), k -> new HashMap<>()).put(cfi, e.getValue());
            }
        }
        List<HighlightBox> boxes = new ArrayList<>();
        for (Map.Entry<Integer, HashMap<String, RectF[]>> e : byPage.entrySet()) {
            boxes.add(new HighlightBox(e.getKey(), e.getValue()));
        }
        return boxes.toArray(new HighlightBox[0]);
    }

    @Implementation
    protected synchronized HighlightBox[] getCfiHighlightRects(String cfi) {
        return getCfiBoxes(new String[]{cfi});
    }

    @Implementation
    protected synchronized String createCfiSelectedText(int[] borders) {
        if (current < 1 || borders == null || borders.length < 8) return "";
        int[] first = null;
        int[] last = null;
        int chapter = pages.get(current - 1).chapter;
        for (int side = 0; side < (doublePage ? 2 : 1) && current + side <= pages.size(); side++) {
            Page page = pages.get(current - 1 + side);
            int dx = side * viewWidth;
            for (int i = 0; i < page.symbols.size(); i++) {
                SymbolRect s = page.symbols.get(i);
                if (first == null && (int) (s.left + dx) == borders[0] && (int) s.top == borders[1]) first = page.positions.get(i);
                if ((int) (s.left + dx) == borders[4] && (int) s.top == borders[5]) last = page.positions.get(i);
            }
        }
        if (first == null || last == null || compare(last, first[0], first[1]) < 0) return "";
        return rangeCfi(chapter, first[0], first[1], last[0], last[1] + 1);
    }

    // ---- internals: loading ----

    private void load(byte[] data) throws IOException {
        Map<String, byte[]> files = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                if (e.isDirectory()) continue;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                copy(zip, out);
                files.put(e.getName(), out.toByteArray());
            }
        }
        String container = text(files, "META-INF/container.xml");
        String opfPath = attr(find(container, "<rootfile\\b[^>]*>"), "full-path");
        if (opfPath == null || !files.containsKey(opfPath)) throw new IOException("Not an EPUB: no package document");
        String opfDir = opfPath.contains("/") ? opfPath.substring(0, opfPath.lastIndexOf('/') + 1) : "";
        String opfText = text(files, opfPath);

        Map<String, String> metadata = new HashMap<>();
        Matcher m = Pattern.compile("<dc:(\\w+)\\b[^>]*>(.*?)</dc:\\1>", Pattern.DOTALL).matcher(opfText);
        while (m.find()) metadata.putIfAbsent(m.group(1), plain(m.group(2)));

        Map<String, String> idToPath = new HashMap<>();
        String navPath = null;
        String ncxPath = null;
        m = Pattern.compile("<item\\b[^>]*>").matcher(opfText);
        while (m.find()) {
            String item = m.group();
            String id = attr(item, "id");
            String href = attr(item, "href");
            if (id == null || href == null) continue;
            String path = resolve(opfDir, href);
            idToPath.put(id, path);
            String properties = attr(item, "properties");
            if (properties != null && properties.matches(".*\\bnav\\b.*")) navPath = path;
            if ("application/x-dtbncx+xml".equals(attr(item, "media-type"))) ncxPath = path;
        }

        List<Chapter> spine = new ArrayList<>();
        m = Pattern.compile("<itemref\\b[^>]*>").matcher(opfText);
        while (m.find()) {
            String idref = attr(m.group(), "idref");
            String path = idToPath.get(idref);
            if (path == null || !files.containsKey(path)) continue;
            Chapter c = new Chapter();
            c.path = path;
            c.id = idref;
            c.href = path.substring(opfDir.length());
            Matcher b = BLOCK.matcher(text(files, path));
            while (b.find()) {
                String block = plain(b.group(2));
                if (!block.isEmpty()) c.blocks.add(block);
            }
            spine.add(c);
        }
        if (spine.isEmpty()) throw new IOException("Not an EPUB: empty spine");

        Map<String, String> contents = new LinkedHashMap<>();
        if (navPath != null && files.containsKey(navPath)) {
            String nav = find(text(files, navPath), "<nav\\b[^>]*toc[^>]*>.*?</nav>");
            String navDir = navPath.contains("/") ? navPath.substring(0, navPath.lastIndexOf('/') + 1) : "";
            m = Pattern.compile("<a\\b[^>]*href=\"([^\"]+)\"[^>]*>(.*?)</a>", Pattern.DOTALL).matcher(nav == null ? "" : nav);
            while (m.find()) contents.putIfAbsent(resolve(navDir, m.group(1)).substring(opfDir.length()), plain(m.group(2)));
        }
        if (contents.isEmpty() && ncxPath != null && files.containsKey(ncxPath)) {
            String ncxDir = ncxPath.contains("/") ? ncxPath.substring(0, ncxPath.lastIndexOf('/') + 1) : "";
            m = Pattern.compile("<navLabel>\\s*<text>(.*?)</text>\\s*</navLabel>\\s*<content\\s+src=\"([^\"]+)\"", Pattern.DOTALL)
                    .matcher(text(files, ncxPath));
            while (m.find()) contents.putIfAbsent(resolve(ncxDir, m.group(2)).substring(opfDir.length()), plain(m.group(1)));
        }

        opf = opfText;
        meta.clear();
        meta.putAll(metadata);
        chapters.clear();
        chapters.addAll(spine);
        toc.clear();
        toc.putAll(contents);
        pages.clear();
        current = 0;
        open = true;
        if (viewWidth > 0 && viewHeight > 0 && bitmaps.isEmpty()) {
            ReflectionHelpers.callInstanceMethod(real, "initDisplay");
        }
        relayout();
    }

    // ---- internals: layout and drawing ----

    private int effectiveFontSize() {
        return fontSize > 0 ? fontSize : DEFAULT_FONT_SIZE;
    }

    private Paint paint() {
        float density = real.getMDpi() > 0 ? real.getMDpi() / 160f : 1f;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(effectiveFontSize() * density);
        paint.setTypeface(real.getMUseCustomFonts() && packageTypeface != null ? packageTypeface : Typeface.SERIF);
        paint.setColor(textColor);
        return paint;
    }

    /** Lays the chapters out again and keeps the reader on the page that holds the same text. */
    private void relayout() {
        if (!open || viewWidth <= 0 || viewHeight <= 0) return;
        int[] anchor = null;
        int anchorChapter = 0;
        if (current > 0) {
            Page page = pages.get(current - 1);
            anchorChapter = page.chapter;
            if (!page.positions.isEmpty()) anchor = page.positions.get(0);
        }
        boolean first = pages.isEmpty();
        layout();
        current = 0;
        int target = first ? 1 : anchor == null ? firstPageOf(anchorChapter) : pageOf(anchorChapter, anchor[0], anchor[1]);
        ReflectionHelpers.callInstanceMethod(real, "onPageCount");
        showPage(Math.max(1, target));
    }

    private void layout() {
        pages.clear();
        Paint paint = paint();
        Paint.FontMetrics fm = paint.getFontMetrics();
        float density = real.getMDpi() > 0 ? real.getMDpi() / 160f : 1f;
        float margin = 16 * density;
        float textHeight = fm.descent - fm.ascent;
        float lineHeight = textHeight * lineSpacing;
        float right = viewWidth - margin;
        float bottom = viewHeight - margin;
        float spaceWidth = paint.measureText(" ");
        for (int c = 0; c < chapters.size(); c++) {
            Page page = newPage(c, 1);
            float y = margin;
            List<String> blocks = chapters.get(c).blocks;
            for (int b = 0; b < blocks.size(); b++) {
                String block = blocks.get(b);
                if (!page.symbols.isEmpty() && y + textHeight > bottom) {
                    page = newPage(c, page.chapterPage + 1);
                    y = margin;
                }
                float x = margin;
                int offset = 0;
                for (String word : block.split(" ")) {
                    float[] widths = new float[word.length()];
                    paint.getTextWidths(word, widths);
                    float width = 0;
                    for (float w : widths) width += w;
                    if (x > margin && x + width > right) {
                        y += lineHeight;
                        x = margin;
                        if (y + textHeight > bottom) {
                            page = newPage(c, page.chapterPage + 1);
                            y = margin;
                        }
                    }
                    float baseline = y - fm.ascent;
                    page.runs.add(new Object[]{word, x, baseline});
                    for (int i = 0; i < word.length(); i++) {
                        page.symbols.add(new SymbolRect(x, y, x + widths[i], y + textHeight, word.charAt(i)));
                        page.positions.add(new int[]{b, offset + i});
                        x += widths[i];
                    }
                    offset += word.length();
                    // the space after the word (after the block's last word too, so blocks stay apart)
                    float spaceRight = Math.min(x + spaceWidth, Math.max(x, right));
                    page.symbols.add(new SymbolRect(x, y, spaceRight, y + textHeight, ' '));
                    page.positions.add(new int[]{b, offset});
                    x += spaceWidth;
                    offset++;
                }
                y += lineHeight * 1.5f;
            }
            if (doublePage && page.chapterPage % 2 != 0) newPage(c, page.chapterPage + 1);
        }
    }

    private Page newPage(int chapter, int chapterPage) {
        Page page = new Page();
        page.chapter = chapter;
        page.chapterPage = chapterPage;
        pages.add(page);
        return page;
    }

    /** Shows page `number` (clamped) in the centre bitmap, with its neighbours, and tells the SDK. */
    private void showPage(int number) {
        if (pages.isEmpty()) return;
        int previousChapter = current > 0 ? pages.get(current - 1).chapter : -1;
        current = Math.max(1, Math.min(number, pages.size()));
        shown = this;
        if (doublePage && current % 2 == 0) current--;
        int chapter = pages.get(current - 1).chapter;
        redraw();
        if (chapter != previousChapter) {
            ReflectionHelpers.callInstanceMethod(real, "chapterLoadingStarted");
            ReflectionHelpers.callInstanceMethod(real, "chapterReady", ClassParameter.from(int.class, chapter),
                    ClassParameter.from(float.class, 0f));
        }
        for (int position : new ArrayList<>(bitmaps.keySet())) {
            ReflectionHelpers.callInstanceMethod(real, "invalidateRequest", ClassParameter.from(int.class, position));
        }
        for (String bookmark : bookmarks) {
            int[] at = parseCfi(bookmark);
            if (at != null && pageOf(at[0], at[1], at[2]) == current) {
                ReflectionHelpers.callInstanceMethod(real, "bookmarkFoundOnPage");
                break;
            }
        }
        reportHighlights();
    }

    /** The imported CFIs that fall on the current page go to the SDK's cfiesHighlighting. */
    private void reportHighlights() {
        if (current < 1 || importedCfis.isEmpty()) return;
        List<HighlightBox> onPage = new ArrayList<>();
        for (HighlightBox box : getCfiBoxes(importedCfis.toArray(new String[0]))) {
            if (box.getGlobalPage() == current) onPage.add(box);
        }
        if (!onPage.isEmpty()) real.cfiesHighlighting(onPage.toArray(new HighlightBox[0]));
    }

    /** The page shown at a bitmap position: left is the previous page (or spread), centre the current, right the next. */
    private int pageAt(int position) {
        if (current < 1) return 0;
        int step = doublePage ? 2 : 1;
        int index = position == 1 ? current - step : position == 3 ? current + step : position == 2 ? current : 0;
        return index >= 1 && index <= pages.size() ? index : 0;
    }

    private void redraw() {
        for (int position : bitmaps.keySet()) draw(position);
    }

    private void draw(int position) {
        Bitmap bitmap = bitmaps.get(position);
        if (bitmap == null || bitmap.isRecycled()) return;
        bitmap.eraseColor(backgroundColor);
        int index = pageAt(position);
        if (index < 1) return;
        Canvas canvas = new Canvas(bitmap);
        Paint paint = paint();
        for (int side = 0; side < (doublePage ? 2 : 1) && index + side <= pages.size(); side++) {
            for (Object[] run : pages.get(index - 1 + side).runs) {
                canvas.drawText((String) run[0], (Float) run[1] + side * viewWidth, (Float) run[2], paint);
            }
        }
    }

    // ---- internals: positions and CFIs ----

    private int firstPageOf(int chapter) {
        for (int i = 0; i < pages.size(); i++) if (pages.get(i).chapter == chapter) return i + 1;
        return 0;
    }

    /** The page (from 1) of the chapter that holds block/offset, or 0. */
    private int pageOf(int chapter, int block, int offset) {
        int found = 0;
        for (int i = 0; i < pages.size(); i++) {
            Page page = pages.get(i);
            if (page.chapter != chapter) continue;
            if (found == 0 || !page.positions.isEmpty() && compare(page.positions.get(0), block, offset) <= 0) found = i + 1;
        }
        return found;
    }

    private static int compare(int[] at, int block, int offset) {
        return at[0] != block ? Integer.compare(at[0], block) : Integer.compare(at[1], offset);
    }

    private String pointCfi(int chapter, int block, int offset) {
        return "epubcfi(/6/" + 2 * (chapter + 1) + "[" + chapters.get(chapter).id + "]!/4/" + 2 * (block + 1) + "/1:" + offset + ")";
    }

    private String rangeCfi(int chapter, int block, int offset, int endBlock, int endOffset) {
        return "epubcfi(/6/" + 2 * (chapter + 1) + "[" + chapters.get(chapter).id + "]!/4,/" + 2 * (block + 1) + "/1:" + offset
                + ",/" + 2 * (endBlock + 1) + "/1:" + endOffset + ")";
    }

    /** {chapter, block, offset, endBlock, endOffset (exclusive)} or null. */
    private int[] parseCfi(String cfi) {
        Matcher m = cfi == null ? null : CFI.matcher(cfi);
        if (m == null || !m.matches()) return null;
        int chapter = Integer.parseInt(m.group(1)) / 2 - 1;
        if (chapter < 0 || chapter >= chapters.size()) return null;
        if (m.group(2) != null) {
            int block = Integer.parseInt(m.group(2)) / 2 - 1;
            int offset = Integer.parseInt(m.group(3));
            return new int[]{chapter, block, offset, block, offset + 1};
        }
        return new int[]{chapter, Integer.parseInt(m.group(4)) / 2 - 1, Integer.parseInt(m.group(5)),
                Integer.parseInt(m.group(6)) / 2 - 1, Integer.parseInt(m.group(7))};
    }

    /** The rects of a CFI's characters, one per line, by page (from 1). */
    private Map<Integer, RectF[]> rectsOf(String cfi) {
        Map<Integer, RectF[]> result = new TreeMap<>();
        int[] r = parseCfi(cfi);
        if (r == null) return result;
        for (int i = 0; i < pages.size(); i++) {
            Page page = pages.get(i);
            if (page.chapter != r[0]) continue;
            List<RectF> lines = new ArrayList<>();
            RectF line = null;
            for (int s = 0; s < page.symbols.size(); s++) {
                int[] at = page.positions.get(s);
                if (compare(at, r[1], r[2]) < 0 || compare(at, r[3], r[4]) >= 0) continue;
                SymbolRect symbol = page.symbols.get(s);
                if (line == null || line.top != symbol.top) {
                    line = new RectF(symbol);
                    lines.add(line);
                } else {
                    line.union(symbol);
                }
            }
            if (!lines.isEmpty()) result.put(i + 1, lines.toArray(new RectF[0]));
        }
        return result;
    }

    // ---- internals: text helpers ----

    private static String text(Map<String, byte[]> files, String name) {
        byte[] data = files.get(name);
        return data == null ? "" : new String(data, StandardCharsets.UTF_8);
    }

    private static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
        return m.find() ? m.group() : null;
    }

    private static String attr(String tag, String name) {
        if (tag == null) return null;
        Matcher m = Pattern.compile("(?:^|\\s)" + Pattern.quote(name) + "\\s*=\\s*[\"']([^\"']*)[\"']").matcher(tag);
        return m.find() ? m.group(1) : null;
    }

    /** A path inside the zip: href (without its fragment kept apart) resolved against a directory. */
    private static String resolve(String dir, String href) {
        String fragment = href.contains("#") ? href.substring(href.indexOf('#')) : "";
        String path = href.contains("#") ? href.substring(0, href.indexOf('#')) : href;
        List<String> parts = new ArrayList<>();
        for (String part : (dir + path).split("/")) {
            if (part.isEmpty() || part.equals(".")) continue;
            if (part.equals("..")) {
                if (!parts.isEmpty()) parts.remove(parts.size() - 1);
            } else {
                parts.add(part);
            }
        }
        return String.join("/", parts) + fragment;
    }

    /** Markup dropped, entities decoded, white space collapsed. */
    private static String plain(String html) {
        String s = html.replaceAll("<[^>]+>", " ");
        Matcher m = Pattern.compile("&(#x?[0-9a-fA-F]+|amp|lt|gt|quot|apos|nbsp);").matcher(s);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String e = m.group(1);
            String c;
            switch (e) {
                case "amp": c = "&"; break;
                case "lt": c = "<"; break;
                case "gt": c = ">"; break;
                case "quot": c = "\""; break;
                case "apos": c = "'"; break;
                case "nbsp": c = " "; break;
                default:
                    int code = e.startsWith("#x") ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1));
                    c = new String(Character.toChars(code));
            }
            m.appendReplacement(out, Matcher.quoteReplacement(c));
        }
        m.appendTail(out);
        return out.toString().replaceAll("\\s+", " ").trim();
    }

    private static void copy(InputStream in, java.io.OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
    }
}
