/*
 * Backs a RecyclerView that shows either a vocabulary word list or a list of books, by changing
 * which backing list wordsList points to. setWords, setBooksList and setBooksWords load data, and
 * showBooksList, revertList, filterByWord and book clicks switch the shown list and redraw it. A
 * tap on a row title goes through handleClick, which either opens a book's words or toggles a
 * word's expanded definition. Starting and stopping text-to-speech is handed to the
 * VocabAdapterListener.
 */
package com.garreno.readability.vocabulary

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import androidx.recyclerview.widget.RecyclerView
import com.garreno.readability.R
import com.garreno.readability.ui.customviews.ClickAnimatedButton

class VocabularyAdapter(private val context: Context, private val bookTitleView: TextView, private var vocabListener: VocabAdapterListener) :
    RecyclerView.Adapter<VocabularyAdapter.VocabWordViewHolder>() {

    /**
     * The list currently shown, which binding, clicks, getItemWord and removeItem all index into.
     * After setWords it is the same instance as fullList, so reverse and removeAt also change
     * fullList.
     */
    private var wordsList = ArrayList<VocabWordModel>(0)
    private var booksList = ArrayList<VocabWordModel>(0)
    private var wordsForBooks = ArrayList<VocabWordModel>(0)
    private var fullList = ArrayList<VocabWordModel>(0)
    /**
     * True while the book list is shown; it decides whether a title click opens a book or toggles
     * a word.
     */
    private var isBookMode = false
    /**
     * Position of the last toggled word, or -1 before any toggle; it is used to collapse that row
     * when another row is opened.
     */
    private var lastPositionClick = -1
    private var ascending = true

    fun setWords(list: ArrayList<VocabWordModel>) {
        isBookMode = false
        // Sorts into a new list, ignoring case, so the caller's list keeps its order; for example,
        // Zebra, apple becomes apple, Zebra.
        fullList = ArrayList(list.sortedBy { it.word.lowercase() })
        wordsList = fullList
        notifyDataSetChanged()
    }

    fun setBooksList(list: ArrayList<VocabWordModel>) {
        booksList = list
    }

    fun setBooksWords(booksWords: ArrayList<VocabWordModel>) {
        wordsForBooks = booksWords
    }

    fun showBooksList() {
        bookTitleView.visibility = View.GONE
        isBookMode = true
        wordsList = booksList
        notifyDataSetChanged()
    }

    /**
     * Reverses only when the requested direction differs from the stored one. With ascending true,
     * revertList(false) reverses once, and a second revertList(false) leaves the order as it is.
     */
    fun revertList(ascending: Boolean) {
        // Leaving book mode first returns to fullList, so the words and not the books get
        // reordered.
        if (isBookMode) {
            wordsList = fullList
            isBookMode = false
        }

        if (this.ascending != ascending) wordsList.reverse()
        this.ascending = ascending
        notifyDataSetChanged()
    }

    fun filterByWord(searchedText: String) {
        // Prefix match that ignores case, run over fullList in its current order, so a reversed
        // order carries into the results; an empty search keeps every word.
        wordsList = ArrayList(fullList.filter { it.word.startsWith(searchedText, true) })
        notifyDataSetChanged()
    }

    private fun filterByBook(bookId: String) {
        // Keeps book words whose booktitle starts with the given text, ignoring case; it is called
        // only from onBookClick.
        wordsList = ArrayList(wordsForBooks.filter { it.booktitle.startsWith(bookId, true) })
        notifyDataSetChanged()
    }

    fun hideBookTitle() {
        bookTitleView.visibility = View.GONE
    }

    /*----------------------------------------------------------------------------------------------
    ---------------Adapter Methods------------
    ----------------------------------------------------------------------------------------------*/

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VocabWordViewHolder {

        return VocabWordViewHolder(
            LayoutInflater.from(context).inflate(R.layout.item_vocab_word, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return wordsList.size
    }

    override fun onBindViewHolder(holder: VocabWordViewHolder, position: Int) {
        holder.bind(wordsList[position], vocabListener)

        // The listener is set on every bind because holders are reused. It reads adapterPosition
        // at click time because the bound position may be stale after removals; NO_POSITION is
        // skipped.
        holder.itemView.findViewById<TextView>(R.id.word_title).setOnClickListener {
            val currentPosition = holder.adapterPosition
            if (currentPosition != RecyclerView.NO_POSITION) handleClick(currentPosition)
        }
    }

    class VocabWordViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var viewForeground: RelativeLayout
        lateinit var viewBackground: RelativeLayout
        /**
         * The damping ratio is below 1, so this spring slightly overshoots before settling the
         * row's vertical offset at 0.
         */
        val translationY = SpringAnimation(itemView, SpringAnimation.TRANSLATION_Y)
            .setSpring(
                SpringForce()
                    .setFinalPosition(0f)
                    .setDampingRatio(0.75f)
                    .setStiffness(200f)
            )

        /**
         * Written by the rotation spring with its velocity on every animation update.
         */
        var currentVelocity = 0f
        val rotation: SpringAnimation
        var isBookModel = false

        /**
         * Every piece of view state is set here because recycled holders would otherwise keep the
         * previous word's selection, text or button state.
         */
        fun bind(model: VocabWordModel, vocabListener: VocabAdapterListener?) {
            isBookModel = model.isBookModel
            viewBackground = itemView.findViewById(R.id.background_container)
            viewForeground = itemView.findViewById(R.id.foreground_container)
            viewForeground.isSelected = model.isSelected
            itemView.findViewById<TextView>(R.id.word_title).text = model.word
            itemView.findViewById<TextView>(R.id.word_title).isSelected = model.isSelected
            itemView.findViewById<TextView>(R.id.definition_text).isSelected = model.isSelected
            itemView.findViewById<RelativeLayout>(R.id.definitions_container).visibility =
                if (model.isSelected) View.VISIBLE else View.GONE

            itemView.findViewById<RadioButton>(R.id.context_button).visibility =
                if (model.wordref.isEmpty()) View.GONE else View.VISIBLE

            // Switching the toggle swaps the shown text between definition and reference and stops
            // any speech of the old text.
            itemView.findViewById<RadioGroup>(R.id.toggle).setOnCheckedChangeListener { _, id ->
                itemView.findViewById<TextView>(R.id.definition_text).text =
                    if (id == itemView.findViewById<RadioButton>(R.id.definition).id) {
                        model.worddef
                    } else {
                        model.wordref
                    }
                vocabListener?.stopTTS()
            }

            // Sets the text from whichever radio is checked now, because the change listener fires
            // only on later changes.
            itemView.findViewById<TextView>(R.id.definition_text).text =
                if (itemView.findViewById<RadioButton>(R.id.definition).isChecked) {
                    model.worddef
                } else {
                    model.wordref
                }


            itemView.findViewById<ClickAnimatedButton>(R.id.speak_definition_button)
                .setOnClickListener {
                    val btn =
                        itemView.findViewById<ClickAnimatedButton>(R.id.speak_definition_button)
                    // Each tap flips the button. When it becomes selected, speech of the shown
                    // text starts with the button passed along; when it becomes unselected, speech
                    // stops.
                    btn.isSelected = !btn.isSelected
                    if (btn.isSelected) {
                        vocabListener?.startTTS(
                            itemView.findViewById<TextView>(
                                R.id.definition_text
                            ).text.toString(), btn
                        )
                    } else {
                        vocabListener?.stopTTS()
                    }

                }
            // Reset so that a recycled holder never shows a speaking state left over from another
            // word.
            itemView.findViewById<ClickAnimatedButton>(R.id.speak_definition_button).isSelected =
                false
            // With no reference, the definition radio is forced on. If it was off, the listener
            // set above fires and replaces the reference text with worddef.
            if (model.wordref.isEmpty()) itemView.findViewById<RadioButton>(R.id.definition).isChecked =
                true

        }

        init {

            // Critically damped (ratio 1.0) and very stiff, so the rotation returns to 0 quickly
            // without overshoot.
            rotation = SpringAnimation(itemView, SpringAnimation.ROTATION)
                .setSpring(
                    SpringForce()
                        .setFinalPosition(0f)
                        .setDampingRatio(1.0f)
                        .setStiffness(10000f)
                ).addUpdateListener { _, _, velocity ->
                    currentVelocity = velocity
                }
        }
    }

    private fun handleClick(position: Int) {
        if (isBookMode) {
            onBookClick(position)
        } else {
            onWordClick(position)
        }
    }

    private fun onBookClick(position: Int) {
        val model = wordsList[position]
        // A non-book row shown in book mode is toggled like a word.
        if (!model.isBookModel) {
            onWordClick(position)
            return
        }
        // isBookMode stays true after filtering, so clicks on non-book rows in the book's word
        // list reach onWordClick through the check above.
        filterByBook(model.bids)
        bookTitleView.visibility = View.VISIBLE
        bookTitleView.text = model.word
    }

    private fun onWordClick(position: Int) {
        // Any speech is stopped before the rows change.
        vocabListener.stopTTS()
        wordsList[position].isSelected = !wordsList[position].isSelected
        // Collapses the previously toggled row when a different row is tapped, while tapping the
        // same row again only toggles it. The size check skips this when the list has shrunk below
        // that position.
        if (position != lastPositionClick && lastPositionClick >= 0 && wordsList.size > lastPositionClick) wordsList[lastPositionClick].isSelected =
            false
        lastPositionClick = position
        notifyDataSetChanged()
    }

    interface VocabAdapterListener {
        fun startTTS(text: String, view: View?)
        fun stopTTS()
    }

    fun getItemWord(position: Int): String {
        return wordsList[position].word
    }

    fun removeItem(position: Int) {
        // Removes from the shown list only; when that list is the fullList instance, the word
        // leaves fullList too.
        wordsList.removeAt(position)
        notifyItemRemoved(position)
    }

    fun stopTTS() {
        vocabListener.stopTTS()
    }
}
