/*
 * Reads a binary table of unsigned 16-bit big-endian values: a header with the row and column
 * counts, then the rows in order.
 */
package app.gfx;

import com.badlogic.gdx.Gdx;

import java.io.DataInputStream;

public class TableLoader {
    public static int[][] loadTable(String path) {
        String normalizedPath = UiPainter.normalizePath(path);
        byte[] sizeData = new byte[4];
        int[][] result = null;

        try {
            DataInputStream input = new DataInputStream(Gdx.files.internal(normalizedPath).read());
            input.readFully(sizeData);
            // Header bytes 0x01 0x02 give 258 rows.
            int rowCount = ((sizeData[0] & 255) << 8) + (sizeData[1] & 255);
            int colCount = ((sizeData[2] & 255) << 8) + (sizeData[3] & 255);
            byte[] entryBytes = new byte[colCount * 2];
            result = new int[rowCount][colCount];

            for(int row = 0; row < rowCount; ++row) {
                input.readFully(entryBytes);

                for(int col = 0; col < colCount; ++col) {
                    int index = col * 2;
                    result[row][col] = entryBytes[index] & 255;
                    result[row][col] = (result[row][col] << 8) + (entryBytes[index + 1] & 255);
                }
            }

            input.close();
        } catch (Exception ignored) {
        }
        // After a swallowed read error, this is null if the header failed, or otherwise the partly
        // filled table with zeros after the point of failure.
        return result;
    }
}
