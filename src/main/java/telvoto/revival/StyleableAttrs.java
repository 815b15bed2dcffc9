package telvoto.revival;

/**
 * Styleable arrays read outside the generated R; index 0 of ProgressView is the integer start morph.
 */
public final class StyleableAttrs {

    public static final int[] ProgressView = R.styleable.ProgressView;

    private StyleableAttrs() {
    }
}
