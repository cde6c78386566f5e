/*
 * Serializes X and Y DAC correction tables into a little-endian binary buffer: a header of seven
 * ints, followed by the interleaved table repeated three times. createV1 first validates the two
 * matrices with verifyInput, then sizes the buffer exactly, fills it and rewinds it so the caller
 * can write it out from position 0.
 */
package ch.dalsavex.central.printers.sone;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import lombok.NonNull;

class S1CalibrationFile {
    private static final int HEADER_REPETITIONS = 1;
    private static final int PAYLOAD_REPETITIONS = 3;
    private static final int FILE_TYPE = 2;
    private static final int DIMENSION_XY = 130000;

    ByteBuffer createV1(@NonNull int[][] dacValuesX, @NonNull int[][] dacValuesY) throws IOException {
        verifyInput(dacValuesX, dacValuesY);

        // The outer array index is the row (Y) and the inner index is the column (X); after
        // verifyInput both tables share this shape.
        int pointsY = dacValuesX.length;
        int pointsX = dacValuesX[0].length;
        int headerBytes = 4 * 7;  // 7 ints of 4 bytes each
        // Example: a grid 3 wide and 2 high needs 3 * 2 * 2 * 4 * 3 = 144 payload bytes plus 28
        // header bytes, 172 in all.
        int payloadBytes = pointsX * pointsY * 2 * 4 * PAYLOAD_REPETITIONS; // *2 because both X and Y are transmitted, 4 because sizeof(int), then the number of payload repetitions
        ByteBuffer result = ByteBuffer.allocateDirect(headerBytes + payloadBytes);
        result.order(ByteOrder.LITTLE_ENDIAN);

        // emit header
        for (int i = 0; i < HEADER_REPETITIONS; i++) {
            result.putInt(FILE_TYPE);   // header word 0
            result.putInt(1);   // header word 1
            result.putInt(DIMENSION_XY);    // header word 2 - width
            result.putInt(DIMENSION_XY);    // header word 3 - height
            result.putInt(pointsX); // header word 4 - matrix width
            result.putInt(pointsY); // header word 5 - matrix height
            result.putInt(3);   // header word 6
        }

        // emit payload
        for (int i = 0; i < PAYLOAD_REPETITIONS; i++) {
            for (int y = 0; y < pointsY; y++) {
                for (int x = 0; x < pointsX; x++) {
                    // Each point writes its X value and then its Y value, with rows in index
                    // order.
                    result.putInt(dacValuesX[y][x]);
                    result.putInt(dacValuesY[y][x]);
                }
            }
        }

        // Resets the position to 0 after filling, so a channel write sends the buffer from its
        // start.
        result.rewind();
        return result;
    }

    /**
     * Throws IllegalArgumentException for an empty or null first row, differing row counts, a null
     * row in either table, or any row whose length differs from the first X row.
     */
    private void verifyInput(@NonNull int[][] dacValuesX, @NonNull int[][] dacValuesY) {
        if (dacValuesX.length == 0 || dacValuesX[0] == null || dacValuesX[0].length == 0) {
            throw new IllegalArgumentException("X values expected but none or ill-formatted ones received");
        }
        if (dacValuesX.length != dacValuesY.length) {
            throw new IllegalArgumentException("First dimension of X and Y values do not match");
        }
        int valueXCount = dacValuesX[0].length;
        for (int y = 0; y < dacValuesX.length; y++) {
            if (dacValuesX[y] == null || dacValuesY[y] == null) {
                throw new IllegalArgumentException("Received a row which is null");
            }
            if (dacValuesX[y].length != valueXCount || dacValuesY[y].length != valueXCount) {
                throw new IllegalArgumentException("Row lengths do not match");
            }
        }
    }
}
