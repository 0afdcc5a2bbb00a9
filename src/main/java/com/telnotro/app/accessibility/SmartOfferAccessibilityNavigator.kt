/*
 * Reads and drives a USSD dialog through its accessibility node tree. It collects the visible
 * texts, finds the editable answer field and the Send button, types an answer, and measures a
 * node's screen bounds. Every lookup goes through the private walk, which stops at the first visit
 * that returns true. collectAllTexts always returns false, so the whole tree is read. find returns
 * true on a match, so the search ends there.
 */
package com.telnotro.app.accessibility

import android.graphics.Rect
import android.os.Bundle
import android.view.accessibility.AccessibilityNodeInfo
import com.telnotro.app.execution.UssdPopup

/**
 * Reads and operates the carrier's USSD dialog through its accessibility node tree: the visible
 * texts, the answer field and the Send button.
 */
class SmartOfferAccessibilityNavigator {

    /**
     * Every non-blank text in the tree, depth first. Editable fields are skipped, so an answer
     * being typed never reads as carrier text.
     */
    fun collectAllTexts(root: AccessibilityNodeInfo?): List<String> {
        val out = mutableListOf<String>()
        walk(root) { node ->
            val text = node.text?.toString()
            // Only non-editable nodes with non-blank text are added. Order follows the depth-first
            // walk, so a parent's text comes before its children's.
            if (!node.isEditable && !text.isNullOrBlank()) out += text
            false
        }
        return out
    }

    /** The first editable field in the tree, or null. */
    fun findInputField(root: AccessibilityNodeInfo?): AccessibilityNodeInfo? =
        find(root) { it.isEditable || it.className?.toString() == "android.widget.EditText" }

    /** Types [value] into [node] with ACTION_SET_TEXT; true when the node accepted it. */
    fun inputText(node: AccessibilityNodeInfo, value: String): Boolean {
        val args = Bundle()
        args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, value)
        return node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)
    }

    /** The node labelled "Send" (a trailing dot is tolerated), or null. */
    fun findSendButton(root: AccessibilityNodeInfo?): AccessibilityNodeInfo? =
        find(root) { UssdPopup.isButtonLabel(it.text?.toString(), "send") }

    /** The node's bounds on screen; null for no node or empty bounds. */
    fun getNodeBounds(node: AccessibilityNodeInfo?): Rect? {
        if (node == null) return null
        val rect = Rect()
        node.getBoundsInScreen(rect)
        // Zero-width or zero-height bounds count as no bounds, so callers never tap at a point
        // that has no area.
        return if (rect.isEmpty) null else rect
    }

    /** The first node, depth first, that [match] accepts. */
    fun find(root: AccessibilityNodeInfo?, match: (AccessibilityNodeInfo) -> Boolean): AccessibilityNodeInfo? {
        var found: AccessibilityNodeInfo? = null
        // The visit lambda returns the match result itself, so walk stops at the first accepted
        // node. found keeps that node, and stays null for a null root or when nothing matches.
        walk(root) { node -> match(node).also { if (it) found = node } }
        return found
    }

    /** Visits the tree depth first until [visit] returns true; returns whether it did. */
    private fun walk(node: AccessibilityNodeInfo?, visit: (AccessibilityNodeInfo) -> Boolean): Boolean {
        if (node == null) return false
        if (visit(node)) return true
        for (i in 0 until node.childCount) {
            // A null child from getChild does no harm, because walk returns false on null and the
            // loop moves on to the next index.
            if (walk(node.getChild(i), visit)) return true
        }
        return false
    }
}
