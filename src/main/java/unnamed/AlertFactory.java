/*
 * Builds the client's menu screens and handles their commands: alerts, prompts, confirmations,
 * option lists, a message detail header with its body and paging links, a signature settings form,
 * a pass code form and an about screen. The static factories only assemble a MenuScreen. The
 * instance methods also record in fields what screen they built, chiefly `state`, `context` and
 * the Command objects they created. onCommand later compares incoming commands against those
 * fields by reference and branches on `state`. showPageDetail is meant to run before
 * buildBrowseForm: it sets state 0, the view mode and the item to select, which buildBrowseForm
 * then uses when it adds the body and the message commands.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * One instance is bound to a MainController. Its instance methods keep per-screen state in fields
 * so that onCommand, which every screen built with `this` as handler calls back, can tell which
 * screen a command came from.
 */
public final class AlertFactory implements CommandHandler
{
    /**
     * Checkbox choice of the latest confirmation built through newChoiceForm (delete or exit).
     * onCommand reads it in states 0 and 5 to persist global settings 2 and 9.
     */
    private TextItem choiceItem = null;
    /**
     * Yes/no choice built by showPrompt; onCommand reads it in state 2.
     */
    private TextItem radioItem = null;
    
    /**
     * Supplies the engine and the dispatch calls that onCommand forwards its results to.
     */
    private MainController navigator = null;
    
    /**
     * Selects the onCommand branch. showPageDetail sets 0, displayDetailChoice sets 1 or 3,
     * showPrompt 2, showExitConfirm 5 and newPassCodeForm 6; any other value makes the switch do
     * nothing.
     */
    private int state;
    /**
     * Payload handed back to the navigator on cancel and back. In states 1, 3 and 5, and on save,
     * it is cast to SyncSession, so those screens must be given one.
     */
    private Object context = null;
    /**
     * Delay passed to setTimer by newTimedForm.
     */
    private static short timeout = 2500;
    
    /**
     * The message commands are created by buildBrowseForm and stay null until it runs; onCommand
     * matches them by identity in state 0.
     */
    public Command replyCommand;
	public Command replyAllCommand;
	public Command forwardCommand;
	public Command deleteCommand;
	public Command markUnreadCommand;
	public Command nextCommand;
	public Command prevCommand;
	public Command toggleCommand;
	/**
	 * Set by showPageDetail to the first address item shown, and selected by buildBrowseForm when
	 * its body mode is 0.
	 */
	private Item2 focusItem; // for remembrance of previously focused item
	public String pageKey;
	public boolean dirty = false;
	/**
	 * showPageDetail only picks a value while this is 0, so a chosen view persists across messages
	 * until the toggle command flips it between 1 and 2.
	 */
	public short mode = 0; // views dialog header in different ways; 0 = not chosen yet, 1 = one link per address, 2 = single truncated line
	private TextItem prevLink;
	private TextItem nextLink;
	public TextItem currentItem; // editable item inserted by showNameEditor
	/**
	 * Set by the next/prev commands in onCommand, and read by showNameEditor to place the editor
	 * where that link was.
	 */
	private TextItem pendingItem; // link the editable item replaces after a next/prev request
	/**
	 * rangeStart and rangeEnd hold buildBrowseForm's startNdx and count; they only decide whether
	 * the mark-unread command is offered.
	 */
	private int rangeStart;
	private int rangeEnd;
	// pass code form specific vars
	private static Command passCancelCommand;
	/**
	 * The pass code fields are static, so they are shared by every instance, and the latest
	 * newPassCodeForm call overwrites them.
	 */
	private static Command submitCommand;
	private static SyncSession passState;
	private Object[] passArgs;
	private static int passIndex;
	private static TextItem passField;
	/**
	 * Caps the pass code field and is also the exact length onCommand requires before it accepts a
	 * response.
	 */
	private static int passLength = 6;
	// editable setting form specific vars
	private static TextItem signatureChoice;
	private static TextItem signatureText;
	private static Command saveCommand;
	private static Command discardCommand;
	
	public Command okCommand;
	public Command cancelCommand;
	public Command retryCommand;
	public Command pageCommand;
	/**
	 * Created once by displayDetailChoice and reused on later calls; onItemChanged reacts when it
	 * is the changed item.
	 */
	public TextItem pageSlider = null; // slider over the cached mailbox entries
	
	/**
	 * Set by showPageDetail; its arrays are indexed with the position of the page key.
	 */
	private PageData pageData; // provides the actual data
	/**
	 * Default cancel command returned by setDefaultCommand in buildBrowseForm; onCommand routes it
	 * according to `state`.
	 */
	private Command leftCommand;
	
	public AlertFactory(MainController nav) 
	{
		navigator = nav;
	}
	
	/**
	 * Builds an alert with wrapped, non-centered text. Passing centerPriority true skips the reset
	 * and header icon, and passing addString true reserves the scroll bar. It then adds an accept
	 * command and attaches the caller's tag.
	 */
	public static final MenuScreen newMessageForm(int priority, String header, CommandHandler listener, Object[] tag)
    {
        // create new client-specific Screen object
        MenuScreen base = newAlertForm(priority, header, listener, false, true, true);
        base.addCommand(MenuScreen.commandAccept);
        base.tag = tag;
        return base;
    }
	
	/**
	 * Unlike newMessageForm, centerPriority is false here, so newAlertForm resets the screen, adds
	 * the header icon and turns off global drawing; no scroll bar is reserved.
	 */
	public static final MenuScreen newPlainForm(int priority, String plainText, CommandHandler listener, Object[] tag) 
	{
		MenuScreen base = newAlertForm(priority, plainText, listener, false, false, false);
		base.addCommand(MenuScreen.commandAccept);
        base.tag = tag;
        return base;
	}
	
	/**
	 * Same layout as newMessageForm but with no accept command; the form instead gets the shared
	 * timeout.
	 */
	public static final MenuScreen newTimedForm(int priority, String header, CommandHandler listener, Object[] tag)
    {
        // create new client-specific Screen object
        MenuScreen base = newAlertForm(priority, header, listener, false, true, true);
        base.setTimer(timeout);
        base.tag = tag;
        return base;
    }

    /**
     * Builds a header link followed by one single-entry option row per string. Back is added as a
     * command and cancel becomes the default.
     */
    public static final MenuScreen newListForm(String header, String[] entries, String selectEntry, CommandHandler parent) 
    {
    	MenuScreen base = new MenuScreen(parent);
    	base.setCentered(false);
    	base.addItem(TextItem.newLink(base, header, false, false));
    	TextItem link = null;
    	for (int i = 0; i < entries.length; i++) {
    		link = TextItem.newOptionList(base, new String[] { entries[i]  }, new int[] { -1 }, new int[] { 0 }, false, false, (short) 4);
    		base.addItem(link);
    		// Focus goes to any entry equal to selectEntry, or to the first entry when selectEntry
    		// is empty. For entries {"A","B"}, "B" focuses the second row and "" focuses the
    		// first; a non-empty selectEntry that matches nothing leaves focus unset.
    		if (entries[i].equals(selectEntry) || (StringUtil.isEmpty(selectEntry) && i == 0)) {
    			base.setFocusItem(link);
    		}
    	}
    	base.addCommand(MenuScreen.commandBack);
    	base.setDefaultCommand(MenuScreen.commandCancel);
    	return base;
    }
    
    /**
     * Has no periodic work and always returns false.
     */
    public final boolean onPeriod()
    {
        return false;
    }
	/**
	 * Lays out the message header rows in order: sender, the preview text, the detail text, the
	 * two recipient groups in the current view mode, a comma-joined recipient line and a closing
	 * "-" item. The method resets state to 0 and stores the key and call data so later commands
	 * apply to this message.
	 */
	public final MenuScreen showPageDetail(String label, String preview, String detail, int response, Object callData, boolean showNow, PageData data)
    {
    	pageData = data;
    	String labelText = pageData.senderOf(label);
    	String stamp = pageData.getDisplayName(label);
    	Vector addresses = pageData.getRecipientNames(label);
    	Vector decorations = pageData.getRecipientAddresses(label);
    	// summarize also CC and BCC vectors for display
    	int index = pageData.indexOf(label);
    	Vector ccTo = pageData.toNames[index];
    	Vector ccTokens = pageData.toAddresses[index];
    	// When a group's truncated flag is set, "..." is appended after that group's entries in
    	// the one-per-address view.
    	String allowedCc = pageData.toTruncated[index] ? "..." : "";
    	Vector bccTo = pageData.ccNames[index];
    	Vector bccTokens = pageData.ccAddresses[index];
    	String allowedBcc = pageData.ccTruncated[index] ? "..." : "";
    	MenuScreen detailForm = new MenuScreen(this);
    	detailForm.setCentered(false);
    	detailForm.reserveScrollBar = true;
    	detailForm.pickMode = MenuScreen.pickFirst;
    	Item2 prevNode;
    	// Marks the form's existing header item to end its line, so the rows added below start on
    	// a line of their own.
    	if ((prevNode = (TextItem) detailForm.headerItem) != null) {
    		prevNode.lineEnd = true;
    	}
    	state = 0;
    	pageKey = label;
    	context = callData;
    	// Cleared here and set by buildBrowseForm once the body has been added.
    	dirty = false;
    	
    	LinkItem senderLabel = TextItem.newLinkStyled(detailForm, LocalizedStrings.getString(151), false, false, 2105504, false, false);
    	detailForm.addItem(senderLabel);
    	Vector senderNames = new Vector();
    	senderNames.addElement(stamp);
    	Vector senderAddresses = new Vector();
    	senderAddresses.addElement(labelText);
    	// The sender is passed as one-entry vectors, with the address as the primary text and the
    	// display name as the shown text. layoutLabels shows the name, or the address when the
    	// name is empty, and tags the node with the address.
    	layoutLabels(senderAddresses, senderNames, detailForm, senderLabel);
    	senderNames.removeAllElements();
    	senderAddresses.removeAllElements();
    	
    	LinkItem dateLabel = TextItem.newLinkStyled(detailForm, LocalizedStrings.getString(164), false, false, 2105504, false, false);
    	detailForm.addItem(dateLabel);
    	// An empty preview is replaced by a single space before it is split into words.
    	appendWords(detailForm, StringUtil.isEmpty(preview) ? " " : preview, dateLabel);
    	
    	Item2 currentNode = TextItem.newLinkStyled(detailForm, LocalizedStrings.getString(162), false, false, 2105504, false, false);
    	detailForm.addItem(currentNode);
    	appendWords(detailForm, detail, currentNode);
    	
    	// pick the single line view when a joined address line has text
    	if (mode == 0) {
    		String tempAddr;
    		if (ccTokens.size() > 0 && ccTo.size() > 0 && !StringUtil.isEmpty((tempAddr = AccountManager.joinNonEmpty(ccTo, ccTokens))))
    			mode = 2;
    		if (mode == 0 && bccTokens.size() > 0 && bccTo.size() > 0 
    				&& !StringUtil.isEmpty((tempAddr = AccountManager.joinNonEmpty(bccTo, bccTokens))))
    			mode = 2;
    	}
    	
    	// Becomes 1 once a one-per-address block has been laid out. The closing recipient line
    	// then leaves focusItem alone.
    	int addressBlocksShown = 0;
    	
    	if (mode == 1) {
    		
    		if (ccTokens.size() > 0 && ccTo.size() > 0) {
    			LinkItem headerNode = TextItem.newLinkStyled(detailForm, LocalizedStrings.getString(163), false, false, 2105504, false, false);
    			detailForm.addItem(headerNode);
    			Item2 tempHeader;
    			// currentNode moves to the first tagged address only when layoutLabels added any;
    			// otherwise it keeps the previous label node.
    			if ((tempHeader = layoutLabels(ccTokens, ccTo, detailForm, headerNode)) != null) {
    				currentNode = tempHeader;
    			}
    			// Focus goes to the first address of the first address block shown; later blocks
    			// don't move it. buildBrowseForm selects it and leaves the focus clear.
    			focusItem = currentNode;
    			addressBlocksShown = 1;
    			// Puts the "..." marker, or nothing, after the first address node of this block.
    			appendWords(detailForm, allowedCc, tempHeader);
    		}
    		if (bccTokens.size() > 0 && bccTo.size() > 0) {
    			LinkItem headerNode = TextItem.newLinkStyled(detailForm, LocalizedStrings.getString(146), false, false, 2105504, false, false);
    			detailForm.addItem(headerNode);
    			Item2 tempHeader;
    			if ((tempHeader = layoutLabels(bccTokens, bccTo, detailForm, headerNode)) != null) {
    				currentNode = tempHeader;
    			}
    			if (addressBlocksShown == 0) {
    				focusItem = currentNode;
    			}
    			addressBlocksShown = 1;
    			appendWords(detailForm, allowedBcc, tempHeader);
    		}
    	} else if (mode == 2) {
    		String tempAddr;
	    	if (ccTokens.size() > 0 && ccTo.size() > 0 && !StringUtil.isEmpty((tempAddr = AccountManager.joinNonEmpty(ccTo, ccTokens)))) {
	    		LinkItem labelNode = TextItem.newLinkStyled(detailForm, LocalizedStrings.getString(163), false, false, 2105504, false, false);
	    		detailForm.addItem(labelNode);
    			// The joined line is truncated to fit beside its label. The limit is view width
    			// minus scroll bar width minus the label's trailing width minus 1, so for 240, 6
    			// and 50 the text gets 183.
    			LinkItem addressLine = TextItem.newLinkStyled(detailForm, MenuScreen.truncate(tempAddr, detailForm.getViewWidth() - detailForm.getScrollBarWidth() - TextItem.trailingWidth(labelNode, null) - 1), false, true, 0, false, false);
    			addressBlocksShown = 0;
    			detailForm.addItem(addressLine);
	    	}
	    	if (bccTokens.size() > 0 && bccTo.size() > 0 && !StringUtil.isEmpty((tempAddr = AccountManager.joinNonEmpty(bccTo, bccTokens)))) {
	    		LinkItem labelNode = TextItem.newLinkStyled(detailForm, LocalizedStrings.getString(146), false, false, 2105504, false, false);
	    		detailForm.addItem(labelNode);
    			LinkItem addressLine = TextItem.newLinkStyled(detailForm, MenuScreen.truncate(tempAddr, detailForm.getViewWidth() - detailForm.getScrollBarWidth() - TextItem.trailingWidth(labelNode, null) - 1), false, true, 0, false, false);
	    		detailForm.addItem(addressLine);
	    	}
    	}
    	
		// Builds one comma-separated line. Each entry is the name if it is non-empty; otherwise it
		// is the address in angle brackets, provided both vectors have the same size and the
		// address is non-empty; otherwise it is localized string 165. For names ["Ann",""] and
		// addresses ["a@x","b@x"] this gives "Ann,<b@x>". No comma follows the last entry.
		if (addresses != null) {
			int length;
			if ((length = addresses.size()) > 0) {
				StringBuffer addrBuff = new StringBuffer(length);
				for (int i = 0; i < length; i++) {
					String tmp;
					if ((tmp = (String)addresses.elementAt(i)) != null && tmp.length() > 0) {
						addrBuff.append(tmp + (i == length - 1 ? "" : ","));
					} else {
						if (decorations != null && decorations.size() == length) {
							if ((tmp = (String)decorations.elementAt(i)) != null && tmp.length() > 0) {
								addrBuff.append("<" + tmp + ">" + (i == length - 1 ? "" : ","));
							} else {
								addrBuff.append(LocalizedStrings.getString(165) + (i == length - 1 ? "" : ","));
							}
						} else {
							addrBuff.append(LocalizedStrings.getString(165) + (i == length - 1 ? "" : ","));
						}
					}
				}
				if (addrBuff.length() > 0) {
					Item2 addressNode;
					((TextItem)(addressNode = TextItem.newIconStringFlag(detailForm, 1049291, "", true))).setAlignment(4);
					addressNode.fullWidth = false;
					if (addressBlocksShown == 0) {
						focusItem = addressNode;
					}
					detailForm.addItem(addressNode);
					appendWords(detailForm, addrBuff.toString(), addressNode);
				}
				addrBuff.setLength(0);
			}
		}
		
    	detailForm.addItem(TextItem.newOptionItem(detailForm, "-"));
    	
    	// No item is focused yet; buildBrowseForm makes the selection once the body exists.
    	detailForm.setFocusItem(null);
    	
    	if (showNow) {
    		// When showNow is false, the caller must display the returned form itself.
    		MidletController.current.setCurrentScreen(detailForm, MainController.instance);
    	}
    	
    	return detailForm;
    }
    
    /**
     * Flows each entry after firstLabel, with separators between entries, and adds the resulting
     * nodes to the form. The method returns the first node it tagged, or null when either vector
     * is empty. For primary ["a@x","b@x"] and second ["Ann",""], it shows "Ann ; b@x".
     */
    private Item2 layoutLabels(Vector primaryLabels, Vector secondLabels, MenuScreen form, Item2 firstLabel)
    {
    	// adds vectors of text items as label nodes to the form, separated by ';' and ending the line after the last one
    	Item2 parentNode = null;
    	Item2 currentNode = null;
    	// Only indices present in both vectors are shown, so extra entries in the longer vector
    	// are ignored.
    	int limit = Math.min(primaryLabels.size(), secondLabels.size());
    	Vector headerGroup = new Vector();
		// Index of the first node in headerGroup not yet tagged. It starts at 1 so the header is
		// never tagged, and nodes added for a separator are tagged on the next pass with the
		// following entry's primary text.
		int markNdx = 1;
		// The header sits at slot 0 so flowing starts beside it; it is dropped before adding, as
		// it is already on the form, and is not tagged.
		headerGroup.addElement(firstLabel);
		
		for (int i = 0; i < limit; i++) {
			String mainSubtext = (String)secondLabels.elementAt(i);
			String primaryText = (String)primaryLabels.elementAt(i);
			String teaserText = StringUtil.isEmpty(mainSubtext) ? primaryText : mainSubtext;
			
			TextItem.appendWord(form, headerGroup, MenuScreen.fontDefault, teaserText.toString(), true, -1, i == limit - 1, false, false, 0, false, form.getViewWidth(), '\uE001', i == 0);
			
			// tag every node added for this label with its primary text
			for (; markNdx < headerGroup.size(); markNdx++) {
				currentNode = (Item2)headerGroup.elementAt(markNdx);
				currentNode.id = primaryText;
				if (parentNode == null) {
					parentNode = currentNode;
				}
			}
			
			// Every entry but the last is followed by a ';' and skips the lineEnd step, so that
			// step only runs for the last entry.
			if (i != limit - 1) {
				
				TextItem.appendWord(form, headerGroup, MenuScreen.fontDefault, String.valueOf(';'), false, 0, false, false, false, 0, true, form.getViewWidth(), '\0', true);
				
				continue;
			}
			
			currentNode.lineEnd = true;
		}
		
		// The header is removed before the copy because it is already on the form and must not be
		// added twice.
		headerGroup.removeElementAt(0);
		Item2[] groupElts = new Item2[headerGroup.size()];
		headerGroup.copyInto(groupElts);
		form.addItems(groupElts, true);
		headerGroup.removeAllElements();
		
		return parentNode;
    }
    
    /**
     * Splits the body on spaces and flows each word after the header, flagging the last word. If
     * split returns null, an empty array is added.
     */
    private void appendWords(MenuScreen form, String body, Item2 header)
    {
    	// adds the text word by word after the header item
    	Vector blockSet = new Vector();
    	blockSet.addElement(header);
    	String[] chars;
		if ((chars = StringUtil.split(body, ' ', true)) != null) {
			for (int rowCounter = 0; rowCounter < chars.length; rowCounter++) {
	    		TextItem.appendWord(form, blockSet, MenuScreen.fontDefault, 
	    				chars[rowCounter], false, 0, rowCounter == chars.length - 1, 
	    				false, false, 0, true, form.getViewWidth(), '\0', false);
			}
		}
		
		blockSet.removeElementAt(0);
		Item2[] groupElts = new Item2[blockSet.size()];
		blockSet.copyInto(groupElts);
		form.addItems(groupElts, true);
		blockSet.removeAllElements();
    }
    
    /**
     * Works only in state 0 with a non-null form; otherwise it returns null. Any earlier editor is
     * removed first. The new editor is appended, or put in the place of the next/prev link that
     * was last activated. The editor is then selected, the commands are cleared and the form is
     * shown.
     */
    public final MenuScreen showNameEditor(String defaultValue, MenuScreen form)
    {
    	if (state == 0 && form != null)
        {
            // replace a previous editor; insert after the pending link if there is one, else append
            if (currentItem != null)
            {
            	form.removeItem(currentItem);
            }
            
            currentItem = TextItem.newGauge(form, (short) 0, defaultValue);
            ((Item2)currentItem).header = true;
            if (pendingItem == null)
            {
            	form.addItem(currentItem);
            }
            else
            {
            	// The editor is inserted before the pending link while that link is still present,
            	// so it can take the link's place, and only then is the link removed.
            	form.insertItemBefore(currentItem, pendingItem);
            	form.removeItem(pendingItem);
            }
            
            
            form.selectItem(currentItem);
            form.clearCommands(true);
            
            MidletController.current.setCurrentScreen(form, MainController.instance);

            return form;
        }
        return null;
    }
    
    /**
     * True from showNameEditor until the next buildBrowseForm call, which clears currentItem.
     */
    public final boolean hasNameEditor()
    {
    	if (currentItem != null)
    	{
    		return true;
    	}
    	
    	else
    	{
    		return false;
    	}
    }
    
    /**
     * The parameter `mode` shadows the field. It decides how bodyParts is split into a main text
     * and an extension text. this.mode only decides the toggle command. Any prev link goes above
     * the body; the message commands and any next link come after it.
     */
    public final MenuScreen buildBrowseForm(boolean suppressNav, int mode, Vector bodyParts, boolean needsMore, int totalItems, int startNdx, int count, MenuScreen form)
    {
    	// A null form returns at once and changes no stored state.
    	if (form == null) return null;
    	
    	rangeStart = startNdx;
    	rangeEnd = count;
    	currentItem = null; // zero out old reference to an old inserted item
    	// append nav to form if needed
    	if (!suppressNav)
    	{
    		prevCommand = form.addRightCommand(LocalizedStrings.getString(153));
    		prevLink = TextItem.newOptionList(form, new String[] {LocalizedStrings.getString(153)}, new int[] { 1115680 }, new int[] { 2, 0 }, false, false, (short) 4);
    		form.addItem(prevLink);
    	}
    	
    	StringBuffer bodyBuff = new StringBuffer();
    	StringBuffer extBodyBuff = null;
    	// build header, body text as appropriate
    	if (mode == 1)
    	{
    		for (int k = 0; k < bodyParts.size() - 1; k++)
    		{
    			bodyBuff.append((String)bodyParts.elementAt(k));
    		}
    		int extLen;
    		if ((extLen = bodyParts.size() - 1) >= 0) 
    		{ 
    			extBodyBuff = new StringBuffer((String)bodyParts.elementAt(extLen)); 
    		}
    	}
    	else if (mode == -1)
    	{
    		
    		if (bodyParts.elementAt(0) != null) 
    		{ 
    			bodyBuff.append((String)bodyParts.elementAt(0)); 
    		}
    		extBodyBuff = new StringBuffer();
    		for (int i = 1; i < bodyParts.size(); i++)
    		{
    			extBodyBuff.append((String)bodyParts.elementAt(i));
    		}
    	}
    	else
    	{
    		for (int k = 0; k < bodyParts.size(); k++)
        	{
        		bodyBuff.append((String)bodyParts.elementAt(k));
        	}
    	}
    	
    	String tempText = bodyBuff.toString();
		bodyBuff.setLength(0);
		Item2[] rows = null;
		
		if (!StringUtil.isEmpty(tempText))
		{
			StringBuffer buff;
			// The text is prefixed with the same control marker that newAlertForm uses for its
			// centered rich text, and escaped before it is parsed into rows.
			StringUtil.appendControl(buff = new StringBuffer(), '\uE003', (short) 0);
			buff.append((Object) StringUtil.escape(tempText.toCharArray(), true));
    		rows = StringUtil.parseRichText(form, buff.toString().toCharArray(), false, false, true, MenuScreen.fontDefault);
    		form.addItems(rows, false);
    		// Modes 1 and -1 select the last row of the main text, and mode 0 selects the address
    		// item remembered by showPageDetail. Other values select nothing.
    		if (mode == 1 || mode == -1) { form.selectItem(rows[rows.length - 1]); }
			else if (mode == 0 && focusItem != null) {
				form.setSelectedItem(focusItem);
			}
    		buff.setLength(0);
		}
		
		if (extBodyBuff != null)
		{
			String furtherText = extBodyBuff.toString();
			extBodyBuff.setLength(0);
			
			if (!StringUtil.isEmpty(furtherText))
			{
				StringBuffer moreBuff;
				StringUtil.appendControl(moreBuff = new StringBuffer(), '\uE003', (short) 0);
				moreBuff.append((Object) StringUtil.escape(furtherText.toCharArray(), true));
	    		rows = StringUtil.parseRichText(form, moreBuff.toString().toCharArray(), false, false, true, MenuScreen.fontDefault);
	    		form.addItems(rows, false);
	    		// In mode -1 the first extension row is then selected, replacing the earlier
	    		// selection.
	    		if (mode == -1) { 
	    			form.selectItem(rows[0]); 
	    		}
				moreBuff.setLength(0);
			}
		}
		
		// and do final navigation stuff
		dirty = true;
		leftCommand = form.setDefaultCommand(MenuScreen.commandCancel);
		deleteCommand = form.addCommand(form.addNewCommand(LocalizedStrings.textFromCodes(LocalizedStrings.DELETE_MESSAGE_LABEL)));
		replyCommand = form.addCommand(form.addNewCommand(LocalizedStrings.getString(104)));
		replyAllCommand = form.addCommand(form.addNewCommand(LocalizedStrings.getString(105)));
		forwardCommand = form.addCommand(form.addNewCommand(LocalizedStrings.getString(101)));
		// The toggle command only exists once a view has been chosen. It uses string 102 when the
		// view is one-per-address (1) and 103 otherwise.
		if (this.mode != 0)
		{
			String toggleStr = LocalizedStrings.getString(103);
			if (this.mode == 1)
			{
				toggleStr = LocalizedStrings.getString(102);
			}
			toggleCommand = form.addCommand(form.addNewCommand(toggleStr));
		}
		
		// Mark-unread is left out when startNdx is 1 and count is 3, 4 or 5. For example, (1, 4)
		// omits it and (2, 4) adds it.
		if (!(rangeStart == 1 && (rangeEnd == 3 || rangeEnd == 5 || rangeEnd == 4)))
		{
			markUnreadCommand = form.addCommand(form.addNewCommand(LocalizedStrings.textFromCodes(LocalizedStrings.MARK_UNREAD_LABEL)));
		}
    	// The next command and link are added only when needsMore is false and totalItems is at
    	// least 1024. So 1024 adds them and 1023 does not.
    	if (!needsMore && totalItems >= 1024) {
    		nextCommand = form.addRightCommand(LocalizedStrings.getString(147));
    		nextLink = TextItem.newOptionList(form, new String[] {LocalizedStrings.getString(147)}, new int[] { 1115681 }, new int[] { 2, 0 }, false, false, (short) 4);
    		form.addItem(nextLink);
    	}
    	form.setFocusItem(null);
		
		return form;    	
    }
    
    /**
     * Builds an option screen and sets `state` to type. Type 1 lists the cached mailbox names
     * below the shared slider. Type 3 lists the listener's display names and uses their ids as
     * item ids when the counts match. Other types list the two default answers. Focus goes to
     * entry defaultNdx, else to the first entry, and the screen is shown.
     */
    private void displayDetailChoice(Object data, int type, int defaultNdx, String headerText) {
    	

		MenuScreen menuItem = new MenuScreen(this);
		TextItem menuEntry = null;
		TextItem otherEntry = null;
		context = data;
		menuItem.setCentered(false);
		
		if (headerText != null) {
			menuItem.addItem(TextItem.newLink(menuItem, headerText, false, true));
		}
		
		// state is set before the cache check, so it keeps the new value even when the method
		// returns without showing anything.
		state = type;
		Item2 prevItem = null;
		pageCommand = menuItem.addNewCommand(LocalizedStrings.getString(132));
		menuItem.addCommand(pageCommand);
		menuItem.setDefaultCommand(MenuScreen.commandNext);
		// default entries; states 1 and 3 replace them with the mailbox lists
		String[] choiceItem = { LocalizedStrings.getString(112), LocalizedStrings.getString(111) };
		String[] subItem = null;
		if (state == 1) {
			MailFolder tmpList;
			
			if ((tmpList = ((SyncSession)data).cache) == null)
			{
				return; // nothing to show without a cache
			}
			choiceItem = tmpList.getNames();
			
			String[] arr = tmpList.getIds();
			
			short tmpIdx = (short)tmpList.currentIndex();
			
			// The slider uses the cache ids as values. Its value is set to the current cache index
			// so it opens on the current mailbox.
			if (pageSlider == null)
				pageSlider = TextItem.newArrowSlider(menuItem, arr, 1116705, 1116704, true);
			menuItem.addItem(pageSlider);
			menuItem.addSubItem(pageSlider);
			pageSlider.sliderValue = tmpIdx;
		}
		else if (state == 3) {
			MailFolder tmpList;
			choiceItem = (tmpList = ((SyncSession)data).listener).displayNames();
			subItem = tmpList.getIds();
		}
		
		for (int i = 0; choiceItem != null && i < choiceItem.length; i++)
		{
			menuEntry = TextItem.newOptionList(menuItem, new String[] {choiceItem[i]}, new int[] { -1 }, new int[] { 0 }, false, false, (short) 4);
			// Each entry's id is what onCommand later uses: the listener id in state 3 when the
			// counts match, otherwise the shown name.
			if (state == 3 && subItem != null && subItem.length == choiceItem.length) {
				menuEntry.id = subItem[i];
			}
			else {
				menuEntry.id = choiceItem[i];
			}
			
			if (i == 0) {
				otherEntry = menuEntry;
			}
			if (i == defaultNdx) {
				prevItem = menuEntry;
			}
			menuItem.addItem(menuEntry);
		}
		
		if (prevItem != null) {
			menuItem.setFocusItem(prevItem);
		}
		else if (otherEntry != null) {
			menuItem.setFocusItem(otherEntry);
		}
		
		MidletController.current.setCurrentScreen(menuItem, MainController.instance);
    	
    }
    
    /**
     * Opens the type-1 mailbox list with the first entry as default and no header.
     */
    public final void showSelection(Object params)
    {
    	displayDetailChoice(params, 1, 0, null);
    	
    }
    
    /**
     * Sets state 2. The choice is preselected at index 0 for yes and at 1 otherwise. The retry
     * command reports the choice, and next simply dispatches an empty request.
     */
    public final void showPrompt(Object params, boolean shouldAnswerYes)
    {
    	MenuScreen listItem = new MenuScreen(this);
    	context = params;
    	state = 2;
    	listItem.setCentered(false);
    	String[] header = { LocalizedStrings.getString(112), LocalizedStrings.getString(111)};
    	int[] actions = { 1117250, 1117251 };
    	// Index 0 of the choice is the yes answer; setNewMailAlerts gets true when it stays
    	// selected.
    	radioItem = TextItem.newChoice(listItem, LocalizedStrings.getString(157), 1, header, actions);
    	radioItem.setSelectedIndex(shouldAnswerYes ? 0 : 1, true);
    	listItem.addItem(radioItem);
    	
    	retryCommand = listItem.addNewCommand(LocalizedStrings.getString(129));
    	listItem.addCommand(retryCommand);
    	listItem.setDefaultCommand(MenuScreen.commandNext);
    	MidletController.current.setCurrentScreen(listItem, MainController.instance);
    }
    
    
    /**
     * Shows the exit confirmation screen with its "don't ask again" choice.
     * @param params Client data/control structure
     * @param stop first flag handed to the engine on accept
     * @param abort second flag handed to the engine on accept
     */
    public final void showExitConfirm(Object params, boolean stop, boolean abort)
    {
    	// state is set to 5 before the screen is built, so onCommand handles its commands as the
    	// exit dialog. The checkbox starts checked when global setting 9 is 1.
    	context = params;
    	state = 5;
    	cancelCommand = new Command(LocalizedStrings.getString(128), Command.SCREEN, 1);
    	Object[] results = newChoiceForm(LocalizedStrings.getString(22), new String[] 
		{
			LocalizedStrings.getString(17)
		}, AccountManager.getGlobalInt((short) 9) == 1, LocalizedStrings.getString(137), cancelCommand, this, 1114673, false);
    	MenuScreen confirm = (MenuScreen)results[0];
		choiceItem = (TextItem)results[1];
    	okCommand = (Command)results[2];
    	// onCommand reads the two flags back from the form's tag in this order when accept is
    	// chosen.
    	confirm.tag = new Boolean[] { new Boolean(stop), new Boolean(abort) };
    	navigator.showScreen(confirm);
    }
    
    

    /**
     * Opens the type-3 list built from the session listener.
     */
    public final void showOptions(Object params)
    {
    	displayDetailChoice(params, 3, 0, null);
    }
    
    /**
     * The static pass code and settings commands are matched first, whatever the state, then
     * leftCommand; only after that does the switch on `state` run. Each branch forwards its result
     * to the navigator, the engine or the MIDlet's message dispatch.
     */
    public final void onCommand(Command aCmd, Item2 button, MenuScreen form)
    {
    	// special case: handle pass code response
    	if (aCmd == submitCommand)
    	{
    		String response = passField.getString();
    		// A response of any other length than passLength is silently ignored, and the screen
    		// stays. With the limit of 6, "12345" does nothing.
    		if (response.length() != passLength)
    		{
    			return;
    		}
    		// An index of -1 means no account property is written, and -1 is passed on as the
    		// account for showInbox.
    		if (passIndex != -1)
    		{
    			AccountManager.setAccountProperty(passIndex, 18, "0", true);
    		}
    		
    		// With a session, the pass code updates its credentials, the session token is cleared
    		// and the inbox is shown. Without one, it opens the account with property 6, a slash
    		// and the code, so "user" and "123456" give "user/123456".
    		if (passState != null)
    		{
    			passState.updateCredentials(null, response);
    			passState.sessionToken = "";
    			navigator.engine.showInbox(LocalizedStrings.textFromCodes(LocalizedStrings.SIGNING_IN), passIndex == -1 ? -1 : Integer.parseInt(AccountManager.getAccountProperty(passIndex, 0)));
    		}
    		else
    		{
        		String username = new StringBuffer().append(AccountManager.getAccountProperty(passIndex, 6)).append("/").append(response).toString();
        		navigator.engine.openAccount(passIndex, username, LocalizedStrings.textFromCodes(LocalizedStrings.SIGNING_IN), false, false, null);
    		}
    	}
    	else if (aCmd == passCancelCommand)
    	{
    		AccountManager.setAccountProperty(passIndex, 18, "0", true);
    		MidletController.current.dispatchMessage(passArgs);
    	}
    	else if (aCmd == saveCommand)
    	{
    		// Index 1 is the "Off" entry of the choice built in newSettingsForm.
    		if (signatureText.getString().length() > 0)
    		{
	    		AccountManager.saveSignatureData(((SyncSession)context).accountId, signatureChoice.getSelectedIndex(), signatureText.getString());
    		}
    		else // if nothing is entered, assume OFF value
    		{
    			AccountManager.saveSignatureData(((SyncSession)context).accountId, 1, signatureText.getString());
    		}
    		// Save and discard both end by handing the stored context back to the navigator.
    		navigator.dispatchPayload(context);
    	}
    	
    	else if (aCmd == discardCommand)
    	{
    		navigator.dispatchPayload(context);
    	}
    	
    	else if (aCmd == this.leftCommand)
    	{
    		// The default cancel command built in buildBrowseForm goes back by state. State 0
    		// sends an empty request, state 1 asks the navigator with no recipients, and the rest
    		// dispatch the context.
    		switch (state)
    		{
    			case 0:
    				MidletController.current.dispatchMessage(MidletController.buildSimpleRequest(null));
    				break;
    			case 1:
    				navigator.sendMessageTo(null, false);
    				break;
    			default:
    				navigator.dispatchPayload(context);
    				break;
    		}
    	}
    	else
    	{
		    	switch (state)
		    	{
		    		case 0:
		    			if (aCmd == replyCommand)
					    {
					    	MidletController.current.dispatchMessage(MidletController.buildEvent((short) 4098, null, 
					    		MidletController.buildCodeRequest((short) 0, MidletController.buildSimpleRequest(null)), false));
					    }
					    
					    else if (aCmd == forwardCommand)
					    {
					    	MidletController.current.dispatchMessage(MidletController.buildEvent((short) 4100, null, 
						    	MidletController.buildCodeRequest((short) 0, MidletController.buildSimpleRequest(null)), false));
					    }
		    			
		    			else if (aCmd == toggleCommand)
					    {
		    				
		    				// toggle list mode and get data to reflect change
		    				if (mode == 2)
		    				{
		    					mode = 1;
		    				}
		    				else
		    				{
		    					mode = 2;
		    				}
		    				dirty = false;
		    				MidletController.current.dispatchMessage(MidletController.buildCodeRequest((short) 0, MidletController.buildSimpleRequest(null)));
		    			}
		    			
		    			else if (aCmd == replyAllCommand)
					    {
		    				MidletController.current.dispatchMessage(MidletController.buildEvent((short) 4099, null, 
									    	MidletController.buildCodeRequest((short) 0, MidletController.buildSimpleRequest(null)), false));
					    }
		    			
		    			else if (aCmd == deleteCommand)
					    {
		    				// When global setting 2 is already 1 the confirmation is skipped and
		    				// the delete proceeds at once.
		    				if (AccountManager.getGlobalInt((short) 2) == 1)
		    				{
		    					navigator.deleteMessages(context, true, true);
		    					return;
		    				}
		    				cancelCommand = new Command(LocalizedStrings.getString(118), Command.SCREEN, 1);
					    	// The equal case has already returned above, so the checkbox always
					    	// starts unchecked here.
					    	Object[] results = newChoiceForm(LocalizedStrings.getString(21), new String[] 
							{
								LocalizedStrings.getString(17)
							}, AccountManager.getGlobalInt((short) 2) == 1, LocalizedStrings.getString(129), cancelCommand, this, 1114673, true);
					    	MenuScreen confirm = (MenuScreen)results[0];
							choiceItem = (TextItem)results[1];
					    	okCommand = (Command)results[2];
					    	navigator.showScreen(confirm);
					    }
		    			
		    			else if (aCmd == markUnreadCommand)
				    	{
				    		navigator.markUnread(context);
				    		
				    	}
				    
				    
					    else if (aCmd == nextCommand)
					    {
					    	// The activated link is remembered so showNameEditor can put its
					    	// editor in that place. Next sends request code 1 and prev sends -1.
					    	pendingItem = nextLink;
					    	MidletController.current.dispatchMessage(MidletController.buildCodeRequest((short) 1, MidletController.buildSimpleRequest(null)));
					    }
					    
					    else if (aCmd == this.prevCommand)
					    {
					    	pendingItem = prevLink;
					    	MidletController.current.dispatchMessage(MidletController.buildCodeRequest((short) -1, MidletController.buildSimpleRequest(null)));
					    }
					    
					    else if (aCmd == okCommand)
					    {
					    	// Global setting 2 becomes 1 when getSelectedIndex reports a selection
					    	// (any value from 0 up), else 0. It is persisted before the delete, so
					    	// a checked box skips the confirmation next time.
					    	AccountManager.setGlobalInt((short) 2, choiceItem.getSelectedIndex() >= 0 ? 1 : 0);
					    	AccountManager.persistGlobalConfig();
					    	navigator.deleteMessages(context, true, true);
					    }
					    
					    else if (aCmd == cancelCommand)
					    {
					    	AccountManager.setGlobalInt((short) 2, choiceItem.getSelectedIndex() >= 0 ? 1 : 0);
					    	AccountManager.persistGlobalConfig();
					    	navigator.dispatchPayload(context);
					    }
					    
					    break;
		    		case 1:
		    		case 3:
				    	// In state 1, page sends the activated item's id to the navigator. In
				    	// state 3, it shifts the listener index by the distance to the focused
				    	// entry and announces the new current name.
				    	if (aCmd == pageCommand)
				    	{
				    		if (state == 1)
				    		{
				    			if (form.focused != null)
				    			{
				    				navigator.sendMessageTo(new String[] { button.id }, false);
				    			}
				    		}
				    		else if (state == 3)
				    		{
				    			MailFolder tmpList = ((SyncSession)context).listener;
					    		// The shift is relative. If the current index is 2 and the focused
					    		// id sits at index 5, the list shifts by 3.
					    		int idx = tmpList.indexOf(form.focused.id) - tmpList.currentIndex();
					    		tmpList.shiftIndex(idx);
					    		String textVal = tmpList.displayNames()[(short)tmpList.currentIndex()];
					    		MidletController.current.dispatchMessage(MidletController.buildSimpleRequest(LocalizedStrings.getStringWithArgs(170, new String[] { textVal })));
				    		}
				    	}
				    	else if (aCmd == MenuScreen.commandNext)
				    	{
				    		if (state == 1)
				    		{
				    			navigator.sendMessageTo(null, false);
				    		}
				    		else if (state == 3)
				    		{
				    			MidletController.current.dispatchMessage(MidletController.buildSimpleRequest(null));
				    		}
				    	}
		    			break;
		    		
		    		case 2:
		    			if (aCmd == retryCommand)
				    	{
				    		navigator.setNewMailAlerts(radioItem.getSelectedIndex() == 0, context);
				    	}
		    			else if (aCmd == MenuScreen.commandNext)
		    			{
		    				MidletController.current.dispatchMessage(MidletController.buildSimpleRequest(null));
		    			}
		    			break;
		    			
		    		case 5:
		    			// Global setting 9 is stored from the checkbox on any command in this
		    			// state, before accept or cancel is checked.
		    			AccountManager.setGlobalInt((short) 9, choiceItem.getSelectedIndex() >= 0 ? 1 : 0);
		    			AccountManager.persistGlobalConfig();
		    			if (aCmd == okCommand)
					    {
		    				// The tag was set by showExitConfirm as two Booleans, stop first,
		    				// then abort.
		    				Boolean[] arg = (Boolean[])form.tag;
		    				navigator.engine.close(arg[0].booleanValue(), arg[1].booleanValue());
		    			}
		    			else if (aCmd == cancelCommand)
		    			{
		    				navigator.dispatchPayload(context);			
		    			}
		    			break;
		    		
		    		default:
		    			break;
		    	}
    	}
    }
    
    /**
     * Only in state 0, and only for the prev or next link row, does an item offer its matching
     * paging command. Every other item gets an empty array.
     */
    public final Command[] getCommands(Item2 aNode, MenuScreen form)
	{
		
		// if node is Page Back link, get Page Back command; for Page Next, get Page Next command
		Vector aParams = new Vector();
		if (state == 0)
		{
			if (aNode == prevLink)
			{
				aParams.addElement(prevCommand);
			}
			
			else if (aNode == nextLink)
			{
				aParams.addElement(nextCommand);
			}
		}
		
		
		if (aParams.size() == 0) return new Command[] {};
		
		Command[] cmds = new Command[aParams.size()];
		aParams.copyInto(cmds);
		return (Command[])cmds;
		
	}
    
    /**
     * A slider change within the range of cache ids moves the cache's current index by the
     * difference. For a value of 3 with current index 1, it shifts by 2. The selection screen is
     * then rebuilt in every case.
     */
    public final void onItemChanged(Item2 aNode, MenuScreen form)
    {
    	if (aNode == pageSlider)
    	{
    		short tmpIdx;
    		if ((tmpIdx = pageSlider.sliderValue) < ((SyncSession)context).cache.getIds().length)
    		{
    			MailFolder tmpList = ((SyncSession)context).cache;
    			tmpList.shiftIndex(tmpIdx - tmpList.currentIndex());
    		}
    		showSelection(context);
    	}
    }
    
    /**
     * Builds the signature editor from the session's stored status and text. When isTest is false,
     * the screen is reset and given the header icon. Save and discard are static commands that
     * onCommand handles for the session stored in context.
     */
    public final MenuScreen newSettingsForm(CommandHandler parent, Object callData, boolean isTest)
    {
    	MenuScreen listItem = new MenuScreen(parent);
    	this.context = callData;
    	
    	listItem.clearIcon();
    	if (!isTest)
    	{
	    	listItem.reset();
	    	listItem.addItem(TextItem.newIconStringFlag(listItem, 1115136, "", false));
    	}
    	listItem.setCentered(false);
    	int isEnabled = AccountManager.getSignatureStatus(((SyncSession)context).accountId);
    	String val;
    	// A stored signature of length 0 is shown as the default signature text.
    	if ((val = AccountManager.getSignatureText(((SyncSession)context).accountId)).length() == 0) 
    	{
    		val = LocalizedStrings.textFromCodes(LocalizedStrings.DEFAULT_SIGNATURE);
    	}
    	
    	int[] actions = { 1117250, 1117251 };
    	signatureChoice = TextItem.newChoice(listItem, LocalizedStrings.getString(115), 1, new String[] 
		{
			"On", "Off"
		}, actions);
    	// The stored status is used directly as the index into {"On","Off"}.
    	signatureChoice.setSelectedIndex(isEnabled, true);
    	signatureText = TextItem.newMultiLineBox(listItem, LocalizedStrings.getString(114), val, 138412032, 256, 5);
    	signatureText.cursorToEnd(false);
    	listItem.addItem(signatureChoice);
    	listItem.addItem(signatureText);
    	saveCommand = new Command(LocalizedStrings.getString(131), Command.OK, 1);
    	discardCommand = new Command(LocalizedStrings.getString(118), Command.BACK, 1);
    	listItem.addCommand(saveCommand);
    	listItem.setDefaultCommand(discardCommand);
    	return listItem;
    }
    
    // pass code entry screen
	public final MenuScreen newPassCodeForm(CommandHandler parent, int index, SyncSession mailage, Object loginData, Object[] popData, Object[] contextMenu) 
	{
		// Fills the static pass code fields read by onCommand, then builds a field limited to
		// passLength characters with submit as a command and cancel as the default.
		state = 6;
		passArgs = contextMenu;
		passIndex = index;
		passState = mailage;
    	MenuScreen listItem = new MenuScreen(parent);
    	this.context = loginData;
    	listItem.clearIcon();
    	passField = TextItem.newTextFieldLimited(listItem, "PassCode:", "", passLength);
    	((Item2)passField).header = false;
    	listItem.addItem(passField);
    	listItem.addItem(TextItem.newLinkStyled(listItem, "Powered by", false, true, 0, true, false));
    	listItem.addItem(TextItem.newIconStringFlag(listItem, 1116416, "", true));
    	submitCommand = new Command(LocalizedStrings.getString(120), Command.OK, 1);
    	passCancelCommand = new Command(LocalizedStrings.getString(118), Command.BACK, 1);
    	listItem.addCommand(submitCommand);
    	listItem.setDefaultCommand(passCancelCommand);
    	return listItem;
	}
    
    // about screen
	public final static MenuScreen newAboutForm(CommandHandler parent, boolean willHaveButton, int type)
	{
    	MenuScreen aboutScreen = new MenuScreen(parent);
    	aboutScreen.reset();
    	aboutScreen.addItem(TextItem.newIconStringFlag(aboutScreen, 1118976, "", true));
    	aboutScreen.addItem(TextItem.newSpacer(aboutScreen, 14, true));
    	aboutScreen.addItem(TextItem.newIconStringFlag(aboutScreen, 1114368, "", true));
    	StringBuffer tmp = new StringBuffer(LocalizedStrings.getString(140));
		tmp.append(MidletController.midlet.getAppProperty("MIDlet-Version"));
    	aboutScreen.addItems(TextItem.wrapText(aboutScreen, tmp.toString(), false, true, -1, false, 0, false), true);
    	if (willHaveButton) {
    		aboutScreen.addCommand(MenuScreen.commandAccept);
    	}
    	return aboutScreen;
	}
	
    /**
     * The shared builder behind the other alert and confirm factories. priority chooses the icon,
     * centered chooses rich text over plain wrapping, centerPriority false resets the screen and
     * adds a header icon, and addString sets both reserveScrollBar and swapMode.
     */
    public final static MenuScreen newAlertForm(int priority, String text, CommandHandler target, boolean centered, boolean centerPriority, boolean addString)
    {
    	MenuScreen base = new MenuScreen(target);
    	// These three priorities also clear the screen's icon.
    	if (priority == 1114672 || priority == 1114673 || priority == 1114674)
    	{
    		base.clearIcon();
    	}
    	
    	base.reserveScrollBar = addString;
    	base.swapMode = addString;
    	
    	if (!centerPriority)
    	{
    		base.reset();
    		base.addItem(TextItem.newIconStringFlag(base, 1115136, "", false));
    	}
    	
    	if (!centerPriority)
    	{
    		base.drawGlobals = false;
    	}
    	
    	if (priority > -1)
    	{
    		TextItem iconImageItem = TextItem.newIconStringFlag(base, priority, "", true);
    		// The icon is padded with equal spacers to fill 70. An image 40 high gets 15 above and
    		// 15 below; one 90 high gets 0, because the max clamps the negative value.
    		int delta = Math.max(0, ((70 - StringUtil.getImage(priority).getHeight()) / 2));
    		
    		base.addItem(TextItem.newSpacer(base, delta, true));
    		base.addItem(iconImageItem);
    		base.addItem(TextItem.newSpacer(base, delta, true));
    	}
    	
    	if (!centered)
    	{
    		base.addItems(TextItem.wrapText(base, text, false, false,  -1, false, 0, false), true);
    	}
    	
    	else
    	{
    		StringBuffer textBuff;
    		
    		// Centered text is prefixed with a control marker and escaped before parseRichText
    		// builds its rows.
    		StringUtil.appendControl(textBuff = new StringBuffer(), '\uE003', (short) 0);
    		textBuff.append((Object) StringUtil.escape(text.toCharArray(), true));
    		
    		base.addItems(StringUtil.parseRichText(base, textBuff.toString().toCharArray(), false, false, true, MenuScreen.fontDefault), true);
    	}
    	
    	return base;
    }
    
    /**
     * A centered confirm whose type is used as the icon priority. It keeps the reset and header
     * icon and reserves no scroll bar.
     */
    public static final MenuScreen newPrompt(String strText, CommandHandler target, Command yesCmd, Command noCmd, int type)
    {
    	return newConfirmForm(strText, yesCmd, noCmd, target, type, true, false, false);
    }
    
    /**
     * proceedCmd is added as a command and skipCmd becomes the default; both go to the target
     * handler.
     */
    public static final MenuScreen newConfirmForm(String strText, Command proceedCmd, Command skipCmd, CommandHandler target, int type, boolean centered, boolean centerPriority, boolean addString)
	{
    	MenuScreen base = newAlertForm(type, strText, target, centered, centerPriority, addString);
    	base.setCentered(true);
    	base.addCommand(proceedCmd);
    	base.setDefaultCommand(skipCmd);
		return base;
	}
    
    /**
     * Builds a centered confirmation with a scroll bar, a checkbox list and an accept command. It
     * returns {form, choice, accept command}, in the order callers cast them. When enabled is true
     * the first option starts selected.
     */
    public static final Object[] newChoiceForm(String strText, String[] strOptions, boolean enabled, String acceptCmdText, Command secondDefaultCmd, CommandHandler target, int type, boolean centerPriority)
	{
    	MenuScreen base = newAlertForm(type, strText, target, true, centerPriority, true);
    	int[] actions = { 1117248, 1117249 };
    	TextItem choiceItem = TextItem.newChoice(base, null, 2, strOptions, actions);
    	if (enabled)
    	{
    		choiceItem.setSelectedIndex(0, true);
    	}
    	base.addItem(choiceItem);
    	Command acceptCmd = base.addCommand(base.addNewCommand(acceptCmdText));
    	base.setDefaultCommand(secondDefaultCmd);
		return new Object[] { base, choiceItem, acceptCmd };
	}
}
