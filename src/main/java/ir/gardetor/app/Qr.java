package ir.gardetor.app;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.util.EnumMap;
import java.util.Map;

/** QR modules for a text, true = dark; null when the text does not fit. */
final class Qr {
    private Qr() {}

    static boolean[][] encode(String s) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        ByteMatrix m;
        try { m = Encoder.encode(s, ErrorCorrectionLevel.M, hints).getMatrix(); }
        catch (WriterException e) { return null; }
        int n = m.getWidth();
        boolean[][] out = new boolean[n][n];
        for (int y = 0; y < n; y++)
            for (int x = 0; x < n; x++) out[y][x] = m.get(x, y) == 1;
        return out;
    }
}
