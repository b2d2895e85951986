// Stand-in for ML Kit's TextRecognition (see TextRecognizer).
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public class TextRecognition {
    public static TextRecognizer getClient(TextRecognizerOptions options) {
        // The options are ignored; ML Kit configures the recognizer from them.
        return new TextRecognizer();
    }
}
