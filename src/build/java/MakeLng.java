/*
 * Reads the id=text source into a fixed array indexed by id, unescaping each text, and stops with
 * an IOException naming file and line on a missing '=', an id outside the range, a repeated id or
 * any unfilled id. Only then does it serialise the array in the layout the class comment gives,
 * and it writes the bytes to the target file in one step.
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Build tool: writes the string table /im.lng that LocalizedStrings.loadStrings reads, from the
 * readable source src/main/lng/strings.txt (one "id=text" line per id 0..250).
 * <p>
 * Usage: java MakeLng.java &lt;strings.txt&gt; &lt;im.lng&gt;
 * <p>
 * Output (big-endian): byte 0; byte 1 (blocks per locale); byte 1 (locales); int 7 (offset of the
 * locale's block table); int 11 (address of the one block); at 11: byte 0 (no string offsets),
 * int 16 (offset of the block's strings); at 16: short count, then each string as writeUTF.
 */
public final class MakeLng {

    /**
     * Sizes the array and is also written as the short string count, so ids run 0..250 with no
     * gaps allowed.
     */
    private static final int COUNT = 251;

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            throw new IllegalArgumentException("usage: MakeLng <strings.txt> <im.lng>");
        }
        String[] strings = new String[COUNT];
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(args[0]), "UTF-8"));
        try {
            String line;
            int number = 0;
            while ((line = in.readLine()) != null) {
                // Counts every line read, blank and comment lines included, so error positions
                // match the source file's line numbers.
                number++;
                // A line counts as a comment only when '#' is its very first character, while the
                // blank test ignores surrounding whitespace.
                if (line.trim().length() == 0 || line.startsWith("#")) {
                    continue;
                }
                int eq = line.indexOf('=');
                if (eq < 0) {
                    throw new IOException(args[0] + ":" + number + ": no '='");
                }
                // Only the text before the first '=' is the id, so later '=' characters stay in
                // the string; a non-numeric id fails with NumberFormatException instead.
                int id = Integer.parseInt(line.substring(0, eq).trim());
                if (id < 0 || id >= COUNT) {
                    throw new IOException(args[0] + ":" + number + ": id " + id + " outside 0.." + (COUNT - 1));
                }
                if (strings[id] != null) {
                    throw new IOException(args[0] + ":" + number + ": id " + id + " given twice");
                }
                strings[id] = unescape(line.substring(eq + 1), args[0] + ":" + number);
            }
        } finally {
            in.close();
        }
        // The output locates strings only by their position, so a single gap would shift every
        // later id.
        for (int id = 0; id < COUNT; id++) {
            if (strings[id] == null) {
                throw new IOException(args[0] + ": id " + id + " missing");
            }
        }

        // The table is built in memory first, so a writeUTF failure (a string whose encoding
        // exceeds 65535 bytes) happens before the target file is opened or truncated.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeByte(1);
        out.writeByte(1);
        // Header bytes take offsets 0..2 and this int 3..6, so the block table starts at 7; its
        // one int ends at 11, and the flag byte plus int at 11 end at 16.
        out.writeInt(7);
        out.writeInt(11);
        out.writeByte(0);
        out.writeInt(16);
        out.writeShort(COUNT);
        for (int id = 0; id < COUNT; id++) {
            out.writeUTF(strings[id]);
        }
        out.flush();

        File target = new File(args[1]);
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        FileOutputStream file = new FileOutputStream(target);
        try {
            bytes.writeTo(file);
        } finally {
            file.close();
        }
    }

    private static String unescape(String text, String where) throws IOException {
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '\\') {
                result.append(c);
                continue;
            }
            if (++i >= text.length()) {
                throw new IOException(where + ": '\\' at the end of the line");
            }
            c = text.charAt(i);
            switch (c) {
                case 'n':
                    result.append('\n');
                    break;
                case 't':
                    result.append('\t');
                    break;
                case 's':
                    result.append(' ');
                    break;
                case '\\':
                    result.append('\\');
                    break;
                case 'u':
                    if (i + 4 >= text.length()) {
                        throw new IOException(where + ": short \\u escape");
                    }
                    result.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
                    i += 4;
                    break;
                default:
                    throw new IOException(where + ": unknown escape \\" + c);
            }
        }
        return result.toString();
    }
}
