package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A screen holding a linked list of Item2s. It handles focus, scrolling, soft key commands and global overlay items.
 */
final public class MenuScreen extends AppScreen implements CommandHandler{
	private Item2 digitItem;				//the item to select when the user presses a digit from 1-9 or 0
	private boolean digitShortcuts = false;	//if true the digit keys 1-9,0 select items counted from digitItem
	private boolean inSubmenu = false;		//true while the command submenu is being built

	/**the total number of items on the screen*/
	public int itemCount = 0;
	/**the currently focused item*/
	public Item2 focused;
	/**the currently selected item*/
	public Item2 selected;
	/**the first item in the menu list. The items form a linked list via Item2.next and Item2.prev*/
	public Item2 firstItem;
	/**the last item in the menu list. The items form a linked list via Item2.next and Item2.prev*/
	public Item2 lastItem;
	/**the header item created for layout mode 0, if any*/
	public Item2 headerItem;
	/**a tag object*/
	public Object tag;
	/**the object that handles the commands issued from this menu*/
	public CommandHandler listener;
	/** The height in pixels of the default font; also used as the scroll step*/
	public static int fontHeight;
	/** The first header item or null if there are none*/
	public Item2 firstGroupItem;
	/** The first non-header item of kind 1; header items are inserted before it and it and its followers are laid out at the bottom*/
	public Item2 firstFocusable;

	/** Specifies if the MenuScreen needs to be recalculated*/
	public boolean dirty = true;

	/** True if the height of the header items is larger than the visible area*/
	public boolean scrollable = false;
	/** True if the MenuScreen supports scrolling*/
	public boolean scrollEnabled = true;
	/** True if the scroll-bar width is always taken from the drawing width*/
	public boolean reserveScrollBar = false;
	/** 0 creates a header item from initialIndex, 1 and 2 create a title item*/
	public int layoutMode = MenuScreen.defaultLayoutMode;
	/** The layout mode used by new MenuScreens */
	public static short defaultLayoutMode = 0;
	/** The default title */
	private static String defaultLabel = "E-Mail";
	private static String labelText = MenuScreen.defaultLabel;
	/** 0 draws scroll arrows, 1 draws a scroll-bar */
	public int scrollStyle = MenuScreen.defaultScrollStyle;
	/** True if the scroll-bar is drawn with arrow ends */
	public static boolean scrollbarArrows = false;
	/** the width in pixels of the scroll arrows*/
	public static int scrollBarWidth = 10;
	/** the height in pixels of the scroll up and down arrows*/
	public static int arrowHeight = 6;
	/** the distance in pixels around the arrows (padding)*/
	public static int arrowPad = 2;
	/** The scroll style used by new MenuScreens*/
	public static short defaultScrollStyle = 0;
	/** The first y pixel of the scrolling area*/
	public int viewTop = -1;
	/** The last y pixel of the scrolling area*/
	public int viewBottom = 0;
	/** The scroll offset*/
	public int scrollOffset = 0;
	/** true if there are more items below the visible area*/
	public boolean hasMore;
	/** set once the scroll offset has been changed by ensureVisible() or setSelectedItem() */
	public boolean scrollChanged = false;
	/** true if the focus moves from the last Item to the first Item and back */
	public boolean wrapAround = false;
	/** True if everything on the page should be centered horizontally and vertically - this takes precedence over centerHorizontal and centerVertical*/
	public boolean centered = true;
	/** True if the header items should be shifted down to the vertical center*/
	public boolean centerVertical = false;
	/** True if each row of header items should be centered horizontally*/
	public boolean centerHorizontal = false;
	/** an icon drawn in the center of the menu, -1 for none */
	public int iconIndex = -1;
	/** the color of the soft key labels */
	public int softKeyTextColor = MenuScreen.defaultSoftKeyTextColor;

	/** the commands added to this menu*/
	private Vector commands;

	/** the command on the right soft key*/
	private Command defaultCommand;

	/** keeps the command priorities unique (incremental)*/
	private int commandId;

	/** reference to the command submenu (if it exists)*/
	private MenuScreen subMenu;

	/** the commands currently available*/
	private Vector visibleCommands;

	/** the command executed by the center key */
	private Command defaultCommandItem;

	/** which commands can become defaultCommandItem, see pickAll, pickFirst and pickNone*/
	public short pickMode = MenuScreen.pickAll;
	public static short pickAll = 2, pickFirst = 1, pickNone = 0;
	private Command leftCommand, rightCommand;

	/** true once the soft key commands have been built*/
	private boolean commandsBuilt;

	private Command centerCommand;

	/** if true the center command is kept when the commands are rebuilt*/
	private boolean commandsPending = false;
	/** true if the first command is shown on the left soft key even when commandsPending is set*/
	private boolean leftCommandVisible = false;

	/** if true, an unchanged selection after a navigation key executes commandEmpty*/
	private boolean emptyPending;

	/** see setTimer. the time at which commandEmpty is executed*/
	private long timeout;
	/** true if the timeout hasn't been converted to an absolute time yet. see tick() and setTimer*/
	private boolean timerArmed = true;
	/** true if the navigation keys don't move the focus*/
	private boolean commandsLocked = false;

	/** extra items that get the keys that nothing else handled*/
	Item2[] subItems = null;
	/** custom width of the drawing area, -1 if none*/
	private int customWidth = -1;
	/** custom height of the drawing area, -1 if none*/
	private int customHeight = -1;
	/** true if the background is painted with altColor*/
	private boolean altBackground = false;
	/** true if the global items are painted on this menu */
	public boolean drawGlobals = true;
	/** the linked list of global items, see addGlobalItem()*/
	private static Item2 globalHead = null, globalTail = null;

	/** specifies if TextItem.mergeSymbols() has been called yet*/
	private static boolean coreInitialized;
	/** specifies if initResources() has been called yet*/
	private static boolean initialized;
	/** the icon index new MenuScreens start with*/
	private static int defaultIconIndex;
	/** usually -1. Otherwise a header item is created from it for layout mode 0*/
	private static int initialIndex = -1;
	/** the string to append to truncated strings. see truncateWithSuffix()*/
	private static String truncateSuffix = "...";
	/** if true the truncated strings keep their end after the suffix*/
	private static boolean truncateMiddle;
	private static boolean renderingLocked = false;

	/** lays out the command submenu on the opposite soft key set */
	public static Command commandMore;

	/** The set of Commands used throughout the application*/
	public static Command commandOk, commandBack, commandExit, commandAccept, commandCancel, commandOpenLink, commandCall, commandWriteEmail, commandDelete, commandEdit, commandSelect, commandEmpty;
	/** the back command of the native text editor*/
	public static Command commandNext;
	/** keeps the submenu reference for one onCommand() call*/
	public static boolean submenuOpening = false;

	public static int textColor = 0;
	public static int backgroundColor = 0;
	public static int borderColor = 0;
	public static int titleBgColor = 0;
	public static int arrowColor = 0;
	/** the color of the scroll-bar thumb*/
	public static int scrollColor = 0;
	public static int scrollThumbColor = 0;
	public static int focusBorder = 0;
	public static int fieldFocusFillColor = 0;
	public static int fieldFocusBorderColor = 0;
	public static int fieldFillColor = 0;
	public static int fieldTextColor = 0;
	public static int typedCharColor = 0;
	public static int separatorColor = 0;
	/** the background color used when altBackground is set*/
	public static int altColor = 0;

	/** Background of a pressed soft key*/
	public static int softKeyBackground = 0;
	/** Text color of a pressed soft key*/
	public static int softKeyHighlight = 0;
	/** Background color for the soft key bar*/
	public static int softKeyBar = 0;
	/** line drawn above the soft keys */
	public static int softKeyLine = 0;

	public static int choiceTextColor = 0;
	public static int fieldBorderColor = 0;
	public static int altTitleBgColor = 0;
	public static int altTitleTextColor = 0;
	public static int modeBadgeColor = 0;
	public static int pressedFillColor = 0;
	public static int modeBadgeTextColor = 0;
	public static int selectedColor = 0;
	public static int defaultSoftKeyTextColor = 0;
	public static int globalItemColor = 0;
	public static int pressedBorderColor = 0;
	public static int titleTextColor = 0;
	public static int tabLineColor = 0;
	public static int choiceImageColor = 0;
	public static int hintColor = 0;
	/** the default color of web, phone and e-mail links*/
	public static int linkColor = 0;
	public static int fieldDisabledTextColor = 0;
	/** extra height in pixels below the gauge caption*/
	public static int gaugePadding = 0;

	public static Font fontSmall, fontMedium, fontLarge, fontBold, fontDefault, fontTitle, fontHint, fontMono;

	/** the height of the header items, see layoutItems()*/
	public int groupHeight = 0;
	/** most recent time a key was handled by this menu. See onKeyRepeated()*/
	public long lastKeyTime = 0;

	public static int softKeyPadding = 0; //padding for softKeys
	/** the soft key drawn as pressed on the next paint, 10000 for none*/
	private int pendingKey = 10000;
	/** if true the center key executes the default command*/
	public boolean swapMode = false;
	public final Object lock = new Object();
	/** if true paint() does nothing */
	public boolean frozen = false;
	/** if true the soft key bar isn't drawn */
	public boolean hideSoftKeys = false;

	public MenuScreen() {

	}

	public MenuScreen(CommandHandler listener){
		// Fonts, commands and the core setup happen on the first construction only.
		if(!initialized) initResources(false);
		if(!coreInitialized){ TextItem.mergeSymbols();  coreInitialized = true; }

		attachListener(listener);
	}

	public final void detachListener() {
		listener = null;
	}

	private void attachListener(CommandHandler listener){
		this.listener = listener;

		iconIndex = defaultIconIndex;

		if(layoutMode == 0){
			if(initialIndex != -1){
				headerItem = TextItem.newIconStringFlag(this, initialIndex, null, false);
				addItem(headerItem);
			}
		} else if(layoutMode == 1 || layoutMode == 2){
			addItem(TextItem.newText(this, labelText));
		}

		commands = new Vector();
		commandId = 1;
	}

	/** the custom height if one is set, otherwise the height of the drawing area */
	public final int getViewHeight(){
		if(customHeight != -1) return customHeight;
		else return super.getViewHeight();
	}

	/**
	 * centered takes precedence, so setting it clears both single-axis centering flags.
	 */
	public final void setCentered(boolean c){
		this.centered = c;
		if(centered){
			this.centerVertical = false;
			this.centerHorizontal = false;
		}
	}

	public final void reset() {
		iconIndex = -1;
		firstGroupItem = null;
		firstFocusable = null;
		selected = null;
		focused = null;
		lastItem = null;
		firstItem = null;
		itemCount = 0;
	}

	/** removes the center icon */
	public final void clearIcon(){
		iconIndex = -1;
	}

	/**
	 * adds an array of Item2s in the order listed
	 * @param items the Item2s
	 * @param update passed on to insertItem()
	 */
	public final void addItems(Item2[] items, boolean update){
		if(items==null) return;
		for(int i =0; i < items.length; i++) insertItem(items[i], update);
	}

	public final void addItem(Item2 item) {
		insertItem(item, true);
	}

	/**adds an item; header items go before firstFocusable, others go to the end
	 *
	 * @param item
	 * @param update if true the item may take the focus and the menu is marked dirty
	 */
	public final void insertItem(Item2 item, boolean update){
		// Once 500 items are reached, further items are dropped without notice.
		if(itemCount >= 500) return; //item limit

		// The first header or focusable item becomes the selection, even when update is false.
		if(selected == null && (item.header || item.focusable)) selected = item;

		if(firstFocusable == null && !item.header && item.kind == 1) firstFocusable = item;
		else if(firstGroupItem == null && item.header) firstGroupItem = item;

		if(lastItem==null){
			lastItem = item;
			firstItem = item;
		} else if(item.header && firstFocusable != null){
			Item2 last = firstFocusable.prev;

			if(last == null){
				item.next = firstItem;
				firstItem.prev = item;
				firstItem = item;
			}
			else {
				last.next = item;

				item.prev = last;
				item.next = firstFocusable;
				firstFocusable.prev = item;
			}
		}
		else {
			lastItem.next = item;
			item.prev = lastItem;

			lastItem = item;
		}

		itemCount++;

		// The tick interval follows the fastest animated item.
		if(item.animated && (item.interval < tickInterval || tickInterval <= 0)) setTimerInterval(item.interval);

		if(update) {
			if(focused == null && item.focusable){
				focused = item;
				resetCommandState();
			}
			markDirty(item);
		}
	}

	public final boolean containsItem(Item2 item){
		boolean contained = false;
		Item2 m = firstItem;
		while(m != null) {
			if(m.equals(item)){
				contained = true;
				break;
			}
			m = m.next;
		}
		return contained;
	}

	/**inserts an item before another item
	 * @param toInsert the item to be inserted
	 * @param insertedBefore the item that follows the inserted one*/
	public final void insertItemBefore(Item2 toInsert, Item2 insertedBefore){
		toInsert.next = insertedBefore;
		toInsert.prev = insertedBefore.prev;

		if(insertedBefore.prev != null) insertedBefore.prev.next = toInsert;

		insertedBefore.prev = toInsert;

		if(insertedBefore == firstItem) firstItem = toInsert;

		if(insertedBefore == firstFocusable && !toInsert.header) firstFocusable = toInsert;

		if(insertedBefore == firstGroupItem && toInsert.header) firstGroupItem = toInsert;

		itemCount++;
		markDirty(toInsert);
		repaintItem(toInsert, true);
	}

	/** unlinks all the Item2's currently in this menu and frees up references to memory*/
	public final void clearItems(){
		Item2 item = firstItem;
		while(item != null){
			// Each item is unlinked only after the walk has moved to the next one. The menu fields
			// aren't reset here; reset() does that.
			Item2 next = item;
			item = item.next;
			next.next = null;
			next.prev = null;
			next.data = null;
			next.leftLink = null;
			next.rightLink = null;
		}
	}

	/** Removes the Item2 from the menu*/
	public final void removeItem(Item2 item){
		if(containsItem(item)) itemCount--;
		// The neighbor that is marked dirty afterwards is the previous item if there is one, else
		// the next item.
		Item2 lead = null;
		if(item.next != null) { item.next.prev = item.prev; lead = item.next; }
		if(item.prev != null) { item.prev.next = item.next; lead = item.prev; }

		if(firstFocusable == item) firstFocusable = item.next;
		if(firstItem == item) firstItem = item.next;
		if(firstGroupItem == item) {
			if (item.next != null && item.next.header) {
				firstGroupItem = item.next;
			}
			else {
				firstGroupItem = null;
			}
		}
		if(lastItem == item) lastItem = item.prev;
		if(selected == item) {
			if(item.next != null) selected = item.next;
			else selected = item.prev;
		}
		if(focused == item) {
			if(item.next != null) focused = item.next;
			else focused = item.prev;
		}

		item.next = null;
		item.prev = null;

		// The item is also taken out of its row group by joining its left and right neighbors.
		Item2 rm = item.rightLink, lm = item.leftLink;

		if(rm != null) rm.leftLink = lm;
		if(lm != null) lm.rightLink = rm;
		item.rightLink = null;
		item.leftLink = null;

		if(lead == null) lead = firstItem;
		if(lead != null) { markDirty(lead); repaintItem(lead, false); }
	}

	/**
	 * moves the focus as if the down or up key was pressed
	 * @param down
	 */
	public final void moveFocus(boolean down){
		int key = -2;
		if(!down) key = -1;
		handleKey(key);
	}

	/**
	 * Puts the focus on item if it can be focused. Set to null to unfocus the current item.
	 */
	public final void setFocusItem(Item2 item){
		if(item == null) {
			if(focused != null) focused.clearFocus(-2);
			focused = null;
			return;
		}

		if(item.focusable){
			if(focused != null) focused.clearFocus(-2);

			focused = item;
			selected = item;

			item.setFocus(-2);

			selectItem(focused);
		}
	}

	public final void selectItem(Item2 item){
		if(item == null) return;

		selected = item;
		if(item.focusable) focused = item;

		boolean scrollDifferent = scrollable;
		int scrollMod = 0;
		if(scrollable) scrollMod = getScrollBarWidth()+2;

		layoutItems(getViewWidth()-scrollMod, getViewHeight());

		// The first layout may change scrollable; when it does, the layout is repeated so that the
		// width matches the new scroll state.
		if(scrollDifferent != scrollable)  layoutItems(getViewWidth()-(scrollable ? getScrollBarWidth()+2 : 0), getViewHeight());

		if(item.header) ensureVisible(item.y, item.y + item.getPreferredHeight());
	}

	private int getItemHeight(Font f){
		return Math.max(f.getHeight()+3, 18);
	}

	/**
	 * sets a timer on this menu
	 * @param millis milliseconds until the MenuScreen executes commandEmpty, 0 for none
	 */
	public final void setTimer(int millis){
		timerArmed = true;
		timeout = millis;
		if(millis != 0){ setTimerInterval(500); }
	}

	/** appends a command to this MenuScreen without wiping out previous ones */
	public final Command addCommand(Command c){
		return insertCommand(c, 99);
	}

	/**
	 *
	 * @param c
	 * @param index put in index 99 to be appended
	 * @return
	 */
	public final Command insertCommand(Command c, int index){
		// An index past the end pads the Vector with nulls up to that index. Index 99 or higher
		// appends. removeNullCommands() later removes the padding.
		if(index >= commands.size()) {
			if(index < 99 && index > commands.size()){
				commands.setSize(index);//pads with null elements
				commands.insertElementAt(c, index);
			} else {
				commands.addElement(c);
			}
		} else {
			commands.insertElementAt(c, index);
		}
		resetCommandState();
		return c;
	}

	/**removes all null elements*/
	public final void removeNullCommands(){
		for(int i =commands.size()-1; i >=0; i--){
			if(commands.elementAt(i) == null) commands.removeElementAt(i);
		}
	}

	/** use this to set the command of the right soft key*/
	public final Command setDefaultCommand(Command defaultCommand){
		this.defaultCommand = defaultCommand;
		resetCommandState();
		return defaultCommand;
	}

	/**
	 * clears the commands and locks the focus navigation
	 * @param reset if true the soft keys are rebuilt
	 */
	public final void clearCommands(boolean reset){
		commands = new Vector();
		defaultCommand = null;
		commandsLocked = true;
		if(reset){
			resetCommandState();
		}
	}

	/** creates a command of type SCREEN with a unique priority
	 *
	 * @param label
	 * @return the command created
	 */
	public final Command addNewCommand(String label){
		return newCommand(label, Command.SCREEN);
	}

	public final Command addNewCommandLong(String label, String longLabel){
		return newCommandWithLong(label, longLabel, Command.SCREEN);
	}

	public final Command addRightCommand(String label){
		return newCommand(label, Command.ITEM);
	}
	public final Command addRightCommandLong(String label, String longLabel){
		return newCommandWithLong(label, longLabel, Command.ITEM);
	}
	public final Command addBackCommand(String label){
		return newCommand(label, Command.BACK);
	}

	public final void paint(Graphics g) {
		if(frozen) return;

		int display_key = pendingKey;
		pendingKey = 10000;

		synchronized(lock){
			if(popup){
				applyForeground(g);
				g.drawRect(x-1, y-1, this.width+1, height+1);
				g.setClip(x, y, this.width, height);
				g.translate(x, y);
			}

			int check1;
			int check2;
			if(customWidth != -1 && customHeight != -1){
				check1 = customWidth;
				check2 = customHeight;
			} else {
				check1 = g.getClipWidth();
				check2 = g.getClipHeight();
			}

			int scroll = check1;
			g.setClip(0,0,check1, check2);

			applyBackground(g);

			if(popup) g.fillRect(0, 0, this.width, height);
			else {
				g.setClip(0,0,check1, check2);
				g.fillRect(0,0,check1, check2);
			}
			applyForeground(g);

			if(iconIndex != -1) g.drawImage(StringUtil.getImage(iconIndex), check1/2, check2/2 + 0, Graphics.HCENTER|Graphics.VCENTER);

			if(itemCount <= 0) return;

			boolean scrWasDifferent = scrollable;
			if(scrollStyle == 1) scroll = scrollable ? check1-5-2 : check1;
			else if(scrollStyle == 0) scroll = scrollable ? check1-scrollBarWidth-2 : check1;
			int start = -1, end = -1;

			// A layout can flip scrollable, which changes the width taken by the scroll indicator,
			// so the items are laid out once more with the corrected width.
			if(layoutItems(scroll, check2) && scrollable != scrWasDifferent){
				if(scrollStyle == 1) scroll = scrollable ? check1-5-2 : check1;
				else if(scrollStyle == 0) scroll = scrollable ? check1-scrollBarWidth-2 : check1;
				layoutItems(scroll, check2);
			}

			//draw the items
			Item2 item = firstItem;

			while(item != null){
				boolean header = item.header;

				if(header) {
					if(start == -1) start = item.y-scrollOffset;

					end = item.y - scrollOffset + item.getHeight();
				}

				int item_x = item.x;
				// Only header items scroll. The other items are drawn at their fixed layout
				// position.
				int item_y = (header ? item.y- scrollOffset : item.y);

				if(!isVisible(item, check1, check2)) {
					item = item.next;
					continue;
				}

				// Header items are clipped to the scrolling window so that they don't paint over
				// the bottom items or the soft keys.
				if(header) g.clipRect(0, viewTop, scroll, viewBottom-viewTop+1);
				else g.setClip(0,0,check1, check2);

				g.translate(item_x, item_y);

				boolean focusedPaint = focused == item;
				if(!focusedPaint && (item.rightLink != null || item.leftLink != null)) {
					focusedPaint = isFocusedInGroup(item);
				}

				boolean alt = false;
				if(focusedPaint && display_key == -5) alt = true;

				item.paint(g, focusedPaint, alt);

				g.translate(-item_x, -item_y);

				item = item.next;
			}

			g.setClip(0,0,check1, check2);

			// In a popup the translation is undone so that the soft keys are drawn across the
			// whole screen, and it is restored afterwards.
			if(popup){
				//the soft keys are drawn on the whole screen
				g.translate(-x, -y);
				int screenWidth = ((Displayable) DisplayManager.getCurrent()).getWidth();
				int screenHeight = ((Displayable) DisplayManager.getCurrent()).getHeight();
				g.setClip(0, 0, screenWidth, screenHeight);
				check2 = screenHeight;
				check1 = screenWidth;
			}

			if(!hideSoftKeys){
				Font origFont = g.getFont();
				g.setFont(MenuScreen.fontMedium);

				refreshCommands(false);

				int heightOffset = getItemHeight(fontMedium) + softKeyPadding;

				//the soft key bar
				g.setColor(softKeyBar);
				g.fillRect(0, check2-heightOffset+1, check1, heightOffset);

				//draw a line along the top
				g.setColor(softKeyLine);
				g.drawLine(0, check2-heightOffset, check1, check2-heightOffset);

				int margin = 1 + softKeyPadding;
				int nudge = 1 + softKeyPadding;
				int loc = -1, wid = 0; //for highlighting

				if(display_key != 10000){
					if(display_key == -6 && leftCommand != null) {
						wid = MenuScreen.fontMedium.stringWidth(leftCommand.getLabel())+3;
						loc = margin-1;
					} else if(display_key == -7 && rightCommand != null) {
						wid = MenuScreen.fontMedium.stringWidth(rightCommand.getLabel())+3;
						loc = check1 - wid - margin+1;
					} else if(display_key == -5 && centerCommand != null) {
						wid = fontBold.stringWidth(centerCommand.getLabel())+4;
						loc = check1/2 - wid/2;
					}

					if(loc >= 0){
						g.setColor(softKeyBackground);
						g.fillRect(loc, check2 - heightOffset + 1, wid, heightOffset);
					}
				}

				g.setColor(softKeyTextColor);

				if(leftCommand != null){
					if(display_key == -6) g.setColor(MenuScreen.softKeyHighlight);
					g.drawString(leftCommand.getLabel(), margin, check2 - nudge, Graphics.LEFT|Graphics.BOTTOM);
					g.setColor(softKeyTextColor);
				}
				if(rightCommand != null){
					if(display_key == -7) g.setColor(MenuScreen.softKeyHighlight);
					g.drawString(rightCommand.getLabel(), check1-margin, check2-nudge, Graphics.RIGHT|Graphics.BOTTOM);
					g.setColor(softKeyTextColor);
				}

				g.setFont(MenuScreen.fontBold);

				if(centerCommand != null) {
					if(display_key == -5) g.setColor(MenuScreen.softKeyHighlight);
					g.drawString(centerCommand.getLabel(), check1/2, check2 - nudge, Graphics.HCENTER|Graphics.BOTTOM);
					g.setColor(softKeyTextColor);
				}

				g.setFont(origFont);
			}

			if(popup) {
				g.translate(x, y);
				g.setClip(0,0, this.width, height);
				check1 = g.getClipWidth();
				check2 = g.getClipHeight();
			}

			//the scroll indicators
			int arrowX = check1-scrollBarWidth-2;
			if(scrollStyle == 0){
				if(scrollOffset > 0) drawArrow(g, arrowX, firstGroupItem.y+2, true);
				if(hasMore) drawArrow(g, arrowX, viewBottom-scrollBarWidth-2, false);
			} else if(scrollable) {
				drawScrollBar(g, check1-5-2, viewTop, viewBottom, start, end, scrollbarArrows);
			}

			g.translate(0-g.getTranslateX(), 0-g.getTranslateY());

			g.setClip(0,0,check1, check2);

			//global items are not drawn on popups; negative positions count from the right and bottom
			if(drawGlobals && !popup){
				Item2 gitem = globalHead;
				while(gitem != null){
					g.setColor(globalItemColor);

					int xx = gitem.x;
					int yy = gitem.y;

					// Negative global item coordinates count from the right or bottom edge: x -5
					// puts the item 5 pixels from the right.
					if(xx < 0) xx = xx+check1-gitem.getPreferredWidth();
					if(yy < 0) yy = yy+check2-gitem.getPreferredHeight();

					g.translate(xx, yy);
					gitem.paint(g, focused == gitem, false);
					g.translate(-xx, -yy);

					gitem = gitem.next;
				}
			}
		}
	}

	private boolean isFocusedInGroup(Item2 item){
		if(item == null) return false;
		Item2 right = item.rightLink;
		while(right != null){
			if(focused == right) return true;
			right = right.rightLink;
		}
		Item2 left = item.leftLink;
		while(left != null){
			if(focused == left) return true;
			left = left.leftLink;
		}
		return false;
	}

	public final boolean isVisible(Item2 item, int maxWidth, int maxHeight){

		if(item == null) return false;

		if(!item.header) {
			return item.x < maxWidth || item.y < maxHeight;
		}
		else {
			int y_ = item.y-scrollOffset;
			return y_+item.getPreferredHeight() > viewTop && y_ < viewBottom;
		}

	}

	/**
	 * handles a key: first the focused item, then the soft key commands, the sub items, the digit shortcuts and the navigation keys
	 *
	 * @param keyCode the key code
	 */
	public synchronized final void handleKey(int keyCode){
		// A soft key press is painted as pressed and held for 50 ms before the command runs; it is
		// shown only when no other key is pending.
		if(pendingKey == 10000 && (keyCode == -6 || keyCode == -7 || keyCode == -5 || keyCode == 10000)){
			//show the pressed soft key before the command runs
			pendingKey = keyCode;
			update();
			flushPaint();
			try{
				Thread.sleep(50);
			} catch(Exception e){}
		}

		boolean processed = false;

		lastKeyTime = System.currentTimeMillis();

		if(focused != null) processed = focused.handleKey(keyCode);

		if(!processed) {
			Command c = null;
			refreshCommands(true);

			if(keyCode == -6) {
				c = leftCommand;
			} else if(keyCode == -7) {
				c = rightCommand;
			} else if(keyCode == -5) {
				if(commandsPending) c = centerCommand;
				else {
					if(visibleCommands == null) refreshCommands(true);
					if(visibleCommands.size() > 0 && defaultCommandItem != null){
						c = defaultCommandItem;
					}
				}
			} else if(keyCode == 10000) {
				if(centerCommand != null) {
					c = commandMore;
					if(swapMode) {
						c = defaultCommand;
					}
				}
			} else if(keyCode == -11){
				c = defaultCommand;
			}

			if(c != null) {
				processed = true;
				// commandMore opens a popup listing the visible commands. Each entry's id is its
				// index in visibleCommands, and onCommand() parses that id back.
				if(c == commandMore && visibleCommands.size() > 0 && !popup) {
					//show the commands in a popup menu
					subMenu = new MenuScreen(this);
					subMenu.popup = true;
					subMenu.reset();
					subMenu.swapMode = true;
					subMenu.scrollStyle = 0;
					subMenu.setCentered(false);
					subMenu.wrapAround = true;

					subMenu.addItem(TextItem.newTextItem(subMenu, commandMore.getLabel(), 1));

					// inSubmenu stops resetCommandState() from clearing the soft keys while the
					// popup is being built.
					inSubmenu = true;

					buildCommands(true, 1);

					subMenu.addCommand(commandOk);
					subMenu.setDefaultCommand(commandBack);

					for(int i=0; i < visibleCommands.size(); i++){
						Command command = getCommandAt(visibleCommands, i);
						String text = command.getLongLabel();
						if(StringUtil.isEmpty(text)) text = command.getLabel();
						TextItem newItem = TextItem.newOptionItem(subMenu, text);

						((Item2) newItem).id = String.valueOf(i);

						subMenu.addItem(newItem);
					}

					//the title plus four entries
					int itemh = subMenu.firstItem.getHeight();
					// The popup is as high as the title plus four entries; firstItem.next has to
					// exist, so visibleCommands can't be empty here.
					int height = itemh + subMenu.firstItem.next.getHeight()*4;
					height += 4;

					final int y_coord = getViewHeight()-height-3-MenuScreen.fontMedium.getHeight()-1-softKeyPadding;
					subMenu.setGeometry(5, y_coord, 110, height);

					MidletController.current.setCurrentScreen(subMenu, MidletController.current);

					inSubmenu = false;
				} else {
					executeCommand(c);
				}
			}
		}
		if(!processed && subItems != null){
			for(int i =0; i < subItems.length; i++){
				Item2 item = subItems[i];
				processed = item.handleKey(keyCode);
				if(processed) break;
			}
		}

		if(!processed &&
				(	keyCode == '0' ||
					keyCode == '1' ||
					keyCode == '2' ||
					keyCode == '3' ||
					keyCode == '4' ||
					keyCode == '5' ||
					keyCode == '6' ||
					keyCode == '7' ||
					keyCode == '8' ||
					keyCode == '9'
				) && digitShortcuts)
		{
			processed = true;
			Item2 item = digitItem;
			// '1' picks digitItem itself and '0' picks the item nine places after it. When the
			// list is shorter, the focus becomes null.
			int index = keyCode - '1';
			if(keyCode == '0') index = 9;

			for(int i = 0; i != index && item != null; i++) {
				item = item.next;
			}
			focused = item;

			listener.onCommand(centerCommand, focused, this);
		}

		if(!processed && selected != null) {
			Item2 lastFocused = focused;
			Item2 lastSelected = selected;

			boolean up = keyCode == -1 || keyCode == -3;

			if(		!commandsLocked &&
					(
							keyCode == -3 || keyCode == -1 ||
							keyCode == -2 || keyCode == -4
					)
			) {

				//continue from the focused header item if it is visible
				if(focused != null && focused.header && isVisible(focused, getViewWidth(), getViewHeight())){
					if(!up && selected.y <= focused.y) selected = focused;

					else if(up && selected.y > focused.y) selected = focused;
				}

				//skip the linked items that are visible
				Item2 nextItem = selected;
				// Items joined through leftLink or rightLink count as one unit: while they are
				// visible they are stepped over so that the focus leaves the group.
				while(		(up && nextItem.leftLink != null || !up && nextItem.rightLink != null) &&
						isVisible(nextItem, getViewWidth(), getViewHeight())
				) {
					nextItem = findNeighbor(keyCode, nextItem);
				}

				nextItem = findNeighbor(keyCode, nextItem);

				// A header item that can't take the focus is selected only when the step scrolled
				// the view. Otherwise the search continues.
				while(nextItem != null){
					boolean found = false;
					if(nextItem.focusable){
						found = true;
					} else if(nextItem.header){
						found = scrollToward(up, nextItem);
					}

					if(found) {
						selected = nextItem;
						if(nextItem.focusable) focused = nextItem;
						break;
					} else {
						nextItem = findNeighbor(keyCode, nextItem);
					}
				}

				// With wrapAround the search restarts from the other end of the list. Going
				// forward it also resets the scroll to the top.
				if(nextItem == null && wrapAround){
					if(up) nextItem = lastItem;
					else {
						nextItem = firstItem;
						scrollOffset = 0;
					}

					while(nextItem != null){
						if(nextItem.focusable){
							focused = nextItem;
							selected = nextItem;
							break;
						}
						nextItem = findNeighbor(keyCode,nextItem);
					}
				}

				if(lastFocused != focused){
					if(lastFocused != null) lastFocused.clearFocus(keyCode);
					if(focused != null) focused.setFocus(keyCode);
				}
			}

			// When the selection changed, the soft keys are rebuilt and the screen is repainted.
			// If the selection didn't change and emptyPending is set, commandEmpty runs.
			if(lastSelected != selected){
				if(selected.header) {
					int start = selected.y;
					ensureVisible(start, start + selected.getPreferredHeight());
				}

				updateHasMore();
				resetCommandState();
				update();
				return;
			}
			if(emptyPending) executeCommand(commandEmpty);
		}
	}

	private boolean scrollToward(boolean up, Item2 nextItem) {

		if(up) {
			// Going up scrolls only while the header item is above the window, and scrollOffset is
			// capped so that the first header item never goes below viewTop.
			if(nextItem.y - scrollOffset < viewTop) {
				scrollOffset -= fontHeight;

				//don't scroll above the first header item
				Item2 last = firstGroupItem == null ? firstItem : firstGroupItem;
				int add = last.y;

				if(add - scrollOffset > viewTop){
					scrollOffset = add - viewTop;
				}

				return true;
			}
			return false;
		}

		// Going down scrolls one fontHeight step at a time while the item's bottom edge is below
		// the window, and the step is capped so that the last header item never goes above
		// viewBottom.
		if(nextItem.y + nextItem.getPreferredHeight() - scrollOffset > viewBottom) {
			scrollOffset += fontHeight;

			//don't scroll below the last header item
			Item2 last = firstFocusable == null ? lastItem : firstFocusable.prev;
			int bottom = last.y + last.getPreferredHeight();

			if(bottom - scrollOffset < viewBottom){
				scrollOffset = bottom - viewBottom;
			}

			return true;
		}
		return false;
	}

	/** finds the next item for the keys -3, -1, -4 and -2*/
	private Item2 findNeighbor(int keyCode, Item2 nextItem) {
		if(nextItem == null) return null;

		Item2 res = null;

		// Keys -3 and -4 move to the adjacent item in the list, and -1 and -2 move to the adjacent
		// row.
		if(-3 == keyCode && nextItem.prev != null) {
			res = nextItem.prev;
		} else if(-1 == keyCode && nextItem.prev != null) {
			res = nextItem.prev;
			// Up moves to the previous item, then moves back further through focusable items in
			// the same row or to the right of the start item, which gives the item above the start
			// item.
			while(res.prev != null && res.prev.focusable && !res.fullWidth && (res.y >= nextItem.y || res.x > nextItem.x)){
				res = res.prev;
			}
		} else if(-4 == keyCode && nextItem.next != null) {
			res = nextItem.next;
		} else if(-2 == keyCode && nextItem.next != null) {
			res = nextItem.next;
			// Down does the same toward the end of the list, which gives the item below the start
			// item.
			while(res.next != null && res.next.focusable && !res.fullWidth && (res.y <= nextItem.y || res.x < nextItem.x)){
				res = res.next;
			}
		}
		return res;
	}

	public synchronized final void onKeyRepeated(int keyCode){
		// A long press is ignored within 250 ms of the last handled key, so the press that already
		// went through handleKey() isn't acted on twice.
		if(System.currentTimeMillis() - lastKeyTime >= 250L) {
			boolean processed = false;
			if(focused != null) processed = focused.handleLongPress(keyCode);

			if(!processed) handleKey(keyCode);
		}
	}

	/** determines if there are more header items below the visible area*/
	public final void updateHasMore(){
		hasMore = false;
		Item2 last = lastItem;
		if(firstFocusable != null) last = firstFocusable.prev;
		if(last != null && last.y + last.getPreferredHeight() - scrollOffset > viewBottom){
			hasMore = true;
		}
	}

	public final void tick(){
		long now = System.currentTimeMillis();

		Item2 item = firstItem;

		while(item != null){
			if(item.animated && item.nextTime <= now){
				item.restartTimer();
				item.update(focused == item);
			}

			item = item.next;
		}

		// The timeout first holds a duration in milliseconds. On the first tick after setTimer()
		// it becomes an absolute time by adding the current time.
		if(timeout != 0){
			if(timerArmed){
				timeout += now;
				timerArmed = false;
			}

			if(now >= timeout){
				timeout = 0;
				executeCommand(commandEmpty);
				return;
			}
		}

		boolean display = false;
		// The listener's onPeriod() runs at most once every period milliseconds, and only while
		// period is at least 0.
		if(period > -1 && nextPeriodTime < now) {
			display = listener.onPeriod();
			nextPeriodTime = now + period;
		}

		if(display){
			update();
		}
	}

	public final void onCommand(Command c, Item2 item, MenuScreen sender){
		// An OK from the popup runs the command whose index is stored in the chosen item's id. Any
		// other command just returns the display to this menu.
		if(sender == subMenu && c == commandOk){
			int index = Integer.parseInt(item.id);
			executeCommand(getCommandAt(visibleCommands, index));
		} else {
			MidletController.current.setCurrentScreen(this, MidletController.current);
		}
		refreshCommands(false);
		// submenuOpening keeps the popup reference for one call; after that the flag is cleared.
		if(!submenuOpening) subMenu = null;
		submenuOpening = false;
	}

	public final Command[] getCommands(Item2 item, MenuScreen sender){
		return null;
	}

	public final void onItemChanged(Item2 item, MenuScreen sender){
	}

	public final boolean onPeriod(){
		return false;
	}

	/** marks the MenuScreen to be recalculated*/
	public final void markDirty(Item2 item){
		this.dirty = true;
	}

	/** notifies the listener if requested and repaints */
	public final void repaintItem(Item2 o, boolean command){
		refreshItemImpl(o, command, false);
		update();
	}

	/** notifies the listener if requested and rebuilds the commands, without repainting */
	public final void refreshItemLazy(Item2 o, boolean command){
		refreshItemImpl(o, command, true);
	}

	public final void refreshItemImpl(Item2 o, boolean command, boolean resetCommands){
		if(command) {
			listener.onItemChanged(o, this);
			if(resetCommands) resetCommandState();
		}

		// With dirty set, the layout is left to the next paint; otherwise only the item's height
		// is looked up.
		if(dirty) getViewHeight();
		else o.getPreferredHeight();
	}

	/** scrolls so that the range from start to end is visible. doesn't perform any layouts*/
	public final void ensureVisible(int start, int end){
		// The top edge takes precedence: when the range is taller than the window, the end check
		// moves the offset so the bottom edge shows instead.
		if(start - scrollOffset < viewTop){
			scrollOffset = start - viewTop;
			scrollChanged = true;
		}

		if(end - scrollOffset > viewBottom){
			scrollOffset = end - viewBottom;
			scrollChanged = true;
		}

		if(scrollChanged){
			updateHasMore();
			update();
		}
	}

	/** selects the item and scrolls it toward the top of the view*/
	public final void setSelectedItem(Item2 o){
		layoutItems(getViewWidth(), getViewHeight());

		// When the item's top is below viewTop, the view scrolls it up to the top, but only as far
		// as the content below allows, for example 30 of 50 pixels when only 30 remain.
		int topY = o.y;
		o.getPreferredHeight();

		selected = o;
		if(o.focusable) focused = o;

		if(topY > viewTop){
			int bottom = lastItem.y + lastItem.getPreferredHeight();
			int limit = viewBottom;
			int removeFromTop = 0;
			if(bottom - limit > 0) {
				removeFromTop = Math.min(bottom - limit, topY - viewTop);
			}
			scrollOffset = removeFromTop;
			scrollChanged = true;
			updateHasMore();
			update();
			return;
		}

		selectItem(o);
	}

	/** performs a command - the focused item gets it first, otherwise the listener's onCommand() is invoked*/
	public final void executeCommand(Command c){
		// The focused item gets the command first, and any open popup is closed beforehand. Only
		// commands the item doesn't handle reach the listener.
		if(focused != null){
			if(subMenu != null) {
				MidletController.current.setCurrentScreen(this, MidletController.current);
				flushPaint();
			}

			if(focused.handleCommand(c)) {
				repaintItem(focused, true);
				return;
			}
		}

		listener.onCommand(c, focused, this);
		System.gc();
	}

	public final void applyBackground(Graphics g){
		if(altBackground) g.setColor(altColor);
		else g.setColor(backgroundColor);
	}

	public final void applyForeground(Graphics g){
		g.setColor(textColor);
	}

	private void drawScrollBar(Graphics g, int x, int top, int bottom, int contentStart, int contentEnd, boolean arrows){
		applyBackground(g);
		applyForeground(g);

		int pad = arrows ? 3 : 0;
		top += 2;
		int barBottom = bottom - (1 + softKeyPadding);
		int contentBottom = contentEnd - (3 + pad);
		int contentTop = contentStart + pad;
		int track = barBottom - top - pad*2 - (arrows ? 1 : 0);
		// The thumb height scales the track by the visible share of the header content: track 100
		// and content 200 give a thumb of 50. A content span of zero divides by zero, so this is
		// only drawn while scrollable is set.
		int thumbHeight = track * track / (contentBottom - contentTop) - (arrows ? 1 : 0);
		// The thumb position is scrollOffset scaled from content pixels to track pixels, so a 200
		// pixel content on a 100 pixel track moves the thumb one pixel for every two scrolled.
		int thumbY = top + (barBottom - top - pad) * scrollOffset / (contentBottom - contentTop) + pad;
		// The thumb is clipped so that it never runs past the bottom end of the track.
		if(thumbY + thumbHeight >= barBottom - 1){
			thumbHeight = barBottom - thumbY - (pad + 1);
		}

		if(arrows){
			g.drawLine(x+2, top-1, x+3, top-1);
			g.drawLine(x+1, top, x+4, top);
			g.drawLine(x, top+1, x+5, top+1);
			g.drawLine(x, barBottom-3, x+5, barBottom-3);
			g.drawLine(x+1, barBottom-2, x+4, barBottom-2);
			g.drawLine(x+2, barBottom-1, x+3, barBottom-1);
		}

		g.setColor(scrollColor);
		g.fillRect(x+1, thumbY, 4, thumbHeight);
		g.setColor(borderColor);
		g.drawRect(x, top+pad-1, 5, track);
	}

	/** the custom width if one is set, otherwise the width of the drawing area*/
	public final int getViewWidth(){
		int e_ret;
		if(customWidth != -1) e_ret = customWidth;
		else {
			e_ret = super.getViewWidth();
			if(reserveScrollBar) e_ret -= getScrollBarWidth();
		}
		return e_ret;
	}

	public final int getClientWidth(){
		int ret = super.getViewWidth();
		if(scrollable) return ret - getScrollBarWidth();
		return ret;
	}

	/** sets the scroll style of MenuScreens created later*/
	public final static void setDefaultScrollStyle(short i){
		defaultScrollStyle = i;
	}

	public final int getScrollBarWidth(){
		// The bar style takes 7 pixels and the arrow style takes the arrow width plus 2 pixels.
		if(scrollStyle == 1) return 7;
		if(scrollStyle == 0) return scrollBarWidth+2;
		return 0;
	}

	private void drawArrow(Graphics g, int x, int y, boolean up){
		int half = scrollBarWidth / 2;
		applyBackground(g);

		int ax, ay, bx, by, cx, cy;
		if(up){
			ax = x + half;
			ay = y;
			bx = x;
			cx = x + scrollBarWidth;
			by = cy = y + arrowHeight;
		} else {
			ax = x;
			by = y;
			ay = y;
			bx = x + scrollBarWidth;
			cx = x + half;
			cy = y + arrowHeight;
		}

		g.fillTriangle(ax, ay, bx, by, cx, cy);

		//shrink the triangle by one pixel for the inner fill
		if(up){
			ay++;
			cy--;
			by = cy;
			bx++;
			cx--;
		} else {
			by++;
			ay = by;
			cy--;
			ax++;
			bx--;
		}

		g.setColor(borderColor);

		if(up){
			drawTriangle(g, bx, by, cx, cy, ax, ay);
			return;
		}
		drawTriangle(g, ax, ay, bx, by, cx, cy);
	}

	public final void drawTriangle(Graphics g, int tx, int ty, int dx, int dy, int sx, int sy){
		g.fillTriangle(tx, ty, dx, dy, sx, sy);
	}

	/** positions the items: the items from firstFocusable on are stacked at the bottom, the others flow in rows from the top*/
	public final boolean layoutItems(int wid, int hei){
		// A layout happens only while dirty is set; the return value tells the caller that the
		// positions may have changed.
		if(!dirty) return false;

		viewTop = -1;
		viewBottom = 0;

		int h = 0;
		int v = 0;
		int headerH = 0;

		if(!hideSoftKeys){
			int itemHeight;
			if(fontBold.getHeight() > fontMedium.getHeight()) itemHeight = getItemHeight(fontBold);
			else itemHeight = getItemHeight(fontMedium);

			// The soft key bar is as high as the taller of the bold and the medium font, plus
			// softKeyPadding.
			headerH = itemHeight + softKeyPadding;
		}

		if(firstFocusable != null){
			Item2 bottomItem = lastItem;
			int bottom = hei - headerH;
			// The items from firstFocusable on are stacked upward from the top of the soft key
			// bar, with the last item lowest.
			while(bottomItem != firstFocusable.prev){
				bottom -= bottomItem.getPreferredHeight();
				bottomItem.x = 0;
				bottomItem.y = bottom;
				bottomItem = bottomItem.prev;
			}
		}

		Item2 item = firstItem;
		int maxH = 0;

		groupHeight = 0;
		// Only the items before firstFocusable flow in rows from the top; hidden items keep their
		// old position and take no room.
		while(item != firstFocusable){
			if(item.hidden) { item = item.next; continue; }

			int wi = item.fullWidth ? wid : item.getPreferredWidth();

			if(wi > wid) wi = wid;

			short align = item.align;

			// An item that doesn't fit the rest of the row starts a new row, which lies one
			// previous item height lower, and the previous item is flagged as the end of its row.
			if(h+wi > wid){
				//continue on a new row
				v += item.prev.getPreferredHeight();
				if(item.header) groupHeight += item.prev.getPreferredHeight();
				h = 0;
				item.prev.lineEnd = true;
			}

			if(!centered) {
				if(align == 3) h = (wid-item.getPreferredWidth())/2;
				else if(align == 2) h = wid-item.getPreferredWidth();
			}

			item.x = h;
			item.y = v;

			// The last item, full width items and items flagged as a row end close the row; the
			// row height is the tallest item in it.
			if(!item.fullWidth && !item.lineEnd && item.next != null){
				h += wi;
				if(item.getPreferredHeight() > maxH) maxH = item.getPreferredHeight();
			} else {
				if(item.getPreferredHeight() > maxH) maxH = item.getPreferredHeight();

				v += maxH;

				if(item.header) groupHeight += maxH;

				maxH = 0;
				h = 0;
			}

			item = item.next;
		}

		if(firstGroupItem != null){
			getViewHeight();
			viewTop = firstGroupItem.y;
			viewBottom = firstFocusable != null ? firstFocusable.y - 1 : getViewHeight()-(popup ? 0 : headerH);

			// Scrolling is needed only when the header rows are taller than the window between
			// viewTop and viewBottom, and only when scrollEnabled is set.
			scrollable = viewBottom - viewTop > 0 && groupHeight > viewBottom-viewTop && scrollEnabled;

			if(centered){
				//center each row horizontally
				Item2 g = firstGroupItem;
				while(g != firstFocusable){
					if(!g.fullWidth){
						final int x1 = g.x;
						Item2 m = g;
						// This finds the last item of the row, meaning the items that share the
						// same y and have no lineBreak in between.
						while(m != firstFocusable && !m.lineEnd && m.next != null && m.y == m.next.y){
							m = m.next;
						}

						final Item2 tail = m;
						// The shift is half of the free width: a row 60 pixels wide in a width of
						// 100 gives a shift of 20 to each item in the row.
						final int shift = (wid-(tail.x + tail.getPreferredWidth()-x1))/2;

						m = g;
						while(m != tail.next) {
							m.x += shift;
							m = m.next;
						}

						g = tail.next;
						continue;
					}
					g = g.next;
				}

				//center the header items vertically
				final Item2 lastItem3;
				final int offset;
				if(firstFocusable != null){
					lastItem3 = firstFocusable.prev;
					offset = firstFocusable.y;
				} else {
					lastItem3 = lastItem;
					offset = getViewHeight()-headerH;
				}
				// The header block is shifted down by half of the free space above firstFocusable
				// or above the soft key bar, and viewBottom moves with it.
				int hdif = offset - (lastItem3.y + lastItem3.getPreferredHeight());

				if(hdif > 0){
					int shift = hdif / 2;
					viewBottom += shift;

					Item2 m = firstGroupItem;
					while(m != firstFocusable) {
						m.y += shift;
						m = m.next;
					}
				}
			} else {
				if(centerHorizontal){
					Item2 g = firstGroupItem;
					while(g != firstFocusable){
						if(!g.fullWidth){
							final int x1 = g.x;
							Item2 m = g;
							while(m != firstFocusable && !m.lineEnd && m.next != null && m.y == m.next.y){
								m = m.next;
							}

							final Item2 tail = m;
							final int shift = (wid-(tail.x + tail.getPreferredWidth()-x1))/2;

							m = g;
							while(m != tail.next) {
								m.x += shift;
								m = m.next;
							}

							g = tail.next;
							continue;
						}
						g = g.next;
					}
				}

				if(centerVertical){
					final int heightTotal = firstFocusable != null ? firstFocusable.y-1 : lastItem.y+lastItem.getPreferredHeight();

					int hei2 = getViewHeight()-headerH - heightTotal;
					if(hei2 < 0) hei2 = 0;

					if(hei2 > 0){
						int shift = hei2 / 2;

						viewBottom += shift;
						Item2 m = firstGroupItem;
						while(m != firstFocusable) {
							m.y += shift;
							m = m.next;
						}
					}
				}
			}
		}

		// viewTop stays at -1 when there are no header items and is then clamped to 0.
		if(viewTop < 0) viewTop = 0;

		if(scrollable) refreshCommands(false);
		updateHasMore();

		return true;
	}

	private static Command getCommandAt(Vector vector, int position){
		return (Command)vector.elementAt(position);
	}

	private Command newCommand(String label, int type){
		return new Command(label, type, commandId++);
	}

	private Command newCommandWithLong(String label, String label2, int type){
		return new Command(label, label2, type, commandId++);
	}

	/**used to force a recalculation of the commands shown in the softkeys*/
	public final void resetCommandState(){
		// While the popup is being built, the soft key state of this menu stays as it is.
		if(!inSubmenu){
			commandsBuilt = false;
			leftCommand = null;
			if(!commandsPending) centerCommand = null;
			rightCommand = null;
			visibleCommands = null;
			dirty = true;
		}
	}

	/** builds the soft key commands; with force false nothing happens while they are built*/
	public final boolean refreshCommands(boolean force){
		return buildCommands(force, -1);
	}

	public final boolean buildCommands(boolean force, int mode){
		if(!force && visibleCommands != null) return false;

		Command lc = null, first = null;

		visibleCommands = null;

		Command[] item_cmds = null;
		Command pendingCommand = null;

		int h = 0;

		if(focused != null && isVisible(focused, getViewWidth(), getViewHeight())) {
			item_cmds = focused.getCommands();
			pendingCommand = focused.getCommand();
		}

		if(!commandsPending) h++;

		Command rc;
		// When the soft keys are already built, commandsPending is set and the focused item offers
		// no command of its own, the cached layout is reused: commandMore on the left and the
		// default command on the right.
		if(commandsBuilt && !force && h == 0 && commands != null && commands.size() > 0 && pendingCommand == null){
			lc = commandMore;
			rc = defaultCommand;
		} else {
			visibleCommands = new Vector();
			defaultCommandItem = null;

			if(focused != null){
				addAllUnique(item_cmds, visibleCommands, true);
				if(defaultCommandItem == null && item_cmds != null && item_cmds.length > 0) defaultCommandItem = item_cmds[0];

				if(listener != null && isVisible(focused, getViewWidth(), getViewHeight())){
					Command[] cmds_tmp = listener.getCommands(focused, this);
					//the listener's commands replace item commands with the same label
					if(visibleCommands != null && !visibleCommands.isEmpty() && cmds_tmp != null){
						for(int i = 0; i < cmds_tmp.length; i++){
							for(int m = 0; m < visibleCommands.size(); m++){
								if(cmds_tmp[i].getLabel().compareTo(((Command)visibleCommands.elementAt(m)).getLabel()) == 0){
									visibleCommands.removeElementAt(m--);
								}
							}
						}
					}

					addAllUnique(cmds_tmp, visibleCommands, true);

					// pickMode decides who supplies the center key command: item commands always
					// count, listener commands count from pickFirst on, and menu commands count
					// only with pickAll.
					if(pickMode >= MenuScreen.pickFirst && defaultCommandItem == null && cmds_tmp != null && cmds_tmp.length > 0) defaultCommandItem = cmds_tmp[0];
				}
			}

			for(int i=0;i < commands.size(); i++){
				visibleCommands.addElement(commands.elementAt(i));
				if(pickMode >= MenuScreen.pickAll && defaultCommandItem == null && i == 0){
					defaultCommandItem = (Command)commands.elementAt(i);
				}
			}

			int size = visibleCommands.size();
			int padding_ = 0;

			// Unless commandsPending hides it, the first visible command goes on the left soft
			// key. The rest shows directly when there is one, or collapses into commandMore when
			// there are several.
			if((!commandsPending || leftCommandVisible) && size > 0 && visibleCommands.size() > 0){
				first = getCommandAt(visibleCommands, 0);
				padding_++;
			}

			if(size - padding_ > 1){
				lc = commandMore;
			}
			else if(size - padding_ == 1) {
				lc = getCommandAt(visibleCommands, padding_);
			}

			// When the focused item has a command of its own, that command takes the right soft
			// key and the default command moves into the command list.
			if(pendingCommand != null){
				rc = pendingCommand;
				if(defaultCommand != null) visibleCommands.addElement(defaultCommand);
			} else rc = defaultCommand;
		}

		// lc is assigned after first, so a command more or a single remaining command replaces
		// first on the left soft key.
		if(first != null) assignCommand(first, -6);
		assignCommand(rc, -7);
		if(lc != null) assignCommand(lc, -6);
		commandsBuilt = true;

		return true;
	}

	/** type can be -6, -7, -5 or 10000*/
	private void assignCommand(Command e, int type){
		switch(type){
			case -7:
				rightCommand = e;
				return;
			case -6:
				leftCommand = e;
				return;
			case -5:
			case 10000:
				// While commandsPending is set, the center command is kept and never replaced.
				if(!commandsPending) centerCommand = e;
				break;
			default:
				break;
		}
	}

	private void addAllUnique(Object[] cmds, Vector vec, boolean exclude_null){
		if(cmds != null) {
			for(int m = 0; m < cmds.length; m++){
				if((!exclude_null || cmds[m] != null) && vec.indexOf(cmds[m]) == -1) vec.addElement(cmds[m]);
			}
		}
	}

	public final static void setDefaultIconIndex(int index){
		defaultIconIndex = index;
	}

	/** adds a hidden item that is drawn on all screens */
	public final static void addGlobalItem(Item2 item){
		if(item == null) return;
		// Only hidden items can become global items, so they never take part in a screen's layout.
		if(!item.hidden) return;

		if(globalHead == null) {
			globalHead = item;
			globalTail = item;
			globalTail.next = null;
			return;
		}
		Item2 m = globalHead;

		while(m != null){
			// An item that is already in the list isn't added again.
			if(m == item) return;
			m = m.next;
		}

		globalTail.next = item;
		item.prev = globalTail;
		globalTail = item;
	}

	public final static void removeGlobalItem(Item2 item){
		if(item == null) return;

		if(globalHead == item) globalHead = item.next;
		if(globalTail == item) globalTail = item.prev;

		if(item.next != null) item.next.prev = item.prev;
		if(item.prev != null) item.prev.next = item.next;

		item.next = null;
		item.prev = null;
	}

	/**
	 * sets if the scroll-bar is drawn with arrow ends
	 * @param show
	 */
	public final static void setScrollbarArrows(boolean show){
		scrollbarArrows = show;
	}

	public final static void setDefaultLabel(String s){
		labelText = s;
	}

	public final static void setDefaultFlags(short s){
		defaultLayoutMode = s;
	}

	public final static void setInitialIndex(int index){
		initialIndex = index;
	}

	public final static void applyTheme(int textColor_, int backgroundColor_, int borderColor_, int titleBgColor_, int arrowColor_, int scrollColor_, int scrollThumbColor_, int focusBorder_, int fieldFocusFillColor_, int fieldFocusBorderColor_, int fieldFillColor_, int fieldTextColor_, int choiceTextColor_, int fieldBorderColor_, int typedCharColor_, int separatorColor_, int unused1, int altColor_, int softKeyHighlight_, int softKeyBackground_, int softKeyBar_, int softKeyLine_, int modeBadgeColor_, int pressedFillColor_, int modeBadgeTextColor_, int unused2, int selectedColor_, int softKeyTextColor_, int globalItemColor_, int pressedBorderColor_, int titleTextColor_, int unused3, int tabLineColor_, int choiceImageColor_, int hintColor_, int unused4, int linkColor_, int fieldDisabledTextColor_){
		textColor = textColor_;
		backgroundColor = backgroundColor_;
		borderColor = borderColor_;
		titleBgColor = titleBgColor_;
		arrowColor = arrowColor_;
		scrollColor = scrollColor_;
		scrollThumbColor = scrollThumbColor_;
		focusBorder = focusBorder_;
		fieldFocusFillColor = fieldFocusFillColor_;
		fieldFocusBorderColor = fieldFocusBorderColor_;
		fieldFillColor = fieldFillColor_;
		fieldTextColor = fieldTextColor_;
		typedCharColor = typedCharColor_;
		separatorColor = separatorColor_;
		altColor = altColor_;
		softKeyHighlight = softKeyHighlight_;
		softKeyBackground = softKeyBackground_;
		softKeyBar = softKeyBar_;
		MenuScreen.softKeyLine = softKeyLine_;
		choiceTextColor = choiceTextColor_;
		fieldBorderColor = fieldBorderColor_;
		altTitleBgColor   = titleBgColor_;
		altTitleTextColor  = arrowColor_;
		modeBadgeColor = modeBadgeColor_;
		pressedFillColor = pressedFillColor_;
		modeBadgeTextColor   = modeBadgeTextColor_;
		selectedColor = selectedColor_;
		defaultSoftKeyTextColor = softKeyTextColor_;

		MenuScreen.globalItemColor = globalItemColor_;

		pressedBorderColor = pressedBorderColor_;
		titleTextColor = titleTextColor_;

		tabLineColor = tabLineColor_;

		choiceImageColor   = choiceImageColor_;
		hintColor   = hintColor_;
		linkColor = linkColor_;
		fieldDisabledTextColor = fieldDisabledTextColor_;
	}

	public final static void setHighlightAltColors(int highlightAlt2_, int highlightAlt_){
		altTitleBgColor = highlightAlt_;
		altTitleTextColor = highlightAlt2_;
	}

	public final static void applyFonts(Font f1, Font f2, Font f3, Font f4, Font f5, Font f6, Font f7, Font f8, Font f9){
		fontDefault = f1;
		fontLarge = f2;
		fontSmall = f3;
		fontMedium = f4;
		fontBold = f5;
		fontTitle = f6;
		fontHint = f7;
		fontMono = f8;
	}

	public final static void setInitialized(boolean e){
		initialized = e;
	}

	public final static void setRenderingLocked(boolean locked){
		if(locked){
			renderingLocked = true;
			return;
		}
		renderingLocked = false;
	}

	public final static boolean isRenderingLocked(){
		return renderingLocked;
	}

	public final static void setTruncateMiddle(boolean v){
		truncateMiddle = v;
	}

	public final static String truncate(String text, int width){
		return truncateToFont(fontDefault, text, width);
	}

	public final static String truncate(Font font, String text, int width){
		return truncateToFont(font, text, width);
	}

	public final static String truncate(Font font, String text, int maxWidth, String suffix){
		return truncateWithSuffix(font, text, maxWidth, suffix);
	}

	public final static String truncateToFont(Font font, String text, int width){
		return truncateWithSuffix(font, text, width, truncateSuffix);
	}

	public final static String truncateWithSuffix(Font font, String text, int maxWidth, String suffix){
		int fullwidth = font.stringWidth(text);
		if(fullwidth <= maxWidth) return text;

		// The empty string is checked after the width test, so it only returns here when it is
		// wider than maxWidth, which a negative width allows.
		int i = text.length()-1;

		if(text.length() == 0) return "";

		String add;

		if(truncateMiddle){
			//keep about a quarter of the width from the end of the text
			int quarter = maxWidth / 4;
			String qlen = text.substring(i);
			while(i > 0 && font.stringWidth(qlen) < quarter){
				i--;
				qlen = text.substring(i);
			}
			add = suffix + qlen;
		} else {
			add = suffix;
		}

		int w = maxWidth - font.stringWidth(add);

		String x = text;

		// The head is the longest prefix narrower than the space left after the suffix.
		for(int i2 = 1; i2 <= text.length(); i2++){
			if(font.stringWidth(text.substring(0, i2)) >= w){
				x = text.substring(0, i2-1);
				break;
			}
		}

		return x+add;
	}

	public final synchronized static void initResources(boolean flag){
		// Passing true reloads the commands even after the resources were initialized. The fonts
		// are replaced only while they are unset.
		if(!initialized || flag){
			if(fontDefault == null){
				Font gotFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

				fontDefault = gotFont;
				fontMono = gotFont;
				fontHint = gotFont;
				fontTitle = gotFont;
				fontLarge = gotFont;
				fontSmall = gotFont;
				fontMedium = gotFont;
				fontBold = gotFont;
			}

			try {
				commandOk		= new Command(LocalizedStrings.getString(132), Command.OK, 1);
				commandCancel	= new Command(LocalizedStrings.getString(118), Command.CANCEL, 9);
				commandBack		= new Command(LocalizedStrings.getString(116), Command.BACK, 1);
				commandAccept	= new Command(LocalizedStrings.getString(129), Command.OK, 1);
				commandExit		= new Command(LocalizedStrings.getString(122), Command.EXIT, 14);
				commandDelete	= new Command(LocalizedStrings.getString(126), Command.SCREEN, 1);
				commandEdit		= new Command(LocalizedStrings.getString(134), Command.SCREEN, 1);
				commandNext	= new Command(LocalizedStrings.getString(119), Command.BACK, 1);
				commandSelect	= new Command(LocalizedStrings.getString(132), Command.SCREEN, 1);
				commandMore		= new Command(LocalizedStrings.getString(130), Command.SCREEN, 1);
				commandOpenLink	= new Command(LocalizedStrings.textFromCodes(LocalizedStrings.OPEN_LINK_LABEL), Command.SCREEN, 1);
				commandCall		= new Command(LocalizedStrings.getString(117), Command.SCREEN, 1);
				commandWriteEmail	= new Command(LocalizedStrings.getString(133), Command.SCREEN, 1);
				// commandEmpty has an empty label. The timer and an unchanged selection run it.
				commandEmpty	= new Command("", Command.SCREEN, 1);
			} catch(Exception e){
			}

			fontHeight = fontDefault.getHeight();
			initialized = true;
		}
	}

	/** adds an item that gets the keys nothing else handled*/
	public final void addSubItem(Item2 item){
		if(subItems == null) {
			subItems = new Item2[]{ item };
			return;
		}
		Item2[] array = new Item2[subItems.length+1];
		System.arraycopy(subItems, 0, array, 0, subItems.length);
		array[array.length-1] = item;
		subItems = array;
	}
}
