package com.britenia.awdah;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.concurrent.TimeUnit;

/**
 * On-device OCR using Google ML Kit.
 *
 * Returns plain text extracted from an in-memory image buffer.
 * The recognizer is created on first use and reused afterwards.
 */
public class OCRBridge {
    private static TextRecognizer recognizer;

    /**
     * Recognises text in {@code bytes}, returns it as a single string
     * with line breaks preserved. Returns empty string on any failure.
     *
     * @param bytes encoded image bytes
     * @param maxLines upper cap on returned lines. 0 = no cap.
     */
    public static String recognize(byte[] bytes, int maxLines) {
        // Null or empty input returns "" without creating the recognizer.
        if (bytes == null || bytes.length == 0) return "";
        try {
            Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bmp == null) return "";

            // Rotation 0: the bitmap is read as-is, with no orientation correction.
            InputImage image = InputImage.fromBitmap(bmp, 0);
            if (recognizer == null) {
                recognizer = TextRecognition.getClient(
                    TextRecognizerOptions.DEFAULT_OPTIONS);
            }

            // Synchronous wait with a 5 second timeout.
            Text result = Tasks.await(
                recognizer.process(image), 5L, TimeUnit.SECONDS);

            StringBuilder sb = new StringBuilder();
            int count = 0;
            for (Text.TextBlock block : result.getTextBlocks()) {
                for (Text.Line line : block.getLines()) {
                    if (maxLines > 0 && count >= maxLines) break;
                    // Separator goes only between lines, so there is no trailing newline and block
                    // boundaries look the same as line boundaries.
                    if (count > 0) sb.append("\n");
                    sb.append(line.getText());
                    count++;
                }
                // The inner break leaves only the line loop, so this check is needed to stop
                // scanning further blocks. With maxLines 3, blocks of 2 and 2 lines give 3 lines.
                if (maxLines > 0 && count >= maxLines) break;
            }
            return sb.toString();
        } catch (Exception e) {
            // Decode errors, recognition errors and the 5 second timeout all end here, so they
            // look the same to the caller as an image with no text.
            return "";
        }
    }
}
