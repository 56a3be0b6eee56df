// Replacement for ML Kit's Text (ML Kit's text recognition is native Android code that can't load
// here): the text found in a picture, as blocks of lines.
package com.google.mlkit.vision.text;

import android.graphics.Rect;
import java.util.List;

public class Text {
    private final List<TextBlock> textBlocks;

    public Text(List<TextBlock> textBlocks) { this.textBlocks = textBlocks; }

    public List<TextBlock> getTextBlocks() { return textBlocks; }

    public static class TextBlock {
        private final List<Line> lines;

        public TextBlock(List<Line> lines) { this.lines = lines; }

        public List<Line> getLines() { return lines; }
    }

    public static class Line {
        private final String text;
        private final Rect boundingBox;

        public Line(String text, Rect boundingBox) {
            this.text = text;
            this.boundingBox = boundingBox;
        }

        public String getText() { return text; }

        public Rect getBoundingBox() { return boundingBox; }
    }
}
