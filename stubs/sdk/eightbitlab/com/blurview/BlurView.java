// Stands in for BlurView (eightbitlab.com.blurview), which no registry serves here: a FrameLayout
// that draws, behind its children, a blurred copy of the part of the root view it covers. The copy
// is drawn at an eighth of the size and blurred there; with auto update off it is made once.
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BlurView extends FrameLayout implements BlurViewFacade {
    private static final float SCALE = 8f;

    private ViewGroup root;
    private Drawable frameClearDrawable;
    private BlurAlgorithm algorithm;
    private float radius = 16f;
    private boolean autoUpdate = true;
    private Bitmap blurred;
    private boolean capturing;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public BlurView(Context context) {
        super(context);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BlurViewFacade setupWith(ViewGroup rootView) {
        root = rootView;
        algorithm = new RenderScriptBlur(getContext());
        blurred = null;
        setWillNotDraw(false);
        invalidate();
        return this;
    }

    @Override
    public BlurViewFacade setFrameClearDrawable(Drawable frameClearDrawable) {
        this.frameClearDrawable = frameClearDrawable;
        return this;
    }

    @Override
    public BlurViewFacade setBlurAlgorithm(BlurAlgorithm algorithm) {
        this.algorithm = algorithm;
        return this;
    }

    @Override
    public BlurViewFacade setBlurRadius(float radius) {
        this.radius = radius;
        return this;
    }

    @Override
    public BlurViewFacade setBlurAutoUpdate(boolean enabled) {
        autoUpdate = enabled;
        return this;
    }

    /** The copy is placed from the views' positions at each draw, so this needs no work here. */
    @Override
    public BlurViewFacade setHasFixedTransformationMatrix(boolean hasFixedTransformationMatrix) {
        return this;
    }

    @Override
    public void draw(Canvas canvas) {
        // While the root is drawn into the copy, this view leaves itself out.
        if (capturing) return;
        if (root != null && algorithm != null && getWidth() > 0 && getHeight() > 0) {
            if (blurred == null || autoUpdate) capture();
            canvas.drawBitmap(blurred, null, new Rect(0, 0, getWidth(), getHeight()), paint);
        }
        super.draw(canvas);
    }

    private void capture() {
        int w = Math.max(1, (int) Math.ceil(getWidth() / SCALE));
        int h = Math.max(1, (int) Math.ceil(getHeight() / SCALE));
        if (blurred == null || blurred.getWidth() != w || blurred.getHeight() != h) {
            blurred = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        int[] mine = new int[2];
        int[] rootAt = new int[2];
        getLocationInWindow(mine);
        root.getLocationInWindow(rootAt);
        Canvas c = new Canvas(blurred);
        c.scale(1f / SCALE, 1f / SCALE);
        c.translate(rootAt[0] - mine[0], rootAt[1] - mine[1]);
        if (frameClearDrawable != null) {
            frameClearDrawable.setBounds(0, 0, root.getWidth(), root.getHeight());
            frameClearDrawable.draw(c);
        }
        capturing = true;
        try {
            root.draw(c);
        } finally {
            capturing = false;
        }
        blurred = algorithm.blur(blurred, radius / SCALE);
    }
}
