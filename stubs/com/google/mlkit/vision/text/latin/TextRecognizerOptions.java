// Stand-in for ML Kit's Latin-script recognizer options (see TextRecognizer): tesseract reads English.
package com.google.mlkit.vision.text.latin;

public class TextRecognizerOptions {
    /**
     * It carries no settings, unlike ML Kit's options, which are built through a Builder.
     */
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();
}
