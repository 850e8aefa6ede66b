package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * String helpers, the rich-text markup used for message bodies, the image store, application
 * properties, the default font and the password cipher of stored accounts.
 * <p>
 * Images are addressed by ids of the form 0x1GIIFf: G is the resource group in the order of
 * registerResourceGroup (0 the per-brand group, 1 the common one), II the position of the image
 * name in that group, F the number of equal frames of the strip (0 for the whole image) and f
 * the frame. An image of set "email" named "db" is the file /email/db.png; for a per-brand group
 * it is /email/&lt;brand&gt;/db.png, or /email/&lt;default&gt;/db.png when the brand has none.
 * <p>
 * Rich text (escape, appendControl, parseRichText): a control is a character of
 * '\uE001'..'\uE00F' followed by one character holding its argument. '\uE003' with argument 0
 * turns on the detection of links (web addresses, e-mail addresses, phone numbers) for the text
 * that follows. escape puts '\uE000' before any character of '\uE000'..'\uE00F' in plain text.
 */
public final class StringUtil {

    private static final Vector groupSets = new Vector();
    private static final Vector groupNames = new Vector();
    private static final Vector groupPerBrand = new Vector();
    /** path slot -> folder chosen by loadProviderResources */
    private static final Hashtable folders = new Hashtable();
    /** set + "/" + slot -> folder used when the chosen one has no such image */
    private static final Hashtable defaultFolders = new Hashtable();
    /** Integer id -> Image */
    private static final Hashtable images = new Hashtable();
    /** path -> Image */
    private static final Hashtable pathImages = new Hashtable();
    private static Vector residentNames = new Vector();

    private StringUtil() {
    }

    public static final boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * Splits a ';'-separated row. Empty fields are kept, so every field keeps its position.
     */
    public static final String[] split(String text) {
        Vector fields = new Vector();
        int start = 0;
        int end;
        // Null text throws. "" gives one empty field, "a;;b" gives "a", "", "b", and "a;" gives
        // "a", "".
        while ((end = text.indexOf(';', start)) >= 0) {
            fields.addElement(text.substring(start, end));
            start = end + 1;
        }
        fields.addElement(text.substring(start));
        return AccountManager.toStringArray(fields);
    }

    /**
     * Splits text at every separator. With keepSeparator each piece keeps the separator that
     * ends it ("a b" gives "a ", "b"); otherwise the separators are dropped and empty pieces are
     * kept ("a\n\nb" gives "a", "", "b"). Returns null for null or empty text.
     */
    public static final String[] split(String text, char separator, boolean keepSeparator) {
        if (isEmpty(text)) {
            return null;
        }
        Vector pieces = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) >= 0) {
            pieces.addElement(text.substring(start, keepSeparator ? end + 1 : end));
            start = end + 1;
        }
        // With keepSeparator a trailing separator adds no empty piece: "a b " gives "a ", "b ".
        // Without it, "a\n" gives "a", "".
        if (!keepSeparator || start < text.length()) {
            pieces.addElement(text.substring(start));
        }
        return AccountManager.toStringArray(pieces);
    }

    /**
     * Joins the entries with the separator between them; empty entries are kept. The flag makes
     * a null entry count as empty; otherwise it is written as "null".
     */
    public static final String join(String[] entries, char separator, boolean nullAsEmpty) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < entries.length; i++) {
            if (i > 0) {
                result.append(separator);
            }
            // A null entry with nullAsEmpty adds nothing between the separators.
            if (entries[i] != null || !nullAsEmpty) {
                result.append(entries[i]);
            }
        }
        return result.toString();
    }

    public static final String replaceChars(char from, char to, String text) {
        return text == null ? null : text.replace(from, to);
    }

    /**
     * Copies plain text so that parseRichText shows it as it is. With dropReturns the '\r' of
     * "\r\n" line ends are left out.
     */
    public static final StringBuffer escape(char[] text, boolean dropReturns) {
        StringBuffer result = new StringBuffer(text.length);
        for (int i = 0; i < text.length; i++) {
            char c = text[i];
            if (c == '\r' && dropReturns) {
                continue;
            }
            // A plain character in the control range is marked, so parseRichText shows it instead
            // of reading it as a control.
            if (c >= '\uE000' && c <= '\uE00F') {
                result.append('\uE000');
            }
            result.append(c);
        }
        return result;
    }

    public static final void appendControl(StringBuffer buffer, char control, short argument) {
        buffer.append(control).append((char) argument);
    }

    /**
     * Lays out marked-up text as rows of link items that fit the screen width, like
     * TextItem.wrapText; detected links become link items of type 10 (web), 11 (phone) or 12
     * (e-mail). The last item ends its row when lineEnd is set.
     */
    public static final Item2[] parseRichText(MenuScreen screen, char[] markup, boolean flag, boolean bold, boolean lineEnd, Font font) {
        StringBuffer text = new StringBuffer(markup.length);
        // start of the text in which links are detected, -1 while detection is off
        int linksFrom = -1;
        for (int i = 0; i < markup.length; i++) {
            char c = markup[i];
            if (c == '\uE000' && i + 1 < markup.length) {
                text.append(markup[++i]);
            } else if (c > '\uE000' && c <= '\uE00F') {
                if (c == '\uE003' && i + 1 < markup.length && markup[i + 1] == 0 && linksFrom < 0) {
                    linksFrom = text.length();
                }
                // Skips the argument. A control at the very end just ends the loop.
                i++;
            } else {
                text.append(c);
            }
        }
        Vector items = new Vector();
        Vector row = new Vector();
        // each line keeps its '\n', so that an empty line makes an item, as in TextItem.wrapTextLines
        String[] lines = split(text.toString(), '\n', true);
        int position = 0;
        for (int line = 0; lines != null && line < lines.length; line++) {
            // each line is laid out on its own, as TextItem.wrapTextLines does
            row.removeAllElements();
            String[] words = split(lines[line], ' ', true);
            for (int i = 0; words != null && i < words.length; i++) {
                String word = words[i];
                // The last word of each line ends its row. On the final line that happens only
                // with lineEnd.
                boolean last = i == words.length - 1 && (lineEnd || line != lines.length - 1);
                // The pieces cover the whole text, so position is the word's offset in the text
                // without controls. A word is checked only when it starts at or after linksFrom.
                char prefix = linksFrom >= 0 && position >= linksFrom ? linkPrefix(word.trim()) : '\0';
                if (prefix != '\0') {
                    // Trimming drops the word's trailing blank or '\n', so neither becomes part of
                    // the link.
                    String link = word.trim();
                    TextItem.appendWord(screen, row, font, link, flag, -1, last, bold, false, 0, false, screen.getViewWidth(), prefix, false);
                    if (last) {
                        ((Item2) row.lastElement()).lineEnd = true;
                    } else {
                        // the space after the link starts the plain text that follows it
                        TextItem.appendWord(screen, row, font, word.substring(link.length()), flag, -1, false, bold, false, 0, false, screen.getViewWidth(), '\0', false);
                    }
                } else {
                    TextItem.appendWord(screen, row, font, word, flag, -1, last, bold, false, 0, false, screen.getViewWidth(), '\0', false);
                }
                position += word.length();
            }
            for (int i = 0; i < row.size(); i++) {
                items.addElement(row.elementAt(i));
            }
        }
        // This overrides whatever lineEnd the row logic gave the last item.
        if (items.size() > 0) {
            ((Item2) items.lastElement()).lineEnd = lineEnd;
        }
        Item2[] result = new Item2[items.size()];
        items.copyInto(result);
        return result;
    }

    // '\uE002' web address, '\uE001' e-mail address, '\uE005' phone number, '\0' plain word
    private static char linkPrefix(String word) {
        String lower = word.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("www.") && lower.length() > 4) {
            return '\uE002';
        }
        int at = word.indexOf('@');
        if (at > 0 && word.indexOf('.', at) > at + 1 && !word.endsWith(".")) {
            return '\uE001';
        }
        int digits = 0;
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            if (c >= '0' && c <= '9') {
                digits++;
            } else if ("+-().".indexOf(c) < 0) {
                return '\0';
            }
        }
        // For example, "555-1234" has 7 digits and counts as a phone number, while "555-123" does
        // not.
        return digits >= 7 ? '\uE005' : '\0';
    }

    /**
     * Declares a group of image names of a resource set. The groups are numbered in the order
     * they are declared; an image id carries that number.
     */
    public static final void registerResourceGroup(String set, boolean perBrand, String[] names) {
        groupSets.addElement(set);
        groupNames.addElement(names);
        groupPerBrand.addElement(perBrand ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * Sets the folder that slot (1 is the brand folder) of the set's paths takes when the
     * chosen folder has no such image.
     */
    public static final void registerResource(String set, int slot, String folder) {
        defaultFolders.put(set + "/" + slot, folder);
    }

    /**
     * Names of images that clear() keeps loaded.
     */
    public static final void setPreloadedResources(Vector names) {
        residentNames = names;
    }

    /**
     * Chooses the folder of slot (1 is the brand folder) for the per-brand images; those of the
     * previous folder are dropped.
     */
    public static final synchronized void loadProviderResources(String folder, int slot) {
        // getImage only reads slot 1.
        folders.put(new Integer(slot), folder);
        for (Enumeration ids = keys(images); ids.hasMoreElements(); ) {
            Integer id = (Integer) ids.nextElement();
            // id >> 16 is 0x1G, so subtracting 0x10 leaves G. For example, 0x101230 is group 0,
            // name 0x12, 3 frames, frame 0.
            int group = (id.intValue() >> 16) - 0x10;
            // Drops both the whole images and the cut frames of per-brand groups.
            if (group >= 0 && group < groupPerBrand.size() && groupPerBrand.elementAt(group) == Boolean.TRUE) {
                images.remove(id);
            }
        }
    }

    /**
     * Returns the image or frame an id names (see the class comment), or null when there is
     * none.
     */
    public static final synchronized Image getImage(int id) {
        Integer key = new Integer(id);
        Image image = (Image) images.get(key);
        if (image != null) {
            return image;
        }
        int group = (id >> 16) - 0x10;
        int index = id >> 8 & 0xFF;
        int frames = id >> 4 & 0xF;
        int frame = id & 0xF;
        if (group < 0 || group >= groupNames.size() || index >= ((String[]) groupNames.elementAt(group)).length) {
            return null;
        }
        if (frames == 0) {
            String set = (String) groupSets.elementAt(group);
            String name = ((String[]) groupNames.elementAt(group))[index];
            if (groupPerBrand.elementAt(group) == Boolean.TRUE) {
                // Tries the chosen brand folder first, then the default registered for slot 1.
                image = loadImage("/" + set + "/" + folders.get(new Integer(1)) + "/" + name + ".png");
                if (image == null) {
                    image = loadImage("/" + set + "/" + defaultFolders.get(set + "/1") + "/" + name + ".png");
                }
            } else {
                image = loadImage("/" + set + "/" + name + ".png");
            }
        } else {
            // Clearing the low byte gives the id of the whole strip. With 4 frames of a 64-pixel
            // strip each frame is 16 pixels wide, and frame 2 starts at x 32.
            Image strip = getImage(id & ~0xFF);
            if (strip == null) {
                return null;
            }
            int width = strip.getWidth() / frames;
            image = Image.createImage(strip, frame * width, 0, width, strip.getHeight(), Sprite.TRANS_NONE);
        }
        if (image != null) {
            // Misses are not cached, so a missing image is looked up again on every call.
            images.put(key, image);
        }
        return image;
    }

    /**
     * Returns the image of a resource path, or null when there is none.
     */
    public static final synchronized Image loadImage(String path) {
        Image image = (Image) pathImages.get(path);
        if (image == null) {
            try {
                image = Image.createImage(path);
                // A failed load is not cached either.
                pathImages.put(path, image);
            } catch (Exception e) {
                return null;
            }
        }
        return image;
    }

    /**
     * Draws frame frameIndex of frameCount equal frames of the image an id names. Anchor 1
     * centres it, 8 puts it at the right and 4 at the left of a box of w x h; with -1 the box is
     * the visible width of the row.
     */
    public static final void drawIconFrame(int id, Graphics g, int frameCount, int frameIndex, int anchor, int w, int h) {
        Image image = getImage(id);
        if (image != null) {
            drawFrame(image, g, frameCount, frameIndex, anchor, w, h, false);
        }
    }

    /**
     * drawIconFrame for the image of a resource path; with fixedSize the frame is centred and
     * clipped in the box of fw x fh.
     */
    public static final void drawImageFrame(String path, Graphics g, int frameCount, int frameIndex, int anchor, int fw, int fh, boolean fixedSize) {
        Image image = loadImage(path);
        if (image != null) {
            drawFrame(image, g, frameCount, frameIndex, anchor, fw, fh, fixedSize);
        }
    }

    private static void drawFrame(Image image, Graphics g, int frameCount, int frameIndex, int anchor, int w, int h, boolean clip) {
        // A frameCount below 1 counts as 1, which avoids a division by zero.
        int count = frameCount < 1 ? 1 : frameCount;
        int width = image.getWidth() / count;
        int height = image.getHeight();
        // With no width given, the box is the current clip area.
        int left = w > 0 ? 0 : g.getClipX();
        int boxWidth = w > 0 ? w : g.getClipWidth();
        int x = 0;
        // Centres the frame vertically in h. For example, h 20 and height 12 give y 4.
        int y = h > 0 ? (h - height) / 2 : 0;
        int horizontal = Graphics.LEFT;
        // A fixed-size box always centres, whatever the anchor.
        if ((anchor & Graphics.HCENTER) != 0 || clip) {
            x = left + boxWidth / 2;
            horizontal = Graphics.HCENTER;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x = left + boxWidth;
            horizontal = Graphics.RIGHT;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        if (clip) {
            // clipRect narrows the current clip instead of replacing it, and it is undone below.
            g.clipRect(0, 0, w, h);
        }
        g.drawRegion(image, frameIndex % count * width, 0, width, height, Sprite.TRANS_NONE, x, y, horizontal | Graphics.TOP);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Drops the loaded images, except those named by setPreloadedResources.
     */
    public static final synchronized void clear() {
        // Path images are always dropped. The resident names only keep images loaded by id.
        pathImages.clear();
        for (Enumeration ids = keys(images); ids.hasMoreElements(); ) {
            Integer id = (Integer) ids.nextElement();
            int group = (id.intValue() >> 16) - 0x10;
            // Only getImage adds ids, and only after its range check, so these lookups stay in
            // range.
            String name = ((String[]) groupNames.elementAt(group))[id.intValue() >> 8 & 0xFF];
            if (!residentNames.contains(name)) {
                images.remove(id);
            }
        }
    }

    /**
     * Drops the loaded images; with all set, the resident ones as well.
     */
    public static final synchronized void reset(boolean all) {
        clear();
        if (all) {
            // This runs after clear(), so it removes the resident images as well.
            images.clear();
        }
    }

    // a copy of the keys, so entries may be removed while going through them
    private static Enumeration keys(Hashtable table) {
        Vector copy = new Vector(table.size());
        for (Enumeration e = table.keys(); e.hasMoreElements(); ) {
            copy.addElement(e.nextElement());
        }
        return copy.elements();
    }

    /**
     * The MIDlet's attribute (JAD or manifest), or dflt when it has none.
     */
    public static final String getAppProperty(String name, String dflt) {
        MIDlet midlet = MidletController.midlet;
        // Before the MIDlet is set, dflt is returned.
        String value = midlet == null ? null : midlet.getAppProperty(name);
        return value == null ? dflt : value;
    }

    public static final Font defaultFont() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Reversible cipher for stored passwords: each character is mixed with a stream made from
     * the key and written as four hex digits. encrypt(key, "") is "".
     */
    public static final String encrypt(String key, String plain) {
        StringBuffer result = new StringBuffer(plain.length() * 4);
        // The same key gives the same stream, which is what lets decrypt invert encrypt.
        int state = key.hashCode();
        for (int i = 0; i < plain.length(); i++) {
            // int overflow wraps. Only the high 16 bits (>>> 16) are mixed into the character.
            state = state * 1103515245 + 12345;
            // OR-ing in 0x10000 forces five hex digits, and dropping the first one keeps exactly
            // four. A value of 0x41 is written "0041".
            result.append(Integer.toHexString((plain.charAt(i) ^ state >>> 16) & 0xFFFF | 0x10000).substring(1));
        }
        return result.toString();
    }

    /**
     * The inverse of encrypt. Throws NumberFormatException for text that encrypt did not make.
     */
    public static final String decrypt(String key, String cipher) {
        // Every character is four digits, so any other length cannot be valid.
        if (cipher.length() % 4 != 0) {
            throw new NumberFormatException(cipher);
        }
        StringBuffer result = new StringBuffer(cipher.length() / 4);
        int state = key.hashCode();
        for (int i = 0; i < cipher.length(); i += 4) {
            state = state * 1103515245 + 12345;
            // A block that is not hex throws NumberFormatException from parseInt.
            result.append((char) ((Integer.parseInt(cipher.substring(i, i + 4), 16) ^ state >>> 16) & 0xFFFF));
        }
        return result.toString();
    }
}
