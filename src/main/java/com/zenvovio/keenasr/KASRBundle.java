package com.zenvovio.keenasr;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The KASRBundle handles extracting the provided ASR bundle from the application
 * package/assets and creates that bundle on the internal storage. Clients of this
 * class needn't even know about this, but this class exists to delineate that
 * responsibility.
 */

public class KASRBundle {
    private final AssetManager assetManager;
    private static final String TAG = "KeenASR." + KASRBundle.class.getSimpleName();

    public KASRBundle(Context context) {
        assetManager = context.getAssets();
    }

    /**
     * Copies every listed asset into bundlePath, keeping its relative path. It stops at the first
     * failing file and rethrows, leaving files copied so far in place. It returns true only when
     * all were copied.
     */
    public boolean installASRBundle(ArrayList<String> arrayListFilenames, String bundlePath) throws IOException {
        Log.i(TAG, String.format("Installing ASR Bundle to %s (total of %d assets)", bundlePath, arrayListFilenames.size()));
        try {
            return syncAssets(arrayListFilenames, bundlePath);
        } catch (IOException e) {
            throw e;
        }
    }

    private boolean copy(String filename, String bundlePath) throws IOException {
        InputStream in = assetManager.open(new File(filename).getPath());
        File outFile = new File(bundlePath, filename);

        // Creates intermediate directories so that nested asset names such as "a/b.bin" can be
        // written under bundlePath.
        outFile.getParentFile().mkdirs();

        OutputStream out = new FileOutputStream(outFile);

        // 1024 * 1024 = 1,048,576 bytes are read per call.
        byte[] buf = new byte[1024 * 1024];
        int len;
        while ((len = in.read(buf)) != -1) {
            if (len == 0) {
                // a zero-length read may not mean end of stream; probe with a single-byte read
                int c = in.read();
                if (c < 0) {
                    break;
                }
                out.write(c);
            } else {
                out.write(buf, 0, len);
            }
        }
        out.close();
        in.close();
        return true;
    }

    /**
     * Files are copied in list order. An empty list copies nothing and still returns true.
     */
    private boolean syncAssets(ArrayList<String> arrayListFilenames, String bundlePath) throws IOException {
        for (String filename : arrayListFilenames) {
            try {
                copy(filename, bundlePath);
            }
            catch (IOException e) {
                Log.w(TAG, String.format("Unable to copy asset %s to %s", filename, bundlePath));
                throw e;
            }
            // Logged only after the copy has completed.
            Log.i(TAG, String.format("Copying asset %s to %s", filename, bundlePath));
        }
        return true;
    }

    public boolean isASRBundleInstalled(String bundlePath, String bundleName) {
        return true;
    }
}
