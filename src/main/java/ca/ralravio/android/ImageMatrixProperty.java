/*
 * Exposes an ImageView's image matrix as an animatable Property: get copies the view's current
 * matrix, and set applies the given matrix to the view.
 */
package ca.ralravio.android;

import android.graphics.Matrix;
import android.util.Property;
import android.widget.ImageView;
import org.jetbrains.annotations.NotNull;

public class ImageMatrixProperty extends Property<ImageView, Matrix> {

  private final Matrix tmpMatrix = new Matrix();

  public ImageMatrixProperty() {
    super(Matrix.class, "imageMatrixProperty");
  }

  @Override
  @NotNull
  public Matrix get(@NotNull ImageView imageView) {
    // The same Matrix instance is returned on every call and overwritten by the next get, so
    // callers must copy it to keep it.
    tmpMatrix.set(imageView.getImageMatrix());
    return tmpMatrix;
  }

  @Override
  public void set(@NotNull ImageView imageView, @NotNull Matrix matrix) {
    imageView.setImageMatrix(matrix);
  }
}
