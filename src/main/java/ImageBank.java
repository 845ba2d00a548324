/*
 * Loads a bank of images from the resource /<name>.bin. The file holds an unsigned byte frame
 * count, then for each frame a 16-bit signed size, eight unsigned metadata bytes and the encoded
 * image bytes. After each frame it updates the shared progress counters and repaints loadingCanvas
 * synchronously, so that canvas must exist before construction. Any exception ends loading
 * silently: frames not yet read stay null, and frames itself stays null if the count could not be
 * read.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

class ImageBank {
    Frame[] frames;
    private StringBuffer path = new StringBuffer();

    ImageBank(String dataFile) {
        try {
            path.setLength(0);
            path.append("/");
            path.append(dataFile);
            path.append(".bin");

            InputStream raw = path.getClass().getResourceAsStream(path.toString());
            DataInputStream data = new DataInputStream(raw);
            int count = data.readUnsignedByte();
            BabesShuttleMidlet.loadedCount = 0;
            BabesShuttleMidlet.totalCount = count;
            frames = new Frame[count];
            for (int i = 0; i < count; i++) {
                // -1 tells Frame to read the image size from the stream.
                frames[i] = new Frame(raw, data, -1);
                BabesShuttleMidlet.loadedCount++;
                BabesShuttleMidlet.loadingCanvas.repaint();
                BabesShuttleMidlet.loadingCanvas.serviceRepaints();
            }

            raw.close();
        } catch (Exception e) {
        }
    }

    void release() {
        for (int i = 0; i < frames.length; i++) {
            if (frames[i] != null) {
                frames[i].image = null;
                frames[i] = null;
            }
        }

        path = null;
        System.gc();
    }

    /**
     * Returns null for a frame that failed to load; an index beyond the count throws.
     */
    Image getImage(int index) {
        return frames[index] == null ? null : frames[index].image;
    }

    class Frame {
        Image image;
        int frameWidth;
        int frameHeight;
        int offsetX;
        int offsetY;
        int hotspotX;
        int hotspotY;
        int duration;
        int flags;
        int index;

        Frame(InputStream is, DataInputStream data, int inputSize) throws Exception {
            int imageSize;
            if (inputSize == -1) {
                // Sizes are read as a signed short, so they must stay below 32768; a negative size
                // throws when the array is allocated.
                imageSize = data.readShort();
            } else {
                imageSize = inputSize;
            }

            byte[] raw = new byte[imageSize];
            frameWidth = data.readUnsignedByte();
            frameHeight = data.readUnsignedByte();
            offsetX = data.readUnsignedByte();
            offsetY = data.readUnsignedByte();
            hotspotX = data.readUnsignedByte();
            hotspotY = data.readUnsignedByte();
            duration = data.readUnsignedByte();
            flags = data.readUnsignedByte();
            data.readFully(raw);
            image = Image.createImage(raw, 0, raw.length);
        }
    }
}
