package helper;

public abstract class TextValidator {
    /**
     * True when the text holds only printable ASCII characters (the tag takes one byte per character).
     */
    public static boolean isEnglish(String text) {
        return text.matches("[\\x20-\\x7E]*");
    }
}
