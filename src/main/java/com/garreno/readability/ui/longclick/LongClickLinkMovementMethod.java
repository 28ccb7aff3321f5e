/*
 * A TextView movement method that sends touches on a LongClickableSpan to a GestureDetector, so
 * the span can react to a single tap, a double tap or a long press. Touches anywhere else fall
 * through to LinkMovementMethod. getInstance lazily creates one shared instance. For each event,
 * onTouchEvent maps the touch point to a character offset, looks up the span there, stores it on
 * the listener and feeds the event to the detector.
 */
package com.garreno.readability.ui.longclick;

import android.os.Handler;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

public class LongClickLinkMovementMethod extends LinkMovementMethod {
    private static final int LONG_CLICK_TIME = 1500;

    /**
     * The instance is shared by every TextView that uses it, which is why the detector is rebuilt
     * when the touched widget changes.
     */
    private static LongClickLinkMovementMethod sInstance;
    private boolean mIsLongPressed = false;
    private GestureDetector gestureDetector;
    private MyGestureDetector gestureListener;
    private Handler mLongClickHandler = new Handler();

    public static MovementMethod getInstance() {
        if (sInstance == null) {
            sInstance = new LongClickLinkMovementMethod();
            sInstance.mLongClickHandler = new Handler();
        }
        return sInstance;
    }

    @Override
    public boolean onTouchEvent(final TextView widget, Spannable buffer, MotionEvent event) {
        // The detector and listener are rebuilt whenever a different TextView is touched, so
        // onClick always gets the widget being touched.
        if (gestureDetector == null || gestureListener.widget != widget) {
            gestureListener = new MyGestureDetector(null, widget);
            gestureDetector = new GestureDetector(widget.getContext(), gestureListener);
        }
        // On ACTION_CANCEL, any pending callbacks or messages on the handler are dropped.
        if (event.getAction() == MotionEvent.ACTION_CANCEL && mLongClickHandler != null) {
            mLongClickHandler.removeCallbacksAndMessages(null);
        }

        // Check if we are touching on a LongClickableSpan
        int x = (int) event.getX();
        int y = (int) event.getY();
        // Converts view coordinates to layout coordinates by removing padding and adding scroll.
        // Example: x=50 with total left padding 16 and scrollX 0 gives 34.
        x -= widget.getTotalPaddingLeft();
        y -= widget.getTotalPaddingTop();
        x += widget.getScrollX();
        y += widget.getScrollY();
        Layout layout = widget.getLayout();
        // Finds the line at y, then the character offset on that line closest to x.
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);
        // A zero-length range returns the spans that cover the offset; only the first one is used.
        LongClickableSpan[] link = buffer.getSpans(off, off, LongClickableSpan.class);

        if (link.length != 0) {
            // The span is stored before the event is fed to the detector, so the gesture callbacks
            // act on the span under the latest touch.
            gestureListener.setLongClickableSpan(link[0]);

            // The detector's result is returned as the handled flag. Because onDown returns true,
            // ACTION_DOWN is reported as handled and the TextView keeps receiving the rest of the
            // gesture.
            return gestureDetector.onTouchEvent(event);
        }
        // Touches that are not on a LongClickableSpan keep LinkMovementMethod behaviour for
        // ordinary ClickableSpans.
        return super.onTouchEvent(widget, buffer, event);
    }

    private static class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        private LongClickableSpan longClickableSpan;
        private final TextView widget;

        public MyGestureDetector(LongClickableSpan longClickableSpan, TextView widget) {
            super();
            this.longClickableSpan = longClickableSpan;
            this.widget = widget;
        }

        public void setLongClickableSpan(LongClickableSpan longClickableSpan) {
            this.longClickableSpan = longClickableSpan;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (longClickableSpan != null) {
                longClickableSpan.onDoubleClick();
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (longClickableSpan != null) {
                longClickableSpan.onClick(widget);
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (longClickableSpan != null) {
                longClickableSpan.onLongClick();
            }
            super.onLongPress(e);
        }
    }
}
