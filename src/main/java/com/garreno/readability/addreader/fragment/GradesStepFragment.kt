/*
 * Collects a reader's grade, reading level and reading format. The grade and level are picked from
 * two horizontal lists, and the format from three image views that act as one exclusive choice. A
 * grade tap fills in the level until the user taps the level list. Each level choice sets the
 * format until the user taps a format. The step only reacts while the activity reports position 1
 * as visible. It stores the picks as "grade", "level" and "reading_format" params, and
 * `updateView` restores them.
 */
package com.garreno.readability.addreader.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garreno.readability.R
import com.garreno.readability.addreader.AddReaderActivity
import com.garreno.readability.addreader.HorizontalAdapter
import com.garreno.readability.addreader.model.BaseItem
import com.garreno.readability.ui.dialogs.InfoTextDialog

class GradesStepFragment : BaseStepFragment(), AddReaderActivity.ItemVisibilityListener {
    /**
     * Ten grade labels. The index of a label is what `gradePosition` holds, and `setParams` reads
     * the label back by that index.
     */
    private val gradesArray = arrayListOf("Pre\nK", "K", "1", "2", "3", "4", "5", "6", "7", "8")
    /**
     * Seven level labels. The list is shorter than the grade list, so `setLevel` clamps the
     * derived index to the last level.
     */
    private val levelArray = arrayListOf("Pre\nK", "K", "1", "2", "3", "4", "5")
    private lateinit var levelAdapter: HorizontalAdapter
    private lateinit var gradeAdapter: HorizontalAdapter
    /**
     * -1 means no grade chosen yet. `setParams` returns early and `verifySelections` keeps Next
     * disabled until this and `levelPosition` are both 0 or more.
     */
    private var gradePosition = -1
    private var levelPosition = -1
    /**
     * True only while the activity reports this step at position 1. It gates `onNextClick` and the
     * early `verifySelections` calls.
     */
    private var visible = false
    /**
     * Set by the first level tap. After that, grade taps no longer overwrite the level.
     */
    private var levelClicked = false
    /**
     * Set by any format tap. After that, level changes no longer replace the chosen format.
     */
    private var modeClicked = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_grades_step, container, false)

        rootView.findViewById<TextView>(R.id.child_reading_level_text)
            .setOnClickListener { InfoTextDialog(requireContext(), getString(R.string.grade_info_text)).show() }

        rootView.findViewById<TextView>(R.id.reading_format_text).setOnClickListener {
            InfoTextDialog(requireContext(), getString(R.string.reading_format_info_text))
                .apply { setTextWithRes(R.string.reading_format_info_text) }.show()
        }

        (activity as AddReaderActivity).setListener(this)

        // Reset on every view creation, so grade taps drive the level again for the new view.
        levelClicked = false

        levelAdapter = HorizontalAdapter(requireContext(), getLevelList(),
            object : HorizontalAdapter.OnItemClick {
                override fun onItemClick(newPosition: Int) {
                    levelPosition = newPosition
                    levelClicked = true
                    verifySelections()

                    // A level picks a default format: level 0 gives story time, level 1 gives
                    // beginner, and any higher level gives advanced.
                    if (!modeClicked) handleClick(view!!, levelPosition < 1, levelPosition == 1)
                }

            }, true)

        gradeAdapter = HorizontalAdapter(requireContext(), getGradeList(),
            object : HorizontalAdapter.OnItemClick {
                override fun onItemClick(newPosition: Int) {
                    gradePosition = newPosition
                    // A grade derives the level only until the user has chosen a level directly.
                    if (!levelClicked) setLevel(gradePosition)
                    verifySelections()
                }
            }, true)

        rootView.findViewById<RecyclerView>(R.id.reader_grade_list).apply {
            adapter = gradeAdapter
            layoutManager = LinearLayoutManager(this@GradesStepFragment.context, LinearLayoutManager.HORIZONTAL, false)
        }

        rootView.findViewById<RecyclerView>(R.id.child_reading_level_list).apply {
            adapter = levelAdapter
            layoutManager = LinearLayoutManager(this@GradesStepFragment.context, LinearLayoutManager.HORIZONTAL, false)
        }

        // Beginner is the starting format, so `setParams` stores 0 if the user never taps a
        // format.
        rootView.findViewById<ImageView>(R.id.beginner_mode_checkbox).isSelected = true
        rootView.findViewById<ImageView>(R.id.advanced_mode_checkbox).setOnClickListener {
            handleClick(rootView, false, false)
            modeClicked = true
        }
        rootView.findViewById<ImageView>(R.id.beginner_mode_checkbox).setOnClickListener {
            handleClick(rootView, false, true)
            modeClicked = true
        }

        rootView.findViewById<ImageView>(R.id.story_time_checkbox).setOnClickListener {
            handleClick(rootView, true, false)
            modeClicked = true
        }

        // Enables Next right away when this step is already the visible one as the view is built.
        if (visible) verifySelections()

        return rootView
    }

    private fun setLevel(gradePosition: Int) {
        // Grades from "1" upward map one index lower, and "Pre K" and "K" keep their index. For
        // example, grade index 4 ("3") gives level 3 ("2"), and index 9 ("8") gives 8, which is
        // clamped to 6 ("5").
        levelPosition = if (gradePosition >= 2) gradePosition - 1 else gradePosition
        if (levelPosition < 0) levelPosition = 0
        if (levelPosition >= levelArray.size) levelPosition = levelArray.lastIndex
        levelAdapter.setSelection(levelPosition)

        if (!modeClicked) handleClick(requireView(), levelPosition < 1, levelPosition == 1)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (visible) verifySelections()
    }

    private fun getLevelList(): ArrayList<BaseItem> {
        return ArrayList<BaseItem>(0).apply {
            levelArray.forEach {
                add(BaseItem(false, it))
            }
        }
    }

    private fun getGradeList(): ArrayList<BaseItem> {
        return ArrayList<BaseItem>(0).apply {
            gradesArray.forEach {
                add(BaseItem(false, it))
            }
        }
    }

    /**
     * Leaves exactly one of the three format views selected: story time when `isReadToMe` is set,
     * otherwise beginner or advanced as `isBeginner` says.
     */
    private fun handleClick(
            rootView: View,
            isReadToMe: Boolean,
            isBeginner: Boolean
    ) {
        if (isReadToMe) {
            rootView.findViewById<ImageView>(R.id.story_time_checkbox).isSelected = true
            rootView.findViewById<ImageView>(R.id.advanced_mode_checkbox).isSelected = false
            rootView.findViewById<ImageView>(R.id.beginner_mode_checkbox).isSelected = false
        } else {
            rootView.findViewById<ImageView>(R.id.story_time_checkbox).isSelected = false
            rootView.findViewById<ImageView>(R.id.advanced_mode_checkbox).isSelected = !isBeginner
            rootView.findViewById<ImageView>(R.id.beginner_mode_checkbox).isSelected = isBeginner
        }
    }

    override fun onNextClick() {
        if (!visible) return
        super.onNextClick()
    }

    override fun setParams() {
        // Nothing is stored until both a grade and a level have been chosen.
        if (levelPosition < 0 || gradePosition < 0) return
        setParam("level", getLevelList()[levelPosition])
        setParam("grade", getGradeList()[gradePosition])
        // Story time is checked first and stored as 2, then beginner as 0. Anything else,
        // including a missing view, is stored as 1 (advanced).
        when {
            view?.findViewById<ImageView>(R.id.story_time_checkbox)?.isSelected == true -> setParam("reading_format", 2)
            view?.findViewById<ImageView>(R.id.beginner_mode_checkbox)?.isSelected == true -> setParam("reading_format", 0)
            else -> setParam("reading_format", 1)
        }
    }

    override fun onVisibleFragment(position: Int) {
        // Any position other than 1 marks the step hidden and skips the base handling.
        visible = position == 1
        if (!visible) return
        super.onVisibleFragment(position)
    }

    override fun updateView() {
        getParam("grade")?.let {
            // The stored item is looked up by equality in a freshly built list, and its index
            // becomes the adapter selection.
            gradeAdapter.setSelection(getGradeList().indexOf(it as BaseItem))
        }
        getParam("level")?.let {
            levelAdapter.setSelection(getLevelList().indexOf(it as BaseItem))
        }
        // With no stored format the method returns and the current checkbox state stays. The codes
        // 0, 1 and 2 map back to beginner, advanced and story time, the reverse of `setParams`.
        when (getParam("reading_format") ?: return) {
            0 -> handleClick(requireView(), false, true)
            1 -> handleClick(requireView(), false, false)
            2 -> handleClick(requireView(), true, false)
        }
    }

    override fun verifySelections() {
        // Next is enabled only when both lists have a selection.
        enableNextButton(levelPosition >= 0 && gradePosition >= 0)
    }
}
