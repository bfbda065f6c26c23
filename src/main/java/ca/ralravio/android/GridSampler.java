/*
 * Samples a grid of bits out of a binary image through a perspective transform. For each grid row,
 * sample fills one interleaved x,y array with cell centres, maps the whole row through the
 * transform in one call and passes it to checkAndNudgePoints. It then reads the image pixel under
 * each mapped point and sets the matching grid bit. sampleQuadrilateral only builds the transform
 * from four corner pairs and delegates to sample.
 */
package ca.ralravio.android;

public final class GridSampler extends GridSamplerBase {
    @Override
    public BitMatrix sample(BitMatrix image, int dimensionX, int dimensionY,
                            PerspectiveTransform transform) throws NotFoundException {
        // A zero or negative size is reported as not found before any matrix or buffer is
        // allocated.
        if (dimensionX <= 0 || dimensionY <= 0) {
            throw NotFoundException.getNotFoundInstance();
        }
        BitMatrix bits = new BitMatrix(dimensionX, dimensionY);
        // One row's points: even slots hold x and odd slots hold y, so dimensionX = 3 gives six
        // floats.
        float[] points = new float[2 * dimensionX];
        for (int y = 0; y < dimensionY; y++) {
            int max = points.length;
            float iValue = (float) y + 0.5f;
            for (int x = 0; x < max; x += 2) {
                // Cell centres sit at +0.5, so array slot 4 is column 2 and becomes (2.5, y + 0.5)
                // before the transform.
                points[x] = (float) (x / 2) + 0.5f;
                points[x + 1] = iValue;
            }
            transform.transformPoints(points);
            checkAndNudgePoints(image, points);
            try {
                for (int x = 0; x < max; x += 2) {
                    // The int casts truncate each mapped coordinate to a pixel index, and x / 2
                    // turns the array slot back into the grid column.
                    if (image.get((int) points[x], (int) points[x + 1])) {
                        // Black(-ish) pixel
                        bits.set(x / 2, y);
                    }
                }
            } catch (ArrayIndexOutOfBoundsException aioobe) {
                // A point outside the image means the transform does not fit it
                throw NotFoundException.getNotFoundInstance();
            }
        }
        return bits;
    }

    @Override
    public BitMatrix sampleQuadrilateral(BitMatrix image,
                                         int dimensionX,
                                         int dimensionY,
                                         float p1ToX,
                                         float p1ToY,
                                         float p2ToX,
                                         float p2ToY,
                                         float p3ToX,
                                         float p3ToY,
                                         float p4ToX,
                                         float p4ToY,
                                         float p1FromX,
                                         float p1FromY,
                                         float p2FromX,
                                         float p2FromY,
                                         float p3FromX,
                                         float p3FromY,
                                         float p4FromX,
                                         float p4FromY) throws NotFoundException {
        PerspectiveTransform transform = PerspectiveTransform.quadrilateralToQuadrilateral(
                p1ToX, p1ToY, p2ToX, p2ToY, p3ToX, p3ToY, p4ToX, p4ToY,
                p1FromX, p1FromY, p2FromX, p2FromY, p3FromX, p3FromY, p4FromX, p4FromY);

        // The dimension check and the out-of-image failure both happen in sample.
        return sample(image, dimensionX, dimensionY, transform);
    }
}
