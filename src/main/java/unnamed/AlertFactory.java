package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class AlertFactory implements Observer
{
    private AlertAction choiceItem = null;
    private AlertAction radioItem = null;
    
    private AppContext navigator = null;
    
    private int state;
    private Object context = null;
    private static short timeout = 2500;
    
    public Command insertCommand;
	public Command removeCommand;
	public Command renameCommand;
	public Command securityCommand;
	public Command moveCommand;
	public Command nextCommand;
	public Command prevCommand;
	public Command toggleCommand;
	private CommandListener2 focusItem; // for remembrance of previously focused item
	public String pageKey;
	public boolean dirty = false;
	public short mode = 0; // views dialog header in different ways; 0 = not chosen yet, 1 = one link per address, 2 = single truncated line
	private AlertAction prevLink;
	private AlertAction nextLink;
	public AlertAction currentItem; // editable item inserted by showNameEditor
	private AlertAction pendingItem; // link the editable item replaces after a next/prev request
	private int rangeStart;
	private int rangeEnd;
	// pass code form specific vars
	private static Command passCancelCommand;
	private static Command submitCommand;
	private static MailRequest passState;
	private Object[] passArgs;
	private static int passIndex;
	private static AlertAction passField;
	private static int passLength = 6;
	// editable setting form specific vars
	private static AlertAction sortItem;
	private static AlertAction valueItem;
	private static Command saveCommand;
	private static Command discardCommand;
	
	public Command okCommand;
	public Command cancelCommand;
	public Command retryCommand;
	public Command pageCommand;
	public AlertAction pageSlider = null; // slider over the cached mailbox entries
	
	private BatchLoader pageData; // provides the actual data
	private Command leftCommand;
	
	public AlertFactory(AppContext nav) 
	{
		navigator = nav;
	}
	
	public static final AlertScreen newMessageForm(int priority, String header, Observer listener, Object[] tag)
    {
        // create new client-specific Screen object
        AlertScreen base = newAlertForm(priority, header, listener, false, true, true);
        base.addCommand(AlertScreen.commandAccept);
        base.tag = tag;
        return base;
    }
	
	public static final AlertScreen newPlainForm(int priority, String plainText, Observer listener, Object[] tag) 
	{
		AlertScreen base = newAlertForm(priority, plainText, listener, false, false, false);
		base.addCommand(AlertScreen.commandAccept);
        base.tag = tag;
        return base;
	}
	
	public static final AlertScreen newTimedForm(int priority, String header, Observer listener, Object[] tag)
    {
        // create new client-specific Screen object
        AlertScreen base = newAlertForm(priority, header, listener, false, true, true);
        base.setTimer(timeout);
        base.tag = tag;
        return base;
    }

    public static final AlertScreen newListForm(String header, String[] entries, String selectEntry, Observer parent) 
    {
    	AlertScreen base = new AlertScreen(parent);
    	base.setCentered(false);
    	base.addItem(AlertAction.createHeader(base, header, false, false));
    	AlertAction link = null;
    	for (int i = 0; i < entries.length; i++) {
    		link = AlertAction.createLink(base, new String[] { entries[i]  }, new int[] { -1 }, new int[] { 0 }, false, false, (short) 4);
    		base.addItem(link);
    		if (entries[i].equals(selectEntry) || (Strings.isEmpty(selectEntry) && i == 0)) {
    			base.setFocusItem(link);
    		}
    	}
    	base.addCommand(AlertScreen.commandBack);
    	base.setDefaultCommand(AlertScreen.commandCancel);
    	return base;
    }
    
    public final boolean isReadOnly()
    {
        return false;
    }
	/**
	 * Builds the detail screen for one entry of the loader: sender, date, subject, then CC and BCC
	 * blocks and the recipient list, ending with a separator. Resets state to 0 and dirty to false
	 * so browse commands are handled next. The label must be known to the loader, as its index
	 * picks the CC and BCC arrays.
	 */
	public final AlertScreen showPageDetail(String label, String preview, String detail, int response, Object callData, boolean showNow, BatchLoader data)
    {
    	pageData = data;
    	String labelText = pageData.getAddress(label);
    	String stamp = pageData.getDisplayName(label);
    	Vector addresses = pageData.getRecipientNames(label);
    	Vector decorations = pageData.getRecipientAddresses(label);
    	// summarize also CC and BCC vectors for display
    	int index = pageData.indexOf(label);
    	Vector ccTo = pageData.ccNames[index];
    	Vector ccTokens = pageData.ccAddresses[index];
    	// An ellipsis is appended after the list when the loader flags more CC addresses than it
    	// holds; the same holds for BCC.
    	String allowedCc = pageData.ccMore[index] ? "..." : "";
    	Vector bccTo = pageData.bccNames[index];
    	Vector bccTokens = pageData.bccAddresses[index];
    	String allowedBcc = pageData.bccMore[index] ? "..." : "";
    	AlertScreen detailForm = new AlertScreen(this);
    	detailForm.setCentered(false);
    	detailForm.modal = true;
    	detailForm.layoutStyle = AlertScreen.STYLE_DETAIL;
    	CommandListener2 prevNode;
    	// The header item is cast to AlertAction, so a header of any other type would throw here.
    	if ((prevNode = (AlertAction) detailForm.headerItem) != null) {
    		prevNode.lineEnd = true;
    	}
    	state = 0;
    	pageKey = label;
    	context = callData;
    	dirty = false;
    	
    	LabelItem senderLabel = AlertAction.createLabel(detailForm, LocalizedText.getString(151), false, false, 2105504, false, false);
    	detailForm.addItem(senderLabel);
    	Vector senderNames = new Vector();
    	senderNames.addElement(stamp);
    	Vector senderAddresses = new Vector();
    	senderAddresses.addElement(labelText);
    	layoutLabels(senderAddresses, senderNames, detailForm, senderLabel);
    	senderNames.removeAllElements();
    	senderAddresses.removeAllElements();
    	
    	LabelItem dateLabel = AlertAction.createLabel(detailForm, LocalizedText.getString(164), false, false, 2105504, false, false);
    	detailForm.addItem(dateLabel);
    	appendWords(detailForm, Strings.isEmpty(preview) ? " " : preview, dateLabel);
    	
    	CommandListener2 currentNode = AlertAction.createLabel(detailForm, LocalizedText.getString(162), false, false, 2105504, false, false);
    	detailForm.addItem(currentNode);
    	appendWords(detailForm, detail, currentNode);
    	
    	// pick the single line view when a joined address line has text
    	if (mode == 0) {
    		String tempAddr;
    		if (ccTokens.size() > 0 && ccTo.size() > 0 && !Strings.isEmpty((tempAddr = AccountStore.joinNonEmpty(ccTo, ccTokens))))
    			mode = 2;
    		if (mode == 0 && bccTokens.size() > 0 && bccTo.size() > 0 
    				&& !Strings.isEmpty((tempAddr = AccountStore.joinNonEmpty(bccTo, bccTokens))))
    			mode = 2;
    	}
    	
    	int addressBlocksShown = 0;
    	
    	if (mode == 1) {
    		
    		if (ccTokens.size() > 0 && ccTo.size() > 0) {
    			LabelItem headerNode = AlertAction.createLabel(detailForm, LocalizedText.getString(163), false, false, 2105504, false, false);
    			detailForm.addItem(headerNode);
    			CommandListener2 tempHeader;
    			if ((tempHeader = layoutLabels(ccTokens, ccTo, detailForm, headerNode)) != null) {
    				currentNode = tempHeader;
    			}
    			// Focus goes to the last node of the first address block shown, or its header if
    			// layoutLabels added nothing; later blocks don't move it.
    			focusItem = currentNode;
    			addressBlocksShown = 1;
    			appendWords(detailForm, allowedCc, tempHeader);
    		}
    		if (bccTokens.size() > 0 && bccTo.size() > 0) {
    			LabelItem headerNode = AlertAction.createLabel(detailForm, LocalizedText.getString(146), false, false, 2105504, false, false);
    			detailForm.addItem(headerNode);
    			CommandListener2 tempHeader;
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
	    	if (ccTokens.size() > 0 && ccTo.size() > 0 && !Strings.isEmpty((tempAddr = AccountStore.joinNonEmpty(ccTo, ccTokens)))) {
	    		LabelItem labelNode = AlertAction.createLabel(detailForm, LocalizedText.getString(163), false, false, 2105504, false, false);
	    		detailForm.addItem(labelNode);
    			// The line is cut to fit beside its label: form width less scroll bar, label width
    			// and one pixel. With width 240, bar 6 and label 40 the limit is 193.
    			LabelItem addressLine = AlertAction.createLabel(detailForm, AlertScreen.truncate(tempAddr, detailForm.getWidth3() - detailForm.getScrollBarWidth() - AlertAction.getLabelWidth(labelNode, null) - 1), false, true, 0, false, false);
    			// The single line view sets no focus, so the recipient node below may take it.
    			addressBlocksShown = 0;
    			detailForm.addItem(addressLine);
	    	}
	    	if (bccTokens.size() > 0 && bccTo.size() > 0 && !Strings.isEmpty((tempAddr = AccountStore.joinNonEmpty(bccTo, bccTokens)))) {
	    		LabelItem labelNode = AlertAction.createLabel(detailForm, LocalizedText.getString(146), false, false, 2105504, false, false);
	    		detailForm.addItem(labelNode);
    			LabelItem addressLine = AlertAction.createLabel(detailForm, AlertScreen.truncate(tempAddr, detailForm.getWidth3() - detailForm.getScrollBarWidth() - AlertAction.getLabelWidth(labelNode, null) - 1), false, true, 0, false, false);
	    		detailForm.addItem(addressLine);
	    	}
    	}
    	
		if (addresses != null) {
			int length;
			if ((length = addresses.size()) > 0) {
				// The capacity is only a starting size; the buffer grows as needed.
				StringBuffer addrBuff = new StringBuffer(length);
				for (int i = 0; i < length; i++) {
					String tmp;
					// Each recipient shows its name, else its address in angle brackets, else a
					// localized placeholder; addresses are used only when both vectors have equal
					// length. All but the last get a trailing comma.
					if ((tmp = (String)addresses.elementAt(i)) != null && tmp.length() > 0) {
						addrBuff.append(tmp + (i == length - 1 ? "" : ","));
					} else {
						if (decorations != null && decorations.size() == length) {
							if ((tmp = (String)decorations.elementAt(i)) != null && tmp.length() > 0) {
								addrBuff.append("<" + tmp + ">" + (i == length - 1 ? "" : ","));
							} else {
								addrBuff.append(LocalizedText.getString(165) + (i == length - 1 ? "" : ","));
							}
						} else {
							addrBuff.append(LocalizedText.getString(165) + (i == length - 1 ? "" : ","));
						}
					}
				}
				if (addrBuff.length() > 0) {
					CommandListener2 addressNode;
					((AlertAction)(addressNode = AlertAction.createImage(detailForm, 1049291, "", true))).setLayoutMode(4);
					addressNode.selectable = false;
					// The recipient node takes focus only when no CC or BCC block set it first.
					if (addressBlocksShown == 0) {
						focusItem = addressNode;
					}
					detailForm.addItem(addressNode);
					appendWords(detailForm, addrBuff.toString(), addressNode);
				}
				addrBuff.setLength(0);
			}
		}
		
    	detailForm.addItem(AlertAction.createSeparator(detailForm, "-"));
    	
    	// Focus on the form is cleared; focusItem is kept and applied later by buildBrowseForm in
    	// mode 0.
    	detailForm.setFocusItem((CommandListener2)null);
    	
    	if (showNow) {
    		AppHost.ui.showScreen(detailForm, AppContext.TRANSITION_DEFAULT);
    	}
    	
    	return detailForm;
    }
    
    /**
     * Lays out the labels pairwise up to the shorter vector, showing the second text when it is
     * non-empty and the first otherwise. Every node made for a label carries its first text in
     * data. Returns the first node added, or null when either vector is empty.
     */
    private CommandListener2 layoutLabels(Vector primaryLabels, Vector secondLabels, AlertScreen form, CommandListener2 firstLabel)
    {
    	// adds vectors of text items as label nodes to the form, separated by ';' and ending the line after the last one
    	CommandListener2 parentNode = null;
    	CommandListener2 currentNode = null;
    	int limit = Math.min(primaryLabels.size(), secondLabels.size());
    	Vector headerGroup = new Vector();
		int markNdx = 0;
		// The header sits at slot 0 so flowing starts beside it; it is dropped before adding, as
		// it is already on the form.
		headerGroup.addElement(firstLabel);
		
		for (int i = 0; i < limit; i++) {
			String mainSubtext = (String)secondLabels.elementAt(i);
			String primaryText = (String)primaryLabels.elementAt(i);
			String teaserText = Strings.isEmpty(mainSubtext) ? primaryText : mainSubtext;
			
			AlertAction.appendFlow(form, headerGroup, AlertScreen.fontDefault, teaserText.toString(), true, -1, i == limit - 1, false, false, 0, false, form.getWidth3(), '\uE001', i == 0);
			
			// tag every node added for this label with its primary text
			for (; markNdx < headerGroup.size(); markNdx++) {
				currentNode = (CommandListener2)headerGroup.elementAt(markNdx);
				currentNode.data = primaryText;
				if (parentNode == null) {
					parentNode = currentNode;
				}
			}
			
			if (i != limit - 1) {
				
				AlertAction.appendFlow(form, headerGroup, AlertScreen.fontDefault, String.valueOf(';'), false, 0, false, false, false, 0, true, form.getWidth3(), '\0', true);
				
				continue;
			}
			
			// Only the last label ends the line; the others are followed by a ";" node.
			currentNode.lineEnd = true;
		}
		
		headerGroup.removeElementAt(0);
		CommandListener2[] groupElts = new CommandListener2[headerGroup.size()];
		headerGroup.copyInto(groupElts);
		form.addItems(groupElts, true);
		headerGroup.removeAllElements();
		
		return parentNode;
    }
    
    /**
     * Flows the text word by word after the header and adds the new nodes, not the header, to the
     * form. A null result from split adds nothing.
     */
    private void appendWords(AlertScreen form, String body, CommandListener2 header)
    {
    	// adds the text word by word after the header item
    	Vector blockSet = new Vector();
    	blockSet.addElement(header);
    	String[] chars;
		if ((chars = Strings.split(body, ' ', true)) != null) {
			for (int rowCounter = 0; rowCounter < chars.length; rowCounter++) {
	    		AlertAction.appendFlow(form, blockSet, AlertScreen.fontDefault, 
	    				chars[rowCounter], false, 0, rowCounter == chars.length - 1, 
	    				false, false, 0, true, form.getWidth3(), '\0', false);
			}
		}
		
		blockSet.removeElementAt(0);
		CommandListener2[] groupElts = new CommandListener2[blockSet.size()];
		blockSet.copyInto(groupElts);
		form.addItems(groupElts, true);
		blockSet.removeAllElements();
    }
    
    public final AlertScreen showNameEditor(String defaultValue, AlertScreen form)
    {
    	// An editor is made only in state 0 with a form; otherwise null is returned and nothing
    	// changes.
    	if (state == 0 && form != null)
        {
            // replace a previous editor; insert after the pending link if there is one, else append
            if (currentItem != null)
            {
            	form.removeItem(currentItem);
            }
            
            currentItem = AlertAction.createEditor(form, (short) 0, defaultValue);
            ((CommandListener2)currentItem).highlighted = true;
            // Without a pending link the editor is appended; with one it takes the link's place.
            // pendingItem is not cleared here.
            if (pendingItem == null)
            {
            	form.addItem(currentItem);
            }
            else
            {
            	form.insertItemAfter(currentItem, pendingItem);
            	form.removeItem(pendingItem);
            }
            
            
            form.selectItem(currentItem);
            form.clearCommands(true);
            
            AppHost.ui.showScreen(form, AppContext.TRANSITION_DEFAULT);

            return form;
        }
        return null;
    }
    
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
     * Fills the browse page. Mode 1 puts the last part in a second block and focuses the end of
     * the first; mode -1 puts the first part first and focuses the start of the rest; other modes
     * join all parts. A null entry in modes 1 and 0 throws.
     */
    public final AlertScreen buildBrowseForm(boolean suppressNav, int mode, Vector bodyParts, boolean needsMore, int totalItems, int startNdx, int count, AlertScreen form)
    {
    	if (form == null) return null;
    	
    	rangeStart = startNdx;
    	// rangeEnd holds the count, not an end index; both decide below whether the move command
    	// is offered.
    	rangeEnd = count;
    	// Cleared so showNameEditor doesn't try to remove an editor from the old page.
    	currentItem = null; // zero out old reference to an old inserted item
    	// append nav to form if needed
    	if (!suppressNav)
    	{
    		prevCommand = form.addRightCommand(LocalizedText.getString(153));
    		prevLink = AlertAction.createLink(form, new String[] {LocalizedText.getString(153)}, new int[] { 1115680 }, new int[] { 2, 0 }, false, false, (short) 4);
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
    		// With no parts extLen is -1 and no second block is made.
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
		CommandListener2[] rows = null;
		
		if (!Strings.isEmpty(tempText))
		{
			StringBuffer buff;
			Strings.appendControl(buff = new StringBuffer(), '\uE003', (short) 0);
			buff.append((Object) Strings.escape(tempText.toCharArray(), true));
    		rows = Strings.parseRichText(form, buff.toString().toCharArray(), false, false, true, AlertScreen.fontDefault);
    		form.addItems(rows, false);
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
			
			if (!Strings.isEmpty(furtherText))
			{
				StringBuffer moreBuff;
				Strings.appendControl(moreBuff = new StringBuffer(), '\uE003', (short) 0);
				moreBuff.append((Object) Strings.escape(furtherText.toCharArray(), true));
	    		rows = Strings.parseRichText(form, moreBuff.toString().toCharArray(), false, false, true, AlertScreen.fontDefault);
	    		form.addItems(rows, false);
	    		if (mode == -1) { 
	    			form.selectItem(rows[0]); 
	    		}
				moreBuff.setLength(0);
			}
		}
		
		// and do final navigation stuff
		dirty = true;
		leftCommand = form.setDefaultCommand(AlertScreen.commandCancel);
		securityCommand = form.addCommand(form.addNewCommand(LocalizedText.getString(LocalizedText.CMD_SECURITY)));
		insertCommand = form.addCommand(form.addNewCommand(LocalizedText.getString(104)));
		removeCommand = form.addCommand(form.addNewCommand(LocalizedText.getString(105)));
		renameCommand = form.addCommand(form.addNewCommand(LocalizedText.getString(101)));
		// The field mode, not the mode parameter: the toggle offers the other layout and is hidden
		// while mode is still 0.
		if (this.mode != 0)
		{
			String toggleStr = LocalizedText.getString(103);
			if (this.mode == 1)
			{
				toggleStr = LocalizedText.getString(102);
			}
			toggleCommand = form.addCommand(form.addNewCommand(toggleStr));
		}
		
		// The move command is left out only when start is 1 and count is 3, 4 or 5.
		if (!(rangeStart == 1 && (rangeEnd == 3 || rangeEnd == 5 || rangeEnd == 4)))
		{
			moveCommand = form.addCommand(form.addNewCommand(LocalizedText.getString(LocalizedText.CMD_MOVE)));
		}
    	// The next link appears only when no more data is needed and the total is at least 1024.
    	if (!needsMore && totalItems >= 1024) {
    		nextCommand = form.addRightCommand(LocalizedText.getString(147));
    		nextLink = AlertAction.createLink(form, new String[] {LocalizedText.getString(147)}, new int[] { 1115681 }, new int[] { 2, 0 }, false, false, (short) 4);
    		form.addItem(nextLink);
    	}
    	form.setFocusItem((CommandListener2)null);
		
		return form;    	
    }
    
    /**
     * Shows a choice list and sets state to type, so onCommand reads its commands. State 1 lists
     * the cache names with a slider and returns silently with no cache; state 3 lists the listener
     * titles with ids as data when the lengths match; other types show two fixed entries. Focus
     * goes to defaultNdx when in range, else the first entry.
     */
    private void displayDetailChoice(Object data, int type, int defaultNdx, String headerText) {
    	

		AlertScreen menuItem = new AlertScreen(this);
		AlertAction menuEntry = null;
		AlertAction otherEntry = null;
		context = data;
		menuItem.setCentered(false);
		
		if (headerText != null) {
			menuItem.addItem(AlertAction.createHeader(menuItem, headerText, false, true));
		}
		
		state = type;
		CommandListener2 prevItem = null;
		pageCommand = menuItem.addNewCommand(LocalizedText.getString(132));
		menuItem.addCommand(pageCommand);
		menuItem.setDefaultCommand(AlertScreen.commandNext);
		// default entries; states 1 and 3 replace them with the mailbox lists
		String[] choiceItem = { LocalizedText.getString(112), LocalizedText.getString(111) };
		String[] subItem = null;
		if (state == 1) {
			MailboxList tmpList;
			
			if ((tmpList = ((MailRequest)data).cache) == null)
			{
				return; // nothing to show without a cache
			}
			choiceItem = tmpList.getNames();
			
			String[] arr = tmpList.getIds();
			
			short tmpIdx = (short)tmpList.getIndex();
			
			// The slider is made once and reused, so it keeps its ids from the first call; only
			// its value is reset.
			if (pageSlider == null)
				pageSlider = AlertAction.createSlider(menuItem, arr, 1116705, 1116704, true);
			menuItem.addItem(pageSlider);
			menuItem.addSubItem(pageSlider);
			pageSlider.sliderValue = tmpIdx;
		}
		else if (state == 3) {
			MailboxList tmpList;
			choiceItem = (tmpList = ((MailRequest)data).listener).getTitles();
			subItem = tmpList.getIds();
		}
		
		for (int i = 0; choiceItem != null && i < choiceItem.length; i++)
		{
			menuEntry = AlertAction.createLink(menuItem, new String[] {choiceItem[i]}, new int[] { -1 }, new int[] { 0 }, false, false, (short) 4);
			if (state == 3 && subItem != null && subItem.length == choiceItem.length) {
				menuEntry.data = subItem[i];
			}
			else {
				menuEntry.data = choiceItem[i];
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
		
		AppHost.ui.showScreen(menuItem, AppContext.TRANSITION_DEFAULT);
    	
    }
    
    public final void showSelection(Object params)
    {
    	displayDetailChoice(params, 1, 0, null);
    	
    }
    
    public final void showPrompt(Object params, boolean shouldAnswerYes)
    {
    	AlertScreen listItem = new AlertScreen(this);
    	context = params;
    	state = 2;
    	listItem.setCentered(false);
    	String[] header = { LocalizedText.getString(112), LocalizedText.getString(111)};
    	int[] actions = { 1117250, 1117251 };
    	// Index 0 of the choice is the yes answer; sendWithChoice gets true when it stays
    	// selected.
    	radioItem = AlertAction.createChoice(listItem, LocalizedText.getString(157), 1, header, actions);
    	radioItem.setSelected(shouldAnswerYes ? 0 : 1, true);
    	listItem.addItem(radioItem);
    	
    	retryCommand = listItem.addNewCommand(LocalizedText.getString(129));
    	listItem.addCommand(retryCommand);
    	listItem.setDefaultCommand(AlertScreen.commandNext);
    	AppHost.ui.showScreen(listItem, AppContext.TRANSITION_DEFAULT);
    }
    
    
    /**
     * Shows the confirmation screen with the remove preference choice.
     * @param params Client data/control structure
     * @param shouldConfirmPop first flag handed to the engine on accept
     * @param shouldConfirmPurge second flag handed to the engine on accept
     */
    public final void showRemoveConfirm(Object params, boolean shouldConfirmPop, boolean shouldConfirmPurge)
    {
    	context = params;
    	state = 5;
    	cancelCommand = new Command(LocalizedText.getString(128), 1, 1);
    	// The single option starts ticked when global setting 9 is 1; state 5 stores it back when
    	// a command arrives.
    	Object[] results = newChoiceForm(LocalizedText.getString(22), new String[] 
		{
			LocalizedText.getString(17)
		}, AccountStore.getGlobalInt((short) 9) == 1, LocalizedText.getString(137), cancelCommand, this, 1114673, false);
    	AlertScreen confirm = (AlertScreen)results[0];
		choiceItem = (AlertAction)results[1];
    	okCommand = (Command)results[2];
    	// The flags ride on the form tag so the state 5 handler can pass them to the engine.
    	confirm.tag = new Boolean[] { new Boolean(shouldConfirmPop), new Boolean(shouldConfirmPurge) };
    	navigator.showScreen(confirm);
    }
    
    

    public final void showOptions(Object params)
    {
    	displayDetailChoice(params, 3, 0, null);
    }
    
    /**
     * Dispatch order matters: the pass code, settings and left commands are matched by identity
     * before the per-state switch, so they act whatever state holds; all other commands are read
     * only under the current state value.
     */
    public final void onCommand(Command aCmd, CommandListener2 button, AlertScreen form)
    {
    	// special case: handle pass code response
    	if (aCmd == submitCommand)
    	{
    		String response = passField.getText();
    		// A pass code of any length other than passLength (six by default) is ignored and the
    		// form stays open, so no partial code reaches the engine.
    		if (response.length() != passLength)
    		{
    			return;
    		}
    		// An index of -1 means no stored account; the account property is then left untouched
    		// and authenticate gets -1 instead of a parsed account id.
    		if (passIndex != -1)
    		{
    			AccountStore.setAccountProperty(passIndex, 18, "0", true);
    		}
    		
    		if (passState != null)
    		{
    			passState.updateCredentials((String)null, response);
    			passState.sessionToken = "";
    			navigator.engine.authenticate(LocalizedText.getString(LocalizedText.AUTHENTICATING), passIndex == -1 ? -1 : Integer.parseInt(AccountStore.getAccountProperty(passIndex, 0)));
    		}
    		else
    		{
        		// Without a pending request the code is sent as part of the login name, as the
        		// account's property 6 followed by "/" and the code, for example "user/123456".
        		String username = new StringBuffer().append(AccountStore.getAccountProperty(passIndex, 6)).append("/").append(response).toString();
        		navigator.engine.login(passIndex, username, LocalizedText.getString(LocalizedText.AUTHENTICATING), false, false, null);
    		}
    	}
    	else if (aCmd == passCancelCommand)
    	{
    		// Cancelling clears the same account property as submit does, then replays the
    		// arguments captured when the form was built.
    		AccountStore.setAccountProperty(passIndex, 18, "0", true);
    		AppHost.ui.dispatchMessage(passArgs);
    	}
    	else if (aCmd == saveCommand)
    	{
    		// An empty signature text is stored with choice index 1, which is "Off" in the
    		// settings form, whatever the user selected.
    		if (valueItem.getText().length() > 0)
    		{
	    		AccountStore.setSignature(((MailRequest)context).accountId, sortItem.getSelectedIndex(), valueItem.getText());
    		}
    		else // if nothing is entered, assume OFF value
    		{
    			AccountStore.setSignature(((MailRequest)context).accountId, 1, valueItem.getText());
    		}
    		navigator.dispatchAction(context);
    	}
    	
    	else if (aCmd == discardCommand)
    	{
    		navigator.dispatchAction(context);
    	}
    	
    	else if (aCmd == this.leftCommand)
    	{
    		// The left command is the default command set by buildBrowseForm; its target depends
    		// on which screen last set state.
    		switch (state)
    		{
    			case 0:
    				AppHost.ui.dispatchMessage(AppHost.buildSimpleRequest((String)null));
    				break;
    			case 1:
    				navigator.updateComposeState((String[])null, false);
    				break;
    			default:
    				navigator.dispatchAction(context);
    				break;
    		}
    	}
    	else
    	{
		    	switch (state)
		    	{
		    		case 0:
		    			if (aCmd == insertCommand)
					    {
					    	AppHost.ui.dispatchMessage(AppHost.buildEvent((short) 4098, null, 
					    		AppHost.buildCodeRequest((short) 0, AppHost.buildSimpleRequest((String)null)), false));
					    }
					    
					    else if (aCmd == renameCommand)
					    {
					    	AppHost.ui.dispatchMessage(AppHost.buildEvent((short) 4100, null, 
						    	AppHost.buildCodeRequest((short) 0, AppHost.buildSimpleRequest((String)null)), false));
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
		    				AppHost.ui.dispatchMessage(AppHost.buildCodeRequest((short) 0, AppHost.buildSimpleRequest((String)null)));
		    			}
		    			
		    			else if (aCmd == removeCommand)
					    {
		    				AppHost.ui.dispatchMessage(AppHost.buildEvent((short) 4099, null, 
									    	AppHost.buildCodeRequest((short) 0, AppHost.buildSimpleRequest((String)null)), false));
					    }
		    			
		    			else if (aCmd == securityCommand)
					    {
		    				// When global setting 2 is already 1 the confirmation is skipped and
		    				// the reply proceeds at once.
		    				if (AccountStore.getGlobalInt((short) 2) == 1)
		    				{
		    					navigator.replyToMessage(context, true, true);
		    					return;
		    				}
		    				cancelCommand = new Command(LocalizedText.getString(118), 1, 1);
					    	Object[] results = newChoiceForm(LocalizedText.getString(21), new String[] 
							{
								LocalizedText.getString(17)
							}, AccountStore.getGlobalInt((short) 2) == 1, LocalizedText.getString(129), cancelCommand, this, 1114673, true);
					    	AlertScreen confirm = (AlertScreen)results[0];
							choiceItem = (AlertAction)results[1];
					    	okCommand = (Command)results[2];
					    	navigator.showScreen(confirm);
					    }
		    			
		    			else if (aCmd == moveCommand)
				    	{
				    		navigator.confirmSend(context);
				    		
				    	}
				    
				    
					    else if (aCmd == nextCommand)
					    {
					    	// Remember which link was chosen so the next showNameEditor can put
					    	// the editor in its place.
					    	pendingItem = nextLink;
					    	AppHost.ui.dispatchMessage(AppHost.buildCodeRequest((short) 1, AppHost.buildSimpleRequest((String)null)));
					    }
					    
					    else if (aCmd == this.prevCommand)
					    {
					    	pendingItem = prevLink;
					    	AppHost.ui.dispatchMessage(AppHost.buildCodeRequest((short) -1, AppHost.buildSimpleRequest((String)null)));
					    }
					    
					    else if (aCmd == okCommand)
					    {
					    	// OK and cancel both save whether the single option is ticked before
					    	// going on, so the choice sticks either way.
					    	AccountStore.setGlobalInt((short) 2, choiceItem.getSelectedIndex() >= 0 ? 1 : 0);
					    	AccountStore.persistGlobalConfig();
					    	navigator.replyToMessage(context, true, true);
					    }
					    
					    else if (aCmd == cancelCommand)
					    {
					    	AccountStore.setGlobalInt((short) 2, choiceItem.getSelectedIndex() >= 0 ? 1 : 0);
					    	AccountStore.persistGlobalConfig();
					    	navigator.dispatchAction(context);
					    }
					    
					    break;
		    		case 1:
		    		case 3:
				    	if (aCmd == pageCommand)
				    	{
				    		if (state == 1)
				    		{
				    			if (form.focused != null)
				    			{
				    				navigator.updateComposeState(new String[] { button.data }, false);
				    			}
				    		}
				    		else if (state == 3)
				    		{
				    			MailboxList tmpList = ((MailRequest)context).listener;
					    		// The list is moved by the gap between the focused entry and the
					    		// current index, so after the shift the focused entry is current;
					    		// this assumes an entry has focus.
					    		int idx = tmpList.indexOf(form.focused.data) - tmpList.getIndex();
					    		tmpList.shiftIndex(idx);
					    		String textVal = tmpList.getTitles()[(short)tmpList.getIndex()];
					    		AppHost.ui.dispatchMessage(AppHost.buildSimpleRequest(LocalizedText.getStringWithArgs(170, new String[] { textVal })));
				    		}
				    	}
				    	else if (aCmd == AlertScreen.commandNext)
				    	{
				    		if (state == 1)
				    		{
				    			navigator.updateComposeState((String[])null, false);
				    		}
				    		else if (state == 3)
				    		{
				    			AppHost.ui.dispatchMessage(AppHost.buildSimpleRequest((String)null));
				    		}
				    	}
		    			break;
		    		
		    		case 2:
		    			if (aCmd == retryCommand)
				    	{
				    		navigator.sendWithChoice(radioItem.getSelectedIndex() == 0, context);
				    	}
		    			else if (aCmd == AlertScreen.commandNext)
		    			{
		    				AppHost.ui.dispatchMessage(AppHost.buildSimpleRequest((String)null));
		    			}
		    			break;
		    			
		    		case 5:
		    			// The remove preference is saved before the command is checked, so any
		    			// command on this form stores it.
		    			AccountStore.setGlobalInt((short) 9, choiceItem.getSelectedIndex() >= 0 ? 1 : 0);
		    			AccountStore.persistGlobalConfig();
		    			if (aCmd == okCommand)
					    {
		    				// The tag was set by showRemoveConfirm as two Booleans, pop first,
		    				// then purge.
		    				Boolean[] arg = (Boolean[])form.tag;
		    				navigator.engine.removeMessages(arg[0].booleanValue(), arg[1].booleanValue());
		    			}
		    			else if (aCmd == cancelCommand)
		    			{
		    				navigator.dispatchAction(context);			
		    			}
		    			break;
		    		
		    		default:
		    			break;
		    	}
    	}
    }
    
    /**
     * Only the previous and next links in state 0 have commands; anything else gets an empty
     * array.
     */
    public final Command[] getCommands(CommandListener2 aNode, AlertScreen form)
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
    
    public final void onItemChanged(CommandListener2 aNode, AlertScreen form)
    {
    	if (aNode == pageSlider)
    	{
    		short tmpIdx;
    		// A slider value past the end of the cached id list leaves the index as it is; the
    		// selection screen is shown again either way.
    		if ((tmpIdx = pageSlider.sliderValue) < ((MailRequest)context).cache.getIds().length)
    		{
    			MailboxList tmpList = ((MailRequest)context).cache;
    			tmpList.shiftIndex(tmpIdx - tmpList.getIndex());
    		}
    		showSelection(context);
    	}
    }
    
    public final AlertScreen newSettingsForm(Observer parent, Object callData, boolean isTest)
    {
    	AlertScreen listItem = new AlertScreen(parent);
    	this.context = callData;
    	
    	listItem.clearSelection();
    	if (!isTest)
    	{
	    	listItem.reset();
	    	listItem.addItem(AlertAction.createImage(listItem, 1115136, "", false));
    	}
    	listItem.setCentered(false);
    	int isEnabled = AccountStore.getSignatureStatus(((MailRequest)context).accountId);
    	String val;
    	// An empty stored signature shows the localized default text instead.
    	if ((val = AccountStore.getSignatureText(((MailRequest)context).accountId)).length() == 0) 
    	{
    		val = LocalizedText.getString(LocalizedText.DEFAULT_SIGNATURE);
    	}
    	
    	int[] actions = { 1117250, 1117251 };
    	sortItem = AlertAction.createChoice(listItem, LocalizedText.getString(115), 1, new String[] 
		{
			"On", "Off"
		}, actions);
    	sortItem.setSelected(isEnabled, true);
    	valueItem = AlertAction.createTextBox(listItem, LocalizedText.getString(114), val, 138412032, 256, 5);
    	valueItem.moveToEnd(false);
    	listItem.addItem(sortItem);
    	listItem.addItem(valueItem);
    	saveCommand = new Command(LocalizedText.getString(131), 4, 1);
    	discardCommand = new Command(LocalizedText.getString(118), 2, 1);
    	listItem.addCommand(saveCommand);
    	listItem.setDefaultCommand(discardCommand);
    	return listItem;
    }
    
    // pass code entry screen
	public final AlertScreen newPassCodeForm(Observer parent, int index, MailRequest mailage, Object loginData, Object[] popData, Object[] contextMenu) 
	{
		state = 6;
		passArgs = contextMenu;
		passIndex = index;
		passState = mailage;
    	AlertScreen listItem = new AlertScreen(parent);
    	this.context = loginData;
    	listItem.clearSelection();
    	passField = AlertAction.createInputField(listItem, "PassCode:", "", passLength);
    	((CommandListener2)passField).highlighted = false;
    	listItem.addItem(passField);
    	listItem.addItem(AlertAction.createLabel(listItem, "Powered by", false, true, 0, true, false));
    	listItem.addItem(AlertAction.createImage(listItem, 1116416, "", true));
    	submitCommand = new Command(LocalizedText.getString(120), 4, 1);
    	passCancelCommand = new Command(LocalizedText.getString(118), 2, 1);
    	listItem.addCommand(submitCommand);
    	listItem.setDefaultCommand(passCancelCommand);
    	return listItem;
	}
    
    // about screen
	public final static AlertScreen newAboutForm(Observer parent, boolean willHaveButton, int type)
	{
    	AlertScreen aboutScreen = new AlertScreen(parent);
    	aboutScreen.reset();
    	aboutScreen.addItem(AlertAction.createImage(aboutScreen, 1118976, "", true));
    	aboutScreen.addItem(AlertAction.createSpacer(aboutScreen, 14, true));
    	aboutScreen.addItem(AlertAction.createImage(aboutScreen, 1114368, "", true));
    	StringBuffer tmp = new StringBuffer(LocalizedText.getString(140));
		tmp.append(AppHost.midlet.getAppProperty("MIDlet-Version"));
    	aboutScreen.insertItem(AlertAction.createText(aboutScreen, tmp.toString(), false, true, -1, false, 0, false), true);
    	if (willHaveButton) {
    		aboutScreen.addCommand(AlertScreen.commandAccept);
    	}
    	return aboutScreen;
	}
	
    /**
     * Builds the base alert. When priority is above -1 it names an icon shown between two spacers
     * that center it in a 70 pixel band: a 30 pixel image gets 20 above and below; a taller one
     * gets none. addString sets both modal and dismissible.
     */
    public final static AlertScreen newAlertForm(int priority, String text, Observer target, boolean centered, boolean centerPriority, boolean addString)
    {
    	AlertScreen base = new AlertScreen(target);
    	if (priority == 1114672 || priority == 1114673 || priority == 1114674)
    	{
    		base.clearSelection();
    	}
    	
    	base.modal = addString;
    	base.dismissible = addString;
    	
    	if (!centerPriority)
    	{
    		base.reset();
    		base.addItem(AlertAction.createImage(base, 1115136, "", false));
    	}
    	
    	if (!centerPriority)
    	{
    		base.showHeader = false;
    	}
    	
    	if (priority > -1)
    	{
    		AlertAction iconImageItem = AlertAction.createImage(base, priority, "", true);
    		int delta = Math.max(0, ((70 - Strings.getImage(priority).getHeight()) / 2));
    		
    		base.addItem(AlertAction.createSpacer(base, delta, true));
    		base.addItem(iconImageItem);
    		base.addItem(AlertAction.createSpacer(base, delta, true));
    	}
    	
    	if (!centered)
    	{
    		base.insertItem(AlertAction.createText(base, text, false, false,  -1, false, 0, false), true);
    	}
    	
    	else
    	{
    		StringBuffer textBuff;
    		
    		Strings.appendControl(textBuff = new StringBuffer(), '\uE003', (short) 0);
    		textBuff.append((Object) Strings.escape(text.toCharArray(), true));
    		
    		base.addItems(Strings.parseRichText(base, textBuff.toString().toCharArray(), false, false, true, AlertScreen.fontDefault), true);
    	}
    	
    	return base;
    }
    
    public static final AlertScreen newPrompt(String strText, Observer target, Command yesCmd, Command noCmd, int type)
    {
    	return newConfirmForm(strText, yesCmd, noCmd, target, type, true, false, false);
    }
    
    public static final AlertScreen newConfirmForm(String strText, Command proceedCmd, Command skipCmd, Observer target, int type, boolean centered, boolean centerPriority, boolean addString)
	{
    	AlertScreen base = newAlertForm(type, strText, target, centered, centerPriority, addString);
    	base.setCentered(true);
    	base.addCommand(proceedCmd);
    	base.setDefaultCommand(skipCmd);
		return base;
	}
    
    /**
     * Returns the form, the choice item and the added accept command, in that order; callers cast
     * each slot by its position.
     */
    public static final Object[] newChoiceForm(String strText, String[] strOptions, boolean enabled, String acceptCmdText, Command secondDefaultCmd, Observer target, int type, boolean centerPriority)
	{
    	AlertScreen base = newAlertForm(type, strText, target, true, centerPriority, true);
    	int[] actions = { 1117248, 1117249 };
    	AlertAction choiceItem = AlertAction.createChoice(base, null, 2, strOptions, actions);
    	if (enabled)
    	{
    		choiceItem.setSelected(0, true);
    	}
    	base.addItem(choiceItem);
    	Command acceptCmd = base.addCommand(base.addNewCommand(acceptCmdText));
    	base.setDefaultCommand(secondDefaultCmd);
		return new Object[] { base, choiceItem, acceptCmd };
	}
}
