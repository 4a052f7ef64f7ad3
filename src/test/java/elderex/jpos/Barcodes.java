/*
 * Renders a row of dots as an 8-pixel-high ARGB image framed by 40 white pixels on each side and
 * lets ZXing's MultiFormatReader decode it. A row of 100 dots gives a 180 by 8 image, and an
 * unreadable row makes decode throw.
 */
package elderex.jpos;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.GlobalHistogramBinarizer;

/** Reads a printed dot row back as a barcode, the way a scanner would. */
public class Barcodes {

    public static Result decode(boolean[] dots) throws Exception {
        int quiet = 40, height = 8, width = dots.length + 2 * quiet;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                boolean black = x >= quiet && x < quiet + dots.length && dots[x - quiet];
                pixels[y * width + x] = black ? 0xff000000 : 0xffffffff;
            }
        return new MultiFormatReader().decode(new BinaryBitmap(
                new GlobalHistogramBinarizer(new RGBLuminanceSource(width, height, pixels))));
    }
}
