/*
 * Shows up to three readers in a row of slots, with add-reader entry points, and lets the user
 * bring one reader to the front by tapping its slot. updateReaders fills and shows the slots for
 * the current list. onClick turns a tap into a selection, and updateReaderSelectionUI animates the
 * chosen slot into the place of the one in front and reports the choice. selectedChild (the slot
 * just chosen, 1 to 3, or 0 for none) and oldSelectedChild (the slot in front) are shared by these
 * methods, and the swap needs oldSelectedChild to still hold the previous slot when the animation
 * starts. Every outward action is a safe call on TopReadersListener, so events that come before
 * setListener are dropped.
 */
package com.garreno.readability.ui.customviews

import android.animation.Animator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.garreno.readability.R
import com.garreno.readability.core.data.models.datamodels.Reader
import com.garreno.readability.core.utils.PicassoUtil
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.ui.utils.ViewUtils
import com.mikhaellopez.circularimageview.CircularImageView

class TopReadersContainer(context: Context, attributeSet: AttributeSet) : LinearLayout(context, attributeSet),
    View.OnClickListener {

    private var listener: TopReadersListener? = null

    /**
     * Stays null until the first non-empty updateReaders. An empty list is never stored, so after
     * a list becomes empty this still holds the previous array.
     */
    private var readers: Array<Reader>? = null
    /**
     * Set by onClick from the tapped slot and reset to 0 when the list shrinks. It is passed to
     * TopReadersListener.updateUIData.
     */
    var selectedChild = 0
        private set
    /**
     * Read once at construction, so a later change to the preference does not reach an existing
     * container.
     */
    private var isSchoolLogin: Boolean = PrefsConfig.getBoolean("isSchoolLogin")
    /**
     * Chooses which extras a slot shows: the badge, divider and stars when false, the edit button
     * when true. It is also passed to the image loader.
     */
    private var isWhite: Boolean = false

    private val readerLayout1: ViewGroup
    private val readerLayout2: ViewGroup
    private val readerLayout3: ViewGroup

    /**
     * The slot currently in front, starting at 2 (the middle slot). updateReaderSelectionUI swaps
     * the newly chosen slot with this one.
     */
    private var oldSelectedChild = 2

    private var addReaderCenter: ViewGroup
    /**
     * Nullable only so that school logins can drop it in init. After that, updateReaders passes
     * null in its place to ViewUtils.
     */
    private var addReaderSide: ViewGroup?

    init {
        // Inflates the layout into this container and makes the container the click handler for
        // every slot, badge, edit button and add-reader view. onClick then sorts the taps by view
        // id.
        View.inflate(context, R.layout.top_readers_container, this)
        readerLayout1 = findViewById(R.id.layout_reader_1)
        readerLayout2 = findViewById(R.id.layout_reader_2)
        readerLayout3 = findViewById(R.id.layout_reader_3)

        addReaderCenter = findViewById(R.id.add_reader_center)
        addReaderSide = findViewById(R.id.add_reader_side)

        readerLayout1.setOnClickListener(this)
        readerLayout2.setOnClickListener(this)
        readerLayout3.setOnClickListener(this)

        findViewById<ImageView>(R.id.child1_badge).setOnClickListener(this)
        findViewById<ImageView>(R.id.child2_badge).setOnClickListener(this)
        findViewById<ImageView>(R.id.child3_badge).setOnClickListener(this)

        findViewById<ImageButton>(R.id.edit_child1).setOnClickListener(this)
        findViewById<ImageButton>(R.id.edit_child2).setOnClickListener(this)
        findViewById<ImageButton>(R.id.edit_child3).setOnClickListener(this)

        addReaderCenter.setOnClickListener(this)
        addReaderSide!!.setOnClickListener(this)

        findViewById<ImageButton>(R.id.btn_add_reader_side).setOnClickListener(this)
        findViewById<ImageButton>(R.id.btn_add_reader_center).setOnClickListener(this)

        // Both add-reader views start INVISIBLE until updateReaders chooses which one, if any, to
        // show.
        addReaderSide!!.visibility = View.INVISIBLE
        addReaderCenter.visibility = View.INVISIBLE

        // For school logins the side add-reader view loses its click listener and its field is
        // cleared. The btn_add_reader_side listener set above is left in place.
        if (isSchoolLogin) {
            addReaderSide!!.setOnClickListener(null)
            addReaderSide = null
        }
    }

    /**
     * Animates the alpha of the container view to the given value.
     */
    fun updateContainerAlpha(updatedAlpha: Float) {
        findViewById<LinearLayout>(R.id.container).animate().alpha(updatedAlpha)
    }

    fun setListener(listener: TopReadersListener) {
        this.listener = listener
    }

    /**
     * Shows the slots that match the list size and fills the first three readers. It also resets
     * the selection when the list gets shorter. Example: the first call with two readers has
     * isFirstTime true, oldSize 0 and size 2. It shows slots 1 and 2 plus the side add view, draws
     * reader 0 in slot 1 and reader 1 in slot 2, then calls updateUIData(0).
     */
    fun updateReaders(updatedReadersList: Array<Reader>, isWhite: Boolean = false) {
        this.isWhite = isWhite
        val isFirstTime = readers == null
        val oldSize = readers?.size ?: 0
        val size = updatedReadersList.size

        // An empty list returns before readers is assigned. The stored list, the selection and the
        // listener are all left untouched.
        if (updatedReadersList.isEmpty()) {
            ViewUtils.setViewsVisibility(View.VISIBLE, addReaderCenter)
            ViewUtils.setViewsVisibility(View.GONE, addReaderSide, readerLayout1, readerLayout2, readerLayout3)
            return
        }

        readers = updatedReadersList
        // A shorter list may no longer have the chosen slot, so the selection goes back to 0 and
        // the front slot back to the middle.
        if (size < oldSize) {
            selectedChild = 0
            oldSelectedChild = 2
        }

        // Only slot 2's extras are made visible here. The other slots' extras are shown only by
        // the selection animation.
        if (!isWhite) {
            findViewById<ImageView>(R.id.child2_badge).visibility = View.VISIBLE
            findViewById<View>(R.id.divider_reader_2).visibility = View.VISIBLE
            findViewById<TextView>(R.id.reader_2_stars).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.star_icon_2).visibility = View.VISIBLE
        } else {
            findViewById<ImageButton>(R.id.edit_child2).visibility = View.VISIBLE
        }

        // Everything is hidden first, and the size cases below show only what they need. With more
        // than three readers no case shows anything, so all slots stay GONE.
        ViewUtils.setViewsVisibility(View.GONE, addReaderCenter, addReaderSide, readerLayout1, readerLayout2, readerLayout3)

        when (size) {
            0 -> {
                ViewUtils.setViewsVisibility(View.VISIBLE, addReaderCenter)
                ViewUtils.setViewsVisibility(View.GONE, addReaderSide, readerLayout1, readerLayout2, readerLayout3)
            }
            1 -> {
                // INVISIBLE rather than GONE keeps slot 1's space in the row, so a single reader
                // stays in the middle slot.
                readerLayout1.visibility = View.INVISIBLE
                ViewUtils.setViewsVisibility(View.VISIBLE, readerLayout2, addReaderSide)
                ViewUtils.setViewsVisibility(View.GONE, readerLayout3, addReaderCenter)
            }
            2 -> {
                ViewUtils.setViewsVisibility(View.VISIBLE, readerLayout1, readerLayout2, addReaderSide)
                ViewUtils.setViewsVisibility(View.GONE, readerLayout3, addReaderCenter)
            }
            3 -> {
                ViewUtils.setViewsVisibility(View.VISIBLE, readerLayout1, readerLayout2, readerLayout3)
                ViewUtils.setViewsVisibility(View.GONE, addReaderSide, addReaderCenter)
            }
            else -> {
            }
        }

        // Only indices 0 to 2 are drawn. Any further readers are ignored.
        readers?.forEachIndexed { index, reader ->
            when (index) {
                0 -> updateChildTopData(reader, 0, size)
                1 -> updateChildTopData(reader, 1, size)
                2 -> updateChildTopData(reader, 2, size)
            }
        }

        // The listener hears the selection from here on the first non-empty update and whenever
        // the list shrinks. Otherwise, updateReaderSelectionUI reports every change.
        if (isFirstTime || size < oldSize) {
            listener?.updateUIData(selectedChild)
        }
    }

    /**
     * Animates the newly chosen slot to full size, full opacity and the front position. The other
     * two slots shrink and fade, then the choice is reported to the listener. It reads
     * oldSelectedChild to find the slot to trade places with, so onClick updates that field only
     * after this call.
     */
    private fun updateReaderSelectionUI() {
        val imageReader1 = readerLayout1.findViewById<CircularImageView>(R.id.image_reader_1)
        val imageReader2 = readerLayout2.findViewById<CircularImageView>(R.id.image_reader_2)
        val imageReader3 = readerLayout3.findViewById<CircularImageView>(R.id.image_reader_3)

        val reader1Name = readerLayout1.findViewById<TextView>(R.id.text_reader_1)
        val reader2Name = readerLayout2.findViewById<TextView>(R.id.text_reader_2)
        val reader3Name = readerLayout3.findViewById<TextView>(R.id.text_reader_3)

        val reader1Level = readerLayout1.findViewById<TextView>(R.id.reader1_level)
        val reader2Level = readerLayout2.findViewById<TextView>(R.id.reader2_level)
        val reader3Level = readerLayout3.findViewById<TextView>(R.id.reader3_level)

        val reader1ChildBorder = readerLayout1.findViewById<CircleProgressBar>(R.id.child1_border)
        val reader2ChildBorder = readerLayout2.findViewById<CircleProgressBar>(R.id.child2_border)
        val reader3ChildBorder = readerLayout3.findViewById<CircleProgressBar>(R.id.child3_border)

        val reader1ChildProgress = readerLayout1.findViewById<CircleProgressBar>(R.id.child1_progress)
        val reader2ChildProgress = readerLayout2.findViewById<CircleProgressBar>(R.id.child2_progress)
        val reader3ChildProgress = readerLayout3.findViewById<CircleProgressBar>(R.id.child3_progress)

        val reader1IconView = readerLayout1.findViewById<ImageView>(R.id.child1_badge)
        val reader2IconView = readerLayout2.findViewById<ImageView>(R.id.child2_badge)
        val reader3IconView = readerLayout3.findViewById<ImageView>(R.id.child3_badge)

        val reader1Edit = readerLayout1.findViewById<ImageView>(R.id.edit_child1)
        val reader2Edit = readerLayout2.findViewById<ImageView>(R.id.edit_child2)
        val reader3Edit = readerLayout3.findViewById<ImageView>(R.id.edit_child3)

        val dividerReader1 = readerLayout1.findViewById<View>(R.id.divider_reader_1)
        val dividerReader2 = readerLayout2.findViewById<View>(R.id.divider_reader_2)
        val dividerReader3 = readerLayout3.findViewById<View>(R.id.divider_reader_3)

        val reader1Stars = readerLayout1.findViewById<TextView>(R.id.reader_1_stars)
        val reader2Stars = readerLayout2.findViewById<TextView>(R.id.reader_2_stars)
        val reader3Stars = readerLayout3.findViewById<TextView>(R.id.reader_3_stars)

        val star_icon_1 = readerLayout1.findViewById<ImageView>(R.id.star_icon_1)
        val star_icon_2 = readerLayout2.findViewById<ImageView>(R.id.star_icon_2)
        val star_icon_3 = readerLayout3.findViewById<ImageView>(R.id.star_icon_3)

        // The animator of the chosen slot. Its end restores slot clicks.
        var lastMovingItem: ViewPropertyAnimator? = null

        // Slot taps are disabled while the slots move. A new swap therefore cannot read an x
        // position that is still changing.
        readerLayout1.setOnClickListener(null)
        readerLayout2.setOnClickListener(null)
        readerLayout3.setOnClickListener(null)

        // In each branch the chosen slot's views go to alpha 1 and scale 1, while the other two go
        // to the off values (0.5 for images, 0 for text and rings, 0.7 for scale).
        if (selectedChild == 1) {
            lastMovingItem = readerLayout1.animate()
            animateReaderViewAlpha(imageReader1, imageReader2, imageReader3, 0.5f)
            animateReaderViewScale(reader1Name, reader2Name, reader3Name)
            animateReaderViewAlpha(reader1Name, reader2Name, reader3Name, 0f)
            animateReaderViewAlpha(reader1Level, reader2Level, reader3Level, 0f)
            animateReaderViewAlpha(reader1ChildBorder, reader2ChildBorder, reader3ChildBorder, 0f)
            animateReaderViewAlpha(reader1ChildProgress, reader2ChildProgress, reader3ChildProgress, 0f)

            if (!isWhite) {
                animateBadgeVisibility(reader1IconView, reader2IconView, reader3IconView, 0f)
                animateBadgeVisibility(dividerReader1, dividerReader2, dividerReader3, 0f)
                animateBadgeVisibility(reader1Stars, reader2Stars, reader3Stars, 0f)
                animateBadgeVisibility(star_icon_1, star_icon_2, star_icon_3, 0f)
            } else {
                animateBadgeVisibility(reader1Edit, reader2Edit, reader3Edit, 0f)
            }

            animateReaderViewScale(readerLayout1, readerLayout2, readerLayout3)

            // Swap example: slot 2 is in front and slot 1 is tapped. Slot 2 animates to slot 1's x
            // and slot 1 animates to slot 2's old x, so the two slots trade places. The slot not
            // involved keeps its position.
            val child1X = readerLayout1.x
            var child2X = 0f
            if (oldSelectedChild == 2) {
                child2X = readerLayout2.x
                readerLayout2.animate().x(child1X)
            } else {
                child2X = readerLayout3.x
                readerLayout3.animate().x(child1X)
            }
            readerLayout1.animate().x(child2X)
        } else if (selectedChild == 2) {
            lastMovingItem = readerLayout2.animate()
            animateReaderViewAlpha(imageReader2, imageReader1, imageReader3, 0.5f)
            animateReaderViewScale(reader2Name, reader1Name, reader3Name)
            animateReaderViewAlpha(reader2Name, reader1Name, reader3Name, 0f)
            animateReaderViewAlpha(reader2Level, reader1Level, reader3Level, 0f)
            animateReaderViewAlpha(reader2ChildBorder, reader1ChildBorder, reader3ChildBorder, 0f)
            animateReaderViewAlpha(reader2ChildProgress, reader1ChildProgress, reader3ChildProgress, 0f)

            if (!isWhite) {
                animateBadgeVisibility(reader2IconView, reader1IconView, reader3IconView, 0f)
                animateBadgeVisibility(dividerReader2, dividerReader1, dividerReader3, 0f)
                animateBadgeVisibility(reader2Stars, reader1Stars, reader3Stars, 0f)
                animateBadgeVisibility(star_icon_2, star_icon_1, star_icon_3, 0f)
            } else {
                animateBadgeVisibility(reader2Edit, reader1Edit, reader3Edit, 0f)
            }

            animateReaderViewScale(readerLayout2, readerLayout1, readerLayout3)

            val child2X = readerLayout2.x
            var child3X = 0f
            if (oldSelectedChild == 1) {
                child3X = readerLayout1.x
                readerLayout1.animate().x(child2X)
            } else {
                child3X = readerLayout3.x
                readerLayout3.animate().x(child2X)
            }
            readerLayout2.animate().x(child3X)
        } else if (selectedChild == 3) {
            lastMovingItem = readerLayout3.animate()
            animateReaderViewAlpha(imageReader3, imageReader2, imageReader1, 0.5f)
            animateReaderViewScale(reader3Name, reader2Name, reader1Name)
            animateReaderViewAlpha(reader3Name, reader2Name, reader1Name, 0f)
            animateReaderViewAlpha(reader3Level, reader2Level, reader1Level, 0f)
            animateReaderViewAlpha(reader3ChildBorder, reader2ChildBorder, reader1ChildBorder, 0f)
            animateReaderViewAlpha(reader3ChildProgress, reader2ChildProgress, reader1ChildProgress, 0f)

            if (!isWhite) {
                animateBadgeVisibility(reader3IconView, reader1IconView, reader2IconView, 0f)
                animateBadgeVisibility(dividerReader3, dividerReader1, dividerReader2, 0f)
                animateBadgeVisibility(reader3Stars, reader1Stars, reader2Stars, 0f)
                animateBadgeVisibility(star_icon_3, star_icon_1, star_icon_2, 0f)
            } else {
                animateBadgeVisibility(reader3Edit, reader1Edit, reader2Edit, 0f)
            }

            animateReaderViewScale(readerLayout3, readerLayout2, readerLayout1)

            val child3X = readerLayout3.x
            var child1X = 0f
            if (oldSelectedChild == 1) {
                child1X = readerLayout1.x
                readerLayout1.animate().x(child3X)
            } else {
                child1X = readerLayout2.x
                readerLayout2.animate().x(child3X)
            }
            readerLayout3.animate().x(child1X)
        }

        // The listener is set on the chosen slot's animator, which covers its scale and x
        // animations. Only when those end do the three slots accept taps again.
        lastMovingItem?.setListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                readerLayout1.setOnClickListener(this@TopReadersContainer)
                readerLayout2.setOnClickListener(this@TopReadersContainer)
                readerLayout3.setOnClickListener(this@TopReadersContainer)
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })
        // The listener is told about the choice immediately, without waiting for the animation.
        listener?.updateUIData(selectedChild)
    }

    /**
     * Fades the chosen view to full opacity with an accelerate-decelerate curve and both other
     * views to offAlpha with a decelerate curve.
     */
    private fun animateReaderViewAlpha(selectedView: View, offView1: View, offView2: View, offAlpha: Float) {
        selectedView.animate().alpha(1f).setInterpolator(AccelerateDecelerateInterpolator())
        offView1.animate().alpha(offAlpha).setInterpolator(DecelerateInterpolator())
        offView2.animate().alpha(offAlpha).setInterpolator(DecelerateInterpolator())
    }

    /**
     * Unlike animateReaderViewAlpha, this also toggles visibility. The chosen view is made VISIBLE
     * when its fade-in starts, and the others become GONE when their fade-out ends. Each call
     * replaces the listener on all three views, so a view that was off and is now chosen loses its
     * GONE-on-end listener.
     */
    private fun animateBadgeVisibility(selectedView: View, offView1: View, offView2: View, offAlpha: Float) {
        selectedView.animate().alpha(1f).setListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
                selectedView.setVisibility(View.VISIBLE)
            }
        }).setInterpolator(AccelerateDecelerateInterpolator())
        offView1.animate().alpha(offAlpha).setListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                offView1.setVisibility(View.GONE)
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        }).setInterpolator(DecelerateInterpolator())
        // Setting the listener before the alpha makes no difference here. A ViewPropertyAnimator
        // starts on the next frame, after the whole chain is configured.
        offView2.animate().setListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                offView2.setVisibility(View.GONE)
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        }).alpha(offAlpha).setInterpolator(DecelerateInterpolator())
    }

    /**
     * Both animate() calls on a view return the same animator, so scaleX and scaleY run together.
     * The chosen view returns to 1 and the others shrink to 0.7.
     */
    private fun animateReaderViewScale(selectedView: View, offView1: View, offView2: View) {
        selectedView.animate().scaleX(1f).setInterpolator(DecelerateInterpolator())
        selectedView.animate().scaleY(1f).setInterpolator(DecelerateInterpolator())
        offView1.animate().scaleX(0.7f).setInterpolator(DecelerateInterpolator())
        offView1.animate().scaleY(0.7f).setInterpolator(DecelerateInterpolator())
        offView2.animate().scaleX(0.7f).setInterpolator(DecelerateInterpolator())
        offView2.animate().scaleY(0.7f).setInterpolator(DecelerateInterpolator())
    }

    /**
     * Finds the slot for a list position and fills in its name, image, level, progress ring and
     * star count. The ids default to slot 2, so position 1 always lands there. Position 0 goes to
     * slot 2 when it is the only reader and to slot 1 otherwise. Position 2 goes to slot 3.
     */
    private fun updateChildTopData(reader: Reader?, position: Int, ourReaderSize: Int) {
        var childContainer = readerLayout2
        var starReaderId = R.id.reader_2_stars
        var progressId = R.id.child2_progress
        var nameViewId = R.id.text_reader_2
        var levelViewId = R.id.reader2_level
        var imageViewId = R.id.image_reader_2
        when (position) {
            0 -> {
                if (ourReaderSize == 1) {
                    childContainer = readerLayout2
                } else {
                    childContainer = readerLayout1
                    starReaderId = R.id.reader_1_stars
                    progressId = R.id.child1_progress
                    nameViewId = R.id.text_reader_1
                    levelViewId = R.id.reader1_level
                    imageViewId = R.id.image_reader_1
                }
            }
            2 -> {
                childContainer = readerLayout3
                starReaderId = R.id.reader_3_stars
                progressId = R.id.child3_progress
                nameViewId = R.id.text_reader_3
                levelViewId = R.id.reader3_level
                imageViewId = R.id.image_reader_3
            }
        }
        val textView = childContainer.findViewById<TextView>(nameViewId)
        textView.text = reader?.firstname
        val imageView = childContainer.findViewById<ImageView>(imageViewId)
        // fullName falls back to a single space when the reader or its name is null before it is
        // handed to the image loader.
        val fullName = reader?.fullName ?: " "
        PicassoUtil.populateUrlImageWithGlide(reader?.imageurlv2, imageView, fullName, isWhite)

        val level: String
        // Level 51 shows as "Pre K" and 0 as "K". Any other value is shown as its number through
        // the string format.
        if (reader?.level == 51) {
            level = "Pre K"
        } else if (reader?.level == 0) {
            level = "K"
        } else {
            level = reader?.level.toString()
        }

        childContainer.findViewById<TextView>(levelViewId).text = context?.getString(R.string.reader_level_string_format, level)
        // The ring's max is the larger of mpd and mpda and its progress is mpda, so progress never
        // exceeds max. Example: mpd 60 and mpda 15 give max 60 with progress 15. mpd 20 and mpda
        // 35 give max 35 with progress 35, a full ring. reader, mpd and mpda must be non-null, or
        // the !! throws.
        val maxMDperYear = if (reader!!.mpd!! > reader.mpda!!) {
            reader.mpd!!
        } else {
            reader.mpda!!
        }

        childContainer.findViewById<CircleProgressBar>(progressId).max = maxMDperYear
        childContainer.findViewById<CircleProgressBar>(progressId).progress = reader.mpda!!

        val starTextView = childContainer.findViewById<TextView>(starReaderId)
        // Shows "0" when the star count is null.
        starTextView.text = reader?.readerStars?.toString() ?: "0"
    }

    /**
     * Badge and edit taps are handled by the first when. Slot and add-reader taps are handled by
     * the second. The two sets of ids do not overlap, so each tap triggers only one action.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.child1_badge,
            R.id.child2_badge,
            R.id.child3_badge -> {
                listener?.onBadgeClick()
            }

            R.id.edit_child1,
            R.id.edit_child2,
            R.id.edit_child3 -> {
                listener?.showEditOverlay()
            }
        }

        when (v?.id) {
            R.id.layout_reader_1,
            R.id.layout_reader_2,
            R.id.layout_reader_3 -> {
                // Slot taps are ignored until updateReaders has stored a non-empty list.
                val ourReaders = readers ?: return
                when (v?.id) {
                    R.id.layout_reader_1 -> selectedChild = 1
                    R.id.layout_reader_2 -> selectedChild = 2
                    // Slot 3 maps to 0 when it has no reader, so it cannot equal the front slot in
                    // the check below.
                    R.id.layout_reader_3 -> selectedChild = if (ourReaders.size > 2) 3 else 0
                }

                // Tapping the slot already in front opens the edit overlay instead of animating.
                if (oldSelectedChild == selectedChild) {
                    listener?.showEditOverlay()
                    return
                }

                when (v?.id) {
                    R.id.layout_reader_1 -> {
                        updateReaderSelectionUI()
                        listener?.getReaderList()
                    }
                    R.id.layout_reader_2 -> {
                        // A tap on slot 2 with only one reader, or on slot 3 with at most two
                        // readers, opens the add-reader screen. It returns before oldSelectedChild
                        // is updated, so the slot in front does not change.
                        if (ourReaders.size > 1) {
                            updateReaderSelectionUI()
                            listener?.getReaderList()
                        } else {
                            listener?.openAddReaderScreen()
                            return
                        }
                    }
                    R.id.layout_reader_3 -> {
                        if (ourReaders.size > 2) {
                            updateReaderSelectionUI()
                            listener?.getReaderList()
                        } else {
                            listener?.openAddReaderScreen()
                            return
                        }
                    }
                }

                // Updated only after updateReaderSelectionUI has used the previous value to pick
                // the swap partner.
                oldSelectedChild = selectedChild
            }

            // All four add-reader views, the containers and their inner buttons, lead to the same
            // add-reader screen.
            R.id.add_reader_center,
            R.id.add_reader_side,
            R.id.btn_add_reader_center,
            R.id.btn_add_reader_side -> {
                listener?.openAddReaderScreen()
            }
        }
    }

    /**
     * Shows the border and progress rings of all three slots. It also switches the names, the
     * add-reader text and the add buttons to novel_black colours, with a white plus icon. Nothing
     * here undoes these changes.
     */
    fun showDailyProgresses() {
        ViewUtils.setViewsVisibility(View.VISIBLE,
            findViewById<CircleProgressBar>(R.id.child1_border),
            findViewById<CircleProgressBar>(R.id.child1_progress),
            findViewById<CircleProgressBar>(R.id.child2_border),
            findViewById<CircleProgressBar>(R.id.child2_progress),
            findViewById<CircleProgressBar>(R.id.child3_border),
            findViewById<CircleProgressBar>(R.id.child3_progress)
        )

        val textView1 = readerLayout1.findViewById<TextView>(R.id.text_reader_1)
        val textView2 = readerLayout2.findViewById<TextView>(R.id.text_reader_2)
        val textView3 = readerLayout3.findViewById<TextView>(R.id.text_reader_3)
        textView1.setTextColor(ContextCompat.getColor(context, R.color.novel_black))
        textView2.setTextColor(ContextCompat.getColor(context, R.color.novel_black))
        textView3.setTextColor(ContextCompat.getColor(context, R.color.novel_black))
        findViewById<ImageButton>(R.id.btn_add_reader_center).background = ContextCompat.getDrawable(context, R.drawable.novel_black_circle_reader)
        findViewById<ImageButton>(R.id.btn_add_reader_side).background = ContextCompat.getDrawable(context, R.drawable.novel_black_circle_reader)
        findViewById<ImageButton>(R.id.btn_add_reader_center).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_plus_white))
        findViewById<ImageButton>(R.id.btn_add_reader_side).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_plus_white))
        findViewById<TextView>(R.id.add_reader_center_text).setTextColor(ContextCompat.getColor(context, R.color.novel_black))
        findViewById<TextView>(R.id.add_reader_side_text).setTextColor(ContextCompat.getColor(context, R.color.novel_black))
    }

    /**
     * Callbacks from this container. updateUIData receives selectedChild (0 to 3). Every call to
     * showEditOverlay here uses the default showCoachmark of false.
     */
    interface TopReadersListener {
        fun openAddReaderScreen()

        fun getReaderList()

        fun updateUIData(id: Int)

        fun showEditOverlay(showCoachmark: Boolean = false)
        fun onBadgeClick()
    }
}
