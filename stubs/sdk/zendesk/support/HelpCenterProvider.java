// Stands in for the Zendesk Support SDK's help centre (zendesk.support), which no registry serves
// here. The help centre holds one section, the app's FAQ (section 360005237774); its articles are
// below. Answers arrive on the main thread, as from the SDK.
package zendesk.support;

import android.os.Handler;
import android.os.Looper;
import com.zendesk.service.ErrorResponseAdapter;
import com.zendesk.service.ZendeskCallback;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HelpCenterProvider {
    static final long FAQ_SECTION_ID = 360005237774L;

    /**
     * Articles come from this fixed list in this stub, unlike the Zendesk Support SDK, which
     * fetches them from the account's help centre over the network.
     */
    private static final List<Article> ARTICLES = Arrays.asList(
        new Article(1L, FAQ_SECTION_ID, "How do I add a reader?",
            "<p>In parent mode, add a reader from the home screen. A few steps ask for the reader's "
                + "name and grade, then you confirm.</p>"),
        new Article(2L, FAQ_SECTION_ID, "How does reading aloud work?",
            "<p>Pick a book from the library. The app listens while your child reads aloud and "
                + "follows the words on the page. Tap a word to hear it.</p>"),
        new Article(3L, FAQ_SECTION_ID, "How are stars earned?",
            "<p>Stars are earned by reading books and answering the questions about them. Badges "
                + "come as the reader goes on.</p>"),
        new Article(4L, FAQ_SECTION_ID, "Where can I see my child's progress?",
            "<p>The parent dashboard shows each reader's reading time, accuracy and words per "
                + "minute over the period you pick. The reading report lists the books read.</p>"),
        new Article(5L, FAQ_SECTION_ID, "How do I cancel my subscription?",
            "<p>Go to <b>Settings &gt; Subscription</b> and cancel it there.</p>"));

    private final Handler main = new Handler(Looper.getMainLooper());

    HelpCenterProvider() {
    }

    public void getArticles(Long sectionId, ZendeskCallback<List<Article>> callback) {
        List<Article> found = new ArrayList<>();
        for (Article article : ARTICLES) {
            if (article.getSectionId().equals(sectionId)) found.add(article);
        }
        if (callback == null) return;
        if (found.isEmpty()) {
            main.post(() -> callback.onError(new ErrorResponseAdapter(404, "Section " + sectionId + " not found")));
        } else {
            main.post(() -> callback.onSuccess(found));
        }
    }
}
