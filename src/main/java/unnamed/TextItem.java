/*
 * Implements one screen item whose integer type picks its role: a title, single-line and labeled
 * text fields with multi-tap keypad entry, a multi-line text area, radio or check choice lists,
 * animated icons, a progress gauge, option rows with icons and details, a tab strip and a blank
 * spacer. paint, update, handleKey and computeSize each branch on type, so a new kind needs a case
 * in each of them. Static factory methods create and configure instances, and wrapText with
 * appendWord splits text into rows of LinkItems. Text entry keeps its cursor state in shared
 * fields (cursorPosition, cursorLine, lineOffsets, firstVisibleLine); handleKey, moveCursor and
 * wrapLines update them together, and the draw methods read them. widthCache and heightCache hold
 * -2 until computeSize fills them, and the static key tables map digit keys to characters and can
 * be extended by mergeSymbols.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Fields such as screen, type, header, focusable, fullWidth, animated and interval aren't declared
 * here and come from Item2. The CommandListener interface serves only the native editor that
 * showTextBox opens.
 */
public final class TextItem extends Item2 implements CommandListener
{
    /**
     * Caption drawn above or beside the field; newLabeledField makes sure it ends with a colon.
     */
    public String label;
    /**
     * Editable content of every text type; option rows keep their text in optionTexts instead.
     * setTextAndWrap cuts it to maxLength.
     */
    public StringBuffer text;
    /**
     * Title string already truncated to the clip width; setText resets it to null so drawTitle
     * builds it again.
     */
    public String wrappedText;
    /**
     * Image index for StringUtil.getImage; -2 means no icon, which drawLabeledField and
     * computeSize test for.
     */
    public int iconIndex;
    public Font labelFont;
    /**
     * Font of the field text, of the caret measurements and of the input-mode badge.
     */
    public Font textFont;
    /**
     * Cached height; -2 means not computed yet, and getPreferredHeight then calls computeSize.
     * newSpacer writes it directly.
     */
    public int heightCache;
    /**
     * Cached width, -2 until computeSize runs; most types get a fixed 250.
     */
    public int widthCache;
    /**
     * Texts of an option row (type 9); entry 0 is the one getString and setText use.
     */
    public StringBuffer[] optionTexts;
    /**
     * Display copies of optionTexts with the wrap slot truncated; drawOption rebuilds them
     * whenever this is null.
     */
    public StringBuffer[] optionWrapped;
    /**
     * Image indexes for the icon slots of an option row; -1 in a slot draws nothing.
     */
    public int[] optionIcons;
    /**
     * Slot kinds of an option row from left to right: 2 is an icon, 0 or 1 a text. drawOption
     * walks this with separate counters into optionIcons and optionTexts.
     */
    public int[] optionKinds;
    /**
     * Extra pixels placed before every icon slot except the first.
     */
    public int optionSpacing;
    /**
     * True while a focused option row shows its detailLines; setFocus and clearFocus flip it and
     * recompute the height.
     */
    public boolean detailsShown;
    /**
     * Text color override for option rows; -1 keeps the focus or normal color.
     */
    public int selectedColor;
    /**
     * Value 4 draws option texts left-aligned; any other value centers a lone text.
     */
    public short wrapStyle;
    public Font bodyFont;
    public Font detailFont;
    /**
     * Pixels added to the measured text width in computeSize's default branch.
     */
    public int extraWidth;
    /**
     * Rows shown by a text area; it sets the box height and decides when scrolling follows the
     * cursor.
     */
    public int visibleLines;
    /**
     * For a text area, the start offset in text of each wrapped line as an Integer, in ascending
     * order; line i runs up to the next entry or to the end of text. wrapLines builds it.
     */
    public Vector lineOffsets;
    /**
     * Index into lineOffsets of the top row drawn in the text area.
     */
    public int firstVisibleLine;
    /**
     * Line of the cursor in a text area; single-line fields keep it at 0.
     */
    public int cursorLine;
    /**
     * In a text area, the cursor offset within cursorLine; in single-line fields, the absolute
     * offset into text.
     */
    public int cursorPosition;
    /**
     * Pixel x of the caret, including the 3-pixel left inset.
     */
    public int cursorX;
    /**
     * Caret on or off; blink toggles it, and typing hides it while the new character is
     * highlighted.
     */
    public boolean cursorVisible;
    /**
     * Cleared by the delete key so drawLabeledField stops revealing the last masked character.
     */
    public boolean showLastChar;
    /**
     * Set by left and right in masked fields so drawTextField still reveals the last character.
     */
    public boolean showLastCharPending;
    /**
     * Focus state seen by the previous drawLabeledField call; the last masked character is
     * revealed only when focus was already held then.
     */
    public boolean wasFocused;
    /**
     * Position in the current key's character list for multi-tap; each quick press of the same key
     * advances it, wrapping at the list length.
     */
    public int repeatCount;
    /**
     * Key of the previous handleKey call; the start value -9999 matches no key, so a first press
     * never counts as a repeat.
     */
    public int lastKeyCode;
    /**
     * Time of the last handled key; recentKey compares against it with a 1 s or 3 s window.
     */
    public long lastKeyTime;
    /**
     * Time of the last key or unmask; blink masks the field again 30 s after it.
     */
    public long lastActivity;
    /**
     * Base of the recentRepeat window; handleKey sets it to -1 on every key.
     */
    public long lastRepeatTime;
    /**
     * Constraint bits from setConstraints; hasFlag requires every bit of a mask to be set.
     */
    public int flags;
    /**
     * Set when the constraints contain 0x80000; it changes how drawLabeledField masks and lets
     * blink set 0x80000 again after idle time.
     */
    public boolean maskMode;
    /**
     * Horizontal offset added to the text box position in drawTextField.
     */
    public int labelOffset;
    /**
     * Counts presses made in input mode 0; above 0 means the one-shot shift has been used.
     */
    public int multiTapCount;
    /**
     * Index into caseLabels for the badge and the letter case: mode 1 gives the key lists as
     * written, 3 lets digit keys type only their digit, 4 hands input to the native editor, and
     * the others give upper-case letters.
     */
    public int inputMode;
    /**
     * Set to 0 when shift mode 0 ends, otherwise -1; handleKey uses 0 to turn shift on again after
     * sentence-ending punctuation.
     */
    public int lastKey;
    /**
     * Character limit, 50 by default; setMaxSize keeps it within 1 to 999.
     */
    public int maxLength;
    /**
     * Native editor currently open; being static, one reference serves every TextItem, and
     * commandAction checks it before copying text back.
     */
    public static TextBox editBox = null;
    /**
     * Text drawn after the field content in a labeled field.
     */
    public String hintText;
    /**
     * Pixels by which a labeled field's content and hint are shifted left to bring the hint into
     * view.
     */
    public int hintOffset;
    /**
     * Right edge of the hint as last drawn; handleKey keeps scrolling right while it lies beyond
     * fieldMaxX.
     */
    public int hintEndX;
    /**
     * Inner width of the labeled field box, set on every drawLabeledField call.
     */
    public int fieldMaxX;
    /**
     * Set when '*' changes the mode by hand, so that emptying the text doesn't reset the mode.
     */
    public boolean shiftLatched;
    /**
     * Index of the selected tab in sliderImages.
     */
    public short sliderValue;
    /**
     * When true, tabKey ignores keys and drawTabs leaves out the arrows.
     */
    public boolean sliderLocked;
    /**
     * Border color of a focused icon item.
     */
    private int barColor;
    /**
     * Layout of a title item; 2 selects the alternate colors, the default font and a 24-pixel
     * height.
     */
    private int layoutMode;
    /**
     * Enables marquee scrolling of a focused option row's first text; newOptionList sets it when
     * scrolling is asked for.
     */
    private boolean gaugeLabelsEnabled;
    /**
     * Caption rows of a gauge, each centered under the bar; null leaves a row blank.
     */
    public String firstLine;
    public String secondLine;
    /**
     * Gauge fill in percent, 0 to 100.
     */
    public short gaugeValue;
    /**
     * When true, setGaugeValue keeps the value and only updates the caption.
     */
    public boolean gaugeFixed;
    /**
     * Bar height of a gauge: 60 percent of the default font height, set in the static block.
     */
    public static final int sliderHeight;
    /**
     * Direction of the last tab move, -1 or 1, or 0 once tabTick has run; the arrow for it is
     * drawn highlighted.
     */
    public short sliderDirection;
    /**
     * Extra side padding of the tab strip, added to 4 pixels.
     */
    public short sliderPad;
    /**
     * Pixels subtracted from each tab cell's clip width.
     */
    private static short sliderGap;
    /**
     * Tick counter for looped animation; being static, every item shares it.
     */
    private static int animTicks;
    /**
     * Focused row of a choice list, kept apart from which rows are marked in choiceSelected.
     */
    public int selectedIndex;
    /**
     * Row captions of a choice list; the length sets the row count.
     */
    public String[] choiceLabels;
    /**
     * Image indexes of the choice markers: entry 0 unmarked, entry 1 marked.
     */
    public int[] choiceImages;
    /**
     * Mark state of each choice row, as long as choiceLabels.
     */
    public boolean[] choiceSelected;
    /**
     * 2 makes a check list with any number of marks; any other value acts as a radio list with one
     * mark.
     */
    public int choiceType;
    /**
     * Draws an icon item's image into a 30 by 30 box and sizes the item to match.
     */
    public boolean fixedSize;
    /**
     * Image path of an icon item; when empty, the icon at iconIndex is drawn instead.
     */
    public String imagePath;
    /**
     * Graphics anchors for image and text of an icon item: 1 centers, 8 right-aligns, 4
     * left-aligns.
     */
    public int imageAlign;
    public int textAlign;
    /**
     * When positive, a fixed text x for an icon item that overrides textAlign.
     */
    public int textOffsetX;
    /**
     * Frames in an icon strip; computeSize divides the image width by it.
     */
    public int frameCount;
    /**
     * Frame that animate returns to when the sequence ends.
     */
    public int frameStart;
    /**
     * In the non-looping path, how many trailing frames animate leaves out before restarting.
     */
    public int loops;
    private boolean loopEnabled;
    /**
     * Frame being drawn.
     */
    public int frameIndex;
    /**
     * Tab captions, drawn as text in cells sized by the tab images.
     */
    public String[] sliderImages;
    /**
     * Image index drawn behind the selected tab; its height also sets the strip height.
     */
    public int leftImage;
    /**
     * Image index drawn behind every other tab; its width sets the cell width.
     */
    public int rightImage;
    /**
     * Index of the leftmost visible tab, adjusted in drawTabs so the selected tab stays in view.
     */
    public short sliderOffset;
    /**
     * Allows an option row to show detailLines while focused.
     */
    public boolean detailsEnabled;
    /**
     * Shows detailLines whether the row is focused or not.
     */
    public boolean detailsForced;
    /**
     * Row height of an option item from computeSize; drawOption centers text and icons in it.
     */
    private int rowHeight;
    /**
     * Whether the previous scrollTick was active; an inactive tick makes the next active one
     * restart the marquee.
     */
    private boolean scrollPaused;
    /**
     * Marquee direction, 1 forward and -1 back.
     */
    private int scrollStep;
    /**
     * Characters dropped from the front of the scrolling option text.
     */
    private int scrollOffset;
    /**
     * Extra text rows drawn under an option row's text.
     */
    public String[] detailLines;
    /**
     * Characters for each digit key, indexed by key code minus 48 ('0' is 48); multi-tap steps
     * through a list in order. keyTable's third list gives the position of each key's own digit.
     */
    public static final char keyChars[][] = {
        {
            '+', '0'
        }, {
            '.', ',', '?', '!', '\'', '@', ':', ';', '/', '(', 
            ')', '1', '_', '-', '~', '%', '$', '\\', '=', '[', ']', '&', '*', '#', '"', '<', 
            '>', '\243', '\245'
        }, {
            'a', 'b', 'c', '2'
        }, {
            'd', 'e', 'f', '3'
        }, {
            'g', 'h', 'i', '4'
        }, {
            'j', 'k', 'l', '5'
        }, {
            'm', 'n', 'o', '6'
        }, {
            'p', 'q', 'r', 's', '7'
        }, {
            't', 'u', 'v', '8'
        }, {
            'w', 'x', 'y', 'z', '9'
        }
    };
    /**
     * '*' gives no characters, so handleKey treats it as the mode key.
     */
    public static char starChars[] = null;
    /**
     * '#' types a space.
     */
    public static char hashChars[];
    /**
     * Per digit key, index lists into that key's keyChars: list 0 serves letter modes (null means
     * the whole list) and list 2 holds only the digit, for digit mode and long presses.
     * mergeSymbols extends key 1's lists along with its characters.
     */
    public static final int keyTable[][][];
    /**
     * Symbol set that mergeSymbols merges into key 1.
     */
    public static char symbolChars[];
    /**
     * Index lists for symbolChars, three of them to match the keyTable rows.
     */
    public static int symbolTable[][];
    public static final char punctChars[];
    public static final int punctTable[][];
    public static final char specialChars[];
    public static final int specialTable[][];
    /**
     * Badge text for each input mode, indexed by inputMode.
     */
    public static final char caseLabels[][];
    /**
     * Number of input modes; nextInputMode wraps at it.
     */
    public static final int caseCount;

    /**
     * Draws the item for its type; types 4, 18 and any other value draw nothing. selected means
     * the item has focus, and pressed matters only to option rows.
     */
    public final void paint(Graphics g, boolean selected, boolean pressed)
    {
        switch(type)
        {
        case 1:
            drawTitle(g, selected);
            return;

        case 2:
            drawTextField(g, selected);
            return;

        case 3:
            drawLabeledField(g, selected);
            return;

        case 5:
            drawChoice(g, selected);
            return;

        case 6:
            drawIcon(g, selected);
            return;

        case 8:
            drawGauge(g, selected);
            return;

        case 9:
            drawOption(g, selected, pressed);
            return;

        case 16:
            drawTextArea(g, selected);
            return;

        case 17:
            drawTabs(g, selected);
            break;

        default:
            break;
        }
    }

    /**
     * Timer tick routed by type: text types blink the caret, icons animate, option rows scroll and
     * tabs clear the arrow highlight.
     */
    public final void update(boolean flag)
    {
        switch(type)
        {
        case 2:
        case 3:
        case 16:
            blink(flag);
            return;

        case 6:
            animate(flag);
            return;

        case 9:
            scrollTick(flag);
            return;

        case 17:
            tabTick(flag);
            break;

        default:
            break;
        }
    }

    public final int getWidth()
    {
        return getPreferredWidth();
    }

    /**
     * Runs computeSize on first use; after that the cached width comes back until computeSize runs
     * again.
     */
    public final int getPreferredWidth()
    {
        if(widthCache == -2)
            computeSize();
        return widthCache;
    }

    public final int getHeight()
    {
        return getPreferredHeight();
    }

    public final int getPreferredHeight()
    {
        if(heightCache == -2)
            computeSize();
        return heightCache;
    }

    /**
     * Keys for text types go to the full handler as a single press; choice lists and tabs have
     * their own handlers, and other types return false without using the key.
     */
    public final boolean handleKey(int keyCode)
    {
        if(type == 2 || type == 3 || type == 16)
            return handleKey(keyCode, false);
        if(type == 5)
            return choiceKey(keyCode);
        if(type == 17)
            return tabKey(keyCode);
        else
            return false;
    }

    /**
     * A held key counts as repeated, so a held digit replaces the character just typed with the
     * digit itself; only text types react.
     */
    public final boolean handleLongPress(int keyCode)
    {
        if(type == 2 || type == 3 || type == 16)
            return handleKey(keyCode, true);
        else
            return false;
    }

    /**
     * Check lists offer Delete while no row is marked and Edit once one is; other choice lists
     * offer Select, and non-choice items none. handleCommand treats the three commands the same
     * way.
     */
    public final Command[] getCommands()
    {
        if(type == 5)
            if(choiceType == 2)
            {
                if(getSelectedIndex() < 0)
                    return (new Command[] {
                        MenuScreen.commandDelete
                    });
                else
                    return (new Command[] {
                        MenuScreen.commandEdit
                    });
            } else
            {
                return (new Command[] {
                    MenuScreen.commandSelect
                });
            }
        else
            return null;
    }

    public final Command getCommand()
    {
        return null;
    }

    /**
     * On focus, an option row with detail lines expands and recomputes its height, while text
     * types repaint with the full flag; then scrollToSelection brings the item into view.
     */
    public final void setFocus(int direction)
    {
        if(detailsEnabled && detailLines != null)
            switch(type)
            {
            case 9:
                detailsShown = true;
                computeSize();
                screen.repaintItem(this, false);
                break;

            default:
                break;
            }
        else
        if(type == 16 || type == 3 || type == 4 || type == 2)
            screen.repaintItem(this, true);
        scrollToSelection();
    }

    /**
     * Only header items scroll. A choice list asks the screen to show the focused row with a
     * 2-pixel margin; other types are marked dirty and selected.
     */
    private void scrollToSelection()
    {
        if(!header)
            return;
        switch(type)
        {
        case 5:
            {
                int lineHeight = choiceRowHeight();
                // Row top inside the item: 2 pixels, plus label height and 2 when there is a
                // label, plus one row step per preceding row. Example: label 14, row 16 and
                // selectedIndex 2 give 2 + 16 + 36 = 54.
                int y = 2 + (!StringUtil.isEmpty(label) ? labelFont.getHeight() + 2 : 0) + selectedIndex * (lineHeight + 2);
                // Adding this.y moves the range to screen coordinates; with the example above it
                // is this.y + 52 to this.y + 72.
                screen.ensureVisible(this.y + y - 2, this.y + y + lineHeight + 2);
                return;
            }

        default:
            if(header)
            {
                screen.markDirty(this);
                screen.selectItem(this);
            }
            return;
        }
    }

    /**
     * Applies a command to the focused choice row. Check lists toggle it; radio lists clear every
     * mark and set it, doing nothing if it was already marked. Returns true for the three choice
     * commands even when nothing changed, false otherwise.
     */
    public final boolean handleCommand(Command command)
    {
        boolean handled = false;
        if(type == 5)
        {
            boolean changed = false;
            if(command == MenuScreen.commandDelete || command == MenuScreen.commandEdit || command == MenuScreen.commandSelect)
            {
                if(choiceType == 2)
                {
                    choiceSelected[selectedIndex] = !choiceSelected[selectedIndex];
                    changed = true;
                } else
                if(!choiceSelected[selectedIndex])
                {
                    for(int i = 0; i < choiceSelected.length; i++)
                        choiceSelected[i] = false;

                    choiceSelected[selectedIndex] = true;
                    changed = true;
                }
                // Only a real change refreshes the item on screen.
                if(changed)
                    screen.refreshItemImpl(this, true, true);
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Callback of the native editor opened by showTextBox. Accept copies its string back through
     * setTextAndWrap, which truncates to maxLength and puts the cursor at the end; any command
     * then resumes idle handling and returns to this item's screen.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        if(editBox != null)
        {
            if(type == 2 || type == 3 || type == 4)
            {
                if(command == MenuScreen.commandAccept)
                    setTextAndWrap(editBox.getString());
            } else
            if(type == 16 && command == MenuScreen.commandAccept)
                setTextAndWrap(editBox.getString());
            MidletController.current.resumeIdle();
            MidletController.current.setCurrentScreen(screen, MidletController.current);
        }
    }

    public static final LinkItem newLink(MenuScreen menuScreen, String s, boolean flag, boolean flag1)
    {
        return new LinkItem(menuScreen, s, flag, flag1);
    }

    /**
     * Builds a link through newLinkFull with style 0, so it gets the default font, no underline
     * and type 0.
     */
    public static final LinkItem newLinkStyled(MenuScreen menuScreen, String s, boolean flag, boolean flag1, int color, boolean bold, boolean wrap)
    {
        return newLinkFull(menuScreen, s, 0, flag, flag1, color, bold, wrap);
    }

    /**
     * Styles 10, 11 and 12 pick a font and keep the link flagged as styled; any other value gives
     * a plain link with the default font. A negative color means the screen's default link color
     * for the styled kinds.
     */
    public static final LinkItem newLinkFull(MenuScreen menuScreen, String s, int style, boolean flag, boolean flag1, int color, boolean bold, boolean wrap)
    {
        LinkItem li = newLink(menuScreen, s, flag, flag1);
        // A color of 0 or more always wins; a negative one keeps the LinkItem default unless a
        // styled kind below sets the link color.
        if(color >= 0)
            li.color = color;
        // The 19-pixel indent matches the 19 pixels appendWord adds to each measured width when
        // wrap is set.
        if(wrap)
            li.indent = 19;
        // Styled kinds keep the underline; the default branch turns it off.
        li.underlined = true;
        switch(style)
        {
        case 10:
            li.type = 10;
            li.font = MenuScreen.fontTitle;
            if(color < 0)
                li.color = MenuScreen.linkColor;
            break;

        case 11:
            li.type = 11;
            li.font = MenuScreen.fontHint;
            if(color < 0)
                li.color = MenuScreen.linkColor;
            break;

        case 12:
            li.type = 12;
            li.font = MenuScreen.fontMono;
            if(color < 0)
                li.color = MenuScreen.linkColor;
            break;

        default:
            li.type = 0;
            li.font = MenuScreen.fontDefault;
            li.underlined = false;
            break;
        }
        // Style bit 1 is Font.STYLE_BOLD; face, size and the other style bits of the chosen font
        // are kept.
        if(bold)
        {
            int i = li.font.getStyle() | 1;
            li.font = Font.getFont(li.font.getFace(), i, li.font.getSize());
        }
        return li;
    }

    /**
     * Title using the screen's own layout mode.
     */
    public static final TextItem newText(MenuScreen menuScreen, String s)
    {
        return newTextItem(menuScreen, s, menuScreen.layoutMode);
    }

    /**
     * Non-focusable full-width title (type 1). Layout mode 2 picks the default font and other
     * modes the small one; computeSize and drawTitle read layoutMode as well.
     */
    public static final TextItem newTextItem(MenuScreen menuScreen, String s, int layoutMode)
    {
        TextItem ti = new TextItem(menuScreen);
        ti.header = false;
        ti.fullWidth = true;
        ti.focusable = false;
        ti.setText(s);
        ti.textFont = layoutMode == 2 ? MenuScreen.fontDefault : MenuScreen.fontSmall;
        ti.type = 1;
        ti.animated = false;
        ti.layoutMode = layoutMode;
        return ti;
    }

    /**
     * Builds a text area (type 16). maxLength is set before setTextAndWrap so the initial text is
     * cut to it; wrapping happens only once type and lineOffsets exist, and the cursor then goes
     * back to the very start.
     */
    public static final TextItem newMultiLineBox(MenuScreen menuScreen, String label, String text, int constraints, int maxLength, int numVisibleLines)
    {
        TextItem ti = new TextItem(menuScreen);
        ti.focusable = true;
        ti.header = true;
        ti.fullWidth = true;
        ti.label = label;
        ti.maxLength = maxLength;
        ti.setTextAndWrap(text);
        ti.type = 16;
        // The delay and the screen's timer interval drive update, which blinks the caret.
        ti.setDelay(700);
        menuScreen.setTimerInterval(250);
        // Lower case until setConstraints below switches to shift or digit mode, if it does.
        ti.inputMode = 1;
        ti.lastKey = -1;
        ti.setConstraints(constraints);
        ti.visibleLines = numVisibleLines;
        ti.lineOffsets = new Vector();
        // wrapLines(0) always rebuilds from scratch, and may reset the input mode because the
        // cursor is at the start.
        ti.wrapLines(0);
        ti.firstVisibleLine = 0;
        ti.cursorPosition = 0;
        return ti;
    }

    // Splits the text into lines that fit the box; with word wrap (0x8000000) the cursor keeps its absolute offset
    private synchronized void wrapLines(int fromLine)
    {
        // The width of 'w' serves as a per-character estimate for the first guess at each line.
        int wij = textFont.charWidth('w');
        // Usable text width: view width less 6 for the box and 5 for margins. Example: a 176-pixel
        // view gives 165, and with 'w' 9 pixels wide the first guess is 18 characters.
        int maxX = screen.getViewWidth() - 6 - 5;
        int maxRightSideChars = maxX / wij;
        String remainingText = text.toString();
        int startIndex = 0;
        int targetAbsOffset = -1;
        // With word wrap the cursor's absolute offset is saved first, since lines before it can
        // change length and its line-relative position must be rebuilt afterwards.
        if(hasFlag(0x8000000) && cursorLine < lineOffsets.size())
            targetAbsOffset = ((Integer)lineOffsets.elementAt(cursorLine)).intValue() + cursorPosition;
        // A partial rewrap keeps the offsets of lines before fromLine and restarts at that line's
        // start; fromLine 0, or one at or past the end, rebuilds everything.
        if(fromLine > 0 && fromLine < lineOffsets.size())
        {
            // Word wrap backs up one more line, since an edit can change where the previous line's
            // last word breaks.
            if(hasFlag(0x8000000) && --fromLine < 0)
                fromLine = 0;
            startIndex = ((Integer)lineOffsets.elementAt(fromLine)).intValue();
            // Drops the offsets from fromLine on; the loop below rebuilds them.
            lineOffsets.setSize(fromLine);
            remainingText = remainingText.substring(startIndex);
        } else
        {
            lineOffsets = new Vector();
        }
        // Each pass records a line start, takes a first guess at the line's text and then corrects
        // it against the real pixel width.
        while(!StringUtil.isEmpty(remainingText))
        {
            lineOffsets.addElement(new Integer(startIndex));
            int breakAt = -1;
            if(remainingText.length() > 0)
                breakAt = remainingText.indexOf("\n");
            String thisString;
            // A newline ends the line and stays as its last character.
            if(breakAt > -1)
            {
                thisString = remainingText.substring(0, breakAt + 1);
                remainingText = remainingText.substring(breakAt + 1);
            } else
            if(maxRightSideChars < remainingText.length())
            {
                // Otherwise take the estimated number of characters, or the whole rest when it is
                // shorter.
                thisString = remainingText.substring(0, maxRightSideChars);
                remainingText = remainingText.substring(maxRightSideChars);
            } else
            {
                thisString = remainingText;
                remainingText = "";
            }
            int pixelsUsed = textFont.stringWidth(thisString);
            // Too narrow and not ended by a newline: append characters while the next one still
            // fits. With more than 15 pixels free it appends gap / wij characters at once, falling
            // back to one when that would take the whole rest. Example: 45 pixels free with 'w' at
            // 9 adds 5 characters in one step.
            if(pixelsUsed < maxX && breakAt < 0)
            {
                while(!StringUtil.isEmpty(remainingText) && pixelsUsed + textFont.charWidth(remainingText.charAt(0)) < maxX)
                {
                    int densityFactor = 1;
                    if(maxX - pixelsUsed > 15 && (densityFactor = (maxX - pixelsUsed) / wij) >= remainingText.length())
                        densityFactor = 1;
                    thisString = (new StringBuffer()).append(thisString).append(remainingText.substring(0, densityFactor)).toString();
                    pixelsUsed = textFont.stringWidth(thisString);
                    if(remainingText.length() > 1)
                        remainingText = remainingText.substring(densityFactor);
                    else
                        remainingText = "";
                }
            } else
            if(pixelsUsed > maxX)
            {
                // Too wide: move characters from the end back to the rest until it fits, several
                // at a time while more than 15 pixels over. Example: 200 pixels against 165 with
                // 'w' at 9 moves 3 characters per step.
                for(; pixelsUsed > maxX; pixelsUsed = textFont.stringWidth(thisString))
                {
                    int lenThis = thisString.length();
                    int densityFactor = 1;
                    if(pixelsUsed - maxX > 15)
                    {
                        densityFactor = (pixelsUsed - maxX) / wij;
                        // A step of zero or less is raised to one so the loop keeps shrinking the
                        // line.
                        if(lenThis - densityFactor >= thisString.length())
                            densityFactor = 1;
                    }
                    remainingText = (new StringBuffer()).append(thisString.substring(lenThis - densityFactor)).append(remainingText).toString();
                    thisString = thisString.substring(0, lenThis - densityFactor);
                }
            }
            // Word wrap: if the break falls inside a word, move it back to after the last space,
            // else the last comma, else the last semicolon, keeping the separator on this line.
            // Example: "hello wor" followed by "ld" becomes "hello " with "world" carried over.
            // Without any separator the hard break stays.
            if(hasFlag(0x8000000) && breakAt < 0 && thisString.length() > 0)
            {
                char lastCh = thisString.charAt(thisString.length() - 1);
                if(remainingText.length() > 0)
                {
                    char nextCh = remainingText.charAt(0);
                    if(lastCh != ' ' && lastCh != ',' && lastCh != ';' && nextCh != ' ')
                    {
                        String stThis = thisString.substring(0);
                        int lastCut = stThis.lastIndexOf(' ');
                        if(lastCut == -1)
                            lastCut = stThis.lastIndexOf(',');
                        if(lastCut == -1)
                            lastCut = stThis.lastIndexOf(';');
                        if(lastCut > -1 && lastCut + 1 < stThis.length())
                        {
                            thisString = stThis.substring(0, lastCut + 1);
                            remainingText = (new StringBuffer()).append(stThis.substring(lastCut + 1)).append(remainingText).toString();
                        }
                    }
                }
            }
            // The next line starts after this one's characters; an empty chunk still advances by
            // one.
            int charSpace = thisString.length();
            startIndex += charSpace > 0 ? charSpace : 1;
        }
        // An empty text, or one ending in a newline, gets a final empty line so the cursor has a
        // place after the break.
        if(lineOffsets.size() == 0 || text.toString().charAt(text.toString().length() - 1) == '\n')
            lineOffsets.addElement(new Integer(startIndex));
        if(hasFlag(0x8000000))
        {
            int priorCharOffset = 0;
            int lineOffsetCount = lineOffsets.size();
            int row;
            int charOffset;
            for(row = 0; row < lineOffsetCount && (charOffset = ((Integer)lineOffsets.elementAt(row)).intValue()) <= targetAbsOffset; row++)
                priorCharOffset = charOffset;

            // The loop stops one past the matching line, hence the step back.
            if(--row < 0)
                row = 0;
            cursorLine = row;
            cursorPosition = targetAbsOffset - priorCharOffset;
            if(cursorPosition < 0)
                cursorPosition = 0;
        } else
        {
            // Without word wrap the line index is clamped to the last line, and a cursor at
            // position 0 there moves to the end of the text.
            if(cursorLine >= lineOffsets.size())
            {
                cursorLine = lineOffsets.size() - 1;
                if(cursorPosition == 0)
                {
                    cursorPosition = text.length() - ((Integer)lineOffsets.elementAt(cursorLine)).intValue();
                    if(cursorPosition < 0)
                        cursorPosition = 0;
                }
            }
            int lineStart = ((Integer)lineOffsets.elementAt(cursorLine)).intValue();
            int endIndex = text.length();
            if(cursorLine + 1 < lineOffsets.size())
                endIndex = ((Integer)lineOffsets.elementAt(cursorLine + 1)).intValue();
            int lineLength = endIndex - lineStart;
            if(cursorPosition >= lineLength)
                cursorPosition = lineLength;
        }
        // Empty text or a cursor at the very start resets the input mode, unless the user picked
        // it with '*'.
        if((text.length() <= 0 || cursorLine == 0 && cursorPosition == 0) && !shiftLatched)
            nextInputMode(true);
    }

    /**
     * Moves to the first character and scrolls to the top; with empty text the cursor stays as it
     * is.
     */
    public final void cursorToStart()
    {
        if(text.length() > 0)
        {
            cursorLine = 0;
            cursorPosition = 0;
            firstVisibleLine = 0;
            cursorX = 3;
        }
    }

    public final void cursorToEnd(boolean flag)
    {
        if(text.length() > 0)
        {
            cursorLine = lineOffsets.size() - 1;
            int i = ((Integer)lineOffsets.elementAt(cursorLine)).intValue();
            cursorPosition = text.length() - i;
            firstVisibleLine = cursorLine - (visibleLines - 1);
            if(firstVisibleLine < 0)
                firstVisibleLine = 0;
        } else
        if(text.length() == 0)
        {
            cursorPosition = 0;
            cursorLine = 0;
        }
    }

    /**
     * Draws a text area: label, mode badge on the label row when focused, a box of visibleLines
     * rows, the visible wrapped lines and the caret. Scrolling is left to the key handlers; this
     * only reads lineOffsets and the cursor fields.
     */
    private void drawTextArea(Graphics g, boolean selected)
    {
        g.setColor(MenuScreen.textColor);
        g.setFont(labelFont);
        g.drawString(label, 3, 2, 20);
        int yPos = 2 + (labelFont.getHeight() + 2);
        g.setFont(textFont);
        if(focusable && selected)
        {
            char caseChars[] = caseLabels[inputMode];
            int caseMaxWidth = textFont.charsWidth(caseChars, 0, caseChars.length);
            g.setColor(MenuScreen.modeBadgeColor);
            // The badge sits right-aligned on the label row, 3 pixels from the clip's right edge,
            // with a 1-pixel border around its characters.
            g.fillRoundRect(g.getClipWidth() - caseMaxWidth - 3 - 1, yPos - textFont.getHeight() - 1, caseMaxWidth + 1, textFont.getHeight() + 1, 2, 2);
            g.setColor(MenuScreen.modeBadgeTextColor);
            g.drawChars(caseChars, 0, caseChars.length, g.getClipWidth() - caseMaxWidth - 3, yPos - textFont.getHeight(), 20);
        }
        g.setFont(textFont);
        int csy = textFont.getHeight();
        int boxWidth = g.getClipWidth() - 1 - 4;
        // Each row is the font height plus 2, plus 2 for the box. Example: a 14-pixel font and two
        // rows give 34, and the box is drawn 4 pixels taller.
        int boxHeight = (csy + 2) * visibleLines + 2;
        if(focusable && selected)
        {
            g.setColor(MenuScreen.fieldFocusFillColor);
            g.fillRoundRect(2, yPos, boxWidth, boxHeight + 4, 2, 2);
            g.setColor(MenuScreen.fieldFocusBorderColor);
            g.drawRoundRect(2, yPos, boxWidth, boxHeight + 4, 2, 2);
            // A second, outer rectangle makes the focused border two pixels thick.
            g.drawRoundRect(1, yPos - 1, boxWidth + 2, boxHeight + 4 + 2, 2, 2);
        } else
        {
            g.setColor(MenuScreen.fieldFillColor);
            g.fillRoundRect(2, yPos, boxWidth, boxHeight + 4, 2, 2);
            g.setColor(MenuScreen.fieldBorderColor);
            g.drawRoundRect(2, yPos, boxWidth, boxHeight + 4, 2, 2);
        }
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        // clipRect intersects with the current clip, so the old clip is saved first and restored
        // at the end.
        g.clipRect(3, yPos + 2, boxWidth + 1, boxHeight);
        int clx = cursorX;
        int yStart = yPos;
        if(text != null)
        {
            g.setColor(MenuScreen.fieldTextColor);
            String textStr = text.toString();
            int nextLineBegin = -1;
            // Draws at most visibleLines rows, fewer when the text ends sooner.
            int lastVisible = Math.min(lineOffsets.size() - firstVisibleLine, visibleLines);
            for(int i = firstVisibleLine; i < firstVisibleLine + lastVisible; i++)
            {
                int currentLineBegin = ((Integer)lineOffsets.elementAt(i)).intValue();
                if(i + 1 < lineOffsets.size())
                    nextLineBegin = ((Integer)lineOffsets.elementAt(i + 1)).intValue();
                String thisLine;
                // The last line, or one whose next start is at or beyond the text end, runs to the
                // end of the text.
                if(nextLineBegin > -1 && nextLineBegin < textStr.length())
                    thisLine = textStr.substring(currentLineBegin, nextLineBegin);
                else
                    thisLine = textStr.substring(currentLineBegin);
                // On the cursor line the character just before the cursor is drawn on its own so
                // it can be highlighted for a second after typing.
                if(i == cursorLine)
                {
                    int cco = cursorPosition;
                    // Caret x: width of the text before the cursor plus the 3-pixel inset, capped
                    // at the width of the line.
                    if(cco >= thisLine.length())
                        clx = textFont.stringWidth(thisLine) + 3;
                    else
                        clx = textFont.stringWidth(thisLine.substring(0, cco)) + 3;
                    if(cco - 1 >= 0)
                        g.drawString(thisLine.substring(0, cco - 1), 3, yPos + 2, 20);
                    // Text from the cursor on, placed after the full width of what comes before
                    // it.
                    if(cco + 1 <= thisLine.length())
                        g.drawString(thisLine.substring(cco, thisLine.length()), 3 + textFont.stringWidth(thisLine.substring(0, cco)), yPos + 2, 20);
                    if(recentKey(System.currentTimeMillis(), false) && selected && !hasFlag(0x80000))
                        g.setColor(MenuScreen.typedCharColor);
                    if(cco - 1 < thisLine.length() && cco - 1 >= 0)
                    {
                        int clo = 3 + textFont.stringWidth(thisLine.substring(0, cco - 1));
                        g.drawChar(thisLine.charAt(cco - 1), clo, yPos + 2, 20);
                    }
                    // Right after a key that left the cursor at the start of an empty line, the
                    // highlight goes to the last character of the line above, one row higher.
                    if(i > firstVisibleLine && recentKey(System.currentTimeMillis(), false) && selected && !hasFlag(0x80000) && cco == 0 && StringUtil.isEmpty(thisLine))
                    {
                        int prevLine = i - 1;
                        int prevStartOffset = ((Integer)lineOffsets.elementAt(prevLine)).intValue();
                        int prevEndOffset = -1;
                        if(prevLine + 1 < lineOffsets.size())
                            prevEndOffset = ((Integer)lineOffsets.elementAt(prevLine + 1)).intValue();
                        String prevLineText;
                        if(prevEndOffset > -1 && prevEndOffset < textStr.length())
                            prevLineText = textStr.substring(prevStartOffset, prevEndOffset);
                        else
                            prevLineText = textStr.substring(prevStartOffset);
                        g.setColor(MenuScreen.typedCharColor);
                        int lastIndex = prevLineText.length() - 1;
                        int lastCharX = 3 + textFont.stringWidth(prevLineText.substring(0, lastIndex));
                        g.drawChar(prevLineText.charAt(lastIndex), lastCharX, yPos - (csy + 2) + 2, 20);
                    }
                    g.setColor(MenuScreen.fieldTextColor);
                } else
                {
                    g.drawString(thisLine, 3, yPos + 2, 20);
                }
                yPos += csy + 2;
                nextLineBegin = -1;
            }

        }
        g.setColor(MenuScreen.textColor);
        if(focusable && selected && cursorVisible)
        {
            // Caret row relative to the top visible line; a cursor line scrolled out of view lands
            // outside the box clip and isn't seen.
            int ycl = yStart + 2 + (cursorLine - firstVisibleLine) * (csy + 2);
            g.drawLine(clx, ycl, clx, ycl + textFont.getHeight());
        }
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    /**
     * Single-line text field (type 2) with its label above; the focusable argument is stored as
     * given. The first setTextAndWrap runs with the default maxLength of 50.
     */
    public static final TextItem newTextField(MenuScreen screen, String s1, String s2, boolean flag)
    {
        TextItem ti = new TextItem(screen);
        ti.focusable = flag;
        ti.header = true;
        ti.fullWidth = true;
        ti.label = s1;
        ti.setTextAndWrap(s2);
        ti.type = 2;
        ti.setDelay(700);
        screen.setTimerInterval(250);
        ti.inputMode = 1;
        ti.lastKey = -1;
        return ti;
    }

    public static final TextItem newTextFieldSized(MenuScreen screen, String label, String text, int flags, int maxLength)
    {
        TextItem ti = newTextField(screen, label, text, true);
        ti.setConstraints(flags);
        ti.setMaxSize(maxLength);
        // Setting the text again after the new limit restores what the default limit of 50 cut.
        // Example: 120 characters with a limit of 200 all survive.
        ti.setTextAndWrap(text);
        return ti;
    }

    public static final TextItem newTextFieldLimited(MenuScreen screen, String label, String text, int maxLength)
    {
        TextItem ti = newTextField(screen, label, text, true);
        // Constraint 0x20000 puts the field in digit mode through setConstraints.
        ti.setConstraints(0x20000);
        ti.setMaxSize(maxLength);
        ti.setTextAndWrap(text);
        return ti;
    }

    /**
     * Labeled field, as built by newLabeledField, with an icon drawn after the label.
     */
    public static final TextItem newIconField(MenuScreen menuScreen, String s, int i, String s2, int j, int k)
    {
        TextItem textItem = newLabeledField(menuScreen, s, s2, j, k, true);
        textItem.iconIndex = i;
        return textItem;
    }

    /**
     * Labeled single-line field (type 3) whose label always ends with a colon. Constraint 0x80000
     * also sets maskMode, and the 0x80000 bit is kept only when there is initial text.
     */
    public static final TextItem newLabeledField(MenuScreen menuScreen, String s, String s1, int i, int j, boolean flag)
    {
        if(!s.endsWith(":"))
            s = (new StringBuffer()).append(s).append(":").toString();
        TextItem textItem = newTextField(menuScreen, s, s1, flag);
        textItem.type = 3;
        textItem.setConstraints(i);
        if((i & 0x80000) == 0x80000)
        {
            textItem.maskMode = true;
            if(StringUtil.isEmpty(s1))
                textItem.setFlag(0x80000, false);
        }
        textItem.setMaxSize(j);
        textItem.setTextAndWrap(s1);
        textItem.header = true;
        textItem.kind = 0;
        return textItem;
    }

    /**
     * Option rows keep their text in optionTexts[0].
     */
    public final String getString()
    {
        if(type == 9)
            return optionTexts[0].toString();
        else
            return text.toString();
    }

    public final void edit()
    {
        showTextBox();
    }

    /**
     * Replaces the whole flag set. 0x200000 or 0x400000 selects mode 0, otherwise 0x20000 selects
     * digit mode 3; with none of them the current mode stays.
     */
    public final void setConstraints(int i)
    {
        flags = i;
        if(hasFlag(0x200000) || hasFlag(0x400000))
            inputMode = 0;
        else
        if(hasFlag(0x20000))
            inputMode = 3;
    }

    /**
     * Limits outside 1 to 999, zero and negatives included, become 999, and the stored value is
     * returned. Example: 1500 gives 999.
     */
    public final int setMaxSize(int i)
    {
        if(i > 0 && i <= 999)
            maxLength = i;
        else
            maxLength = 999;
        return maxLength;
    }

    /**
     * Null becomes an empty buffer; the cached display copy is dropped so the next paint rebuilds
     * it.
     */
    public final void setText(String s)
    {
        if(type == 9)
        {
            if(s == null)
                optionTexts[0] = new StringBuffer();
            else
                optionTexts[0] = new StringBuffer(s);
            optionWrapped = null;
        } else
        {
            if(s == null)
                text = new StringBuffer();
            else
                text = new StringBuffer(s);
            wrappedText = null;
        }
    }

    /**
     * s must not be null, since its length is read first. Text longer than maxLength is cut to it,
     * the cursor moves to the end, and a text area is rewrapped with the cursor on its last line.
     */
    public final void setTextAndWrap(String s)
    {
        if(s.length() > maxLength)
            text = new StringBuffer(s.substring(0, maxLength));
        else
            setText(s);
        // cursorX is the pixel width of the whole text plus the 3-pixel inset.
        cursorX = 3 + (text.length() != 0 ? textFont.stringWidth(text.toString()) : 0);
        cursorPosition = text.length();
        if(type == 16)
        {
            wrapLines(0);
            cursorToEnd(true);
        }
        screen.repaintItem(this, true);
    }

    public static final TextItem newChoice(MenuScreen menuScreen, String s, int i, String as[], int ai[])
    {
        return newChoiceFull(menuScreen, s, i, as, ai, true);
    }

    /**
     * Builds a choice list (type 5) with no row marked; as must not be null, and ai needs entries
     * 0 and 1 for drawing.
     */
    public static final TextItem newChoiceFull(MenuScreen menuScreen, String s, int i, String as[], int ai[], boolean flag)
    {
        if(as == null)
            throw new IllegalArgumentException("Illegal to create empty ChoiceGroup");
        TextItem textItem = new TextItem(menuScreen);
        textItem.focusable = true;
        textItem.header = true;
        textItem.fullWidth = true;
        textItem.label = s;
        textItem.choiceType = i;
        textItem.choiceLabels = as;
        textItem.choiceImages = ai;
        textItem.choiceSelected = new boolean[textItem.choiceLabels.length];
        textItem.type = 5;
        return textItem;
    }

    /**
     * First marked row, or -1 when none is; in a check list later marks are not reported here.
     */
    public final int getSelectedIndex()
    {
        for(int i = 0; i < choiceSelected.length; i++)
            if(choiceSelected[i])
                return i;

        return -1;
    }

    public final boolean isSelected(int i)
    {
        return choiceSelected[i];
    }

    /**
     * A valid index sets that row's mark to the flag and focuses it. An invalid one marks and
     * focuses row 0, but only while no row is marked; otherwise nothing changes.
     */
    public final void setSelectedIndex(int i, boolean flag)
    {
        if(i >= 0 && i < choiceSelected.length)
        {
            choiceSelected[i] = flag;
            selectedIndex = i;
        } else
        if(getSelectedIndex() < 0)
        {
            choiceSelected[0] = true;
            selectedIndex = 0;
        }
    }

    /**
     * Hidden, non-focusable icon item (type 6) at a fixed x and y, with image and text
     * left-aligned and a single frame.
     */
    public static final TextItem newIconString(MenuScreen menuScreen, int i, String s, int j, int k)
    {
        TextItem textIcon = new TextItem(menuScreen);
        textIcon.focusable = false;
        textIcon.header = false;
        textIcon.fullWidth = false;
        textIcon.iconIndex = i;
        textIcon.setText(s);
        textIcon.type = 6;
        textIcon.hidden = true;
        textIcon.x = j;
        textIcon.y = k;
        textIcon.frameCount = 1;
        textIcon.frameIndex = 0;
        textIcon.textAlign = 4;
        textIcon.imageAlign = 4;
        textIcon.textOffsetX = 0;
        return textIcon;
    }

    /**
     * Full-width icon item with image and text centered; isGroup becomes header, which decides
     * whether scrollToSelection acts.
     */
    public static final TextItem newIconStringFlag(MenuScreen menuScreen, int i, String s, boolean isGroup)
    {
        TextItem textIcon = new TextItem(menuScreen);
        textIcon.focusable = false;
        textIcon.header = isGroup;
        textIcon.fullWidth = true;
        textIcon.iconIndex = i;
        textIcon.setText(s);
        textIcon.type = 6;
        textIcon.textAlign = 1;
        textIcon.imageAlign = 1;
        return textIcon;
    }

    /**
     * Sets the same anchor for text and image.
     */
    public final void setAlignment(int i)
    {
        textAlign = i;
        imageAlign = textAlign;
    }

    /**
     * Gauge (type 8) with a value and up to two caption rows taken from the wrapped text; unlike
     * setGaugeValue, this doesn't clamp the value.
     */
    public static final TextItem newGauge(MenuScreen menuScreen, short gaugeVal, String s)
    {
        TextItem item = new TextItem(menuScreen);
        item.focusable = false;
        item.header = false;
        item.fullWidth = true;
        item.type = 8;
        item.kind = 1;
        item.gaugeValue = gaugeVal;
        Item2 items[];
        if((items = wrapText(menuScreen, s, false, false, -1, false, 0, false)) != null)
        {
            if(items.length > 0)
                item.firstLine = ((LinkItem)items[0]).text.toString();
            if(items.length > 1)
                item.secondLine = ((LinkItem)items[1]).text.toString();
        }
        return item;
    }

    /**
     * Clamps the value to 0..100 unless gaugeFixed, so 150 becomes 100 and -5 becomes 0. A null
     * label, or one that wraps to nothing, keeps the caption rows.
     */
    public final void setGaugeValue(short gauge, String label)
    {
        if(!gaugeFixed)
        {
            gaugeValue = gauge;
            if(gaugeValue < 0)
                gaugeValue = 0;
            if(gaugeValue > 100)
                gaugeValue = 100;
        }
        Item2 items[];
        if(label != null && (items = wrapText(screen, label, false, false, -1, false, 0, false)) != null)
        {
            if(items.length > 0)
                firstLine = ((LinkItem)items[0]).text.toString();
            else
                firstLine = null;
            if(items.length > 1)
                secondLine = ((LinkItem)items[1]).text.toString();
            else
                secondLine = null;
        }
        screen.repaintItem(this, false);
    }

    /**
     * Option row with one text, no icon, text kind 0, marquee scrolling, header set and
     * left-aligned style 4.
     */
    public static final TextItem newOptionItem(MenuScreen menuScreen, String text)
    {
        return newOptionList(menuScreen, new String[] {
            text
        }, new int[] {
            -1
        }, new int[] {
            0
        }, true, true, (short)4);
    }

    /**
     * Builds an option row (type 9). Texts are copied into new buffers, while the icon and kind
     * arrays are kept as given; icons needs at least one entry, since entry 0 becomes iconIndex.
     */
    public static final TextItem newOptionList(MenuScreen menuScreen, String texts[], int icons[], int kinds[], boolean scrolling, boolean isGroup, short wrapStyle)
    {
        TextItem item = new TextItem(menuScreen);
        item.focusable = true;
        item.header = true;
        item.fullWidth = true;
        item.type = 9;
        item.optionTexts = new StringBuffer[texts.length];
        item.optionWrapped = null;
        for(int i = 0; i < item.optionTexts.length; i++)
            item.optionTexts[i] = new StringBuffer(texts[i]);

        item.optionIcons = icons;
        item.optionKinds = kinds;
        item.optionSpacing = 0;
        item.iconIndex = icons[0];
        item.wrapStyle = wrapStyle;
        // Scrolling sets a 200 interval and starts the timer; scrollTick raises it to 250 on its
        // first active tick.
        if(scrolling)
        {
            item.gaugeLabelsEnabled = scrolling;
            item.animated = true;
            item.interval = 200;
            item.restartTimer();
        }
        // A first text of "-" makes a separator: not focusable, which computeSize turns into a
        // 5-pixel height that drawOption draws as a line.
        if(item.optionTexts[0].toString().equals("-"))
            item.focusable = false;
        return item;
    }

    /**
     * Blank item of fixed size (type 18); the caches are set here, and computeSize leaves type 18
     * alone, so they stay.
     */
    public static final TextItem newSpacer(MenuScreen menuScreen, int height, boolean interactive)
    {
        TextItem spacerItem = new TextItem(menuScreen);
        spacerItem.heightCache = height;
        spacerItem.widthCache = 0x7fffffff;
        spacerItem.focusable = false;
        spacerItem.animated = false;
        spacerItem.type = 18;
        spacerItem.header = interactive;
        return spacerItem;
    }

    /**
     * Tab strip (type 17) with captions s and two image indexes; tabKey moves the selection.
     */
    public static final TextItem newArrowSlider(MenuScreen menuScreen, String s[], int leftImg, int rightImg, boolean flag)
    {
        TextItem sliderItem = new TextItem(menuScreen);
        sliderItem.focusable = false;
        sliderItem.header = false;
        sliderItem.fullWidth = true;
        sliderItem.type = 17;
        sliderItem.sliderImages = s;
        sliderItem.leftImage = leftImg;
        sliderItem.rightImage = rightImg;
        sliderItem.animated = false;
        menuScreen.setTimerInterval(250);
        return sliderItem;
    }

    /**
     * Draws the tab strip: arrows at the ends where a move is possible, as many tab cells as fit
     * with their captions, and a line along the tab bottoms. sliderOffset is adjusted here so the
     * selected tab stays visible.
     */
    public final void drawTabs(Graphics g, boolean hasFocus)
    {
        Image rightImg = StringUtil.getImage(rightImage);
        Image leftImg = StringUtil.getImage(leftImage);
        int totalWidth = HostCanvas.getScreenWidth();
        // Centers the 8-pixel arrow against the tab image height.
        int arrowY = (leftImg.getHeight() - 8) / 2;
        if(!sliderLocked && sliderValue > 0)
            drawArrow(g, (short)-1, 0, arrowY);
        int vertPad = 4 + sliderPad;
        // Example: a 176-pixel screen with sliderPad 1 gives vertPad 5, sidePad 10 and 166 pixels
        // for cells.
        int sidePad = vertPad * 2;
        totalWidth -= sidePad;
        int imgSpac = rightImg.getWidth();
        int numSlots;
        // Cells that fit; with fewer captions, the strip narrows to them. Example: 166 pixels and
        // 40-pixel images give 4 cells.
        if((numSlots = totalWidth / imgSpac) > sliderImages.length)
        {
            numSlots = sliderImages.length;
            totalWidth = numSlots * imgSpac + sidePad;
        }
        // When the selection reaches the last visible cell, scroll so one cell stays after it.
        // Example: 4 cells, 10 captions, offset 0 and value 5 give offset 3, showing tabs 3 to 6.
        if(sliderValue >= (sliderOffset + numSlots) - 1)
        {
            sliderOffset = (short)((sliderValue - numSlots) + 2);
            if(sliderOffset + numSlots > sliderImages.length)
                sliderOffset--;
            if(sliderOffset > sliderImages.length - 1)
                sliderOffset = (short)(sliderImages.length - 1);
        }
        // When the selection reaches the first visible cell, scroll so one cell stays before it;
        // value 3 with offset 3 gives offset 2.
        if(sliderValue <= sliderOffset)
        {
            sliderOffset = (short)(sliderValue - 1);
            if(sliderOffset < 0)
                sliderOffset = 0;
        }
        if(!sliderLocked && sliderValue < sliderImages.length - 1)
            drawArrow(g, (short)1, vertPad + totalWidth, arrowY);
        // Cells are centered in the space between the arrows.
        int xPos = vertPad + (totalWidth - numSlots * imgSpac) / 2;
        xPos++;
        int xNudge = imgSpac / 2 - 1;
        // Caption y centers the font in the item height, 3 pixels lower.
        int textY = (heightCache - textFont.getHeight()) / 2 + 3;
        int lineY = leftImg.getHeight() - 1;
        g.setFont(textFont);
        g.setColor(MenuScreen.tabLineColor);
        g.drawLine(0, lineY, xPos, lineY);
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        for(int i = 0; i < numSlots; i++)
        {
            // The selected tab gets the left image, every other tab the right one.
            g.drawImage(sliderValue == sliderOffset + i ? leftImg : rightImg, xPos, 0, 20);
            int cellLeft = xPos + 1;
            // Each caption is clipped and truncated with "." to the cell width less sliderGap, and
            // centered in the cell with anchor 17.
            g.setClip(cellLeft, 0, imgSpac - sliderGap, g.getClipHeight());
            g.drawString(MenuScreen.truncate(textFont, sliderImages[sliderOffset + i], imgSpac - sliderGap, "."), cellLeft + xNudge - 1, textY, 17);
            xPos = cellLeft - 1 + imgSpac;
            // Restores the clip's x, y and width; the height is read back from the current clip.
            g.setClip(oldClipX, oldClipY, oldClipW, g.getClipHeight());
        }

        g.drawLine(xPos - 1, lineY, g.getClipWidth(), lineY);
    }

    /**
     * Draws a triangle 8 pixels high and 4 wide: direction -1 points left with its tip at x, any
     * other value points right with its tip at x + 4. It is highlighted when it matches the last
     * move, and the previous color is restored.
     */
    public final void drawArrow(Graphics g, short direction, int x, int y)
    {
        int x0 = direction != -1 ? x + 4 : x;
        int y0 = y + 4;
        int x1 = direction != -1 ? x : x + 4;
        int y1 = y;
        int y2 = y + 8;
        int oldColor = g.getColor();
        if(sliderDirection == direction)
            g.setColor(MenuScreen.scrollColor);
        else
            g.setColor(MenuScreen.arrowColor);
        g.fillTriangle(x0, y0, x1, y1, x1, y2);
        g.setColor(oldColor);
    }

    /**
     * Once the move delay has run out, clears the highlight and repaints; with no pending move it
     * does nothing.
     */
    private void tabTick(boolean flag)
    {
        if(sliderDirection == 0)
            return;
        sliderDirection = 0;
        setDelay(300);
        screen.setTimerInterval(250);
        screen.update();
    }

    /**
     * -4 selects the next tab and -3 the previous one, returning false at the ends. Each move
     * highlights its arrow and sets an 800 delay before tabTick clears it.
     */
    public final boolean tabKey(int keyCode)
    {
        boolean handled = false;
        if(sliderLocked)
            return false;
        switch(keyCode)
        {
        case -4:
            if(sliderValue < sliderImages.length - 1)
            {
                sliderValue++;
                sliderDirection = 1;
                setDelay(800);
                screen.refreshItemLazy(this, true);
                handled = true;
            }
            break;

        case -3:
            if(sliderValue > 0)
            {
                sliderValue--;
                sliderDirection = -1;
                setDelay(800);
                screen.refreshItemLazy(this, true);
                handled = true;
            }
            break;

        default:
            break;
        }
        return handled;
    }

    /**
     * Fills the item with the title background and draws the text centered, truncated to the clip
     * width; layout mode 2 centers it vertically in alternate colors. Empty text draws nothing,
     * not even the background.
     */
    public final void drawTitle(Graphics g, boolean hasFocus)
    {
        if(text.length() > 0)
        {
            int clw = g.getClipWidth();
            int ysw = getHeight();
            int backgroundColor = MenuScreen.titleBgColor;
            int textColor = MenuScreen.titleTextColor;
            int yPos = 2;
            if(layoutMode == 2)
            {
                backgroundColor = MenuScreen.altTitleBgColor;
                textColor = MenuScreen.altTitleTextColor;
                yPos = (ysw - textFont.getHeight()) / 2;
            }
            g.setColor(backgroundColor);
            g.fillRect(0, 0, clw, ysw);
            g.setColor(textColor);
            g.setFont(textFont);
            // The truncated string is cached until setText clears it.
            if(wrappedText == null)
                wrappedText = MenuScreen.truncate(textFont, text.toString(), clw);
            g.drawString(wrappedText, clw / 2, yPos, 17);
        }
    }

    /**
     * Inserts at the cursor and moves past it; a full text ignores the character.
     */
    public final void insertChar(char c)
    {
        if(text.length() >= maxLength)
            return;
        int insertAt = cursorPosition;
        // A text area turns its line-relative position into an absolute offset.
        if(type == 16)
            insertAt = ((Integer)lineOffsets.elementAt(cursorLine)).intValue() + cursorPosition;
        if(cursorPosition == text.length())
            text.append(c);
        else
            text.insert(insertAt, c);
        // A text area rewraps from the cursor line and moves right through moveCursor, which can
        // carry the cursor onto the next line.
        if(type == 16)
        {
            wrapLines(cursorLine);
            moveCursor(-4, false);
            return;
        }
        cursorPosition++;
        cursorX = textFont.stringWidth(text.toString().substring(0, cursorPosition)) + 3;
    }

    /**
     * Deletes the character before the cursor and steps back; returns false at the start. It works
     * on absolute offsets, as single-line fields keep them.
     */
    public final boolean deleteChar()
    {
        if(cursorPosition > 0)
        {
            cursorX = textFont.stringWidth(text.toString().substring(0, --cursorPosition)) + 3;
            text.deleteCharAt(cursorPosition);
            int textWidth = text == null ? 0 : textFont.stringWidth(text.toString());
            // If text plus hint no longer fit and the caret is past the box, keep the hint
            // scrolled fully into view; otherwise stop scrolling it.
            if(!StringUtil.isEmpty(hintText) && textWidth + textFont.stringWidth(hintText) + 3 > fieldMaxX && cursorX > fieldMaxX)
                hintOffset = textFont.stringWidth(hintText) + 3;
            else
                hintOffset = 0;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Moves a single-line cursor one character and recomputes cursorX from the text width; at the
     * start nothing happens, as cursorRight does at the end.
     */
    public final void cursorLeft()
    {
        if(cursorPosition > 0)
            cursorX = textFont.stringWidth(text.toString().substring(0, --cursorPosition)) + 3;
    }

    public final void cursorRight()
    {
        if(cursorPosition < text.length())
        {
            cursorPosition++;
            cursorX = textFont.stringWidth(text.toString().substring(0, cursorPosition)) + 3;
        }
    }

    /**
     * Chooses the input mode. reset true picks the starting mode for the constraints; false
     * advances to the next one, as the '*' key does. lastKey ends at -1 in every path.
     */
    public final void nextInputMode(boolean reset)
    {
        // Flags 4 or 0x20000 allow only digits.
        if(hasFlag(4) || hasFlag(0x20000))
            inputMode = 3;
        else
        if(hasFlag(0x40000))
        {
            // 0x40000 alternates between digit mode and lower case, starting with digits.
            if(reset || inputMode != 3)
                inputMode = 3;
            else
                inputMode = 1;
        } else
        if(hasFlag(2))
        {
            // Flag 2 cycles 1, 2, 3 and back, skipping modes 0 and 4. Example: from 3, mode 4 is
            // skipped and the wrap at caseCount lands on 1.
            if(!reset)
            {
                inputMode++;
                if(inputMode == caseCount)
                    inputMode = 1;
                do
                {
                    if(inputMode != 0 && inputMode != 4)
                        break;
                    inputMode++;
                    if(inputMode == caseCount)
                        inputMode = 1;
                } while(true);
                lastKey = -1;
                return;
            }
            // Flag 2 starts in lower case.
            inputMode = 1;
        } else
        {
            // Otherwise all five modes cycle, but 0 and 4 are skipped when flag 1, 2 or 0x10000 is
            // set.
            if(!reset)
            {
                inputMode++;
                if(inputMode == caseCount)
                    inputMode = 0;
                do
                {
                    if((!hasFlag(1) && !hasFlag(2) && !hasFlag(0x10000)) || (inputMode != 0 && inputMode != 4))
                        break;
                    inputMode++;
                    if(inputMode == caseCount)
                        inputMode = 0;
                } while(true);
                lastKey = -1;
                return;
            }
            // Reset: 0x400000 starts in mode 0 with the latch cleared; anything else starts in
            // lower case.
            if(hasFlag(0x400000))
            {
                inputMode = 0;
                shiftLatched = false;
            } else
            if(!hasFlag(1) && !hasFlag(0x10000) && !hasFlag(2))
                inputMode = 1;
            else
                inputMode = 1;
        }
        lastKey = -1;
    }

    /**
     * Main key handler for text types. Character keys insert through multi-tap, '*' changes mode,
     * -8 deletes, -3 and -4 move left and right, and in a text area -1 and -2 change line;
     * repeated marks a held key. Returns whether the key was used, and refreshes the screen's
     * commands when emptiness or the cursor's start position changes.
     */
    public final boolean handleKey(int keyCode, boolean repeated)
    {
        boolean redrawItem = false;
        long now = System.currentTimeMillis();
        int lastTextLength = text.length();
        int startIndex = 0;
        int absOffsetToCursor;
        int oldCursorPosition = absOffsetToCursor = cursorPosition;
        boolean pendingMultiTap = false;
        // Every key re-enables the last-character reveal; left and right set the pending flag
        // again below.
        showLastChar = true;
        showLastCharPending = false;
        lastRepeatTime = -1L;
        // A text area works with the cursor's absolute offset and remembers its line start.
        if(type == 16)
            absOffsetToCursor = (startIndex = ((Integer)lineOffsets.elementAt(cursorLine)).intValue()) + cursorPosition;
        // A digit pressed less than a second ago is still open for multi-tap, so left or right
        // only confirm it.
        if(lastKeyCode - 48 >= 0 && lastKeyCode - 48 < keyChars.length && recentKey(now, false))
            pendingMultiTap = true;
        char insertChars[];
        boolean handled;
        // Digits and '#' produce characters; '*' gets null and goes to the branches below, as does
        // input blocked by 0x2000000.
        if((insertChars = getKeyChars(keyCode - 48, false)) != null && !hasFlag(0x2000000))
        {
            // With 0x80000 set, the first typed key clears the existing text.
            if(hasFlag(0x80000))
            {
                setFlag(0x80000, false);
                cursorPosition = 0;
                cursorX = 3;
                text.setLength(0);
            }
            int indexTable[] = null;
            // Digit keys pick an index list: digit mode uses the one holding only the digit, mode
            // 4 opens the native editor instead, and other modes use list 0, which is null so the
            // whole list counts.
            if(keyCode != 42 && keyCode != 35)
            {
                if(inputMode == 3)
                {
                    indexTable = keyTable[keyCode - 48][2];
                } else
                {
                    if(inputMode == 4)
                    {
                        edit();
                        return true;
                    }
                    indexTable = keyTable[keyCode - 48][0];
                }
            }
            int len = indexTable != null ? indexTable.length : insertChars.length;
            handled = true;
            // Same key again within a second, or held: delete the character the previous press
            // typed and take the next one from the list. Example, key 2 in lower case: a, b, c, 2,
            // then a again. A held key switches to the digit list, so the last letter becomes the
            // digit.
            if(len > 1 && lastKeyCode == keyCode && (repeated || recentKey(now, false)))
            {
                if(type != 16)
                {
                    deleteChar();
                } else
                {
                    if(absOffsetToCursor - 1 >= 0)
                        text.deleteCharAt(absOffsetToCursor - 1);
                    moveCursor(-3, false);
                    absOffsetToCursor = startIndex + cursorPosition;
                }
                if(repeated)
                {
                    repeatCount = 0;
                    if(keyCode != 42 && keyCode != 35)
                        len = (indexTable = keyTable[keyCode - 48][2]).length;
                } else
                {
                    repeatCount++;
                    if(len == repeatCount)
                        repeatCount = 0;
                }
            } else
            {
                // A new key starts at the first character of its list.
                repeatCount = 0;
                // Mode 0 capitalizes one letter: the first press sets shift, and a later different
                // key, or the same key after the window, drops to lower case. The window is 3
                // seconds when both 0x80000 and 0x10000 are set.
                if(inputMode == 0)
                {
                    if(multiTapCount > 0)
                    {
                        if(lastKeyCode != keyCode || !recentKey(now, hasFlag(0x90000)))
                        {
                            multiTapCount = 0;
                            setShift(false);
                            insertChars = getKeyChars(keyCode - 48, false);
                        }
                    } else
                    {
                        multiTapCount++;
                        setShift(true);
                        insertChars = getKeyChars(keyCode - 48, false);
                    }
                } else
                if(lastKey == 0 && !hasFlag(0x90000) && text.length() > 0 && cursorPosition > 0 && ".!?\u00bf\u00a1".indexOf(text.charAt(cursorPosition - 1)) > -1)
                {
                    // Once shift mode has ended, a letter typed right after one of the listed
                    // sentence-ending marks is capitalized again.
                    multiTapCount++;
                    setShift(true);
                    insertChars = getKeyChars(keyCode - 48, false);
                }
            }
            // A full text or an empty list uses up the key without inserting.
            if(text.length() >= maxLength || len < 1)
                return true;
            // A text area inserts at the absolute offset, rewraps from the cursor line and moves
            // right, stepping past the new character if it wrapped onto the next line.
            if(type == 16)
            {
                char c = indexTable != null ? insertChars[indexTable[repeatCount]] : insertChars[repeatCount];
                if(text.length() < maxLength)
                    if(absOffsetToCursor >= text.length())
                        text.append(c);
                    else
                        text.insert(absOffsetToCursor, c);
                wrapLines(cursorLine);
                moveCursor(-4, true);
            } else
            {
                insertChar(indexTable != null ? insertChars[indexTable[repeatCount]] : insertChars[repeatCount]);
            }
            redrawItem = true;
            // The caret stays hidden while the new character is highlighted; blink turns it back
            // on.
            cursorVisible = false;
        } else
        if(type != 2 && type != 3 && type != 4)
        {
            // Non-character keys in a text area.
            handled = true;
            repeatCount = 0;
            switch(keyCode)
            {
            // Delete removes the character before the cursor, and a text holding only a newline is
            // emptied. After a deletion the cursor steps back, the text is rewrapped and the
            // cursor line is kept visible.
            case -8:
                if(absOffsetToCursor - 1 >= 0)
                {
                    text.deleteCharAt(absOffsetToCursor - 1);
                    redrawItem = true;
                }
                if(absOffsetToCursor == 1 && text.length() == 1 && text.charAt(0) == '\n')
                {
                    text.deleteCharAt(0);
                    redrawItem = true;
                }
                if(redrawItem)
                {
                    moveCursor(-3, false);
                    wrapLines(cursorLine);
                    if(firstVisibleLine > cursorLine)
                        firstVisibleLine = cursorLine;
                }
                // A held delete always counts as used; a single one only if it removed something.
                if(repeated)
                    handled = true;
                else
                    handled = redrawItem;
                cursorVisible = true;
                break;

            case -5:
                handled = true;
                break;

            // -4 moves right and -3 left, unless a multi-tap is open, which they only confirm.
            case -4:
                if(pendingMultiTap)
                    repeatCount = 0;
                else
                    moveCursor(-4, false);
                cursorVisible = true;
                break;

            case -3:
                if(pendingMultiTap)
                    repeatCount = 0;
                else
                    moveCursor(-3, false);
                cursorVisible = true;
                break;

            // -2 goes down a line, keeping the column but not past the new line's end; on the last
            // line it returns false and changes nothing.
            case -2:
                {
                    cursorLine++;
                    if(cursorLine >= lineOffsets.size())
                    {
                        cursorLine--;
                        handled = false;
                        break;
                    }
                    // Scroll by one row when the cursor drops below the visible rows.
                    if(cursorLine >= firstVisibleLine + visibleLines)
                        firstVisibleLine++;
                    cursorVisible = true;
                    int nextStart;
                    if(cursorLine < lineOffsets.size() - 1)
                    {
                        nextStart = ((Integer)lineOffsets.elementAt(cursorLine + 1)).intValue();
                    } else
                    {
                        // On the last line nextStart is the line's length rather than an offset.
                        int lineBegin = ((Integer)lineOffsets.elementAt(cursorLine)).intValue();
                        nextStart = text.toString().substring(lineBegin).length();
                    }
                    int sol = ((Integer)lineOffsets.elementAt(cursorLine)).intValue();
                    if(cursorLine == lineOffsets.size() - 1)
                    {
                        if(cursorPosition > nextStart)
                            cursorPosition = nextStart;
                        break;
                    }
                    if(cursorPosition > nextStart - sol)
                        cursorPosition = nextStart - ((Integer)lineOffsets.elementAt(cursorLine)).intValue();
                    break;
                }

            // -1 goes up a line, clamping the column to that line's length; on the first line it
            // returns false.
            case -1:
                {
                    cursorLine--;
                    if(cursorLine < 0)
                    {
                        cursorLine++;
                        handled = false;
                        break;
                    }
                    if(firstVisibleLine > cursorLine)
                        firstVisibleLine = cursorLine;
                    cursorVisible = true;
                    int lineEnd = ((Integer)lineOffsets.elementAt(cursorLine + 1)).intValue() - 1;
                    if(((Integer)lineOffsets.elementAt(cursorLine)).intValue() + cursorPosition > lineEnd)
                        cursorPosition = (lineEnd - ((Integer)lineOffsets.elementAt(cursorLine)).intValue()) + 1;
                    break;
                }

            // '*' latches the mode and advances it.
            case 42:
                shiftLatched = true;
                nextInputMode(false);
                break;

            // Key code 10000 opens the native editor.
            case 10000:
                showTextBox();
                break;

            default:
                handled = false;
                break;
            }
            // The cursor never stays right after a newline; it steps back before the break.
            if(cursorPosition > 0)
            {
                int sol = ((Integer)lineOffsets.elementAt(cursorLine)).intValue();
                if(text.charAt((sol + cursorPosition) - 1) == '\n')
                    cursorPosition--;
            } else
            {
                cursorPosition = 0;
            }
            // A used key restarts the item's timer.
            if(handled)
                restartTimer();
        } else
        {
            // Non-character keys in single-line fields (types 2, 3 and 4).
            handled = true;
            repeatCount = 0;
            switch(keyCode)
            {
            // Delete: with 0x80000 set the whole text is cleared, otherwise the character before
            // the cursor. Blocked input (0x2000000) deletes nothing.
            case -8:
                cursorVisible = true;
                showLastChar = false;
                if(text.length() > 0 && !hasFlag(0x2000000))
                {
                    if(hasFlag(0x80000))
                    {
                        setFlag(0x80000, false);
                        cursorPosition = 0;
                        cursorX = 3;
                        text.setLength(0);
                        redrawItem = true;
                    } else
                    {
                        redrawItem = deleteChar();
                        cursorVisible = false;
                    }
                }
                // An emptied field returns to its starting mode unless the user picked one with
                // '*' or 0x80000 is set.
                if(text.length() <= 0 && !shiftLatched && !hasFlag(0x80000))
                    nextInputMode(true);
                if(repeated)
                {
                    handled = true;
                    break;
                }
                handled = redrawItem;
                break;

            case -5:
                handled = true;
                break;

            // Right at the end of the text scrolls the hint by the width of its first character
            // until its end fits in the box, then resets the scroll.
            case -4:
                if(pendingMultiTap)
                    repeatCount = 0;
                else
                if(!StringUtil.isEmpty(hintText) && cursorPosition >= text.length())
                {
                    if(hintEndX > fieldMaxX)
                    {
                        hintOffset += textFont.charWidth(hintText.charAt(0));
                    } else
                    {
                        hintOffset = 0;
                        cursorRight();
                    }
                } else
                {
                    cursorRight();
                }
                cursorVisible = true;
                showLastCharPending = hasFlag(0x10000);
                restartTimer();
                break;

            // Left scrolls the hint back while it is scrolled and the caret is within 6 pixels of
            // the scroll amount; otherwise the cursor moves left.
            case -3:
                if(pendingMultiTap)
                    repeatCount = 0;
                else
                if(!StringUtil.isEmpty(hintText) && hintOffset > 0 && cursorX < hintOffset + 6)
                {
                    hintOffset -= textFont.charWidth(hintText.charAt(0));
                    if(hintOffset < 0)
                        hintOffset = 0;
                } else
                {
                    cursorLeft();
                }
                cursorVisible = true;
                showLastCharPending = hasFlag(0x10000);
                restartTimer();
                break;

            case 42:
                shiftLatched = true;
                nextInputMode(false);
                break;

            // The native editor opens only while input isn't blocked.
            case 10000:
                if(!hasFlag(0x2000000))
                    showTextBox();
                break;

            default:
                handled = false;
                break;
            }
        }
        // lastKeyCode and lastKeyTime feed the multi-tap and highlight checks of the next call.
        lastKeyTime = now;
        lastActivity = now;
        lastKeyCode = keyCode;
        // Commands are refreshed when the text becomes empty or non-empty, or the cursor reaches
        // or leaves the start.
        if(lastTextLength == 0 && text.length() > 0 || lastTextLength > 0 && text.length() == 0 || cursorPosition == 0 && oldCursorPosition > 0 || oldCursorPosition == 0 && cursorPosition > 0)
            screen.refreshCommands(true);
        screen.repaintItem(this, redrawItem);
        return handled;
    }

    /**
     * Moves a text-area cursor one character: -3 goes left, any other value right. Crossing a line
     * end moves to the next or previous line and scrolls one row as needed; skipBreak places the
     * cursor after the first character of the next line.
     */
    public final void moveCursor(int dir, boolean skipBreak)
    {
        // A cursor past the last line is clamped to the end of the text and doesn't move.
        if(cursorLine >= lineOffsets.size())
        {
            cursorLine = lineOffsets.size() - 1;
            String textStr = text.toString();
            cursorPosition = textStr.substring(((Integer)lineOffsets.elementAt(cursorLine)).intValue()).length();
            return;
        }
        int textLine = ((Integer)lineOffsets.elementAt(cursorLine)).intValue();
        if(dir == -3)
        {
            cursorPosition--;
            if(cursorPosition < 0)
            {
                cursorLine--;
                if(cursorLine < 0)
                {
                    cursorLine = 0;
                    cursorPosition = 0;
                    firstVisibleLine = 0;
                    return;
                }
                int prevOffset = ((Integer)lineOffsets.elementAt(cursorLine)).intValue();
                cursorPosition = ((Integer)lineOffsets.elementAt(cursorLine + 1)).intValue() - prevOffset - 1;
                if(cursorPosition < 0)
                    cursorPosition = 0;
                else
                if(prevOffset + cursorPosition > text.length())
                    cursorPosition = text.length() - prevOffset;
                // Scroll so the row above the cursor stays visible too, where there is one.
                if(firstVisibleLine >= cursorLine)
                    firstVisibleLine = cursorLine - 1;
                if(firstVisibleLine < 0)
                {
                    firstVisibleLine = 0;
                    return;
                }
            }
        } else
        {
            cursorPosition++;
            if(cursorLine + 1 < lineOffsets.size())
            {
                int lineEnd = ((Integer)lineOffsets.elementAt(cursorLine + 1)).intValue() - 1;
                if(textLine + cursorPosition > lineEnd)
                {
                    cursorPosition = 0;
                    cursorLine++;
                    if(skipBreak && text.length() > lineEnd + 1)
                        cursorPosition++;
                }
            } else
            {
                // On the last line the position stops at the end of the text.
                String s = text.toString();
                String s2 = s.substring(((Integer)lineOffsets.elementAt(cursorLine)).intValue());
                if(cursorPosition > s2.length())
                    cursorPosition = s2.length();
            }
            // Scroll down one row when the cursor leaves the bottom.
            if(cursorLine >= firstVisibleLine + visibleLines)
                firstVisibleLine++;
        }
    }

    /**
     * Draws a single-line field. By default the label sits above the box; 0x800000 puts it left of
     * the box on the same row, and 0x1000000 leaves it out and draws a compact badge beside the
     * box. Text is clipped to the box and scrolled so the caret stays visible.
     */
    public final void drawTextField(Graphics g, boolean selected)
    {
        int boxY = 2;
        int boxX = 3;
        boolean compact;
        if(!(compact = hasFlag(0x1000000)) && !hasFlag(0x800000))
        {
            g.setColor(MenuScreen.textColor);
            g.setFont(labelFont);
            g.drawString(label, 3, 2, 20);
            boxY = 2 + (labelFont.getHeight() + 2);
            boxX = labelOffset + 2;
        } else
        if(hasFlag(0x800000))
        {
            g.setColor(MenuScreen.textColor);
            g.setFont(labelFont);
            int lw = labelFont.stringWidth(label);
            g.drawString(label, 3, 5, 20);
            boxY += 2;
            boxX = 3 + (labelOffset + lw);
        }
        char caseChars[] = null;
        int caseWidth = 0;
        g.setFont(textFont);
        if(focusable && selected && !hasFlag(0x2000000) && caseLabels != null && caseLabels.length > 0)
        {
            // The compact layout reserves the width of "ABC" for the badge, whatever the current
            // mode shows.
            caseChars = caseLabels[inputMode];
            if(!compact)
                caseWidth = textFont.charsWidth(caseChars, 0, caseChars.length);
            else
                caseWidth = textFont.stringWidth("ABC");
        }
        if(focusable && selected && !hasFlag(0x2000000))
        {
            g.setFont(textFont);
            if(caseChars != null)
            {
                g.setColor(MenuScreen.modeBadgeColor);
                if(!compact)
                {
                    // The badge sits on the row above the box; if that lies above the clip, the
                    // clip is grown for the badge and shrunk back afterwards.
                    int badgeY = boxY - textFont.getHeight() - 1;
                    int oldClipY = g.getClipY();
                    if(badgeY < oldClipY)
                        g.setClip(g.getClipX(), badgeY, g.getClipWidth(), g.getClipHeight() - badgeY);
                    g.fillRoundRect(g.getClipWidth() - caseWidth - 2 - 1, badgeY, caseWidth + 1, textFont.getHeight() + 1, 2, 2);
                    g.setColor(MenuScreen.modeBadgeTextColor);
                    g.drawChars(caseChars, 0, caseChars.length, g.getClipWidth() - caseWidth - 2, boxY - textFont.getHeight(), 20);
                    if(badgeY < oldClipY)
                        g.setClip(g.getClipX(), oldClipY, g.getClipWidth(), g.getClipHeight() + badgeY);
                } else
                {
                    int badgeWidth = textFont.charsWidth(caseChars, 0, caseChars.length) + 1;
                    g.fillRect(g.getClipWidth() - badgeWidth - 2, (boxY + 2) - 1, badgeWidth + 1, textFont.getHeight() + 1);
                    g.setColor(MenuScreen.modeBadgeTextColor);
                    g.drawChars(caseChars, 0, caseChars.length, g.getClipWidth() - badgeWidth - 2 + 1, boxY + 2, 20);
                }
            }
        }
        g.setFont(textFont);
        int csy = textFont.getHeight();
        // The box runs to the right edge; the compact layout leaves room for the badge.
        int boxWidth = !compact ? g.getClipWidth() - 1 - boxX - 2 : g.getClipWidth() - 1 - 4 - (caseWidth + 3) - 2;
        // 0x4000000 narrows the box by its own x offset.
        if(hasFlag(0x4000000))
            boxWidth -= boxX;
        if(focusable && selected)
        {
            g.setColor(MenuScreen.fieldFocusFillColor);
            g.fillRoundRect(boxX, boxY, boxWidth, csy + 4, 2, 2);
            g.setColor(MenuScreen.fieldFocusBorderColor);
            g.drawRoundRect(boxX, boxY, boxWidth, csy + 4, 2, 2);
            g.drawRoundRect(boxX - 1, boxY - 1, boxWidth + 2, csy + 4 + 2, 2, 2);
        } else
        {
            g.setColor(MenuScreen.fieldFillColor);
            g.fillRoundRect(boxX, boxY, boxWidth, csy + 4, 2, 2);
            g.setColor(MenuScreen.fieldBorderColor);
            g.drawRoundRect(boxX, boxY, boxWidth, csy + 4, 2, 2);
        }
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        g.clipRect(boxX + 2, boxY + 2, boxWidth - 2, csy);
        // After the translate, text x values are relative to the box's left edge.
        g.translate(boxX, 0);
        int maxPixelsForInsert = boxWidth - 2;
        int clx = cursorX;
        int cco = cursorPosition;
        if(hasFlag(0x2000000))
            g.setColor(MenuScreen.fieldDisabledTextColor);
        else
            g.setColor(MenuScreen.fieldTextColor);
        if(text != null)
        {
            String thisLine;
            // Masked text (0x10000) shows '*' for each character; for a second after a key, with
            // the caret hidden or the pending flag set, the real characters show instead. The
            // caret goes after the masked string.
            if(hasFlag(0x10000) && text.length() > 0)
            {
                StringBuffer masked = new StringBuffer(text.length());
                if(selected && (!cursorVisible || showLastCharPending) && recentKey(System.currentTimeMillis(), false))
                {
                    for(int i = 0; i < text.length() - 1; i++)
                        masked.append(text.charAt(i));

                } else
                {
                    for(int i = 0; i < text.length() - 1; i++)
                        masked.append('*');

                }
                if(selected && (!cursorVisible || showLastCharPending) && recentKey(System.currentTimeMillis(), false))
                    masked.append(text.charAt(text.length() - 1));
                else
                    masked.append('*');
                thisLine = masked.toString();
                clx = 3 + textFont.stringWidth(thisLine);
            } else
            {
                thisLine = text.toString();
            }
            int breakAt;
            // A text with line breaks shows only the segment that holds the cursor, with cco made
            // relative to it. Example: "ab\ncd" with cco 4 shows "cd" with cco 1.
            if((breakAt = thisLine.indexOf('\n')) > -1)
                if(cco >= breakAt)
                {
                    while(cco > breakAt)
                    {
                        thisLine = thisLine.substring(breakAt + 1);
                        cco -= breakAt + 1;
                        if((breakAt = thisLine.indexOf('\n')) == -1)
                            break;
                    }
                    if(breakAt > -1)
                        thisLine = thisLine.substring(0, breakAt);
                    clx = 3 + textFont.stringWidth(thisLine.substring(0, cco));
                } else
                {
                    clx = 3 + textFont.stringWidth(thisLine.substring(0, cco));
                    thisLine = thisLine.substring(0, breakAt);
                }
            // Text shifts left by as much as the caret passes the box width. Example: caret at 200
            // in a 150-pixel box shifts by 50.
            int xOffset = 0;
            if(clx > maxPixelsForInsert)
                xOffset = clx - maxPixelsForInsert;
            int firstChar = 0;
            if(cco - 1 >= 0 && thisLine.length() > 0)
            {
                // Long lines are drawn from character 127 on to keep the string short
                if(cco > 255)
                {
                    firstChar = 127;
                    xOffset = (clx = 3 + textFont.stringWidth(thisLine.substring(127, cco))) - maxPixelsForInsert;
                }
                g.drawString(thisLine.substring(firstChar, cco), 3 - xOffset, boxY + 2, 20);
            }
            if(cco + 1 <= thisLine.length())
            {
                int lastChar = thisLine.length();
                // Text after the cursor is limited to 127 characters.
                if(cco + 127 < lastChar)
                    lastChar = cco + 127;
                g.drawString(thisLine.substring(cco, lastChar), clx - xOffset, boxY + 2, 20);
            }
            if(recentKey(System.currentTimeMillis(), false) && selected && !hasFlag(0x80000))
                g.setColor(MenuScreen.typedCharColor);
            // The character before the cursor is drawn once more, in the highlight color for a
            // second after a key.
            if(cco - 1 < thisLine.length() && cco - 1 >= 0)
            {
                int charX = 3 + textFont.stringWidth(thisLine.substring(firstChar, cco - 1));
                g.drawChar(thisLine.charAt(cco - 1), charX - xOffset, boxY + 2, 20);
            }
            g.setColor(MenuScreen.textColor);
        }
        if(focusable && selected && cursorVisible && !hasFlag(0x2000000))
        {
            int yStart = boxY + 2;
            // The caret is held at the box's right edge.
            int caretX = clx > maxPixelsForInsert ? maxPixelsForInsert : clx;
            g.drawLine(caretX, yStart, caretX, yStart + textFont.getHeight());
        }
        g.translate(-boxX, 0);
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    /**
     * Clip width less one pixel, the base of the labeled field's box width.
     */
    private int usableWidth(Graphics g)
    {
        return g.getClipWidth() - 1;
    }

    /**
     * Draws a labeled field: label, optional icon after it, mode badge, then a box below with the
     * text, an optional hint after it and the caret. It also records fieldMaxX and hintEndX for
     * the key handler.
     */
    public final void drawLabeledField(Graphics g, boolean selected)
    {
        // considerActive needs focus on this paint and on the previous one.
        boolean considerActive = wasFocused && selected;
        wasFocused = selected;
        int nfe = 3;
        int xOffs = 3;
        // The label row is as tall as the taller of label font and icon.
        int ysw = iconIndex != -2 ? Math.max(labelFont.getHeight(), StringUtil.getImage(iconIndex).getHeight()) : labelFont.getHeight();
        if(label != null)
        {
            g.setColor(MenuScreen.textColor);
            g.setFont(labelFont);
            g.drawString(label, 3, 2, 20);
            xOffs = 3 + (labelFont.stringWidth(label) + 5);
            // With a label the box is inset 2 pixels, without one 3.
            nfe = 2;
        }
        if(iconIndex != -2)
            g.drawImage(StringUtil.getImage(iconIndex), xOffs, 2 + ysw / 2, 6);
        int yPoxs = 2 + (ysw + 2);
        if(focusable && selected && !hasFlag(0x2000000))
        {
            if(caseCount > 0)
            {
                g.setFont(textFont);
                char caseChars[] = caseLabels[inputMode];
                int caseWidth = textFont.charsWidth(caseChars, 0, caseChars.length);
                g.setColor(MenuScreen.modeBadgeColor);
                g.fillRoundRect(g.getClipWidth() - caseWidth - nfe - 1, yPoxs - textFont.getHeight() - 1, caseWidth + 1, textFont.getHeight() + 1, 2, 2);
                g.setColor(MenuScreen.modeBadgeTextColor);
                g.drawChars(caseChars, 0, caseChars.length, g.getClipWidth() - caseWidth - nfe, yPoxs - textFont.getHeight(), 20);
            }
        }
        fieldMaxX = usableWidth(g) - 2 * nfe;
        g.setFont(textFont);
        int csy = textFont.getHeight();
        if(focusable && selected)
        {
            g.setColor(MenuScreen.fieldFocusFillColor);
            g.fillRoundRect(nfe, yPoxs, usableWidth(g) - 2 * nfe, csy + 4, 2, 2);
            g.setColor(MenuScreen.fieldFocusBorderColor);
            g.drawRoundRect(nfe, yPoxs, usableWidth(g) - 2 * nfe, csy + 4, 2, 2);
            g.drawRoundRect(nfe - 1, yPoxs - 1, (usableWidth(g) + 2) - 2 * nfe, csy + 4 + 2, 2, 2);
        } else
        if(focusable)
        {
            g.setColor(MenuScreen.fieldFillColor);
            g.fillRoundRect(nfe, yPoxs, usableWidth(g) - 2 * nfe, csy + 4, 2, 2);
            g.setColor(MenuScreen.fieldBorderColor);
            g.drawRoundRect(nfe, yPoxs, usableWidth(g) - 2 * nfe, csy + 4, 2, 2);
        }
        if(hasFlag(0x2000000))
            g.setColor(MenuScreen.fieldDisabledTextColor);
        else
            g.setColor(MenuScreen.fieldTextColor);
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        int maxPixelsForInsert = fieldMaxX + nfe;
        int clx = cursorX + 3;
        int xOffset2 = 0;
        if(text != null)
        {
            String textStr;
            // Outside maskMode all but the last character become '*', and the last shows only for
            // a key within 3 seconds with the caret hidden and focus held. In maskMode, 0x80000
            // masks everything, and a recent key with focus held shows the whole text.
            if(hasFlag(0x10000) && text.length() > 0)
            {
                StringBuffer masked = new StringBuffer(text.length());
                if(!maskMode)
                {
                    for(int i = 0; i < text.length() - 1; i++)
                        masked.append('*');

                    if(!recentKey(System.currentTimeMillis(), true) && !recentRepeat(System.currentTimeMillis()) || !showLastChar)
                        masked.append('*');
                    else
                    if(selected && !cursorVisible && considerActive)
                        masked.append(text.charAt(text.length() - 1));
                    else
                        masked.append('*');
                } else
                if(hasFlag(0x80000) && text.length() > 0)
                {
                    for(int i = 0; i < text.length(); i++)
                        masked.append('*');

                } else
                if(selected && considerActive && recentKey(System.currentTimeMillis(), true))
                {
                    masked.append((Object)text);
                } else
                {
                    for(int i = 0; i < text.length(); i++)
                        masked.append('*');

                }
                textStr = masked.toString();
                // The caret follows the masked string up to the cursor, 6 pixels in.
                clx = 6 + textFont.stringWidth(textStr.substring(0, cursorPosition));
            } else
            {
                textStr = text.toString();
            }
            // With line breaks, the caret is measured from the last break before the cursor and
            // the text is cut to start there.
            if(textStr.indexOf('\n') > -1)
            {
                int lastBreak = textStr.lastIndexOf('\n', cursorPosition - 1) + 1;
                clx = 6 + textFont.stringWidth(textStr.substring(lastBreak, cursorPosition));
                textStr = textStr.substring(lastBreak);
            }
            // Scroll left by as much as the caret passes the right edge less 6 pixels.
            if(clx > maxPixelsForInsert - 6)
                xOffset2 = clx - maxPixelsForInsert + 6;
            // With 0x80000 set and focus, the text sits on a solid block in the text color and is
            // drawn in the background color.
            if(hasFlag(0x80000) && focusable && selected)
            {
                int fillWidth = Math.min(usableWidth(g) - 12, textFont.stringWidth(textStr));
                g.setColor(MenuScreen.textColor);
                g.fillRect(6, yPoxs, fillWidth, csy + 4);
                g.setColor(MenuScreen.backgroundColor);
            }
            g.clipRect(6, yPoxs + 2, usableWidth(g) - 12, csy);
            // Text before the cursor, then after it, both shifted by the scroll and the hint
            // offset.
            if(cursorPosition - 1 >= 0)
                g.drawString(textStr.substring(0, cursorPosition - 1), 6 - xOffset2 - hintOffset, yPoxs + 2, 20);
            if(cursorPosition + 1 <= textStr.length())
                g.drawString(textStr.substring(cursorPosition, textStr.length()), 6 - xOffset2 - hintOffset + textFont.stringWidth(textStr.substring(0, cursorPosition)), yPoxs + 2, 20);
            if(recentKey(System.currentTimeMillis(), false) && selected && !hasFlag(0x80000))
                g.setColor(MenuScreen.typedCharColor);
            if(cursorPosition - 1 < textStr.length() && cursorPosition - 1 >= 0)
            {
                int charX = 6 - xOffset2 - hintOffset + textFont.stringWidth(textStr.substring(0, cursorPosition - 1));
                g.drawChar(textStr.charAt(cursorPosition - 1), charX, yPoxs + 2, 20);
            }
            // The hint is drawn in the disabled color when focused or disabled; its right edge is
            // saved in hintEndX.
            if(!StringUtil.isEmpty(hintText))
            {
                if(hasFlag(0x2000000))
                    g.setColor(MenuScreen.fieldDisabledTextColor);
                else
                if(selected)
                    g.setColor(MenuScreen.fieldDisabledTextColor);
                else
                    g.setColor(MenuScreen.fieldTextColor);
                g.drawString(hintText, 6 - xOffset2 - hintOffset + textFont.stringWidth(textStr), yPoxs + 2, 20);
                hintEndX = 6 - xOffset2 - hintOffset + textFont.stringWidth((new StringBuffer()).append(textStr).append(hintText).toString());
            }
            g.setColor(MenuScreen.textColor);
        }
        if(focusable && selected && cursorVisible && !hasFlag(0x80000))
        {
            int yStart = yPoxs + 2;
            // Caret x is held at the box edge and moved by the same scroll as the text.
            int caretX = (clx - hintOffset - xOffset2 > maxPixelsForInsert ? maxPixelsForInsert : clx) - hintOffset - xOffset2;
            g.drawLine(caretX, yStart, caretX, yStart + textFont.getHeight());
        }
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    /**
     * Timer callback: toggles the caret once no key came in the last second, or three seconds for
     * masked fields.
     */
    public final void blink(boolean flag)
    {
        if(flag && !recentKey(System.currentTimeMillis(), hasFlag(0x10000)))
        {
            cursorVisible = !cursorVisible;
            screen.repaintItem(this, false);
        }
        // Masked input is hidden again after 30 seconds without activity
        if(hasFlag(0x10000) && !hasFlag(0x80000) && text.length() > 0 && maskMode && System.currentTimeMillis() - lastActivity > 30000L)
        {
            setFlag(0x80000, true);
            screen.repaintItem(this, false);
        }
    }

    /**
     * Shift on enters mode 0 unless flag 2 forbids it; shift off returns to lower case, sets
     * lastKey 0 when leaving mode 0 and clears the latch. Digit and native-editor modes are left
     * alone.
     */
    public final void setShift(boolean flag)
    {
        if(inputMode == 4 || inputMode == 3)
            return;
        if(flag)
        {
            if(hasFlag(2))
                return;
            inputMode = 0;
            lastKey = -1;
        } else
        {
            if(inputMode == 0)
                lastKey = 0;
            else
                lastKey = -1;
            inputMode = 1;
            shiftLatched = false;
        }
    }

    /**
     * True only when every bit of the mask is set. Example: hasFlag(0x90000) needs both 0x80000
     * and 0x10000.
     */
    public final boolean hasFlag(int flag)
    {
        return (flags & flag) == flag;
    }

    /**
     * Clearing subtracts only when all bits are set, so no bit borrows and a partly set mask is
     * left as it is. Clearing 0x80000 also stamps the activity time, restarting blink's 30-second
     * count.
     */
    public final void setFlag(int flag, boolean set)
    {
        if(set)
            flags |= flag;
        else
        if(hasFlag(flag))
            flags -= flag;
        if(flag == 0x80000 && !set)
            lastActivity = System.currentTimeMillis();
    }

    /**
     * Characters for a key, i being key code minus 48: lower case only in mode 1, upper-cased
     * copies otherwise, which leaves digits and symbols as they are. i of -6 ('*') and -13 ('#')
     * give their own lists; anything else gives null.
     */
    public final char[] getKeyChars(int i, boolean onlyAlpha)
    {
        if(i >= 0 && i < keyChars.length)
        {
            if(inputMode == 1)
                return keyChars[i];
            else
                return toUpper(keyChars[i], false);
        }
        if(i + 48 == 42)
            return starChars;
        if(i + 48 == 35)
            return hashChars;
        else
            return null;
    }

    /**
     * True within 3 seconds of lastRepeatTime.
     */
    public final boolean recentRepeat(long time)
    {
        return time - lastRepeatTime < 3000L;
    }

    /**
     * True within 1 second of the last key, or 3 seconds with longWait.
     */
    public final boolean recentKey(long time, boolean longWait)
    {
        int limit = 1000;
        if(longWait)
            limit = 3000;
        return time - lastKeyTime < limit;
    }

    /**
     * Returns a new array, or null for null or empty input; with firstOnly false every character
     * is upper-cased.
     */
    public static final char[] toUpper(char chars[], boolean firstOnly)
    {
        if(chars == null || chars.length == 0)
            return null;
        int lim = chars.length;
        char charsUpper[] = new char[lim];
        if(firstOnly)
            lim = 1;
        for(int i = 0; i < lim; i++)
            charsUpper[i] = Character.toUpperCase(chars[i]);

        return charsUpper;
    }

    /**
     * Opens the platform TextBox with the label, text and maxLength, only for text types and not
     * for flag 1 or masked fields. Idle handling stays suspended until commandAction returns to
     * the screen.
     */
    public final void showTextBox()
    {
        if((type == 16 || type == 2 || type == 3) && !hasFlag(1) && !hasFlag(0x10000))
        {
            editBox = new TextBox(label, text.toString(), maxLength, 0x200000);
            editBox.addCommand(MenuScreen.commandAccept);
            editBox.addCommand(MenuScreen.commandNext);
            editBox.setCommandListener(this);
            MidletController.current.suspendIdle();
            MidletController.current.setCurrentScreen(new NativeScreen(editBox), MidletController.current);
        }
    }

    /**
     * -1 moves the focus up and -2 down, stopping at the ends where false is returned. A move
     * scrolls the row into view and repaints.
     */
    public final boolean choiceKey(int keyCode)
    {
        boolean handled = false;
        int oldIndex = selectedIndex;
        if(keyCode == -1)
        {
            if(choiceSelected.length > 1 && selectedIndex > 0)
            {
                selectedIndex--;
                scrollToSelection();
                handled = true;
            }
        } else
        if(keyCode == -2 && choiceSelected.length > 1 && selectedIndex < choiceSelected.length - 1)
        {
            selectedIndex++;
            scrollToSelection();
            handled = true;
        }
        if(selectedIndex != oldIndex)
            screen.repaintItem(this, false);
        return handled;
    }

    /**
     * Images slot 0 is the empty marker and slot 1 the ticked marker; choiceType 1 is radio, 2 is
     * check. Any other type draws radio markers.
     */
    public final void drawChoice(Graphics g, boolean selected)
    {
        Image radioEnabled = null;
        Image radioDisabled = null;
        Image checkEnabled = null;
        Image checkDisabled = null;
        int ysw = 2;
        g.setColor(MenuScreen.textColor);
        int choiceImgHeightMax = 0;
        int choiceImgWidthMax = 0;
        if(label != null)
        {
            g.setFont(labelFont);
            g.drawString(label, 3, 2, 20);
            ysw = 2 + (labelFont.getHeight() + 2);
            g.setFont(textFont);
        } else
        {
            g.setFont(textFont);
        }
        // Radio and check lists read their markers from the same two slots; only the variables
        // differ.
        if(choiceType != 2)
        {
            radioDisabled = StringUtil.getImage(choiceImages[0]);
            radioEnabled = StringUtil.getImage(choiceImages[1]);
            choiceImgHeightMax = radioDisabled.getHeight();
            choiceImgWidthMax = radioDisabled.getWidth();
        }
        if(choiceType == 2)
        {
            checkDisabled = StringUtil.getImage(choiceImages[0]);
            checkEnabled = StringUtil.getImage(choiceImages[1]);
            choiceImgHeightMax = checkDisabled.getHeight();
            choiceImgWidthMax = checkDisabled.getWidth();
        }
        int csy = textFont.getHeight();
        // Each row is as tall as the taller of marker and font, with 2 pixels between rows.
        int rowHeightMax = Math.max(choiceImgHeightMax, csy);
        int rowStep = 2 + rowHeightMax;
        // Text and marker are centered in the row, an odd leftover pixel rounded down. Example:
        // marker 12 and font 15 give row 15 and the marker 2 pixels down.
        int strY = ysw + (rowHeightMax - csy) / 2 + (rowHeightMax - csy) % 2;
        int imgY = ysw + (rowHeightMax - choiceImgHeightMax) / 2 + (rowHeightMax - choiceImgHeightMax) % 2;
        int rowY = ysw - 1;
        int rowBoxHeight = rowStep - 1;
        for(int i = 0; i < choiceLabels.length; i++)
        {
            // The focused row gets a filled bar with a border behind its marker and text.
            if(focusable && selected && selectedIndex == i)
            {
                g.setColor(MenuScreen.scrollColor);
                g.fillRect(2, rowY, g.getClipWidth() - 1 - 4, rowBoxHeight);
                g.setColor(MenuScreen.scrollThumbColor);
                g.drawRect(2, rowY, g.getClipWidth() - 1 - 4, rowBoxHeight);
                g.setColor(MenuScreen.choiceTextColor);
                if(choiceType == 2)
                {
                    g.setColor(MenuScreen.choiceImageColor);
                    g.drawImage(checkDisabled, 5, imgY, 20);
                } else
                {
                    g.setColor(MenuScreen.choiceImageColor);
                    g.drawImage(radioDisabled, 5, imgY, 20);
                }
                g.setColor(MenuScreen.focusBorder);
                g.drawString(choiceLabels[i], 3 + choiceImgWidthMax + 4, strY, 20);
                g.setColor(MenuScreen.textColor);
            } else
            {
                g.setColor(MenuScreen.choiceTextColor);
                if(choiceType == 2)
                {
                    g.setColor(MenuScreen.choiceImageColor);
                    g.drawImage(checkDisabled, 5, imgY, 20);
                } else
                {
                    g.setColor(MenuScreen.choiceImageColor);
                    g.drawImage(radioDisabled, 5, imgY, 20);
                }
                g.drawString(choiceLabels[i], 3 + choiceImgWidthMax + 4, strY, 20);
            }
            // A marked row draws the ticked marker over the empty one.
            if(choiceSelected[i])
                if(choiceType == 2)
                    g.drawImage(checkEnabled, 5, imgY, 20);
                else
                    g.drawImage(radioEnabled, 5, imgY, 20);
            rowY += rowStep;
            imgY += rowStep;
            strY += rowStep;
        }

    }

    /**
     * Row height as drawChoice computes it, so scrolling and item height match what is drawn; with
     * no marker image it falls back to the font height.
     */
    private int choiceRowHeight()
    {
        int csy = textFont.getHeight();
        int choiceImgHeightMax = 0;
        Image radioDisabled = null;
        if(choiceImages != null && choiceImages.length > 0)
            radioDisabled = StringUtil.getImage(choiceImages[0]);
        if(radioDisabled != null)
            choiceImgHeightMax = radioDisabled.getHeight();
        return Math.max(csy, choiceImgHeightMax);
    }

    /**
     * Draws an icon item: a border when focused, the image frame, and the text placed by textAlign
     * or at textOffsetX, centered vertically.
     */
    public final void drawIcon(Graphics g, boolean selected)
    {
        int cw = getPreferredWidth();
        int ch = getPreferredHeight();
        if(selected)
        {
            g.setColor(barColor);
            g.drawRect(0, 0, cw, ch);
        }
        if(StringUtil.isEmpty(imagePath))
        {
            StringUtil.drawIconFrame(iconIndex, g, frameCount, frameIndex, imageAlign, -1, -1);
        } else
        {
            // fixedSize draws into a 30 by 30 box, matching computeSize.
            int fw = fixedSize ? 30 : -1;
            int fh = fixedSize ? 30 : -1;
            StringUtil.drawImageFrame(imagePath, g, frameCount, frameIndex, imageAlign, fw, fh, fixedSize);
        }
        if(text != null && text.length() > 0)
        {
            Font oldFont = g.getFont();
            g.setFont(textFont);
            int xx = 3;
            int anchor = textAlign;
            // A positive textOffsetX overrides the alignment and left-anchors there. Otherwise 1
            // centers, 8 right-aligns 2 pixels from the edge, and 4 starts 2 pixels after the icon
            // image.
            if(textOffsetX > 0)
            {
                xx = textOffsetX;
                anchor = 4;
            } else
            if(textAlign == 1)
                xx = g.getClipWidth() / 2;
            else
            if(textAlign == 8)
                xx = g.getClipWidth() - 2;
            else
            if(textAlign == 4)
                xx = StringUtil.getImage(iconIndex).getWidth() + 2;
            int realygap = (ch - textFont.getHeight()) / 2;
            g.setColor(MenuScreen.textColor);
            g.setFont(textFont);
            // 0x10 is Graphics.TOP, added to the horizontal anchor.
            g.drawString(text.toString(), xx, realygap, anchor | 0x10);
            g.setFont(oldFont);
        }
    }

    /**
     * Advances one frame per tick and repaints.
     */
    public final void animate(boolean flag)
    {
        frameIndex++;
        if(loopEnabled)
        {
            animTicks++;
            if(frameIndex >= frameCount - 1)
            {
                animTicks++;
                if(loops > 0 && animTicks * interval < 3000)
                    frameIndex = frameCount - 1;
                else
                if(loops > 0)
                    frameIndex = frameCount - 1;
                else
                if(frameIndex > frameCount - 1)
                    frameIndex = frameStart;
                else
                    animated = false;
            }
        } else
        if(frameIndex == frameCount - loops)
        {
            // Without loopEnabled, reaching frameCount - loops restarts at frameStart. Example:
            // four frames and loops 0 play 0 to 3, then return to frameStart.
            animTicks = 0;
            frameIndex = frameStart;
        }
        screen.repaintItem(this, false);
    }

    /**
     * Draws a bar inset 20 pixels on both sides, filled in proportion to gaugeValue, with up to
     * two centered caption rows below. Example: a 176-pixel clip gives a 136-pixel bar, and 50
     * fills 68.
     */
    public final void drawGauge(Graphics g, boolean selected)
    {
        int barWidth = g.getClipWidth() - 40;
        g.setColor(MenuScreen.backgroundColor);
        g.fillRect(20, 2, barWidth, sliderHeight);
        g.setColor(MenuScreen.textColor);
        g.drawRect(20, 2, barWidth, sliderHeight);
        g.fillRect(20, 2, (gaugeValue * barWidth) / 100, sliderHeight);
        int csy = 2 + sliderHeight + 2;
        g.setFont(textFont);
        if(firstLine != null)
        {
            int lineX = (g.getClipWidth() - textFont.stringWidth(firstLine)) / 2;
            g.drawString(firstLine, lineX, csy, 20);
        }
        if(secondLine != null)
        {
            int lineY = csy + textFont.getHeight();
            int lineX = (g.getClipWidth() - textFont.stringWidth(secondLine)) / 2;
            g.drawString(secondLine, lineX, lineY, 20);
        }
    }

    /**
     * Losing focus collapses an option row's details and recomputes its height.
     */
    public final void clearFocus(int direction)
    {
        if(detailsEnabled && detailLines != null)
            switch(type)
            {
            case 9:
                detailsShown = false;
                computeSize();
                screen.repaintItem(this, false);
                break;

            default:
                break;
            }
    }

    /**
     * Draws an option row: a separator line when its height is 5, otherwise a background when
     * focused, then icons and texts in slot order, and detail lines below.
     */
    public final void drawOption(Graphics g, boolean selected, boolean pressed)
    {
        int rh;
        if((rh = getPreferredHeight()) == 5)
        {
            g.setColor(MenuScreen.separatorColor);
            int clipWidth = g.getClipWidth();
            g.drawLine(3, 3, clipWidth - 6, 3);
            return;
        }
        g.setFont(bodyFont);
        int cw;
        if((cw = getPreferredWidth()) > g.getClipWidth())
            cw = g.getClipWidth();
        int xOffset = 0;
        int yOffset = 0;
        // optionWrapped is built once: widths of slots on either side of the wrap slot are summed,
        // and only the wrap slot's text is truncated to what is left.
        if(optionWrapped == null)
        {
            int wrapIndex = 0;
            // The wrap slot is the last kind-1 slot if any; a kind-0 slot is taken only while the
            // chosen index is still 0.
            for(int i = 0; i < optionKinds.length; i++)
                if(optionKinds[i] == 1)
                    wrapIndex = i;
                else
                if(optionKinds[i] == 0 && wrapIndex == 0)
                    wrapIndex = i;

            int maxLeftOffset = 0;
            int maxRightOffset = 0;
            int optionIconIndex = 0;
            int optionTextIndex = 0;
            int spacing = 0;
            int wrappedItem = 0;
            for(int i = 0; i < optionKinds.length; i++)
            {
                if(optionKinds[i] != 0 && optionKinds[i] != 1)
                {
                    if(optionIcons != null && optionIcons[0] != -1)
                    {
                        if(i > 0)
                            spacing = optionSpacing;
                        // Icons add their width, 2 pixels and the spacing; those up to the wrap
                        // slot count on the left, later ones on the right.
                        int wI = StringUtil.getImage(optionIcons[optionIconIndex]).getWidth() + 2 + spacing;
                        if(i <= wrapIndex)
                            maxLeftOffset += wI;
                        else
                        if(i > wrapIndex)
                            maxRightOffset += wI;
                        optionIconIndex++;
                    }
                } else
                {
                    // Texts add their width and 4 pixels; the wrap slot's own text isn't counted.
                    int wI = bodyFont.stringWidth(optionTexts[optionTextIndex].toString()) + 4;
                    if(i < wrapIndex)
                        maxLeftOffset += wI;
                    else
                    if(i > wrapIndex)
                        maxRightOffset += wI;
                    if(i == wrapIndex)
                        wrappedItem = optionTextIndex;
                    optionTextIndex++;
                }
            }

            optionWrapped = new StringBuffer[optionTexts.length];
            for(int i = 0; i < optionTexts.length; i++)
            {
                if(i == wrappedItem)
                {
                    int widthToWrapAt;
                    // Example: a 176-pixel row with 30 pixels on the left and 40 on the right
                    // truncates the wrap text to 106; no room gives an empty string.
                    if((widthToWrapAt = cw - maxLeftOffset - maxRightOffset) > 0)
                        optionWrapped[i] = new StringBuffer(MenuScreen.truncate(bodyFont, optionTexts[i].toString(), widthToWrapAt));
                    else
                        optionWrapped[i] = new StringBuffer("");
                } else
                {
                    optionWrapped[i] = optionTexts[i];
                }
            }

        }
        int bottomColor = MenuScreen.scrollThumbColor;
        int topColor = MenuScreen.scrollColor;
        // Pressing swaps the two fill colors.
        if(pressed)
        {
            topColor = MenuScreen.pressedFillColor;
            bottomColor = MenuScreen.pressedBorderColor;
        }
        if(selected)
        {
            // With rendering locked it is a flat bordered fill; otherwise two fills one pixel
            // apart form a shadow, and pressing moves the shadow and shifts the content down and
            // right by one.
            if(MenuScreen.isRenderingLocked())
            {
                g.setColor(bottomColor);
                g.fillRect(0, 0, cw, rh);
                g.setColor(topColor);
                g.fillRect(1, 1, cw - 1 - 1, rh - 1 - 1);
            } else
            {
                int rwCommon = cw - 1;
                int rhCommon = rh - 1;
                if(!pressed)
                {
                    g.setColor(bottomColor);
                    g.fillRect(1, 1, rwCommon, rhCommon);
                    g.setColor(topColor);
                    g.fillRect(0, 0, rwCommon, rhCommon);
                } else
                {
                    g.setColor(bottomColor);
                    g.fillRect(0, 0, rwCommon, rhCommon);
                    g.setColor(topColor);
                    g.fillRect(1, 1, rwCommon, rhCommon);
                    xOffset++;
                    yOffset++;
                }
            }
            g.setColor(MenuScreen.focusBorder);
        } else
        {
            g.setColor(MenuScreen.textColor);
        }
        xOffset += 2;
        if(selectedColor >= 0)
            g.setColor(selectedColor);
        // Text y centers the font in rowHeight, an odd gap rounded down.
        int sY = ((rowHeight - g.getFont().getHeight() >> 1) + (rowHeight - g.getFont().getHeight()) % 2) + yOffset;
        int textLeft = -1;
        int optionIconIndex = 0;
        int optionTextIndex = 0;
        for(int i = 0; i < optionKinds.length; i++)
            if(optionKinds[i] == 2)
            {
                if(optionIcons != null && optionIcons[optionIconIndex] != -1)
                {
                    Image image = StringUtil.getImage(optionIcons[optionIconIndex]);
                    int imageY = ((rowHeight - image.getHeight() >> 1) + (rowHeight - image.getHeight()) % 2) + yOffset;
                    if(i > 0)
                        xOffset += optionSpacing;
                    g.drawImage(image, xOffset, imageY, 20);
                    xOffset += image.getWidth() + 2;
                    optionIconIndex++;
                }
            } else
            if(optionKinds[i] == 0 || optionKinds[i] == 1)
            {
                // A lone text outside style 4 is centered on the clip.
                if(wrapStyle != 4 && optionWrapped.length <= 1)
                {
                    xOffset = g.getClipWidth() / 2;
                    g.drawString(optionWrapped[optionTextIndex].toString(), xOffset, sY, 17);
                } else
                if(selected && gaugeLabelsEnabled)
                {
                    // A focused scrolling row draws the full text from scrollOffset instead of the
                    // truncated copy.
                    g.drawString(optionTexts[optionTextIndex].toString().substring(scrollOffset), xOffset, sY, 20);
                    // textLeft keeps the first text's x so detail lines line up with it.
                    if(textLeft == -1)
                        textLeft = xOffset;
                } else
                {
                    g.drawString(optionWrapped[optionTextIndex].toString(), xOffset, sY, 20);
                    if(textLeft == -1)
                        textLeft = xOffset;
                }
                // The x advance uses the truncated copy's width even when the full text was drawn.
                xOffset += g.getFont().stringWidth(optionWrapped[optionTextIndex].toString());
                optionTextIndex++;
            }

        int lh = detailFont.getHeight();
        int detailY = sY + bodyFont.getHeight() + 2;
        // Details show when focused and enabled, or always when forced; each line is truncated to
        // the width right of textLeft.
        if(detailsShown && detailsEnabled && detailLines != null || detailsForced)
        {
            g.setFont(detailFont);
            for(int i = 0; i < detailLines.length; i++)
            {
                String thisLine = detailLines[i];
                g.drawString(MenuScreen.truncate(detailFont, thisLine, g.getClipWidth() - textLeft), textLeft, detailY, 20);
                detailY += lh + 2;
            }

        }
    }

    /**
     * Marquee for a focused option row's first text, measured in the large font. Short texts stay
     * at offset 0; long ones move one character per tick until the rest fits, then run back to the
     * start and bounce.
     */
    public final void scrollTick(boolean active)
    {
        if(gaugeLabelsEnabled && active && optionWrapped[0] != null)
        {
            // The first active tick switches the interval from 200 to 250.
            if(interval != 250)
            {
                interval = 250;
                restartTimer();
                screen.setTimerInterval(interval);
            }
            int canvasWidth = screen.getClientWidth();
            if(MenuScreen.fontLarge.stringWidth(optionTexts[0].toString()) < canvasWidth - 4)
            {
                scrollPaused = active;
                scrollStep = 1;
                scrollOffset = 0;
                return;
            }
            // After an inactive tick the scroll restarts from the beginning.
            if(!scrollPaused)
            {
                scrollStep = 1;
                scrollOffset = 0;
            }
            scrollOffset += scrollStep;
            // Going below 0 turns forward again at offset 1.
            if(scrollOffset < 0)
            {
                scrollStep = 1;
                scrollOffset = 1;
            }
            // Once the remaining text fits, the direction reverses.
            if(MenuScreen.fontLarge.stringWidth(optionTexts[0].toString().substring(scrollOffset)) < canvasWidth - 4)
                scrollStep = -1;
            scrollPaused = active;
            screen.repaintItem(this, true);
            return;
        }
        // Inactive ticks reset the scroll.
        scrollPaused = active;
        scrollStep = 1;
        scrollOffset = 0;
    }

    /**
     * Sets the defaults every type shares; factories fill in the rest. The caches start at -2, and
     * both time stamps are set to now, so recentKey is true for the first second.
     */
    public TextItem(MenuScreen p)
    {
        wrappedText = null;
        iconIndex = -2;
        labelFont = MenuScreen.fontDefault;
        textFont = MenuScreen.fontDefault;
        heightCache = -2;
        widthCache = -2;
        optionIcons = null;
        optionKinds = null;
        optionSpacing = 0;
        detailsShown = false;
        selectedColor = -1;
        wrapStyle = 4;
        bodyFont = MenuScreen.fontLarge;
        detailFont = MenuScreen.fontLarge;
        extraWidth = 0;
        visibleLines = 2;
        lineOffsets = null;
        firstVisibleLine = 0;
        cursorLine = 0;
        cursorPosition = 0;
        cursorX = 3;
        cursorVisible = true;
        showLastChar = true;
        showLastCharPending = false;
        wasFocused = false;
        repeatCount = 0;
        lastKeyCode = -9999;
        lastKeyTime = -1L;
        lastActivity = -1L;
        lastRepeatTime = -1L;
        maskMode = false;
        labelOffset = 0;
        multiTapCount = 0;
        lastKey = -1;
        maxLength = 50;
        shiftLatched = false;
        sliderLocked = false;
        sliderDirection = 0;
        sliderPad = 1;
        selectedIndex = 0;
        imageAlign = 1;
        textAlign = 4;
        textOffsetX = 0;
        frameCount = 1;
        frameStart = 0;
        loops = 0;
        frameIndex = 0;
        loopEnabled = false;
        barColor = MenuScreen.scrollColor;
        gaugeValue = 0;
        gaugeFixed = false;
        gaugeLabelsEnabled = false;
        rowHeight = 0;
        scrollPaused = false;
        scrollStep = 1;
        scrollOffset = 0;
        layoutMode = 0;
        detailsEnabled = false;
        detailsForced = false;
        detailLines = null;
        super.screen = p;
        lastActivity = lastKeyTime = System.currentTimeMillis();
    }

    public final void setScreen(MenuScreen menuscreen)
    {
        super.screen = menuscreen;
    }

    public final void computeSize()
    {
        // Width is 250 unless a type sets its own.
        widthCache = 250;
        switch(type)
        {
        case 1:
            // Layout mode 2 titles are 24 pixels high; others are the font height plus 4.
            if(layoutMode == 2)
            {
                heightCache = 24;
                return;
            }
            heightCache = textFont.getHeight() + 4;
            return;

        case 2:
        case 3:
            // A label above the box adds the taller of icon and label font; example: 14-pixel
            // fonts and no icon give 4 + 14 + 6 + 14 = 38. An inline or empty label gives 4 + font
            // + 8.
            if(!hasFlag(0x800000) && !StringUtil.isEmpty(label))
            {
                heightCache = 4 + textFont.getHeight() + 6;
                if(iconIndex != -2)
                {
                    heightCache += Math.max(StringUtil.getImage(iconIndex).getHeight(), labelFont.getHeight());
                    return;
                }
                heightCache += labelFont.getHeight();
                return;
            }
            heightCache = 4 + textFont.getHeight() + 8;
            return;

        case 5:
            {
                int choiceHeight = choiceRowHeight();
                if(StringUtil.isEmpty(label))
                {
                    heightCache = 2 + choiceLabels.length * (choiceHeight + 2);
                    return;
                }
                // Example: label 14, rows 16 and three rows give 2 + 14 + 2 + 54 = 72.
                heightCache = 2 + labelFont.getHeight() + 2 + choiceLabels.length * (choiceHeight + 2);
                return;
            }

        case 6:
            {
                // fixedSize icons are 30 by 30. Otherwise the image height counts, and an item
                // that isn't full-width is one frame wide.
                if(fixedSize)
                {
                    widthCache = 30;
                    heightCache = 30;
                    return;
                }
                Image image;
                if(StringUtil.isEmpty(imagePath))
                    image = StringUtil.getImage(iconIndex);
                else
                    image = StringUtil.loadImage(imagePath);
                if(image != null)
                {
                    heightCache = image.getHeight();
                    if(!fullWidth)
                    {
                        widthCache = image.getWidth() / frameCount;
                        return;
                    }
                }
                break;
            }

        case 8:
            // Gauge height: bar, margins, two text rows and the screen's gauge padding.
            heightCache = 2 + sliderHeight + 2 + 2 * textFont.getHeight() + MenuScreen.gaugePadding;
            return;

        case 9:
            // Option rows start at the font height plus 4, grow to the tallest icon when it is as
            // tall or taller, then to fit detail lines while shown.
            rowHeight = 2 + bodyFont.getHeight() + 2;
            heightCache = rowHeight;
            if(optionIcons != null)
            {
                int maxIconHeight = 0;
                for(int i = 0; i < optionIcons.length; i++)
                {
                    Image image;
                    if(optionIcons[i] != -1 && (image = StringUtil.getImage(optionIcons[i])) != null && image.getHeight() > maxIconHeight)
                        maxIconHeight = image.getHeight();
                }

                if(maxIconHeight + 1 >= rowHeight)
                {
                    rowHeight = maxIconHeight;
                    heightCache = maxIconHeight + 1;
                }
            }
            if(focusable && detailsEnabled && detailLines != null && detailsShown || detailsForced)
            {
                int gap = rowHeight - bodyFont.getHeight();
                // Details start below the text's top position, centered the way drawOption does
                // it.
                int textTopOfItem = (gap >> 1) + gap % 2;
                int totalDetailsHeight = detailLines.length * (detailFont.getHeight() + 2);
                int totalHeight = textTopOfItem + bodyFont.getHeight() + totalDetailsHeight + 2;
                heightCache = Math.max(heightCache, totalHeight);
            }
            // An option row that isn't focusable becomes the 5-pixel separator.
            if(!focusable)
            {
                widthCache = 250;
                heightCache = 5;
                return;
            }
            break;

        case 16:
            // Example: 14-pixel fonts and two rows give 4 + 14 + 32 + 8 = 58.
            heightCache = 4 + labelFont.getHeight() + (textFont.getHeight() + 2) * visibleLines + 4 + 4;
            return;

        case 17:
            {
                Image image;
                // Tabs take the height of the selected-tab image.
                if((image = StringUtil.getImage(leftImage)) != null)
                    heightCache = image.getHeight();
                widthCache = 250;
                return;
            }

        // Spacers keep what newSpacer set.
        case 18:
            return;

        default:
            // Other types measure their text on one line and add extraWidth.
            heightCache = textFont.getHeight() + 2;
            widthCache = textFont.stringWidth(text.toString());
            widthCache += extraWidth;
            break;
        }
    }

    /**
     * Extends the key-1 list: special characters go into the symbol set, then punctuation and the
     * symbol set go into key 1. Characters already present are skipped, so a second call adds
     * nothing.
     */
    public static final void mergeSymbols()
    {
        Object merged[] = mergeKeySets(symbolChars, symbolTable, specialChars, specialTable);
        symbolChars = (char[])merged[0];
        symbolTable = (int[][])merged[1];
        Object merged1[] = mergeKeySets(keyChars[1], keyTable[1], punctChars, punctTable);
        keyChars[1] = (char[])merged1[0];
        keyTable[1] = (int[][])merged1[1];
        Object merged2[] = mergeKeySets(keyChars[1], keyTable[1], symbolChars, symbolTable);
        keyChars[1] = (char[])merged2[0];
        keyTable[1] = (int[][])merged2[1];
    }

    // Appends the characters of ch2 missing from ch1, carrying their index table entries along
    private static final Object[] mergeKeySets(char ch1[], int ix1[][], char ch2[], int ix2[][])
    {
        int n1 = ch1.length;
        int n2 = ix2.length;
        // Both sides need the same number of index lists, or the merge throws.
        if(ix1.length != n2)
        {
            System.out.println("OZUI_ItemMisc.unionKeysSets: Integrity check failed");
            throw new NullPointerException("Integrity check failed");
        }
        char chD[] = new char[ch2.length];
        int nD = 0;
        // isInIx2[k][n] records whether list k of ch2 referenced the n-th new character.
        boolean isInIx2[][] = new boolean[n2][];
        for(int i = 0; i < n2; i++)
            isInIx2[i] = new boolean[chD.length];

        for(int i = 0; i < ch2.length; i++)
        {
            char ch = ch2[i];
            boolean diffFound = true;
            // A character already in ch1 is skipped.
            for(int j = 0; j < n1; j++)
            {
                if(ch != ch1[j])
                    continue;
                diffFound = false;
                break;
            }

            if(!diffFound)
                continue;
            chD[nD] = ch;
            for(int k = 0; k < n2; k++)
            {
                if(containsIndex(ix2[k], i))
                    isInIx2[k][nD] = true;
            }

            nD++;
        }

        // Example: ch1 a, b and ch2 b, c whose list 2 holds 1 give a, b, c, with 2 appended to
        // list 2. Lists not extended are shared with ix1, and appendIndex makes new arrays for the
        // rest; with nothing new the inputs come back as they were.
        if(nD > 0)
        {
            char newCh1[] = new char[n1 + nD];
            for(int i = 0; i < n1; i++)
                newCh1[i] = ch1[i];

            int ix1N[][] = new int[n2][];
            for(int i = 0; i < n2; i++)
                ix1N[i] = ix1[i];

            for(int i = 0; i < nD; i++)
            {
                int iins = n1 + i;
                newCh1[iins] = chD[i];
                for(int j = 0; j < n2; j++)
                {
                    if(isInIx2[j][i])
                        ix1N[j] = appendIndex(ix1N[j], iins);
                }

            }

            return (new Object[] {
                newCh1, ix1N
            });
        } else
        {
            return (new Object[] {
                ch1, ix1
            });
        }
    }

    /**
     * Membership test that treats a null list as empty.
     */
    private static final boolean containsIndex(int ix[], int indexToSearchFor)
    {
        if(ix != null)
        {
            for(int i = 0; i < ix.length; i++)
                if(ix[i] == indexToSearchFor)
                    return true;

        }
        return false;
    }

    /**
     * Returns a new array one longer; a null array gives a one-element array.
     */
    private static final int[] appendIndex(int ix[], int newValue)
    {
        if(ix == null)
            return (new int[] {
                newValue
            });
        int ix2[] = new int[ix.length + 1];
        for(int i = 0; i < ix.length; i++)
            ix2[i] = ix[i];

        ix2[ix.length] = newValue;
        return ix2;
    }

    /**
     * Wraps with the default font at the screen's view width.
     */
    public static final Item2[] wrapText(MenuScreen p, String message, boolean flag, boolean lineEnd, int color, boolean bold, int align, boolean wrap)
    {
        return wrapTextFont(p, message, MenuScreen.fontDefault, flag, color, lineEnd, bold, wrap, p.getViewWidth(), false);
    }

    public static final Item2[] wrapTextFont(MenuScreen p, String message, Font font, boolean flag, int color, boolean lineEnd, boolean bold, boolean wrap, 
            int parentWidth, boolean suppressReposition)
    {
        return wrapTextLines(p, message, font, flag, color, lineEnd, bold, wrap, parentWidth, suppressReposition, false);
    }

    /**
     * Splits by newline, then by space, and feeds each word to appendWord. Returns the LinkItems,
     * or null when none were produced.
     */
    public static final Item2[] wrapTextLines(MenuScreen p, String message, Font font, boolean flag, int color, boolean lineEnd, boolean bold, boolean wrap, 
            int parentWidth, boolean suppressReposition, boolean keepEmpty)
    {
        Vector wrapped = new Vector();
        Vector arrayOfLine = new Vector();
        String lines[];
        if((lines = StringUtil.split(message, '\n', keepEmpty)) == null)
            return null;
        for(int linNum = 0; linNum < lines.length; linNum++)
        {
            // The per-line vector starts empty, so appendWord only measures items of the current
            // source line.
            arrayOfLine.removeAllElements();
            String words[];
            if((words = StringUtil.split(lines[linNum], ' ', true)) != null)
            {
                // The last word of each source line ends its row, except on the final line unless
                // lineEnd is asked for.
                for(int i = 0; i < words.length; i++)
                    appendWord(p, arrayOfLine, font, words[i], flag, color, i == words.length - 1 && (lineEnd || linNum != lines.length - 1), bold, wrap, 0, false, parentWidth, '\0', suppressReposition);

            }
            for(int i = 0; i < arrayOfLine.size(); i++)
                wrapped.addElement(arrayOfLine.elementAt(i));

        }

        if(wrapped.size() > 0)
        {
            LinkItem items[] = new LinkItem[wrapped.size()];
            wrapped.copyInto(items);
            // The final item takes lineEnd as given.
            items[items.length - 1].lineEnd = lineEnd;
            return items;
        } else
        {
            return null;
        }
    }

    // Splits a word over as many link items as needed to fit the width; returns the number of items added
    public static final int appendWord(MenuScreen p, Vector wrapped, Font font, String word, boolean flag, int color, boolean lineEnd, boolean bold, 
            boolean wrap, int indent, boolean noMerge, int parentWidth, char linkPrefix, boolean suppressReposition)
    {
        String remainder = word;
        String id = "";
        int linkType = 0;
        // Three private-use prefix characters make the word a link of type 12, 10 or 11, with the
        // word itself as id.
        if(linkPrefix == '\ue001' || linkPrefix == '\ue002' || linkPrefix == '\ue005')
        {
            id = word;
            switch(linkPrefix)
            {
            case '\ue001':
                linkType = 12;
                break;

            case '\ue002':
                linkType = 10;
                break;

            case '\ue005':
                linkType = 11;
                break;

            default:
                break;
            }
        }
        int totalRows = 0;
        // Rows are parentWidth - 1 wide; the first is reduced by indent.
        int targetX = parentWidth - 1;
        int targetSegmentLength = targetX - indent;
        Item2 lastInLine = null;
        int usedSpace = 0;
        // usedSpace is the width already on the current row plus one space.
        if(wrapped != null && wrapped.size() > 0)
        {
            lastInLine = (Item2)wrapped.elementAt(wrapped.size() - 1);
            usedSpace = trailingWidth(lastInLine, wrapped) + font.stringWidth(" ");
        }
        int totalWidth = font.stringWidth(remainder) + (wrap ? 19 : 0);
        // While the rest doesn't fit in what is left of the row, cut off a piece that does.
        for(; !StringUtil.isEmpty(remainder) && totalWidth > targetSegmentLength - usedSpace; totalWidth = font.stringWidth(remainder) + (wrap ? 19 : 0))
        {
            // If the piece would fit on a fresh row, the previous item ends its row so the word
            // moves down; if it is too long even alone, it first fills the rest of the current
            // row.
            if(totalWidth < targetSegmentLength && lastInLine != null && !suppressReposition)
                lastInLine.lineEnd = true;
            else
            if(totalWidth >= targetSegmentLength && lastInLine != null && !lastInLine.lineEnd && !lastInLine.fullWidth || suppressReposition)
                targetSegmentLength -= usedSpace;
            suppressReposition = false;
            String line = remainder;
            int lineWidth = font.stringWidth(line) + (wrap ? 19 : 0);
            // First guess: the share of characters that fits, plus 4, then one fewer at a time
            // until it fits. Example: width 300 against 150 for 40 characters gives 50 percent and
            // a first cut of 24.
            int percent = 100 - ((lineWidth - targetSegmentLength) * 100) / lineWidth;
            int cut;
            if((cut = Math.min((line.length() * percent) / 100 + 4, line.length() - 1)) > 0)
            {
                do
                    line = line.substring(0, cut--);
                while(cut > 0 && font.stringWidth(line) + (wrap ? 19 : 0) > targetSegmentLength);
            }
            remainder = remainder.substring(line.length(), remainder.length());
            if(!StringUtil.isEmpty(line))
            {
                Item2 linkItem;
                if(linkType != 0)
                {
                    linkItem = newLinkFull(p, line, linkType, true, false, color, bold, wrap);
                    linkItem.id = id;
                    // Pieces of the same link are chained through leftLink and rightLink.
                    if(lastInLine != null && lastInLine.type == linkType && lastInLine.id.equals(id))
                    {
                        lastInLine.rightLink = linkItem;
                        linkItem.leftLink = lastInLine;
                    }
                } else
                {
                    linkItem = newLinkStyled(p, line, flag, false, color, bold, wrap);
                }
                wrapped.addElement(linkItem);
                lastInLine = linkItem;
                // A row within 8 pixels of full ends there when more text follows.
                if((usedSpace = trailingWidth(linkItem, wrapped)) >= targetX - 8 && !StringUtil.isEmpty(remainder))
                {
                    lastInLine.lineEnd = true;
                    usedSpace = 0;
                }
            } else
            {
                // Nothing fit: end the row and try again on a new one.
                lastInLine.lineEnd = true;
                usedSpace = 0;
            }
            noMerge = false;
            totalRows++;
            // Later rows use the full width.
            targetSegmentLength = targetX;
        }

        if(!StringUtil.isEmpty(remainder))
            if(lastInLine != null && !lastInLine.lineEnd && !noMerge && wrapped.size() > 0 && (lastInLine.type == 0 && lastInLine.type == linkType || lastInLine.type == linkType && lastInLine.id.equals(id)))
            {
                LinkItem lastLink = (LinkItem)lastInLine;
                lastLink.text = (new StringBuffer()).append(lastLink.text).append(remainder).toString();
                if(lineEnd)
                    lastInLine.lineEnd = lineEnd;
            } else
            {
                Item2 linkItem;
                if(linkType != 0)
                {
                    linkItem = newLinkFull(p, remainder, linkType, true, false, color, bold, wrap);
                    linkItem.id = id;
                    if(lastInLine != null && lastInLine.type == linkType && lastInLine.id.equals(id))
                    {
                        lastInLine.rightLink = linkItem;
                        linkItem.leftLink = lastInLine;
                    }
                } else
                {
                    linkItem = newLinkStyled(p, remainder, flag, lineEnd, color, bold, wrap);
                }
                totalRows++;
                // A newline in the leftover ends the row.
                for(int i = 0; i < remainder.length(); i++)
                    if(remainder.charAt(i) == '\n')
                        linkItem.lineEnd = true;

                wrapped.addElement(linkItem);
            }
        return totalRows;
    }

    /**
     * Forces detail lines on when hasFocus and there are lines, off otherwise, then recomputes
     * size, repaints and selects the item.
     */
    public final void setDetailsForced(boolean hasFocus)
    {
        if(hasFocus && detailLines != null)
            detailsForced = true;
        else
            detailsForced = false;
        computeSize();
        screen.markDirty(this);
        screen.repaintItem(this, true);
        screen.selectItem(this);
    }

    // Width of the given item plus the items before it on the same line
    public static final int trailingWidth(Item2 root, Vector buffer)
    {
        // Null gives 0.
        if(root == null)
            return 0;
        int totalWidth;
        if(root.type == 6)
            totalWidth = root.getWidth();
        else
            totalWidth = ((LinkItem)root).font.stringWidth(((LinkItem)root).text.toString()) + ((LinkItem)root).indent;
        Item2 item = root;
        Item2 rest = null;
        // With a buffer the walk starts at its second-to-last element, as the last is root;
        // without one it follows prev through link and icon types.
        if(buffer != null && buffer.size() > 1)
            rest = (Item2)buffer.elementAt(buffer.size() - 2);
        else
        if(item.prev != null && (item.prev.type == 0 || item.prev.type == 10 || item.prev.type == 12 || item.prev.type == 11 || item.prev.type == 6))
            rest = item.prev;
        int restIndex = 0;
        if(buffer != null)
            restIndex = buffer.size() - 2;
        // Adds widths back to the first item of the row, stopping at an item that ended its row.
        while(rest != null && !rest.lineEnd) 
        {
            if(rest.type == 6)
                totalWidth += rest.getWidth();
            else
                totalWidth += ((LinkItem)rest).font.stringWidth(((LinkItem)rest).text.toString()) + ((LinkItem)rest).indent;
            Item2 held = rest;
            if(buffer != null && buffer.size() > 0)
                if(--restIndex >= 0)
                    rest = (Item2)buffer.elementAt(restIndex);
                else
                    rest = null;
            else
            if(held.prev != null && (held.prev.type == 0 || held.prev.type == 10 || held.prev.type == 12 || held.prev.type == 11 || held.prev.type == 6))
                rest = held.prev;
            else
                rest = null;
        }
        return totalWidth;
    }

    static 
    {
        // Table rows are keys 0 through 9.
        hashChars = (new char[] {
            ' '
        });
        // Example: key 2's digit list {3} gives '2' in digit mode; key 1's list {11} picks its
        // twelfth character.
        keyTable = (new int[][][] {
            {
                null, {
                    1
                }, {
                    1
                }
            }, {
                null, {
                    0, 5, 11, 12, 13
                }, {
                    11
                }
            }, {
                null, {
                    0, 1, 2, 3
                }, {
                    3
                }
            }, {
                null, {
                    0, 1, 2, 3
                }, {
                    3
                }
            }, {
                null, {
                    0, 1, 2, 3
                }, {
                    3
                }
            }, {
                null, {
                    0, 1, 2, 3
                }, {
                    3
                }
            }, {
                null, {
                    0, 1, 2, 3
                }, {
                    3
                }
            }, {
                null, {
                    0, 1, 2, 3, 4
                }, {
                    4
                }
            }, {
                null, {
                    0, 1, 2, 3
                }, {
                    3
                }
            }, {
                null, {
                    0, 1, 2, 3, 4
                }, {
                    4
                }
            }
        });
        symbolChars = (new char[] {
            '.', ',', '-', '!', '?', '@', '~', ':', '_', '\\', 
            '/', '&', '"', '\'', ';', '^', '|', '\247', '(', ')', '<', '{', 
            '}', '>', '[', ']', '=', '\u20AC', '$', '\243', '\244', '%', '\245', '*', 
            '+', '#'
        });
        // Three lists with an empty third match keyTable's row shape, as mergeKeySets requires.
        symbolTable = (new int[][] {
            null, null, new int[0]
        });
        punctChars = (new char[] {
            '!', '@', '#', '$', '%', '^', '&', '*', '-', '_', 
            '+', '=', '[', ']', '{', '}', '|', '\\', ':', '\'', ',', '.', 
            '?', '/', '`', '~', '"', '<', '>', '(', ')', ';', ' '
        });
        punctTable = (new int[][] {
            null, null, new int[0]
        });
        specialChars = (new char[] {
            '!', '@', '#', '$', '%', '^', '&', '*', '-', '_', 
            '+', '=', '[', ']', '{', '}', '|', '\\', ':', '\'', ',', '.', 
            '?', '/', '`', '~', '"', '<', '>', '(', ')', ';', ' '
        });
        specialTable = (new int[][] {
            null, null, new int[0]
        });
        caseLabels = (new char[][] {
            {
                'A', 'b', 'c'
            }, {
                'a', 'b', 'c'
            }, {
                'A', 'B', 'C'
            }, {
                '1', '2', '3'
            }, {
                'T', '9'
            }
        });
        // Five modes.
        caseCount = caseLabels == null ? 0 : caseLabels.length;
        // Example: a 14-pixel font gives an 8-pixel bar.
        sliderHeight = (60 * MenuScreen.fontDefault.getHeight()) / 100;
        sliderGap = 4;
    }
}
