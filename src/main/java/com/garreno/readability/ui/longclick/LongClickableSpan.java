/*
 * Adds double-click and long-click callbacks to a clickable text span.
 */
package com.garreno.readability.ui.longclick;

import android.text.style.ClickableSpan;

public abstract class LongClickableSpan extends ClickableSpan {
    public abstract void onDoubleClick();
    public abstract void onLongClick();
}
