// Stands in for BlurView's blur algorithm interface (eightbitlab.com.blurview), which no registry
// serves here.
package eightbitlab.com.blurview;

import android.graphics.Bitmap;

public interface BlurAlgorithm {
    /** Blurs the mutable bitmap in place and returns it. */
    Bitmap blur(Bitmap bitmap, float blurRadius);
}
