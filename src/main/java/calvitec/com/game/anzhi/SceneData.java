/*
 * Loads one tile map from the internal file sence/<id>.sen. The file holds a 16-byte header whose
 * bytes 1, 3 and 4 give the map type, width and height in tiles, then four planes of width by
 * height bytes. Tiles are 48 pixels square, so a width of 20 tiles gives a pixelWidth of 960.
 */
package calvitec.com.game.anzhi;

import com.badlogic.gdx.Gdx;

import java.io.DataInputStream;

class SceneData {

    public int width;
    public int height;
    public int pixelWidth;
    public int pixelHeight;
    public int mapType;
    public int cellTypes[][];
    public byte layers[][][];

    public void loadScene(int sceneId) {
        byte[] header = new byte[16];
        try {
            String path = "sence/" + String.valueOf(sceneId) + ".sen";

            com.badlogic.gdx.files.FileHandle handle = Gdx.files.internal(path);
            DataInputStream stream = new DataInputStream(handle.read());

            stream.readFully(header);
            // Masking with 255 reads the header bytes as unsigned, so sizes up to 255 tiles are
            // possible.
            this.mapType = header[1] & 255;
            this.width = header[3] & 255;
            this.height = header[4] & 255;

            byte[][][] layers = new byte[5][this.height][this.width];
            this.cellTypes = new int[this.height][this.width];

            this.pixelWidth = this.width * 48;
            this.pixelHeight = this.height * 48;

            // First layer byte packs the tile (low 5 bits) and a flag layer (high 3 bits).
            byte[] row = new byte[this.width];
            for (int y = 0; y < this.height; ++y) {
                stream.readFully(row);
                for (int x = 0; x < this.width; ++x) {
                    int value = row[x] & 255;
                    // For example, byte 167 splits into tile 7 and flag 5.
                    layers[0][y][x] = (byte) (value % 32);
                    layers[4][y][x] = (byte) (value >> 5);
                }
            }

            // The next three planes are copied unchanged into layers 1 to 3 as signed bytes.
            for (int layer = 1; layer < 4; ++layer) {
                for (int y = 0; y < this.height; ++y) {
                    stream.readFully(row);
                    for (int x = 0; x < this.width; ++x) {
                        layers[layer][y][x] = row[x];
                    }
                }
            }
            stream.close();
            // layers is replaced only once every read succeeds; any exception is printed and goes
            // no further.
            this.layers = layers;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
