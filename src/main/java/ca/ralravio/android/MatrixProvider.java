package ca.ralravio.android;

/**
 * Base class for providers of a transform matrix.
 */
public abstract class MatrixProvider {

    /**
     * Protected, so instances exist only through subclasses that implement getMatrix.
     */
    protected MatrixProvider() {
    }

    /**
     * Returns a transform matrix from this provider.
     */
    public abstract TransformMatrix getMatrix();
}
