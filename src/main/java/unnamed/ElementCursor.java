package unnamed;

/**
 * Scan position for the Response XML helpers: the helpers leave the inner text of the element they
 * matched in text, and the index just after its end tag in pos, so the next scan goes on from there.
 */
public final class ElementCursor {
    public String text;
    /**
     * Starts at 0, so the first scan begins at the start of the document.
     */
    public int pos = 0;
}
