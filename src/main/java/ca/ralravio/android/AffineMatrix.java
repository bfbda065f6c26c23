package ca.ralravio.android;

/**
 * an affine matrix, similar to a 3x3 matrix with last column constant.
 */
class AffineMatrix {
	/**
	 * All six coefficients are final and set only by the constructor, in parameter order.
	 */
	final float scaleX, skewY, skewX, scaleY, translateX, translateY;

	AffineMatrix(final float scaleX, final float skewY, final float skewX,
				 final float scaleY, final float translateX,
				 final float translateY) {
		this.scaleX = scaleX;
		this.skewY = skewY;
		this.skewX = skewX;
		this.scaleY = scaleY;
		this.translateX = translateX;
		this.translateY = translateY;
	}
}
