/*
 * Shows a reader's vocabulary words in a RecyclerView and lets the user sort them A–Z, Z–A or by
 * book, filter them by search text, swipe left to delete one, and hear a word spoken through
 * GoogleCloudT2S. onCreate reads the "reader" and "book_id" extras and asks the view model for
 * words, by chid alone or by chid plus bid. Two LiveData observers then push the results into the
 * adapter, and the global response also builds the list of books. The adapter calls back into
 * startTTS and stopTTS. Overscroll, fling and scroll events drive animations on the visible rows.
 */
package com.garreno.readability.vocabulary

import android.os.Bundle
import android.view.View
import android.widget.EdgeEffect
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garreno.readability.R
import com.garreno.readability.core.data.models.datamodels.Reader
import com.garreno.readability.general.AuthBaseActivity
import com.garreno.readability.general.BaseViewModel
import com.garreno.readability.tracking.TrackingHelper
import com.garreno.readability.ui.customviews.ClickAnimatedButton
import com.garreno.readability.ui.customviews.CustomTopBar
import com.garreno.readability.ui.customviews.ReadingBackgroundView
import com.garreno.readability.ui.tts.GoogleCloudT2S
import com.garreno.readability.ui.utils.RecyclerItemTouchHelper
import com.garreno.readability.ui.utils.afterTextChanged
import com.garreno.readability.vocabulary.VocabularyAdapter.VocabWordViewHolder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as the swipe listener, the adapter's listener and the speech-completion callback, so the
 * adapter and GoogleCloudT2S both call back into this activity.
 */
class VocabularyActivity : AuthBaseActivity(),
    RecyclerItemTouchHelper.RecyclerItemTouchHelperListener,
    VocabularyAdapter.VocabAdapterListener,
    GoogleCloudT2S.TTSCompletionCallback {
    private lateinit var adapter: VocabularyAdapter
    private lateinit var viewModel: VocabularyViewModel
    var reader: Reader? = null
    private var bookId: Long = 0
    /**
     * fromAtoZ and byBook together record the active sort mode, and the sort buttons use them to
     * ignore a tap on the mode already shown.
     */
    private var fromAtoZ = true
    private var byBook = false
    /**
     * A cancelled CoroutineScope cannot launch again, which is why startTTS builds a fresh one
     * before launching.
     */
    private var scope =  CoroutineScope(Dispatchers.Main + Job())
    /**
     * The activity is passed twice: as the first argument and as the callback whose onCompletion
     * it implements.
     */
    private val googleCloudT2s = GoogleCloudT2S(this, this)
    /**
     * Remembered so that stopTTS and onCompletion can clear the selected state of the speaker icon
     * that started playback.
     */
    private var currentSpeakerView : View? = null

    /**
     * Clears the icon, and stopTTS clears it again, stops playback and cancels the scope.
     */
    override fun onCompletion() {
        currentSpeakerView?.isSelected = false
        stopTTS()
    }

    /**
     * If stopTTS cancels the scope before the block runs, ensureActive throws and startSpeech is
     * never reached.
     */
    override fun startTTS(text: String, view: View?) {
        currentSpeakerView = view
        scope =  CoroutineScope(Dispatchers.Main + Job())
        scope.launch {
            withContext(Dispatchers.Main) {
                ensureActive()
                startSpeech(text)
            }
        }
    }

     /**
      * Waits 100 ms, then starts speech with a fixed voice name, the language code and a 0.95f
      * value. An empty string stops any playback instead of starting it.
      */
     suspend fun startSpeech(extractedText : String){
        delay(100)
        try {
            if(extractedText.isNotEmpty()) {
                googleCloudT2s.startGoogleT2S(
                    extractedText,
                    "en-US-Wavenet-F",
                    "en-US",
                    0.95f
                )
            }else {
                googleCloudT2s.stopGoogleT2S()
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    override fun stopTTS() {
        currentSpeakerView?.isSelected = false
        googleCloudT2s.stopGoogleT2S()
        scope.cancel()
    }


    /**
     * viewModel is lateinit, so this must have run before onCreate's later calls, removeWord or
     * getVocabWords touch it.
     */
    override fun initViewModel(): BaseViewModel {
        viewModel = ViewModelProvider(this).get(VocabularyViewModel::class.java)
        return viewModel
    }

    /**
     * The word is read and sent for removal before adapter.removeItem, because after removal the
     * position no longer maps to that word.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder?, direction: Int, position: Int) {
        if (viewHolder is VocabWordViewHolder) {
            val pos = viewHolder.adapterPosition
            removeWord(adapter.getItemWord(pos))
            adapter.removeItem(pos)
        }
    }

    /**
     * Sends the word and the reader's chid as an Int. The !! throws a NullPointerException if
     * reader or its chid is null.
     */
    private fun removeWord(itemWord: String) {
        val map = HashMap<String, Any>(0)
        map["word"] = itemWord
        map["chid"] = reader?.chid!!.toInt()
        viewModel.removeWordFromVocab(map)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vocabulary)
        setViewModel()
        findViewById<CustomTopBar>(R.id.top_bar_vocab).setTransparentBackground()
        findViewById<CustomTopBar>(R.id.top_bar_vocab).setTitle("Vocabulary")
        findViewById<CustomTopBar>(R.id.top_bar_vocab).findViewById<ImageView>(R.id.back_button).setOnClickListener { finish() }
        // The adapter receives the book_title view, which the sort listeners later hide or reveal
        // through the adapter.
        adapter = VocabularyAdapter(this, findViewById(R.id.book_title),this)
        val mLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.words_list).layoutManager = mLayoutManager
        findViewById<RecyclerView>(R.id.words_list).itemAnimator = DefaultItemAnimator()
        findViewById<RecyclerView>(R.id.words_list).adapter = adapter
        // Built with 0, ItemTouchHelper.LEFT and this activity as the listener, whose onSwiped
        // deletes the word.
        val itemTouchHelperCallback: ItemTouchHelper.SimpleCallback = RecyclerItemTouchHelper(
            0,
            ItemTouchHelper.LEFT, this
        )
        ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(findViewById(R.id.words_list))
        setBouncyEffect()
        findViewById<TextView>(R.id.book_title).setOnClickListener { adapter.showBooksList() }
        // If the extra is missing, reader stays null, tracking sends an empty name, and
        // getVocabWords returns without loading anything.
        if (intent.getSerializableExtra("reader") != null) reader = intent.getSerializableExtra("reader") as Reader?
        TrackingHelper.trackEvent("reader_vocab_view", reader?.fullName ?: "")
        // Defaults to 0, which means all books. A non-zero id hides the sort-by-books button and
        // loads only that book's words.
        bookId = getIntent().getLongExtra("book_id", 0).toLong()
        findViewById<ReadingBackgroundView>(R.id.vocab_background_view).setChildImage(reader?.imageurlv2, reader?.fullName)
        setUIData(savedInstanceState)
        getVocabWords(reader, bookId.toInt())
        // Only a VocabWordInfo state with a non-null word list replaces the adapter's words. Any
        // other state is ignored.
        viewModel.vocabWords.observe(this) { state ->
            if (state is VocabWordInfo) {
                if (state.data?.words != null) {
                    adapter.setWords(state.data?.words!!)
                    adapter.notifyDataSetChanged()
                }
            }
        }
        viewModel.globalVocabWords.observe(this) { state ->
            if (state is VocabularyResponse) {
                // Both lists must be present. If either is null, neither the words nor the book
                // list are updated.
                if (state.data?.globalVocabWords != null && state.data?.bookVocabWords != null) {
                    adapter.setWords(state.data!!.globalVocabWords)
                    adapter.notifyDataSetChanged()
                    createBooksList(state.data!!.bookVocabWords)
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        adapter.stopTTS()
    }

    /**
     * On a fresh start, A–Z is marked selected and bold. On a restore this step is skipped. Both
     * fonts are loaded once and captured by all three listeners.
     */
    private fun setUIData(savedInstanceState: Bundle?) {
        if (bookId != 0.toLong()) findViewById<ClickAnimatedButton>(R.id.sort_by_books).setVisibility(
            View.GONE
        )
        val nunito_bold = ResourcesCompat.getFont(this, R.font.nunito_bold)
        val nunito_light = ResourcesCompat.getFont(this, R.font.nunito_light)
        if (savedInstanceState == null) {
            findViewById<ClickAnimatedButton>(R.id.sort_ascending).setSelected(
                true
            )
            findViewById<ClickAnimatedButton>(R.id.sort_ascending).setTypeface(nunito_bold)
        }
        // Example: coming from Z–A (fromAtoZ false, byBook false), a tap passes the guard, calls
        // revertList(true) and makes A–Z the only bold, selected button.
        findViewById<ClickAnimatedButton>(R.id.sort_ascending).setOnClickListener(View.OnClickListener {
            if (fromAtoZ && !byBook) {
                return@OnClickListener
            }
            adapter.hideBookTitle()
            adapter.revertList(true)
            fromAtoZ = true
            byBook = false
            findViewById<ClickAnimatedButton>(R.id.sort_ascending).setSelected(true)
            findViewById<ClickAnimatedButton>(R.id.sort_descending).setSelected(false)
            findViewById<ClickAnimatedButton>(R.id.sort_by_books).setSelected(false)
            findViewById<ClickAnimatedButton>(R.id.sort_by_books).setTypeface(nunito_light)
            findViewById<ClickAnimatedButton>(R.id.sort_ascending).setTypeface(nunito_bold)
            findViewById<ClickAnimatedButton>(R.id.sort_descending).setTypeface(nunito_light)
        })
        // Mirrors the A–Z listener. It does nothing only when Z–A is already active and the
        // by-book mode is off.
        findViewById<ClickAnimatedButton>(R.id.sort_descending).setOnClickListener(View.OnClickListener {
            if (!fromAtoZ && !byBook) {
                return@OnClickListener
            }
            adapter.hideBookTitle()
            adapter.revertList(false)
            fromAtoZ = false
            byBook = false
            findViewById<ClickAnimatedButton>(R.id.sort_ascending).setSelected(false)
            findViewById<ClickAnimatedButton>(R.id.sort_descending).setSelected(true)
            findViewById<ClickAnimatedButton>(R.id.sort_by_books).setSelected(false)
            findViewById<ClickAnimatedButton>(R.id.sort_by_books).setTypeface(nunito_light)
            findViewById<ClickAnimatedButton>(R.id.sort_ascending).setTypeface(nunito_light)
            findViewById<ClickAnimatedButton>(R.id.sort_descending).setTypeface(nunito_bold)
        })
        // Sets byBook but leaves fromAtoZ alone. A later tap on the previously active direction
        // then still runs, because byBook is true.
        findViewById<ClickAnimatedButton>(R.id.sort_by_books).setOnClickListener(View.OnClickListener {
            adapter.showBooksList()
            byBook = true
            findViewById<ClickAnimatedButton>(R.id.sort_ascending).setSelected(false)
            findViewById<ClickAnimatedButton>(R.id.sort_descending).setSelected(false)
            findViewById<ClickAnimatedButton>(R.id.sort_by_books).setSelected(true)
            findViewById<ClickAnimatedButton>(R.id.sort_by_books).setTypeface(nunito_bold)
            findViewById<ClickAnimatedButton>(R.id.sort_ascending).setTypeface(nunito_light)
            findViewById<ClickAnimatedButton>(R.id.sort_descending).setTypeface(nunito_light)
        })
        // The filter is reapplied on every text change.
        findViewById<AppCompatEditText>(R.id.search_edit_text).afterTextChanged { s -> adapter.filterByWord(s) }
    }

    /**
     * With bookId 0, only the chid is sent. Otherwise a map is sent: for bookId 5, {"chid": chid
     * as Int, "bid": 5}. A null reader loads nothing, so neither observer ever fires.
     */
    private fun getVocabWords(
        reader: Reader?,
        bookId: Int = 0
    ) {
        if (reader == null) return
        if (bookId == 0) {
            viewModel.getVocabWords(reader.chid!!)
        } else {
            val map = HashMap<String, Any>(0)
            map["chid"] = reader.chid!!.toInt()
            map["bid"] = bookId
            viewModel.getVocabWords(map)
        }
    }

    /**
     * Passes every book word to the adapter, then keeps one VocabWordModel per distinct booktitle;
     * the first word seen with a title creates the entry. Because the entries sit in a HashMap,
     * the book list order does not follow the input order.
     */
    private fun createBooksList(wordsList: ArrayList<VocabWordModel>) {
        val books: MutableMap<String, VocabWordModel> = HashMap<String, VocabWordModel>(0)
        adapter.setBooksWords(wordsList)
        for (word in wordsList) {
            if (books[word.booktitle] == null) books[word.booktitle] = VocabWordModel(
                word.booktitle,
                0,
                0,
                "",
                "",
                0,
                word.booktitle,
                "",
                "",
                "",
                "",
                "",
                false,
                true
            )
        }
        adapter.setBooksList(ArrayList(books.values))
    }

    private fun setBouncyEffect() {
        // Переопределение фабрики эффектов края.
        // Это позволит зафиксировать попытки прокрутки за пределы границ RecyclerView.
        findViewById<RecyclerView>(R.id.words_list).edgeEffectFactory = object : RecyclerView.EdgeEffectFactory() {
            override fun createEdgeEffect(
                recyclerView: RecyclerView,
                direction: Int
            ): EdgeEffect {
                return object : EdgeEffect(recyclerView.context) {
                    override fun onPull(deltaDistance: Float) {
                        super.onPull(deltaDistance)
                        handlePull(deltaDistance)
                    }

                    override fun onPull(deltaDistance: Float, displacement: Float) {
                        super.onPull(deltaDistance, displacement)
                        handlePull(deltaDistance)
                    }

                    private fun handlePull(deltaDistance: Float) {
                        // The sign flips at the bottom edge so rows lean and shift the opposite
                        // way. With deltaDistance 0.1 and width 1000 at the top, rotation changes
                        // by 0.1 × -10 = -1 and translationY by 1000 × 0.1 × 0.2 = 20. At the
                        // bottom the changes are +1 and -20.
                        val sign =
                            if (direction == DIRECTION_BOTTOM) -1 else 1
                        val rotationDelta = sign * deltaDistance * OVERSCROLL_ROTATION_MAGNITUDE
                        val translationYDelta = sign * recyclerView.width * deltaDistance * OVERSCROLL_TRANSLATION_MAGNITUDE
                        recyclerView.forEachVisibleHolder { holder: VocabWordViewHolder ->
                            holder.rotation.cancel()
                            holder.translationY.cancel()
                            holder.itemView.rotation += rotationDelta
                            holder.itemView.translationY += translationYDelta
                        }
                    }

                    /**
                     * Starting both animations when the finger lifts lets the rows settle back
                     * from the offsets added during the pull.
                     */
                    override fun onRelease() {
                        super.onRelease()
                        recyclerView.forEachVisibleHolder { holder: VocabWordViewHolder ->
                            holder.rotation.start()
                            holder.translationY.start()
                        }
                    }

                    /**
                     * A fling hitting the edge gives each row a start velocity. Velocity 2000 at
                     * the top gives 2000 × 0.5 = 1000. At the bottom it gives -1000.
                     */
                    override fun onAbsorb(velocity: Int) {
                        super.onAbsorb(velocity)

                        val sign =
                            if (direction == DIRECTION_BOTTOM) -1 else 1
                        val translationVelocity = sign * velocity * FLING_TRANSLATION_MAGNITUDE
                        recyclerView.forEachVisibleHolder { holder: VocabWordViewHolder ->
                            holder.translationY.setStartVelocity(translationVelocity).start()
                        }
                    }
                }
            }
        }

        // Установка прослушивателя прокрутки, который вычисляет скорость прокрутки и использует ее
        // для запуска пружинной анимации поворота.
        findViewById<RecyclerView>(R.id.words_list).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // For each visible row, the start velocity is the holder's currentVelocity minus dx ×
            // 0.25. With dx 8, that is currentVelocity minus 2.
            override fun onScrolled(
                recyclerView: RecyclerView,
                dx: Int,
                dy: Int
            ) {
                recyclerView.forEachVisibleHolder { holder: VocabWordViewHolder ->
                    val velocityDelta = dx * SCROLL_ROTATION_MAGNITUDE
                    holder.rotation.setStartVelocity(holder.currentVelocity - velocityDelta)
                        .start()
                }
            }
        })
    }

    /**
     * Walks only the currently attached child views. Because T is reified, the cast is checked, so
     * each child's holder must be a T or a ClassCastException is thrown.
     */
    inline fun <reified T : RecyclerView.ViewHolder?> RecyclerView.forEachVisibleHolder(
        action: (T) -> Unit
    ) {
        for (i in 0 until childCount) {
            action(getChildViewHolder(getChildAt(i)) as T)
        }
    }

    /**
     * Scale factors for the pull, scroll and fling effects in setBouncyEffect. The rotation factor
     * is negative, so at the top edge a pull rotates rows by a negative amount.
     */
    companion object {
        private const val OVERSCROLL_ROTATION_MAGNITUDE: Int = -10
        private const val SCROLL_ROTATION_MAGNITUDE: Float = 0.25f
        private const val FLING_TRANSLATION_MAGNITUDE: Float = 0.5f
        private const val OVERSCROLL_TRANSLATION_MAGNITUDE: Float = 0.2f
    }
} // public class VocabularyActivity
