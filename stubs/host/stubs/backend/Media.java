// Stand-in for the backend's image and audio file servers: a solid PNG for any image path, a PCM WAV tone for a stream.
package stubs.backend;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

class Media {
    static final int WAV_HEADER = 44;

    /** A w x h PNG in one colour, taken from the path so that each image has its own. */
    static byte[] png(String path, int w, int h) throws IOException {
        int hash = path.hashCode();
        byte[] rgb = {(byte) (0x30 + (hash & 0x7f)), (byte) (0x30 + ((hash >> 8) & 0x7f)), (byte) (0x30 + ((hash >> 16) & 0x7f))};
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(pixels);
        byte[] row = new byte[1 + 3 * w];
        for (int x = 0; x < w; x++)
            System.arraycopy(rgb, 0, row, 1 + 3 * x, 3);
        for (int y = 0; y < h; y++)
            z.write(row);
        z.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(w);
        d.writeInt(h);
        d.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    /** Size of a mono 8-bit WAV of that many seconds: kbps 64 is 8000 samples a second. */
    static long wavLength(int kbps, int seconds) {
        return WAV_HEADER + (long) kbps * 125 * seconds;
    }

    /** Writes bytes [from, to] of that WAV: a steady tone whose pitch comes from tone. */
    static void writeWav(OutputStream out, int kbps, int seconds, int tone, long from, long to) throws IOException {
        int rate = kbps * 125;
        long dataLength = (long) rate * seconds;
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        header.write("RIFF".getBytes("US-ASCII"));
        le(header, 36 + dataLength, 4);
        header.write("WAVEfmt ".getBytes("US-ASCII"));
        le(header, 16, 4);
        le(header, 1, 2);
        le(header, 1, 2);
        le(header, rate, 4);
        le(header, rate, 4);
        le(header, 1, 2);
        le(header, 8, 2);
        header.write("data".getBytes("US-ASCII"));
        le(header, dataLength, 4);
        byte[] h = header.toByteArray();
        double step = 2 * Math.PI * 220 * Math.pow(2, (tone % 12) / 12.0) / rate;
        byte[] buf = new byte[65536];
        long pos = from;
        while (pos <= to) {
            int n = (int) Math.min(buf.length, to - pos + 1);
            for (int i = 0; i < n; i++, pos++)
                buf[i] = pos < WAV_HEADER ? h[(int) pos] : (byte) (128 + 48 * Math.sin(step * (pos - WAV_HEADER)));
            out.write(buf, 0, n);
        }
    }

    private static void le(ByteArrayOutputStream out, long v, int bytes) {
        for (int i = 0; i < bytes; i++)
            out.write((int) (v >> (8 * i)) & 0xff);
    }
}
