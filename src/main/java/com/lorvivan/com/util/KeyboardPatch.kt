/*
 * Adjusts the content's padding on each layout pass as the keyboard opens or closes.
 */
package com.lorvivan.com.util

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.WindowManager

/**
 * Keeps the focused field above the soft keyboard on a screen drawn under the status bar, where
 * adjustResize alone does nothing: the content is padded by the keyboard's height while it shows.
 */
class KeyboardPatch(activity: Activity, private val decorView: View) {
    private val contentView: View = activity.findViewById(android.R.id.content)

    init {
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        decorView.viewTreeObserver.addOnGlobalLayoutListener {
            val visible = Rect()
            decorView.getWindowVisibleDisplayFrame(visible)
            // Example: a root 2000 px high with a visible bottom of 1200 gives 800 of padding.
            // With the keyboard closed the bottom is 2000 and the padding 0.
            val keyboard = (decorView.rootView.height - visible.bottom).coerceAtLeast(0)
            // Set only on a change, because setPadding triggers another layout pass and so calls
            // this listener again.
            if (contentView.paddingBottom != keyboard) contentView.setPadding(0, 0, 0, keyboard)
        }
    }
}
