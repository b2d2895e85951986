// Stand-in for ML Kit's text recognizer, whose native library doesn't load on the JVM: it hands the
// image, as PNG, to Debian's tesseract-ocr on a worker thread.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * ML Kit's TextRecognizer is an interface that also offers close(); this stub is a class with only
 * process.
 */
public class TextRecognizer {
    private static final Executor WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "tesseract");
        t.setDaemon(true);
        return t;
    });

    TextRecognizer() {}

    public Task<Text> process(InputImage image) {
        return Tasks.call(WORKER, () -> {
            File png = File.createTempFile("ocr", ".png");
            try {
                try (OutputStream out = new FileOutputStream(png)) {
                    image.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                Process p = new ProcessBuilder("tesseract", png.getPath(), "stdout")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (p.waitFor() != 0) throw new IOException("tesseract exited with " + p.exitValue());
                return new Text(output);
            } finally {
                png.delete();
            }
        });
    }
}
