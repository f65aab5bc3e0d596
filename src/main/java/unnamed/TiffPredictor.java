/*
 * Undoes TIFF predictor 2 or PNG row filters on a byte stream and writes the decoded rows to out.
 * Each row is rowlen bytes, derived from the colour, bit and column counts. Predictors of 10 or
 * more read a filter byte before each row, and each decoded row is kept in up for the next row.
 * Predictor 1 copies the input straight through.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 对数据流应用 TIFF 预测器 2 或 PNG 预测器进行解码。
 */
public abstract class TiffPredictor {

    public static void applyPredictor(int predictor, int colors, int bitsPerComponent, int columns, InputStream in, OutputStream out) throws IOException {
        if (predictor == 1) {
            // 无 预测器
            IoUtils.copy(in, out);
        } else {
            // Zero or negative counts would give an empty or negative row length.
            if (colors < 1 || bitsPerComponent < 1 || columns < 1) {
                throw new IOException("Invalid predictor parameters: colors=" + colors
                        + ", bitsPerComponent=" + bitsPerComponent + ", columns=" + columns);
            }
            int bpc = bitsPerComponent;
            long bitsPerPixel = (long) bpc * colors;
            long rowBits = bitsPerPixel * columns;
            // Rejects pixel widths or row byte counts beyond int range; the checks are computed in
            // long so they don't overflow themselves.
            if (bitsPerPixel > Integer.MAX_VALUE || columns > (Long.MAX_VALUE - 7) / bitsPerPixel
                    || (rowBits + 7) / 8 > Integer.MAX_VALUE) {
                throw new IOException("Predictor row length too large: colors=" + colors
                        + ", bitsPerComponent=" + bitsPerComponent + ", columns=" + columns);
            }
            // Bits are rounded up to whole bytes: 3 colours at 8 bits give bpp 3, and 10 one-bit
            // columns give rowlen 2.
            int bpp = (int) ((bitsPerPixel + 7) / 8);
            int rowlen = (int) ((rowBits + 7) / 8);
            byte[] up = new byte[rowlen];
            byte[] line = new byte[rowlen];

            int type = predictor;
            int bytesRead;

            // available() decides when to stop, so rows end once the stream reports nothing
            // readable.
            while (in.available() > 0) {
                if (predictor >= 10) {
                    // A PNG filter byte of 0 to 4 becomes type 10 to 14; type 10 and unknown
                    // values match no case and leave the row as read.
                    type = in.read();
                    if (type == -1) {
                        return;
                    } else {
                        type += 10;
                    }
                }

                for (int offs = 0; offs < rowlen;) {
                    // read may return fewer bytes than asked, so reading repeats until the row is
                    // full or the stream ends.
                    bytesRead = in.read(line, offs, rowlen - offs);
                    if (bytesRead == -1) {
                        break;
                    } else {
                        offs += bytesRead;
                    }
                }
                int i;
                switch (type) {
                    case 2:
                        // 仅支持 16 位或至少 8 位的分量
                        if (bitsPerComponent == 16) {
                            for (i = 0; i + 1 < rowlen; i += 2) {
                                // Each big-endian 16-bit sample gets the sample bpp bytes earlier
                                // added to it, and the low 16 bits of the sum are stored back.
                                int sub = ((line[i] & 0xff) << 8) + (line[i + 1] & 0xff) + ((i - bpp >= 0 ? (line[i - bpp] & 0xff) << 8 : 0) + (i - bpp >= 0 ? line[i - bpp + 1] & 0xff : 0));
                                line[i] = (byte) ((sub >> 8) & 0xff);
                                line[i + 1] = (byte) (sub & 0xff);
                            }
                        } else if (bitsPerComponent >= 8) {
                            // Running sum byte by byte: each byte adds the already decoded byte
                            // bpp positions to its left, wrapping modulo 256.
                            for (i = 0; i < rowlen; i++) {
                                int sub = line[i] & 0xff;
                                int left = i - bpp >= 0 ? line[i - bpp] & 0xff : 0;
                                line[i] = (byte) (sub + left);
                            }
                        }  else {
                            throw new IOException("TIFF-Predictor with " + bitsPerComponent + " bits per component not supported; please open JIRA issue with sample PDF");
                        }
                        break;
                    case 11:
                        for (i = 0; i < rowlen; ++i) {
                            // Sub filter on signed bytes; the byte cast wraps the sum, so the
                            // result equals the masked form.
                            int sub = line[i];
                            int left = i - bpp >= 0 ? line[i - bpp] : 0;
                            line[i] = (byte) (sub + left);
                        }
                        break;
                    case 12:
                        for (i = 0; i < rowlen; ++i) {
                            int sub = line[i] & 0xff;
                            int up2 = up[i] & 0xff;
                            line[i] = (byte) ((sub + up2) & 0xff);
                        }
                        break;
                    case 13:
                        for (i = 0; i < rowlen; ++i) {
                            int sub = line[i] & 0xff;
                            int left = i - bpp >= 0 ? line[i - bpp] & 0xff : 0;
                            int up2 = up[i] & 0xff;
                            // Average adds the floor of left plus up over two, so left 7 and up 10
                            // add 8.
                            line[i] = (byte) ((sub + (left + up2) / 2) & 0xff);
                        }
                        break;
                    case 14:
                        for (i = 0; i < rowlen; ++i) {
                            int sub = line[i] & 0xff;
                            int left = i - bpp >= 0 ? line[i - bpp] & 0xff : 0;
                            int up2 = up[i] & 0xff;
                            int upleft = i - bpp >= 0 ? up[i - bpp] & 0xff : 0;
                            // Paeth picks whichever of left, up and upper-left is nearest p, with
                            // ties favouring left and then up; left 10, up 20 and upper-left 15
                            // give p 15 and choose upper-left.
                            int p = left + up2 - upleft;
                            int pleft = Math.abs(p - left);
                            int pup = Math.abs(p - up2);
                            int pupleft = Math.abs(p - upleft);
                            if (pleft <= pup && pleft <= pupleft) {
                                line[i] = (byte) ((sub + left) & 0xff);
                            } else if (pup <= pupleft) {
                                line[i] = (byte) ((sub + up2) & 0xff);
                            } else {
                                line[i] = (byte) ((sub + upleft) & 0xff);
                            }
                        }
                }

                System.arraycopy(line, 0, up, 0, rowlen);
                out.write(line);
            }
        }
    }
}
