package unnamed;

import java.util.Vector;

/**
 * The body of one message as far as it is known. Long bodies come in parts (a fetch returns up to
 * 1024 characters from an offset); offsets holds the start of every known part and, while the body
 * has not ended, the start of the next one. first is the part held in text; span is the number of
 * parts shown (always 1 here) and count the number of parts known.
 */
public final class MessagePart {
    /** Text of the part held. */
    public String text = "";
    /** The parts shown, as String. */
    public Vector total = new Vector(1);
    /** Size of the whole body. */
    public int size = 0;
    public int[] offsets = {0};
    public int first = 0;
    public int span = 1;
    public int count = 1;
    /** Set by the reader: 1 when the next part was asked for, -1 the previous one. */
    public int direction = 0;
    public String converted = "";
    public boolean ended = false;
    /** The body was made or read on the phone (local draft or message store), not fetched. */
    public boolean loaded = false;

    /** Takes the part of length current at offset; a local body is complete. */
    final void add(int totalSize, int current, String converted, boolean ended, int offset, String part, boolean local) {
        if (part == null) {
            part = "";
        }
        this.size = totalSize;
        this.converted = converted == null ? "" : converted;
        this.ended = ended || local;
        this.loaded = local;
        int i = 0;
        // Finds the first known start not below offset. offsets stays ascending.
        while (i < offsets.length && offsets[i] < offset) {
            i++;
        }
        // A new start drops every start after it. For example, {0, 1024, 2048} with offset 500
        // gives {0, 500}, while offset 1024 keeps the array.
        if (i == offsets.length || offsets[i] != offset) {
            int[] o = new int[i + 1];
            System.arraycopy(offsets, 0, o, 0, i);
            o[i] = offset;
            offsets = o;
        }
        // A current of 0 falls back to the part's length. For example, offset 1024 with 1024
        // characters gives next 2048.
        int next = offset + (current > 0 ? current : part.length());
        if (this.ended) {
            // An ended body has no start after this part.
            if (offsets.length > i + 1) {
                int[] o = new int[i + 1];
                System.arraycopy(offsets, 0, o, 0, i + 1);
                offsets = o;
            }
        } else if (offsets.length == i + 1) {
            int[] o = new int[i + 2];
            System.arraycopy(offsets, 0, o, 0, i + 1);
            o[i + 1] = next;
            offsets = o;
        } else {
            offsets[i + 1] = next;
        }
        first = i;
        span = 1;
        // Until the body ends, count includes the part not yet fetched. For example, i = 2 gives
        // 4.
        count = this.ended ? i + 1 : i + 2;
        text = part;
        total = new Vector(1);
        total.addElement(part);
    }
}
