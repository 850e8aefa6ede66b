/*
 * Maps named interface texts to string indices and returns the matching strings from a bundled
 * language resource. Each named text is a short array with one index per character-set slot:
 * textFromCodes picks the slot at charSetIndex, which setCharSet sets, and getStringWithArgs reads
 * that index from the strings table. The table is filled on first lookup by loadStrings(-2), from
 * the section for localeIndex, which is fixed once at class load from the microedition.locale
 * property. Placeholders of the form %U or %nU are then replaced by arguments. The index tables
 * hold only zeros until init has run.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds only static state and methods, so it is shared by every caller in the program.
 */
public final class LocalizedStrings
{
    
    /**
     * Set before the tables are filled and read under the class lock in init, so initCharTables
     * runs at most once.
     */
    private static boolean initialized;
    
    /**
     * Every table has eight slots; initCharTables fills slots 0 to 6 and slot 7 stays 0. The slot
     * read is charSetIndex, so it must be 0 to 7, and each stored value must be below 251, the
     * size of the strings table.
     */
    public static final short[] charTable01 = new short[8];
    public static final short[] charTable02 = new short[8];
    public static final short[] charTable03 = new short[8];
    public static final short[] charTable04 = new short[8];
    public static final short[] charTable05 = new short[8];
    public static final short[] charTable06 = new short[8];
    public static final short[] charTable07 = new short[8];
    public static final short[] charTable08 = new short[8];
    public static final short[] charTable09 = new short[8];
    public static final short[] charTable10 = new short[8];
    public static final short[] charTable11 = new short[8];
    public static final short[] charTable12 = new short[8];
    public static final short[] charTable13 = new short[8];
    public static final short[] charTable14 = new short[8];
    public static final short[] charTable15 = new short[8];
    public static final short[] charTable16 = new short[8];
    public static final short[] charTable17 = new short[8];
    public static final short[] charTable18 = new short[8];
    public static final short[] charTable19 = new short[8];
    public static final short[] charTable20 = new short[8];
    public static final short[] charTable21 = new short[8];
    public static final short[] charTable22 = new short[8];
    public static final short[] charTable23 = new short[8];
    public static final short[] charTable24 = new short[8];
    public static final short[] charTable25 = new short[8];
    public static final short[] charTable26 = new short[8];
    /**
     * These tables have the same shape and use as the numbered ones above.
     */
    public static final short[] charTableA = new short[8];
    public static final short[] charTableB = new short[8];
    public static final short[] charTableC = new short[8];
    public static final short[] charTableD = new short[8];
    public static final short[] charTableE = new short[8];
    public static final short[] charTableF = new short[8];
    public static final short[] charTableG = new short[8];
    public static final short[] charTableH = new short[8];
    public static final short[] charTableI = new short[8];
    public static final short[] charTableJ = new short[8];
    
    // Named texts: each is one of the tables above, read with textFromCodes.
    public static final short[] FOLDER_INBOX = charTable13;
    /**
     * Each name refers to the same array object as its table, not a copy, so its values also
     * appear only after init has filled that table.
     */
    public static final short[] MARKED_UNREAD = charTable01;
    public static final short[] OPEN_LINK_LABEL = charTable11;
    public static final short[] FOLDER_JUNK = charTableJ;
    public static final short[] COMPOSE_LABEL = charTableI;
    public static final short[] COMPOSE_HINT = charTable26;
    public static final short[] NO_ACCOUNT = charTable09;
    public static final short[] SIGNING_IN = charTable20;
    public static final short[] DELETE_MESSAGE_LABEL = charTableG;
    public static final short[] RETRYING = charTable25;
    public static final short[] MARK_UNREAD_LABEL = charTable08;
    public static final short[] DEFAULT_SIGNATURE = charTableA;
    public static final short[] UNMARK_LABEL = charTableD;
    public static final short[] FOLDER_TRASH = charTable23;
    public static final short[] URL_LABEL = charTable07;
    public static final short[] MENU_LABEL = charTable15;
    public static final short[] composeHeader = charTableC;
    public static final short[] replyPrefix = charTable22;
    public static final short[] forwardPrefix = charTable18;
    public static final short[] ITEM_PLURAL = charTable12;
    public static final short[] recentGroup = charTable17;
    public static final short[] ITEM_SINGULAR = charTable04;
    public static final short[] MSG_RELOAD = charTable19;
    public static final short[] LABEL_ACCEPT = charTableB;
    public static final short[] LABEL_DECLINE = charTable05;
    public static final short[] MARKING_READ = charTable03;
    public static final short[] FOLDER_SENT = charTable24;
    public static final short[] FOLDER_DRAFTS = charTableE;
    public static final short[] MARKING_UNREAD = charTableH;
    public static final short[] REFRESH_LABEL = charTableF;
    
    /**
     * A locale's position in this list is its section number in the resource. This field must stay
     * above localeIndex, because static fields are set in text order and matchLocaleIndex reads
     * this list during class initialization.
     */
    private static String[] localeNames = StringUtil.split("en_US", ',', false);
    /**
     * Computed once when the class loads, so a later change to the locale property has no effect.
     */
    private static int localeIndex = detectLocaleIndex();
    /**
     * The language resource stream shared by loadStrings and closeResource; null means no stream
     * is open.
     */
    private static DataInputStream resourceStream = null;
    /**
     * Selects which slot of each index table is read; 0 until setCharSet is called.
     */
    private static int charSetIndex = 0;
    /**
     * Null until the first lookup, then 251 entries filled by loadStrings(-2); once it is non-null
     * it is never reloaded.
     */
    private static String[] strings = null;
    
    /**
     * Synchronized, so two threads calling at once cannot both fill the tables; later calls return
     * at once.
     */
    public static final synchronized void init()
    {
        if (initialized)
        {
            return;
        }
        initialized = true;
        initCharTables();
    }
    
    /**
     * Each table has its seven slots written once, so the order 5, 0, 6, 3, 1, 4, 2 has no effect
     * on the result. For example, charTable02 gets 247 in slot 0 and 248 in the other slots, so
     * character set 0 reads strings[247] and sets 1 to 6 read strings[248].
     */
    private static final void initCharTables()
    {
        charTable01[5] = 183;
        charTable01[0] = 183;
        charTable01[6] = 183;
        charTable01[3] = 183;
        charTable01[1] = 183;
        charTable01[4] = 183;
        charTable01[2] = 183;
        
        charTable02[5] = 248;
        charTable02[0] = 247;
        charTable02[6] = 248;
        charTable02[3] = 248;
        charTable02[1] = 248;
        charTable02[4] = 248;
        charTable02[2] = 248;
        
        charTable03[5] = 230;
        charTable03[0] = 230;
        charTable03[6] = 231;
        charTable03[3] = 231;
        charTable03[1] = 231;
        charTable03[4] = 231;
        charTable03[2] = 231;
        
        charTable04[5] = 223;
        charTable04[0] = 223;
        charTable04[6] = 223;
        charTable04[3] = 223;
        charTable04[1] = 223;
        charTable04[4] = 223;
        charTable04[2] = 223;
        
        charTable05[5] = 229;
        charTable05[0] = 228;
        charTable05[6] = 229;
        charTable05[3] = 229;
        charTable05[1] = 229;
        charTable05[4] = 229;
        charTable05[2] = 229;
        
        charTable06[5] = 184;
        charTable06[0] = 184;
        charTable06[6] = 184;
        charTable06[3] = 184;
        charTable06[1] = 184;
        charTable06[4] = 184;
        charTable06[2] = 184;
        
        charTable07[5] = 210;
        charTable07[0] = 210;
        charTable07[6] = 211;
        charTable07[3] = 211;
        charTable07[1] = 211;
        charTable07[4] = 211;
        charTable07[2] = 211;
        
        charTable08[5] = 200;
        charTable08[0] = 200;
        charTable08[6] = 200;
        charTable08[3] = 200;
        charTable08[1] = 200;
        charTable08[4] = 200;
        charTable08[2] = 200;
        
        charTable09[5] = 193;
        charTable09[0] = 193;
        charTable09[6] = 193;
        charTable09[3] = 191;
        charTable09[1] = 193;
        charTable09[4] = 192;
        charTable09[2] = 192;
        
        charTable10[5] = 240;
        charTable10[0] = 240;
        charTable10[6] = 241;
        charTable10[3] = 241;
        charTable10[1] = 241;
        charTable10[4] = 241;
        charTable10[2] = 242;
        
        charTable11[5] = 185;
        charTable11[0] = 185;
        charTable11[6] = 185;
        charTable11[3] = 185;
        charTable11[1] = 185;
        charTable11[4] = 185;
        charTable11[2] = 185;
        
        charTable12[5] = 221;
        charTable12[0] = 220;
        charTable12[6] = 221;
        charTable12[3] = 221;
        charTable12[1] = 221;
        charTable12[4] = 221;
        charTable12[2] = 221;
        
        charTable13[5] = 182;
        charTable13[0] = 182;
        charTable13[6] = 182;
        charTable13[3] = 182;
        charTable13[1] = 182;
        charTable13[4] = 182;
        charTable13[2] = 182;
        
        charTable14[5] = 246;
        charTable14[0] = 245;
        charTable14[6] = 246;
        charTable14[3] = 246;
        charTable14[1] = 246;
        charTable14[4] = 246;
        charTable14[2] = 246;
        
        charTable15[5] = 212;
        charTable15[0] = 213;
        charTable15[6] = 214;
        charTable15[3] = 214;
        charTable15[1] = 214;
        charTable15[4] = 214;
        charTable15[2] = 214;
        
        charTable16[5] = 243;
        charTable16[0] = 243;
        charTable16[6] = 244;
        charTable16[3] = 244;
        charTable16[1] = 244;
        charTable16[4] = 244;
        charTable16[2] = 244;
        
        charTable17[5] = 222;
        charTable17[0] = 222;
        charTable17[6] = 222;
        charTable17[3] = 222;
        charTable17[1] = 222;
        charTable17[4] = 222;
        charTable17[2] = 222;
        
        charTable18[5] = 218;
        charTable18[0] = 218;
        charTable18[6] = 218;
        charTable18[3] = 218;
        charTable18[1] = 218;
        charTable18[4] = 218;
        charTable18[2] = 219;
        
        charTable19[5] = 224;
        charTable19[0] = 224;
        charTable19[6] = 224;
        charTable19[3] = 224;
        charTable19[1] = 224;
        charTable19[4] = 224;
        charTable19[2] = 224;
        
        charTable20[5] = 194;
        charTable20[0] = 194;
        charTable20[6] = 195;
        charTable20[3] = 195;
        charTable20[1] = 195;
        charTable20[4] = 195;
        charTable20[2] = 196;
        
        charTable21[5] = 249;
        charTable21[0] = 249;
        charTable21[6] = 250;
        charTable21[3] = 250;
        charTable21[1] = 250;
        charTable21[4] = 250;
        charTable21[2] = 250;
        
        charTable22[5] = 217;
        charTable22[0] = 216;
        charTable22[6] = 217;
        charTable22[3] = 217;
        charTable22[1] = 217;
        charTable22[4] = 217;
        charTable22[2] = 217;
        
        charTable23[5] = 208;
        charTable23[0] = 208;
        charTable23[6] = 208;
        charTable23[3] = 208;
        charTable23[1] = 209;
        charTable23[4] = 208;
        charTable23[2] = 208;
        
        charTable24[5] = 232;
        charTable24[0] = 232;
        charTable24[6] = 232;
        charTable24[3] = 232;
        charTable24[1] = 233;
        charTable24[4] = 232;
        charTable24[2] = 232;
        
        charTable25[5] = 199;
        charTable25[0] = 199;
        charTable25[6] = 199;
        charTable25[3] = 199;
        charTable25[1] = 199;
        charTable25[4] = 199;
        charTable25[2] = 199;
        
        charTable26[5] = 190;
        charTable26[0] = 190;
        charTable26[6] = 190;
        charTable26[3] = 190;
        charTable26[1] = 190;
        charTable26[4] = 190;
        charTable26[2] = 190;
        
        charTableA[5] = 201;
        charTableA[0] = 201;
        charTableA[6] = 202;
        charTableA[3] = 202;
        charTableA[1] = 203;
        charTableA[4] = 204;
        charTableA[2] = 204;
        
        charTableB[5] = 225;
        charTableB[0] = 226;
        charTableB[6] = 227;
        charTableB[3] = 227;
        charTableB[1] = 227;
        charTableB[4] = 227;
        charTableB[2] = 227;
        
        charTableC[5] = 215;
        charTableC[0] = 215;
        charTableC[6] = 215;
        charTableC[3] = 215;
        charTableC[1] = 215;
        charTableC[4] = 215;
        charTableC[2] = 215;
        
        charTableD[5] = 205;
        charTableD[0] = 205;
        charTableD[6] = 206;
        charTableD[3] = 206;
        charTableD[1] = 207;
        charTableD[4] = 205;
        charTableD[2] = 205;
        
        charTableE[5] = 234;
        charTableE[0] = 234;
        charTableE[6] = 234;
        charTableE[3] = 234;
        charTableE[1] = 235;
        charTableE[4] = 234;
        charTableE[2] = 234;
        
        charTableF[5] = 239;
        charTableF[0] = 238;
        charTableF[6] = 239;
        charTableF[3] = 239;
        charTableF[1] = 239;
        charTableF[4] = 239;
        charTableF[2] = 239;
        
        charTableG[5] = 197;
        charTableG[0] = 197;
        charTableG[6] = 198;
        charTableG[3] = 198;
        charTableG[1] = 198;
        charTableG[4] = 198;
        charTableG[2] = 198;
        
        charTableH[5] = 237;
        charTableH[0] = 236;
        charTableH[6] = 237;
        charTableH[3] = 237;
        charTableH[1] = 237;
        charTableH[4] = 237;
        charTableH[2] = 237;
        
        charTableI[5] = 189;
        charTableI[0] = 189;
        charTableI[6] = 189;
        charTableI[3] = 189;
        charTableI[1] = 189;
        charTableI[4] = 189;
        charTableI[2] = 189;
        
        charTableJ[5] = 186;
        charTableJ[0] = 186;
        charTableJ[6] = 188;
        charTableJ[3] = 187;
        charTableJ[1] = 187;
        charTableJ[4] = 188;
        charTableJ[2] = 188;
    }
    
    /**
     * Private so that no instances are made; every member is static.
     */
    private LocalizedStrings() {}
    
    /**
     * Replaces every occurrence of from with to, working left to right on a buffer. Example:
     * replaceAll("a%Ub", "%U", "x%U") finds a match at 1 and gives "ax%Ub"; position then moves to
     * 4, past the inserted text, so the search finds nothing more.
     */
    public static final String replaceAll(String readingString, String from, String to)
    {
        int position = 0;
        StringBuffer sb = new StringBuffer(readingString);
        // The search goes on after each inserted text, so an argument is never searched again.
        for (position = 0; position <= sb.length(); position += to.length())
        {
            // The search starts at position, so any text before it, including earlier inserts, is
            // not searched again.
            position = sb.toString().indexOf(from, position);
            
            if (position < 0)
            {
                break;
            }
            // Deleting the match and inserting at the same index swaps from for to in place; the
            // loop step then moves past the inserted text.
            sb.delete(position, position + from.length()).insert(position, to);
        }
        
        return sb.toString();
    }
    
    /**
     * With exactly one argument only %U is replaced. With two or more, each index gets its own
     * %0U, %1U and so on: args {"Bob","3"} turn "%0U has %1U" into "Bob has 3". A single argument
     * leaves %0U in place, and null or empty args return the text unchanged.
     */
    private static String substituteArgs(String text, String[] args)
    {
        if (args != null)
        {
            if (args.length == 1)
            {
                text = replaceAll(text, "%U", args[0]);
            }
            else
            {
                for (int idx = 0; idx < args.length; idx++)
                {
                    text = replaceAll(text, "%" + idx + "U", args[idx]);
                }
            }
        }
        return text;
    }

    private static int detectLocaleIndex()
    {
        return matchLocaleIndex();
    }

    
    /**
     * Returns 0 when the property is missing or shorter than two characters. Otherwise it makes
     * hyphens underscores and lowercases the value, so "en-US" becomes "en_us" and matches
     * "en_US".
     */
    private static int matchLocaleIndex()
    {
        String key = "microedition.locale";
        String value;
        if ((value = System.getProperty(key)) == null || value.length() < 2)
        {
            return 0;
        }
        value = value.replace('-', '_').toLowerCase();
        
        // These three codes are rewritten only when they are the whole value, not when they begin
        // a longer one.
        if (value.equals("ae"))
        {
            value = "en";
        }
        else if(value.equals("cf"))
        {
            value = "fr";
        }
        else if(value.equals("xl"))
        {
            value = "es";
        }
        // exact match wins, otherwise the last locale sharing the language prefix
        int fallback = 0;
        // An exact match returns at once. Otherwise the last entry that starts with the value's
        // first two characters is used, or 0 if none does; for example, "en_GB" against {"en_US"}
        // gives 0 through the prefix rule.
        for (int i = 0; i < localeNames.length; i++)
        {
            String candidate = localeNames[i].toLowerCase();
            if (candidate.equals(value))
            {
                return i;
            }
            if (candidate.startsWith(value.substring(0, 2)))
            {
                fallback = i;
            }
        }
        return fallback;
    }
    
    /**
     * If the stream supports mark and reset succeeds, the stream stays open and the field keeps
     * it. Otherwise the stream is closed and the field set to null. IOExceptions from either path
     * are ignored.
     */
    private static void closeResource()
    {
        if (resourceStream != null)
        {
            try
            {
                if(resourceStream.markSupported())
                {
                    try
                    {
                        resourceStream.reset();
                        return;
                    } catch (IOException ex)
                    {
                    }
                }
                resourceStream.close();
            }
            catch (IOException ex)
            {
            }
            resourceStream = null;
        }
    }

    // id == -2 loads every string into the table; otherwise returns the string at that index of a block
    private static String loadStrings(int id)
    {
        // Returned whenever any exception is thrown while reading.
        String ret = "NoLang";
        
        if (id == -2)
        {
            // The table is made before any reading, so if reading fails it stays non-null with
            // null entries, and getStringWithArgs then returns "NoLang" for those entries.
            strings = new String[251];
        }
        String result = ret;
        try
        {
            if (resourceStream == null)
            {
                // The leading slash makes this an absolute resource name. If the resource cannot
                // be found, resourceStream stays null and nothing is loaded.
                InputStream is = localeNames.getClass().getResourceAsStream("/im.lng");
                resourceStream = is == null ? null : new DataInputStream(is);
            }
            if (resourceStream != null)
            {
                int bytesRead = 0;
                // Header: one ignored byte, then the block count cl and the locale count lc, each
                // read as a signed byte.
                resourceStream.readByte();
                int cl = resourceStream.readByte();
                int lc = resourceStream.readByte();
                bytesRead += 3;
                int position = 0;
                // A locale beyond those in the file returns null; with id -2 the table then stays
                // all null.
                if (localeIndex >= lc)
                {
                    return null;
                }
                // Reads localeIndex+1 section offsets and keeps the last one. bytesRead counts the
                // bytes already read, so that skip can move relative to the current point; for
                // example, at localeIndex 0 bytesRead is 7 and the skip is position-7.
                for (int i = 0; i <= localeIndex; i++)
                {
                    position = resourceStream.readInt();
                    bytesRead += 4;
                }
                resourceStream.skip(position - bytesRead);
                
                // Offsets of the cl string blocks for this locale.
                int[] adr = new int[cl];
                for (int i = 0; i < cl; i++)
                {
                    adr[i] = resourceStream.readInt();
                }
                // The stream is closed or reset before each block, so each adr[j] is skipped from
                // the point where the reopened or reset stream starts.
                closeResource();
                
                int offset = 0;
                for (int j = 0; j < cl; j++)
                {
                    if (resourceStream == null)
                    {
                        InputStream is = localeNames.getClass().getResourceAsStream("/im.lng");
                        resourceStream = is == null ? null : new DataInputStream(is);
                    }
                    resourceStream.skip(adr[j]);
                    bytesRead = adr[j];
                    
                    // Block header: a string count cs, an offset nxt, and cs ints that are read
                    // only to move past them.
                    byte cs = resourceStream.readByte();
                    bytesRead += 1;
                    
                    int nxt = resourceStream.readInt();
                    bytesRead += 4;
                    
                    int[] strSs = new int[cs];
                    for (int i = 0; i < cs; i++)
                    {
                        strSs[i] = resourceStream.readInt();
                        bytesRead += 4;
                        
                    }
                    // bytesRead now equals the absolute position in the block, so this skip lands
                    // on nxt.
                    resourceStream.skip(nxt - bytesRead);
                    
                    // l strings follow, each read in DataInput's modified UTF-8 form.
                    short l = resourceStream.readShort();
                    for (int i = 0; i < l; i++)
                    {
                        String ws2 = resourceStream.readUTF();
                        // With -2, strings from all blocks are stored one after another through
                        // offset; more than 251 in total throws, which the catch turns into
                        // "NoLang" and leaves the table partly filled.
                        if (id == -2)
                        {
                            strings[offset] = ws2;
                            offset++;
                        } else if (id == i)
                        {
                            result = ws2;
                            return result;
                        }
                    }
                    closeResource();
                }
            }
        } catch (Exception e)
        {
            return ret;
        } finally
        {
            // Runs on every exit, including the early returns above.
            closeResource();
        }
        return result;
    }
    
    /**
     * Only charSet is used; it must be 0 to 7 to index the eight-slot tables, and name and
     * customizedBase are ignored.
     */
    public static final void setCharSet(String name, String customizedBase, int charSet)
    {
        charSetIndex = charSet;
    }
    
    /**
     * A Short is used directly as a table index; anything else is cast to short[], so other types
     * throw ClassCastException and null throws NullPointerException in textFromCodesWithArgs.
     */
    public static final synchronized String textOf(Object someStringId)
    {
        String ws;
        if (someStringId instanceof Short)
        {
            short id = ((Short) someStringId).shortValue();
            ws = getString(id);
        }
        else
        {
            short[] id = (short[]) someStringId;
            ws = textFromCodes(id);
        }
        return ws;
    }
    
    public static final synchronized String textFromCodes(short[] stringId)
    {
        return textFromCodesWithArgs(stringId, null);
    }
    
    /**
     * Picks the index for the current character set; for example, with charTable09 slot 0 gives
     * 193 and slot 3 gives 191.
     */
    public static final synchronized String textFromCodesWithArgs(short[] stringId, String[] args)
    {
        return getStringWithArgs(stringId[charSetIndex], args);
    }
    
    public static final synchronized String getString(int id)
    {
        return getStringWithArgs(id, null);
    }
    
    /**
     * Loads the whole table on first use. An id outside 0 to 250 throws
     * ArrayIndexOutOfBoundsException, and a missing entry gives "NoLang" instead of null.
     */
    public static final synchronized String getStringWithArgs(int id, String[] args)
    {
        String ws = null;
        if (strings == null)
        {
            loadStrings(-2);
        }
        ws = strings[id];
        
        if (ws != null)
            ws = substituteArgs(ws, args);
        else
            ws = "NoLang";
        
        return ws;
    }
}
