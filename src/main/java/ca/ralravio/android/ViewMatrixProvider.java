package ca.ralravio.android;

import android.graphics.Matrix;
import android.view.View;

/**
 * Moves matrices between a view's coordinates and the window's, and sets a view's animation matrix.
 */
abstract class ViewMatrixProvider {
    public abstract void transformToLocal(View v, Matrix m);

    public abstract void setAnimationMatrix(View v, Matrix matrix);

    public abstract void transformToGlobal(View v, Matrix m);
}
