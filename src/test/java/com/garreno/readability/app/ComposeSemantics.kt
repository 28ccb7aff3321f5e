/*
 * Finds every Compose root inside a view hierarchy and flattens its semantics tree, so tests can
 * read the shown text and fire click actions. texts walks the unmerged tree, so each Text node is
 * reported on its own. click walks the merged tree, so a button's text and its click action end up
 * on the same node.
 */
package com.garreno.readability.app

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull

/** Reads and clicks Compose content without ui-test, through the semantics tree of each ComposeView. */
object ComposeSemantics {
    /**
     * Searches depth first and stops descending at a ViewRootForTest, so each Compose root is
     * returned once and in view order.
     */
    private fun roots(v: View): List<ViewRootForTest> = when {
        v is ViewRootForTest -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }
    private fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }

    fun texts(v: View): List<String> = roots(v).flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        .flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** Clicks the clickable node whose merged text holds [text]. */
    fun click(v: View, text: String): Boolean {
        // Takes the first match in pre-order, so an outer clickable node wins over a nested one
        // with the same text.
        val n = roots(v).flatMap { walk(it.semanticsOwner.rootSemanticsNode) }.firstOrNull { node ->
            node.config.getOrNull(SemanticsActions.OnClick) != null &&
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.contains(text, ignoreCase = true) }
        } ?: return false
        // Returns the action's own Boolean result, and false when the action has no lambda.
        return n.config[SemanticsActions.OnClick].action?.invoke() ?: false
    }
}
