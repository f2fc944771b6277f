/*
 * Reads the images of one resource pack in order. A pack starts with its format byte and an
 * unsigned short count, then holds each image as an int length followed by the PNG's bytes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ResourcePack {
    public DataInputStream stream;

    /**
     * Opens the pack at path, read through the class's resources; format is the byte the pack
     * must start with.
     */
    public void open(String path, byte format, Class owner) {
        try {
            stream = new DataInputStream(owner.getResourceAsStream(path));
            if (stream.readByte() != format) {
                throw new IOException("not a resource pack: " + path);
            }
            stream.readUnsignedShort();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Passes over the next n images.
     */
    public void skip(int n) {
        try {
            for (int i = 0; i < n; i++) {
                stream.readFully(new byte[stream.readInt()]);
            }
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * The bytes of the next image.
     */
    public byte[] read() {
        try {
            byte[] data = new byte[stream.readInt()];
            stream.readFully(data);
            return data;
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public void close() {
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        stream = null;
    }
}
