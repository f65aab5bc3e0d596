/*
 * Decomposes a square matrix by walking its diagonal blocks in order, with useUpper choosing the
 * upper or lower walk. Each step re-aims three shared hr1 views at the current diagonal block, the
 * panel next to it and the trailing part. It then passes them to dg3, s71 and m71 in that order,
 * and p71.e runs once at the end. Because the views and matrix are fields, one instance handles
 * one decomposition at a time.
 */
package unnamed;

/**
 * Blocked Cholesky decomposition of a square block matrix, done in place
 * one diagonal block at a time.
 */
public class BlockedDecomposer implements nu1 {

    public boolean useUpper = false;
    public o71 matrix;
    public hr1 rowBlock = new hr1();
    public hr1 panelBlock = new hr1();
    public hr1 trailingBlock = new hr1();

    public BlockedDecomposer(boolean upper) {
        this.useUpper = upper;
    }

    @Override
    public boolean a() {
        return true;
    }

    public boolean decompose(o71 a) {
        if (a.b != a.a)
            throw new IllegalArgumentException("A must be square");

        // Kept so copyMatrix can return the result after the walk.
        matrix = a;
        return useUpper ? decomposeUpper() : decomposeLower();
    }


    public final boolean decomposeUpper() {

        final int N = matrix.b;
        final int blockW = matrix.d;

        rowBlock.e(matrix);
        panelBlock.e(matrix);
        trailingBlock.e(matrix);

        // With N = 10 and blockW = 4, i takes 0, 4 and 8 while w is 4, 4, then 2.
        for (int i = 0; i < N; ) {
            int w = Math.min(blockW, N - i);

            rowBlock.c = rowBlock.b = i;
            rowBlock.e = rowBlock.d = i + w;

            panelBlock.c = i;
            panelBlock.e = i + w;
            panelBlock.b = i + w;
            panelBlock.d = matrix.a;

            trailingBlock.c = i + w;
            trailingBlock.b = i + w;
            trailingBlock.e = trailingBlock.d = matrix.a;


            // A false result stops the walk at once, leaving earlier blocks processed and skipping
            // p71.e.
            if (!dg3.a(rowBlock)) {
                return false;
            }

            // Only full-width blocks update the remaining part of the matrix
            if (w == blockW) {
                // w drops below blockW only when N - i is smaller, which makes i + w equal N and
                // the trailing views empty, so no update is lost.
                s71.b(blockW, false, rowBlock, panelBlock, false, true);
                m71.e(blockW, trailingBlock, panelBlock);
            }
            i += blockW;
        }

        p71.e(true, matrix);
        return true;
    }

    public final boolean decomposeLower() {

        final int N = matrix.b;
        final int blockW = matrix.d;

        rowBlock.e(matrix);
        panelBlock.e(matrix);
        trailingBlock.e(matrix);

        for (int i = 0; i < N; ) {

            int w = Math.min(blockW, N - i);

            rowBlock.c = i;
            rowBlock.b = i;
            rowBlock.e = rowBlock.d = i + w;

            // The panel's two bound pairs are those of the upper walk, swapped.
            panelBlock.c = i + w;
            panelBlock.e = matrix.b;
            panelBlock.b = i;
            panelBlock.d = i + w;

            trailingBlock.c = i + w;
            trailingBlock.b = i + w;
            trailingBlock.e = trailingBlock.d = matrix.b;

            if (!dg3.c(rowBlock)) {
                return false;
            }

            // Only full-width blocks update the remaining part of the matrix
            if (w == blockW) {
                s71.b(blockW, true, rowBlock, panelBlock, true, false);
                m71.f(blockW, trailingBlock, panelBlock);
            }

            i += blockW;
        }

        p71.e(false, matrix);
        return true;
    }

    /**
     * Returns the decomposed matrix, copied into {@code storage} when it is not null.
     */
    public o71 copyMatrix(o71 storage) {
        if (storage == null)
            return matrix;
        storage.n(matrix);
        return storage;
    }

}
