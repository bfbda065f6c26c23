/*
 * Calls three View matrix methods that may be missing at runtime. Each method has its own static
 * flag: the first NoSuchMethodError turns that flag off, and after that the call is skipped,
 * leaving the matrix or view untouched.
 */
package ca.ralravio.android;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.os.Build;
import android.view.View;
import android.annotation.TargetApi;
import androidx.annotation.NonNull;
import org.jetbrains.annotations.NotNull;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class ViewMatrixCompat extends ViewMatrixProvider {

    /**
     * The flags are static, so they are shared by every instance and never turned back on once
     * cleared.
     */
    private static boolean globalSupported = true;

    private static boolean localSupported = true;

    private static boolean animationSupported = true;

    @SuppressLint("NewApi")
    @Override
    public void transformToLocal(@NotNull View v, @NotNull Matrix m) {
        if (localSupported) {
            try {
                v.transformMatrixToLocal(m);
            } catch (NoSuchMethodError e) {
                // After this, later calls return without changing m.
                localSupported = false;
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void setAnimationMatrix(@NotNull View v, @NonNull Matrix matrix) {
        if (animationSupported) {
            try {
                // If this call is missing, the view keeps whatever animation matrix it already
                // had.
                v.setAnimationMatrix(matrix);
            } catch (NoSuchMethodError e) {
                animationSupported = false;
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void transformToGlobal(@NotNull View v, @NotNull Matrix m) {
        if (globalSupported) {
            try {
                v.transformMatrixToGlobal(m);
            } catch (NoSuchMethodError e) {
                globalSupported = false;
            }
        }
    }
}
