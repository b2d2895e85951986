// Stand-in for ML Kit's recognised text (see TextRecognizer): tesseract's output as blocks of lines,
// a blank line starting a new block.
package com.google.mlkit.vision.text;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike ML Kit's Text, this stub has no getText, bounding boxes or languages, only blocks of
 * lines.
 */
public class Text {
    private final List<TextBlock> blocks = new ArrayList<>();

    Text(String output) {
        for (String paragraph : output.split("\\n\\s*\\n")) {
            List<Line> lines = new ArrayList<>();
            for (String line : paragraph.split("\\n")) {
                if (!line.trim().isEmpty()) lines.add(new Line(line.trim()));
            }
            if (!lines.isEmpty()) blocks.add(new TextBlock(lines));
        }
    }

    public List<TextBlock> getTextBlocks() {
        return blocks;
    }

    public static class TextBlock {
        private final List<Line> lines;

        TextBlock(List<Line> lines) {
            this.lines = lines;
        }

        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Line {
        private final String text;

        Line(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
