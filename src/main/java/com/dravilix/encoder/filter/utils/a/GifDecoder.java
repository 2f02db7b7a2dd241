/*
 * run() reads the header and then one block at a time until the trailer or the end of the stream.
 * A graphic control extension sets the delay, disposal and transparent index for the next image
 * only; each image is decoded, painted onto the shared canvas, saved as a frame and then disposed.
 * The listener gets parseOk(true, index) on the decoder thread after each frame, and
 * parseOk(false, -1) once on any read or format error, even after frames were reported. The
 * volatile ready flag is set only after the whole stream succeeds, so readers check isReady()
 * before using the getters.
 */
package com.dravilix.encoder.filter.utils.a;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes every frame of a GIF stream on its own thread (start()), composed as a viewer shows it:
 * transparent pixels keep what is below, and each frame's disposal is applied before the next.
 * The stream is closed at the end. The frames and their delays may be read once isReady().
 */
public class GifDecoder extends Thread {
    /**
     * GIF LZW codes are at most 12 bits wide, so the dictionary holds at most 4096 entries.
     */
    private static final int MAX_CODES = 4096;
    /**
     * Interlaced rows come in four passes: every 8th line from 0, every 8th from 4, every 4th from
     * 2, then every 2nd from 1.
     */
    private static final int[] PASS_START = {0, 4, 2, 1};
    private static final int[] PASS_STEP = {8, 8, 4, 2};

    private final InputStream in;
    private final GifParseListener listener;
    private final List<Bitmap> frames = new ArrayList<Bitmap>();
    private final List<Integer> delays = new ArrayList<Integer>();
    private volatile boolean ready;

    private int width;
    private int height;
    private int[] globalTable;
    /**
     * The composed ARGB picture of the whole logical screen, carried from image to image, so areas
     * an image does not cover keep earlier pixels.
     */
    private int[] canvas;
    /** Graphic control of the next image: delay in ms, disposal method, transparent index. */
    private int delay;
    private int dispose;
    /**
     * -1 means no transparency, since no palette index can equal it.
     */
    private int transIndex = -1;

    public GifDecoder(InputStream in, GifParseListener listener) {
        this.in = in;
        this.listener = listener;
    }

    @Override
    public void run() {
        // try-with-resources closes the buffered stream, and with it the stream that was passed
        // in, on success and on error.
        try (InputStream is = new BufferedInputStream(in)) {
            readHeader(is);
            int block;
            // A -1 from the end of the stream stops the loop just as the 0x3B trailer does; the
            // result still counts as a success if any frame was decoded.
            while ((block = is.read()) != 0x3B && block != -1) {
                if (block == 0x2C) {
                    readImage(is);
                    // The index just added, counted from 0.
                    listener.parseOk(true, frames.size() - 1);
                } else if (block == 0x21) {
                    readExtension(is);
                } else {
                    throw new IOException("unknown block " + block);
                }
            }
            if (frames.isEmpty()) {
                throw new IOException("no image");
            }
            ready = true;
        } catch (IOException e) {
            // ready stays false here, and frames decoded before the error stay in the list.
            listener.parseOk(false, -1);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public int getFrameCount() {
        return frames.size();
    }

    /** @return how long the frame shows, in ms */
    public int getDelay(int index) {
        // delays and frames are appended together in readImage, so index i of each belongs to the
        // same frame.
        return delays.get(index);
    }

    public Bitmap getFrame(int index) {
        return frames.get(index);
    }

    private void readHeader(InputStream is) throws IOException {
        byte[] signature = readBytes(is, 6);
        // Only the three signature bytes are checked; the three version bytes are read and
        // ignored.
        if (signature[0] != 'G' || signature[1] != 'I' || signature[2] != 'F') {
            throw new IOException("not a GIF");
        }
        width = readShort(is);
        height = readShort(is);
        int packed = read(is);
        readBytes(is, 2); // background colour index, pixel aspect ratio
        if ((packed & 0x80) != 0) {
            // The low 3 bits N give a table of 2^(N+1) entries; for example N = 7 gives 256
            // colours.
            globalTable = readColorTable(is, packed & 7);
        }
        // The canvas starts as all 0, which is transparent black in ARGB.
        canvas = new int[width * height];
    }

    private void readExtension(InputStream is) throws IOException {
        int label = read(is);
        byte[] data = readSubBlocks(is);
        // Only label 0xF9 is used; other extensions are skipped by reading their sub-blocks. The
        // disposal is in bits 2-4 of data[0] and the transparency flag in bit 0. The delay is
        // little-endian in hundredths of a second, so bytes 0x0A, 0x00 give 10 * 10 = 100 ms.
        if (label == 0xF9 && data.length >= 4) {
            dispose = (data[0] >> 2) & 7;
            transIndex = (data[0] & 1) != 0 ? data[3] & 0xFF : -1;
            delay = ((data[1] & 0xFF) | (data[2] & 0xFF) << 8) * 10;
        }
    }

    private void readImage(InputStream is) throws IOException {
        int ix = readShort(is);
        int iy = readShort(is);
        int iw = readShort(is);
        int ih = readShort(is);
        int packed = read(is);
        // A local table, present when bit 0x80 is set, takes the place of the global table for
        // this image only.
        int[] table = (packed & 0x80) != 0 ? readColorTable(is, packed & 7) : globalTable;
        if (table == null) {
            throw new IOException("no colour table");
        }
        byte[] pixels = decodeLzw(is, iw * ih);

        int[] lines = new int[ih];
        // Bit 0x40 marks interlacing, and lines[row] maps a decoded row to its image line. For ih
        // = 10 this gives 0,8 / 4 / 2,6 / 1,3,5,7,9.
        if ((packed & 0x40) != 0) {
            int n = 0;
            for (int pass = 0; pass < 4; pass++) {
                for (int line = PASS_START[pass]; line < ih; line += PASS_STEP[pass]) {
                    lines[n++] = line;
                }
            }
        } else {
            for (int i = 0; i < ih; i++) {
                lines[i] = i;
            }
        }
        // Disposal 3 restores the picture as it was before this image, so the canvas is
        // snapshotted before painting.
        int[] previous = dispose == 3 ? canvas.clone() : null;
        for (int row = 0; row < ih; row++) {
            int y = iy + lines[row];
            // Pixels past the right or bottom edge of the logical screen are skipped. Transparent
            // indexes and indexes past the table leave the canvas pixel as it is.
            for (int col = 0; col < iw && y < height; col++) {
                int x = ix + col;
                int index = pixels[row * iw + col] & 0xFF;
                if (x < width && index != transIndex && index < table.length) {
                    canvas[y * width + x] = table[index];
                }
            }
        }
        // The frame captures the canvas after painting and before disposal changes it.
        frames.add(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888));
        delays.add(delay);

        // Disposal 2 clears the image's rectangle to transparent for the next frame; disposals 0
        // and 1 leave the canvas as painted.
        if (dispose == 2) {
            for (int y = iy; y < iy + ih && y < height; y++) {
                for (int x = ix; x < ix + iw && x < width; x++) {
                    canvas[y * width + x] = 0;
                }
            }
        } else if (previous != null) {
            canvas = previous;
        }
        // A graphic control applies to a single image, so its values fall back to their defaults
        // for the next one.
        delay = 0;
        dispose = 0;
        transIndex = -1;
    }

    /** Reads an image's LZW data into pixelCount colour indexes; missing pixels stay 0. */
    private static byte[] decodeLzw(InputStream is, int pixelCount) throws IOException {
        int minCodeSize = read(is);
        // With a minimum code size above 11, the first code width would already exceed the 12-bit
        // limit.
        if (minCodeSize > 11) {
            throw new IOException("bad code size " + minCodeSize);
        }
        byte[] data = readSubBlocks(is);
        byte[] out = new byte[pixelCount];
        int[] prefix = new int[MAX_CODES];
        byte[] suffix = new byte[MAX_CODES];
        // A single string is at most MAX_CODES indexes long, and the extra slot holds the repeated
        // first index when the code is the one still being defined.
        byte[] stack = new byte[MAX_CODES + 1];
        // Code clear resets the dictionary, clear + 1 ends the data, and new entries start at
        // clear + 2. For minCodeSize 2 these are 4, 5 and 6, with codes 3 bits wide.
        int clear = 1 << minCodeSize;
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
        }
        int codeSize = minCodeSize + 1;
        int next = clear + 2;
        int prev = -1;
        byte first = 0;
        int bits = 0;
        int bitCount = 0;
        int pos = 0;
        int n = 0;
        while (n < pixelCount) {
            // Codes are packed from the least significant bit, so each new byte goes above the
            // bits still waiting. If the data runs out, the pixels decoded so far are returned and
            // the rest stay 0.
            while (bitCount < codeSize) {
                if (pos == data.length) {
                    return out;
                }
                bits |= (data[pos++] & 0xFF) << bitCount;
                bitCount += 8;
            }
            int code = bits & ((1 << codeSize) - 1);
            bits >>>= codeSize;
            bitCount -= codeSize;

            if (code == clear) {
                codeSize = minCodeSize + 1;
                next = clear + 2;
                prev = -1;
                continue;
            }
            // The end code, a code not yet defined, or a non-literal first code after a clear
            // stops decoding, keeping what was written.
            if (code == clear + 1 || code > next || (prev == -1 && code > clear)) {
                break;
            }
            // The first code after a clear is a literal index: it is written alone and adds no
            // dictionary entry.
            if (prev == -1) {
                first = suffix[code];
                out[n++] = first;
                prev = code;
                continue;
            }
            int top = 0;
            int c = code;
            if (code == next) {
                // the code being defined now: the previous string plus its own first index
                stack[top++] = first;
                c = prev;
            }
            // Walks back to the root, pushing each suffix; the root's own index is also the
            // string's first index.
            while (c > clear) {
                stack[top++] = suffix[c];
                c = prefix[c];
            }
            first = suffix[c];
            stack[top++] = first;
            // Once all 4096 entries are used, no new entries are added, and the code width stays
            // at 12 until a clear code.
            if (next < MAX_CODES) {
                prefix[next] = prev;
                suffix[next] = first;
                next++;
                // The width grows when next reaches 2^codeSize; for example, width 3 becomes 4
                // when next reaches 8.
                if (next == 1 << codeSize && codeSize < 12) {
                    codeSize++;
                }
            }
            prev = code;
            // Popping the stack writes the string in order, cut off at pixelCount.
            while (top > 0 && n < pixelCount) {
                out[n++] = stack[--top];
            }
        }
        return out;
    }

    private static int[] readColorTable(InputStream is, int sizeBits) throws IOException {
        int[] table = new int[2 << sizeBits];
        byte[] rgb = readBytes(is, table.length * 3);
        for (int i = 0; i < table.length; i++) {
            // Each RGB triplet becomes an opaque ARGB colour.
            table[i] = 0xFF000000 | (rgb[i * 3] & 0xFF) << 16 | (rgb[i * 3 + 1] & 0xFF) << 8 | rgb[i * 3 + 2] & 0xFF;
        }
        return table;
    }

    private static byte[] readSubBlocks(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size;
        // Each sub-block is a length byte followed by that many bytes; a length of 0 ends the
        // chain.
        while ((size = read(is)) > 0) {
            out.write(readBytes(is, size));
        }
        return out.toByteArray();
    }

    private static int readShort(InputStream is) throws IOException {
        // GIF stores 16-bit values low byte first.
        return read(is) | read(is) << 8;
    }

    private static int read(InputStream is) throws IOException {
        int b = is.read();
        if (b < 0) {
            // A truncated stream throws here, and run() reports it as a failure.
            throw new EOFException();
        }
        return b;
    }

    private static byte[] readBytes(InputStream is, int count) throws IOException {
        byte[] bytes = new byte[count];
        int done = 0;
        while (done < count) {
            // read may return fewer bytes than asked for, so the loop continues until count bytes
            // are in.
            int r = is.read(bytes, done, count - done);
            if (r < 0) {
                throw new EOFException();
            }
            done += r;
        }
        return bytes;
    }
}
