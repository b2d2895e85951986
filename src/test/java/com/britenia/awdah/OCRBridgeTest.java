/*
 * Checks OCRBridge.recognize against the tesseract-backed recognizer stubs. It draws lines of
 * black text on a white PNG and calls recognize off the main thread. It expects the recognised
 * lines joined by newlines, with 0 giving every line and 1 only the first. Null, empty or
 * non-image bytes must give an empty string rather than an exception.
 */
package com.britenia.awdah;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OCRBridgeTest {

    /** As Unity does, off Android's main thread: Tasks.await refuses the main thread. */
    private static String recognize(byte[] bytes, int maxLines) throws Exception {
        // get() blocks until the worker finishes and rethrows any failure wrapped in an
        // ExecutionException, so a recognize that throws fails the test instead of passing
        // silently.
        return CompletableFuture.supplyAsync(() -> OCRBridge.recognize(bytes, maxLines)).get();
    }

    private static byte[] png(String... lines) throws Exception {
        // Each line gets a 120-pixel band, plus 60 pixels of margin, so two lines make a 900 by
        // 300 image.
        BufferedImage img = new BufferedImage(900, 120 * lines.length + 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 72));
        // Baselines step by 120 from 110 at x offset 40, so line i is drawn inside its own band.
        for (int i = 0; i < lines.length; i++) g.drawString(lines[i], 40, 110 + 120 * i);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    @Test
    public void readsTheLinesOfAPictureUpToMaxLines() throws Exception {
        byte[] picture = png("HELLO WORLD", "OPEN VAULT");
        assertEquals("HELLO WORLD\nOPEN VAULT", recognize(picture, 0));
        assertEquals("HELLO WORLD", recognize(picture, 1));
    }

    @Test
    public void emptyOrUndecodableBytesGiveEmptyText() throws Exception {
        assertEquals("", recognize(null, 0));
        assertEquals("", recognize(new byte[0], 0));
        assertEquals("", recognize("not an image".getBytes("UTF-8"), 0));
    }
}
