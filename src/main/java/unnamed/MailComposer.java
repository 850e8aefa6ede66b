/*
 * Builds and runs one mail compose screen. The constructor reads the selected account's sender
 * address and picks a mode: 0 to 3, or 4 to 7 for a stored draft, where 4 plus the draft's kind
 * gives the mode. It then lays out the form through initForm, adds its commands and fills fields
 * from the source message. The form calls getCommands to build the menu for the focused item and
 * onCommand when a command is chosen; onCommand changes and redisplays the form through setAction,
 * opens a confirm or alert screen, or hands off to the navigator. Fields are reached by numbers 1
 * to 6, and sending runs validateSend then trySend, while sendMessage saves a draft instead.
 * focusedItem and the static lastFocused carry state between menu builds and address insertion.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

/**
 * Serves as the handler of its own form and of every dialog and list it opens, so one onCommand
 * serves them all by comparing command identity.
 */
public class MailComposer
  implements CommandHandler
{
  /**
   * Account holding the source message or stored draft; modes 1 to 3 refuse to start without it.
   */
  public Account mailbox;
  /**
   * The loader of mailbox, or null when mailbox is null; every lookup by messageId goes through
   * it.
   */
  public PageData loader;
  public String messageId;
  /**
   * 0 to 3 are the four base kinds; 4 to 7 are the same kinds opened from a draft, so mode - 4
   * gives the base kind, as sendMessage passes it.
   */
  public short mode;
  /**
   * The six fields are TextItems on the form, cast on each use; their numbers are listed on
   * getFieldText. toField stays null unless a layout with a fixed first recipient line is built.
   */
  public Object toField = null;
  public Object ccField = null;
  public Object subjectField = null;
  public Object bodyField = null;
  public Object bccField = null;
  public Object fromField = null;
  /**
   * Static, so shared by every composer: true when the account's signature status is 0, and used
   * as the starting state of the signature checkbox.
   */
  public static boolean readOnly = false;
  /**
   * Counts uses of showCcCommand; reset sets it back to 0.
   */
  private int attemptCount;
  public Command sendCommand;
  public Command backCommand;
  public Command showBccCommand;
  public Command removeBccCommand;
  public Command cancelBccRemoveCommand;
  public Command cancelCcRemoveCommand;
  public Command removeBccConfirmCommand;
  public Command saveDraftCommand;
  public Command showCcCommand;
  public Command removeCcCommand;
  public Command removeCcConfirmCommand;
  public Command addToCommand;
  public Command addBccCommand;
  public Command addFromCommand;
  public Command confirmYesCommand;
  public Command confirmNoCommand;
  /**
   * List screen built anew on each call of showRecipientEditor.
   */
  public MenuScreen recipientForm;
  public Command editRecipientsCommand;
  public Command doneCommand;
  public Command openOptionsCommand;
  /**
   * The fourth launch argument, passed to dispatchMessage when the composer is left without
   * saving.
   */
  private Object[] launchArgs;
  /**
   * Cast to SyncSession wherever it is read, for the account id, drafts, address cache and sent
   * items.
   */
  public Object messageData = null;
  /**
   * The MenuScreen that holds all fields; ensureForm creates it once.
   */
  public Object form = null;
  /**
   * Taken from config entry 20 of the selected account, or entry 9 when that is empty; dropped
   * from recipient lists gathered from the source message.
   */
  public String senderAddress = "";
  /**
   * First recipient line of the source: its first to address or its sender in modes 1 to 3, or the
   * stored value of a draft.
   */
  public String toAddress = "";
  /**
   * Stored to and cc lists of a draft, filled only when mode 4 loads one; mode 6 uses them in
   * place of the loader's lists.
   */
  public String[] toAddresses = null;
  public String[] ccAddresses = null;
  public MainController navigator = null;
  /**
   * The field that getCommands last saw focused, or the target picked by an add command;
   * insertAddresses writes into it.
   */
  private Object focusedItem = null;
  private String initialSubject = null;
  public boolean showOptions;
  public Object signatureCheckbox;
  public Object receiptCheckbox;
  /**
   * Static item seen by the previous getCommands call; focus arriving from a different, non-null
   * item is what moves the cursor to the start.
   */
  private static Item2 lastFocused;
  /**
   * Subject capacity set in initForm from the account config; a quoted subject is cut to this
   * length.
   */
  public int maxLength = 0;

  /**
   * Appended when a quoted subject is cut; its length is reserved inside maxLength.
   */
  public String ellipsis = "...";
  /**
   * Set once the cursor has been moved to the start in getCommands, so that happens at most once
   * per composer.
   */
  public boolean focusHandled = false;
  /**
   * 0 shows the form, 1 the address selection, 2 the recipient list; read by dispatchAction.
   */
  private short pendingAction;
  // characters that separate addresses in a recipient field
  public static String addressSeparators = new String(" ,;><&'\"");

  /**
   * Throws when mode is 4 without a mailbox, or when a mode from 1 to 3 lacks a mailbox or message
   * id. args[0] must be a Short and args[3] an Object[]; unless args[0] is 4101, args[1] is a
   * String that a new message puts into field 2.
   */
  public MailComposer(Object[] args, Account mailbox, String messageId, short mode, String initialSubject, Object messageData, MainController navigator, boolean showOptions)
    throws RuntimeException
  {
    this.messageData = messageData;
    this.navigator = navigator;
    this.pendingAction = 0;
    this.showOptions = showOptions;
    this.focusHandled = false;
    if ((mailbox == null) && (mode == 4)) {
      throw new RuntimeException("Invalid mailbox or messageID for this DRAFT send operation");
    }

    // Must run before initForm, which uses readOnly as the checkbox's starting state.
    readOnly = AccountManager.getSignatureStatus(((SyncSession)messageData).accountId) == 0;
    String templatePrefix = null;
    this.launchArgs = ((Object[])args[3]);
    if (((Short)args[0]).shortValue() != 4101) {
      templatePrefix = (String)args[1];
    }
    this.mailbox = mailbox;
    this.loader = this.mailbox != null ? this.mailbox.loader : null;
    this.messageId = messageId;

    String[] cfg = null;

    // With no config for the selected index, senderAddress keeps "" and cfg reaches initForm as
    // null.
    if (((cfg = AccountManager.getAccountConfig(AccountManager.getSelectedIndex())) != null) && (cfg[20].length() > 0))
      this.senderAddress = cfg[20];
    else if ((cfg != null) && (cfg[9].length() > 0)) {
      this.senderAddress = cfg[9];
    }

    if (mode == 4)
    {
      this.mode = 4;
      // If load throws IndexOutOfBoundsException it is ignored, which leaves mode 4 and the stored
      // addresses unset.
      if (!StringUtil.isEmpty(this.messageId)) {
        int idx = this.loader.indexOf(this.messageId);
        try
        {
          this.loader.load(idx);
          // Example: a draft of kind 2 gives mode 6, so it is laid out and sent like mode 2 while
          // keeping its draft id.
          this.mode = ((short)(4 + this.loader.kinds[idx]));
          this.toAddress = this.loader.refDates[idx];
          this.toAddresses = AccountManager.toStringArray(this.loader.refAttachmentIds[idx]);
          this.ccAddresses = AccountManager.toStringArray(this.loader.refAttachmentNames[idx]);
        }
        catch (IndexOutOfBoundsException e)
        {
        }
      }
    }
    else
    {
      this.mode = mode;
    }
    // Tested on this.mode, so a draft that became 5 to 7 skips this block; toAddress falls back to
    // the sender when the source has no to address.
    if ((this.mode == 1) || (this.mode == 2) || (this.mode == 3))
    {
      if ((mailbox == null) || (StringUtil.isEmpty(messageId))) {
        throw new RuntimeException("Invalid mailbox or messageID for this send operation");
      }
      this.toAddress = this.loader.firstToAddress(this.messageId);
      if (StringUtil.isEmpty(this.toAddress)) {
        this.toAddress = this.loader.senderOf(this.messageId);
      }
    }

    // the looked-up texts are not used here
    LocalizedStrings.textFromCodes(LocalizedStrings.composeHeader);
    switch (this.mode)
    {
    case 1:
      LocalizedStrings.getString(104);
      break;
    case 2:
      LocalizedStrings.getString(105);
      break;
    case 3:
      LocalizedStrings.getString(101);
      break;
    case 4:
    case 5:
    case 6:
    case 7:
      LocalizedStrings.getString(93);
      break;
    }

    // The form must exist before the commands below are added to it.
    ensureForm();

    // Each command is added to the form by its label; addTo, addBcc and addFrom share one label
    // and are told apart only by identity in onCommand.
    this.sendCommand = findCommand(LocalizedStrings.getString(92));
    // Back and Done are MenuScreen's shared next and cancel commands, so cancelling any screen
    // that uses this handler reaches the commandCancel branch of onCommand.
    this.backCommand = MenuScreen.commandNext;
    this.addToCommand = findCommandWithPriority(LocalizedStrings.getString(88), 2);
    this.addBccCommand = findCommandWithPriority(LocalizedStrings.getString(88), 3);
    this.addFromCommand = findCommandWithPriority(LocalizedStrings.getString(88), 4);
    this.editRecipientsCommand = findCommandWithPriority(LocalizedStrings.getString(136), 5);
    this.doneCommand = MenuScreen.commandCancel;
    this.showBccCommand = findCommandWithPriority(LocalizedStrings.getString(86), 7);
    this.removeBccCommand = findCommand(LocalizedStrings.getString(89));
    this.showCcCommand = findCommandWithPriority(LocalizedStrings.getString(87), 7);

    this.removeCcCommand = findCommand(LocalizedStrings.getString(90));
    this.saveDraftCommand = findCommandWithPriority(LocalizedStrings.getString(91), 6);
    this.openOptionsCommand = findCommandWithPriority(LocalizedStrings.getString(16), 8);

    // For drafts of kinds 1 to 3 the parameter is replaced by a stock text, which initForm shows
    // as wrapped lines below the signature checkbox.
    if ((this.mode == 5) || (this.mode == 6))
      initialSubject = LocalizedStrings.getString(159);
    else if (this.mode == 7) {
      initialSubject = LocalizedStrings.getString(150);
    }
    // Runs after the mode is final, because the layout depends on it, and before any field is
    // filled, because it creates the fields and sets maxLength.
    initForm(initialSubject, cfg);

    // Makes back the form's default command.
    resolveCommand(this.backCommand);

    if ((this.mailbox != null) && (!StringUtil.isEmpty(this.messageId)))
    {
      // Draft modes copy the stored to list, subject, body, cc list and bcc list into fields 2 to
      // 6; either list shows fields 5 and 6 together.
      switch (this.mode) {
      case 4:
      case 5:
      case 6:
      case 7:
      {
        Vector toList = this.loader.toAddresses(this.messageId);
        if ((toList != null) && (toList.size() > 0)) {
          // The third argument of join is false only in mode 4.
          setFieldText(2, StringUtil.join(AccountManager.toStringArray(toList), ',', this.mode != 4));
          setFieldVisible(2, true);
        }

        setFieldText(3, this.loader.titleOf(this.messageId));
        MessagePart partValue = this.loader.bodyOf(this.messageId);
        if (partValue != null) {
          setFieldText(4, partValue.text);
        }
        Vector ccList = this.loader.ccAddresses(this.messageId);
        if ((ccList != null) && (ccList.size() > 0)) {
          setFieldVisible(5, true);
          setFieldVisible(6, true);
          setFieldText(5, StringUtil.join(AccountManager.toStringArray(ccList), ',', this.mode != 4));
        }

        Vector bccList = this.loader.bccAddresses(this.messageId);
        if ((bccList != null) && (bccList.size() > 0)) {
          if (!isFieldShown(5)) {
            setFieldVisible(5, true);
            setFieldVisible(6, true);
          }
          setFieldText(6, StringUtil.join(AccountManager.toStringArray(bccList), ',', this.mode != 4));
        }
        break;
      }
      // Subject example: with maxLength 40, a 4-character prefix and a 50-character title, 54
      // exceeds 40, so the title is cut to 40 - 4 - 3 = 33 characters and the result is 4 + 33 + 3
      // = 40 long.
      case 1:
      {
        String quotePrefix = LocalizedStrings.textFromCodes(LocalizedStrings.replyPrefix);
        if (StringUtil.isEmpty(quotePrefix)) {
          quotePrefix = "";
        }
        String body = this.loader.titleOf(this.messageId);
        String truncated;
        if ((!StringUtil.isEmpty(body)) && (body.length() + quotePrefix.length() > this.maxLength)) {
          truncated = truncate(body, this.maxLength - quotePrefix.length() - this.ellipsis.length());
          truncated = quotePrefix + truncated + this.ellipsis;
        }
        else {
          truncated = quotePrefix + body;
        }
        setFieldText(3, truncated);

        // On tab 1 the recipient sits in the fixed toField, so field 2 stays empty.
        if (AccountManager.getCurrentTab() != 1) {
          String sentTo = this.loader.firstToAddress(this.messageId);
          if (StringUtil.isEmpty(sentTo)) {
            sentTo = this.loader.senderOf(this.messageId);
          }
          setFieldText(2, sentTo);
        }
        break;
      }
      // Same subject handling and prefix as mode 1; no recipient is written, because toField
      // already holds the gathered recipients.
      case 2:
      {
        String quotePrefix = LocalizedStrings.textFromCodes(LocalizedStrings.replyPrefix);
        if (StringUtil.isEmpty(quotePrefix)) {
          quotePrefix = "";
        }
        String body = this.loader.titleOf(this.messageId);
        String truncated;
        if ((!StringUtil.isEmpty(body)) && (body.length() + quotePrefix.length() > this.maxLength)) {
          truncated = truncate(body, this.maxLength - quotePrefix.length() - this.ellipsis.length());
          truncated = quotePrefix + truncated + this.ellipsis;
        }
        else {
          truncated = quotePrefix + body;
        }
        setFieldText(3, truncated);
        break;
      }
      // Uses the forward prefix instead, and fills no recipient.
      case 3:
      {
        String quotePrefix = LocalizedStrings.textFromCodes(LocalizedStrings.forwardPrefix);
        if (StringUtil.isEmpty(quotePrefix)) {
          quotePrefix = "";
        }
        String body = this.loader.titleOf(this.messageId);
        String truncated;
        if ((!StringUtil.isEmpty(body)) && (body.length() + quotePrefix.length() > this.maxLength)) {
          truncated = truncate(body, this.maxLength - quotePrefix.length() - this.ellipsis.length());
          truncated = quotePrefix + truncated + this.ellipsis;
        }
        else {
          truncated = quotePrefix + body;
        }
        setFieldText(3, truncated);
        break;
      }
      }
    }

    // Only a new message takes the launch text into field 2.
    if ((this.mode == 0) && (templatePrefix != null)) {
      setFieldText(2, templatePrefix);
    }
    // Replies and forwards open with focus on the body field.
    if ((this.mode == 2) || (this.mode == 6) || (this.mode == 1) || (this.mode == 5))
    {
      this.focusedItem = this.bodyField;
      focusField(4);
    }
  }

  /**
   * Drops every reference, and also clears the static readOnly and lastFocused that other
   * composers share. Afterwards senderAddress, toAddress and the form are null, so no other method
   * can run on this object.
   */
  public void reset()
  {
    this.mailbox = null;
    this.loader = null;
    this.messageId = null;
    this.mode = 0;
    this.toField = null;
    this.ccField = null;
    this.subjectField = null;
    this.bodyField = null;
    this.bccField = null;
    this.fromField = null;
    this.sendCommand = null;
    this.backCommand = null;
    this.showBccCommand = null;
    this.removeBccCommand = null;
    this.cancelBccRemoveCommand = null;
    this.cancelCcRemoveCommand = null;
    this.removeBccConfirmCommand = null;
    this.saveDraftCommand = null;
    this.showCcCommand = null;
    this.removeCcCommand = null;
    this.removeCcConfirmCommand = null;
    this.addToCommand = null;
    this.addBccCommand = null;
    this.addFromCommand = null;
    this.confirmYesCommand = null;
    this.confirmNoCommand = null;
    this.editRecipientsCommand = null;
    this.doneCommand = null;
    this.openOptionsCommand = null;
    readOnly = false;
    this.attemptCount = 0;
    lastFocused = null;
    this.recipientForm = null;
    this.messageData = null;
    this.form = null;
    this.senderAddress = null;
    this.toAddress = null;
    this.toAddresses = null;
    this.ccAddresses = null;
    this.navigator = null;
    this.focusedItem = null;
    this.initialSubject = null;
    this.showOptions = false;
    this.signatureCheckbox = null;
    this.receiptCheckbox = null;
    this.pendingAction = 0;
  }

  /**
   * Gives -1 when nothing is focused, whereas indexOfField gives 0 for null; an object that is
   * none of the six fields also gives 0.
   */
  public final int focusedIndex()
  {
    if (this.focusedItem != null) {
      return indexOfField(this.focusedItem);
    }
    return -1;
  }

  /**
   * Requires 0 <= length <= text.length(), or substring throws; the callers reach it only for text
   * longer than the room left in maxLength.
   */
  public final String truncate(String text, int length)
  {
    return text.substring(0, length);
  }

  /**
   * A second call keeps the existing form.
   */
  public void ensureForm()
  {
    if (this.form == null) {
      this.form = new MenuScreen(this);
    }
  }

  /**
   * labelText is extra text shown as wrapped lines; startScreenParams is the account config and
   * may be null.
   */
  public void initForm(String labelText, String[] startScreenParams) {
    // This sets maxLength, the subject field capacity and the truncation bound for the quoted
    // subject. It must run before the constructor fills the subject.
    this.maxLength = AccountManager.getMaxSubjectLength(startScreenParams);

    ensureForm();
    ((MenuScreen)this.form).clearIcon();
    ((MenuScreen)this.form).setCentered(false);
    ((MenuScreen)this.form).scrollStyle = MenuScreen.defaultScrollStyle;

    // Three layouts. On tab 1 in modes 1 and 5, a fixed toField holds only toAddress. In modes 2
    // and 6, a fixed toField gathers toAddress and the source's to and cc lists without the
    // sender. Otherwise an editable ccField is the only recipient line. In the first two, ccField
    // is built but kept off the form until shown.
    if ((AccountManager.getCurrentTab() == 1) && ((this.mode == 1) || (this.mode == 5)))
    {
      // Capacity equals the text's length, so the field has no room to grow.
      this.toField = TextItem.newTextFieldSized((MenuScreen)this.form, LocalizedStrings.getString(163), this.toAddress, 41943040, this.toAddress.length());
      this.ccField = TextItem.newTextFieldSized((MenuScreen)this.form, "", "", 8388610, 300);
      ((TextItem)this.ccField).labelOffset = MenuScreen.fontDefault.stringWidth(LocalizedStrings.getString(163));
      ((MenuScreen)this.form).addItem((TextItem)this.toField);
      this.focusedItem = this.toField;
    }
    else if ((this.mode == 2) || (this.mode == 6))
    {
      String receivedTo = this.toAddress;
      String[] theToAddresses = null;
      String[] theCcAddresses = null;
      if (this.mode == 6) {
        // A draft uses its stored lists, other modes read them from the loader; both drop every
        // entry equal to the sender after trimming.
        theToAddresses = removeAddress(this.toAddresses, this.senderAddress);
        theCcAddresses = removeAddress(this.ccAddresses, this.senderAddress);
      }
      else {
        theToAddresses = removeAddress(AccountManager.toStringArray(this.loader.toAddresses(this.messageId)), this.senderAddress);
        theCcAddresses = removeAddress(AccountManager.toStringArray(this.loader.ccAddresses(this.messageId)), this.senderAddress);
      }
      if (theToAddresses.length > 0) {
        // Entries follow a comma in this order: toAddress, the to list, then the cc list.
        receivedTo = receivedTo + "," + StringUtil.join(theToAddresses, ',', true);
      }
      if (theCcAddresses.length > 0) {
        receivedTo = receivedTo + "," + StringUtil.join(theCcAddresses, ',', true);
      }

      this.toField = TextItem.newTextFieldSized((MenuScreen)this.form, LocalizedStrings.getString(163), receivedTo, 41943040, receivedTo.length());
      ((MenuScreen)this.form).addItem((TextItem)this.toField);

      this.ccField = TextItem.newTextFieldSized((MenuScreen)this.form, "", "", 8388610, 300);
      ((TextItem)this.ccField).labelOffset = MenuScreen.fontDefault.stringWidth(LocalizedStrings.getString(163));
      this.focusedItem = this.toField;
    }
    else
    {
      this.ccField = TextItem.newTextFieldSized((MenuScreen)this.form, LocalizedStrings.getString(163), "", 8388610, 300);
      ((MenuScreen)this.form).addItem((TextItem)this.ccField);
      this.focusedItem = this.ccField;
    }

    // Shared by the subject and body fields.
    int styleFlags = 4194304;

    // This adds flag 0x800000 to the shared style flags for one field only. The subject field's
    // capacity is maxLength.
    this.subjectField = TextItem.newTextFieldSized((MenuScreen)this.form, LocalizedStrings.getString(148), "", styleFlags | 0x800000, this.maxLength);

    this.bodyField = TextItem.newMultiLineBox((MenuScreen)this.form, LocalizedStrings.getString(152), "", styleFlags, 1000, 5);

    // Fields 5 and 6 are created here but only added by setFieldVisible; like ccField they hold
    // 300 characters, the limit insertAddresses checks.
    this.bccField = TextItem.newTextFieldSized((MenuScreen)this.form, LocalizedStrings.getString(146), "", 8388610, 300);

    this.fromField = TextItem.newTextFieldSized((MenuScreen)this.form, LocalizedStrings.getString(145), "", 8388610, 300);

    ((MenuScreen)this.form).addItem((TextItem)this.subjectField);
    ((MenuScreen)this.form).addItem((TextItem)this.bodyField);

    // Placed after the body, then come the optional label lines and, with showOptions, the receipt
    // box; isReceiptChecked works only when that box exists.
    this.signatureCheckbox = TextItem.newChoice((MenuScreen)this.form, null, 2, new String[] { LocalizedStrings.getString(113) }, new int[] { 1117248, 1117249 });

    ((MenuScreen)this.form).addItem((TextItem)this.signatureCheckbox);
    ((TextItem)this.signatureCheckbox).setSelectedIndex(0, readOnly);

    if (!StringUtil.isEmpty(labelText)) {
      // The wrapped lines are added one by one in order.
      Item2[] labelField = TextItem.wrapText((MenuScreen)this.form, labelText, false, true, -1, false, 0, false);

      for (int i = 0; i < labelField.length; i++) {
        ((MenuScreen)this.form).addItem(labelField[i]);
      }
    }

    if (this.showOptions) {
      this.receiptCheckbox = TextItem.newChoice((MenuScreen)this.form, null, 2, new String[] { LocalizedStrings.getString(107) }, new int[] { 1117248, 1117249 });

      ((MenuScreen)this.form).addItem((TextItem)this.receiptCheckbox);
      ((TextItem)this.receiptCheckbox).setSelectedIndex(0, false);
    }
  }

  /**
   * Adds a right command with this label through addRightCommand and returns it; onCommand
   * compares against the returned object.
   */
  public Command findCommand(String menuLabel)
  {
    Command menuCommand = null;

    menuCommand = ((MenuScreen)this.form).addRightCommand(menuLabel);
    return menuCommand;
  }

  /**
   * Adds a right command labelled label through addRightCommand and returns it.
   */
  public Command findCommandWithPriority(String label, int type) {
    Command commandObj = null;

    commandObj = ((MenuScreen)this.form).addRightCommand(label);
    return commandObj;
  }

  /**
   * Returns whatever setDefaultCommand returns.
   */
  public Command resolveCommand(Command cmd) {
    Command command = null;

    command = ((MenuScreen)this.form).setDefaultCommand(cmd);
    return command;
  }

  /**
   * Field numbers run 1 to 6 in this order: the original to, to (ccField), subject, body, cc
   * (bccField), bcc (fromField). Any other number returns null.
   */
  public String getFieldText(int fieldIndex)
  {
    String value = null;
    // Callers ask for field 1 only in layouts that create toField; in the others toField is null.
    switch (fieldIndex) {
    case 1:
      value = ((TextItem)this.toField).getString();
      break;
    case 2:
      value = ((TextItem)this.ccField).getString();
      break;
    case 3:
      value = ((TextItem)this.subjectField).getString();
      break;
    case 4:
      value = ((TextItem)this.bodyField).getString();
      break;
    case 5:
      value = ((TextItem)this.bccField).getString();
      break;
    case 6:
      value = ((TextItem)this.fromField).getString();
    }

    return value;
  }

  /**
   * Choice 0 is the checkbox's single entry.
   */
  public boolean isSignatureChecked()
  {
    return ((TextItem)this.signatureCheckbox).isSelected(0);
  }

  /**
   * Needs the receipt box, which exists only with showOptions; trySend checks both before calling.
   */
  public boolean isReceiptChecked() {
    return ((TextItem)this.receiptCheckbox).isSelected(0);
  }

  /**
   * Numbers outside 1 to 6 change nothing.
   */
  public void setFieldText(int fieldIndex, String value)
  {
    switch (fieldIndex) {
    case 1:
      ((TextItem)this.toField).setTextAndWrap(value);
      break;
    case 2:
      ((TextItem)this.ccField).setTextAndWrap(value);
      break;
    case 3:
      ((TextItem)this.subjectField).setTextAndWrap(value);
      break;
    case 4:
      ((TextItem)this.bodyField).setTextAndWrap(value);
      break;
    case 5:
      ((TextItem)this.bccField).setTextAndWrap(value);
      break;
    case 6:
      ((TextItem)this.fromField).setTextAndWrap(value);
    }
  }

  /**
   * Only fields 2, 5 and 6 can be shown or hidden, and other numbers do nothing; showing a shown
   * field or hiding a hidden one has no effect. Fields 5 and 6 both go before the subject, so
   * showing 5 then 6 gives the order 5, 6, subject.
   */
  public void setFieldVisible(int fieldIndex, boolean visible)
  {
    switch (fieldIndex)
    {
    case 2:
      // Field 2 is inserted before field 5 when that field is present, and otherwise before the
      // subject field.
      if ((visible) && (!((MenuScreen)this.form).containsItem((TextItem)this.ccField)))
        if (((MenuScreen)this.form).containsItem((TextItem)this.bccField))
          ((MenuScreen)this.form).insertItemBefore((TextItem)this.ccField, (TextItem)this.bccField);
        else {
          ((MenuScreen)this.form).insertItemBefore((TextItem)this.ccField, (TextItem)this.subjectField);
        }
      else {
        // Reached when hiding, or when field 2 is already on the form; the field is removed only
        // when hiding and present.
        if ((visible) || (!((MenuScreen)this.form).containsItem((TextItem)this.ccField))) break;
        ((MenuScreen)this.form).removeItem((TextItem)this.ccField); break;
      }
      break;
    case 5:
      if ((visible) && (!((MenuScreen)this.form).containsItem((TextItem)this.bccField)))
        ((MenuScreen)this.form).insertItemBefore((TextItem)this.bccField, (TextItem)this.subjectField);
      else if ((!visible) && (((MenuScreen)this.form).containsItem((TextItem)this.bccField)))
        ((MenuScreen)this.form).removeItem((TextItem)this.bccField);
      break;
    case 6:
      if ((visible) && (!((MenuScreen)this.form).containsItem((TextItem)this.fromField)))
        ((MenuScreen)this.form).insertItemBefore((TextItem)this.fromField, (TextItem)this.subjectField);
      else if ((!visible) && (((MenuScreen)this.form).containsItem((TextItem)this.fromField)))
        ((MenuScreen)this.form).removeItem((TextItem)this.fromField);
      break;
    }
  }

  /**
   * Fields 3 and 4 and any other number report true without checking the form.
   */
  public boolean isFieldShown(int fieldIndex)
  {
    boolean isShown = true;
    switch (fieldIndex) {
    case 1:
      isShown = ((MenuScreen)this.form).containsItem((TextItem)this.toField);
      break;
    case 2:
      isShown = ((MenuScreen)this.form).containsItem((TextItem)this.ccField);
      break;
    case 5:
      isShown = ((MenuScreen)this.form).containsItem((TextItem)this.bccField);
      break;
    case 6:
      isShown = ((MenuScreen)this.form).containsItem((TextItem)this.fromField);
    }

    return isShown;
  }

  /**
   * With no matching number the target is ccField, or the subject in the fixed-recipient layouts,
   * where ccField may be off the form.
   */
  public void focusField(int fieldIndex)
  {
    TextItem focusTarget = (TextItem)this.ccField;
    if (((AccountManager.getCurrentTab() == 1) && ((this.mode == 1) || (this.mode == 5))) || ((this.mode == 2) || (this.mode == 6)))
    {
      focusTarget = (TextItem)this.subjectField;
    }

    switch (fieldIndex) {
    case 1:
      focusTarget = (TextItem)this.toField;
      break;
    case 2:
      focusTarget = (TextItem)this.ccField;
      break;
    case 3:
      focusTarget = (TextItem)this.subjectField;
      break;
    case 4:
      focusTarget = (TextItem)this.bodyField;
      break;
    case 5:
      focusTarget = (TextItem)this.bccField;
      break;
    case 6:
      focusTarget = (TextItem)this.fromField;
    }

    ((MenuScreen)this.form).setFocusItem(focusTarget);
  }

  /**
   * Compares by identity; null and unknown objects give 0.
   */
  public final int indexOfField(Object fieldObj)
  {
    int index = 0;
    if (fieldObj == null) return 0;
    if (fieldObj == this.toField) index = 1; else if (fieldObj == this.ccField) index = 2; else if (fieldObj == this.subjectField) index = 3; else if (fieldObj == this.bodyField) index = 4; else if (fieldObj == this.bccField) index = 5; else if (fieldObj == this.fromField) {
      index = 6;
    }
    return index;
  }

  /**
   * Puts the compose form on screen through the shared controller.
   */
  public void showForm() {
    MidletController.current.setCurrentScreen((MenuScreen)this.form, MainController.instance);
  }

  /**
   * With allowEmpty true (draft save) it refuses only a form whose fields 2 to 6 are all empty,
   * and never refuses in modes 2 and 6. With allowEmpty false (send) it refuses an empty field 2,
   * except in the fixed-recipient layouts. Each refusal shows an alert handled by this object and
   * returns false.
   */
  public final boolean validateSend(boolean allowEmpty)
  {
    boolean sendValid = true;
    MenuScreen alertScr = null;
    if ((allowEmpty) && (this.mode != 2) && (this.mode != 6))
    {
      if ((StringUtil.isEmpty(getFieldText(2))) && (StringUtil.isEmpty(getFieldText(3))) && (StringUtil.isEmpty(getFieldText(4))) && (StringUtil.isEmpty(getFieldText(5))) && (StringUtil.isEmpty(getFieldText(6))))
      {
        alertScr = AlertFactory.newMessageForm(1114674, LocalizedStrings.getString(73), this, null);

        MidletController.current.setCurrentScreen(alertScr, MainController.instance);
        sendValid = false;
      }

    }
    else if ((StringUtil.isEmpty(getFieldText(2))) && (!allowEmpty) && (this.mode != 2) && (this.mode != 6) && ((AccountManager.getCurrentTab() != 1) || ((this.mode != 1) && (this.mode != 5))))
    {
      alertScr = AlertFactory.newMessageForm(1114674, LocalizedStrings.getString(70), this, null);

      MidletController.current.setCurrentScreen(alertScr, MainController.instance);
      sendValid = false;
    }

    return sendValid;
  }

  /**
   * Field 4 counts as unchanged when empty or equal to initialSubject; fields 2, 3, 5 and 6 must
   * be empty. Back uses the result to decide whether to ask before leaving.
   */
  public final boolean isUnchanged() {
    String subjectText = getFieldText(4);
    boolean subjNotChanged = (StringUtil.isEmpty(subjectText)) || (subjectText.equals(this.initialSubject));

    if ((StringUtil.isEmpty(getFieldText(2))) && (StringUtil.isEmpty(getFieldText(3))) && (subjNotChanged) && (StringUtil.isEmpty(getFieldText(5))) && (StringUtil.isEmpty(getFieldText(6))))
    {
      return true;
    }
    return false;
  }

  /**
   * Saves the form as a draft through navigator.saveDraft rather than sending it.
   */
  public final void sendMessage(boolean sendReceipt) {
    MenuScreen alertScr = null;
    lastFocused = null;
    String[] toAddresses = null;
    String[] ccAddresses = null;

    // New compositions (modes 0 to 3) are refused once the drafts loader holds 10 or more entries;
    // reopening a draft (4 to 7) has no such limit.
    if ((this.mode >= 0) && (this.mode <= 3) && (((SyncSession)this.messageData).drafts.loader.count >= 10))
    {
      alertScr = AlertFactory.newMessageForm(1114674, LocalizedStrings.getString(58), this, null);

      MidletController.current.setCurrentScreen(alertScr, MainController.instance);
      return;
    }

    String[] msgArray = null;
    // References to the source message: its id, position, mailbox id, folder path and first
    // recipient, plus its to and cc lists.
    if (((this.mode == 1) || (this.mode == 2) || (this.mode == 3)) && (this.mailbox != null) && (!StringUtil.isEmpty(this.messageId)))
    {
      msgArray = new String[5];
      msgArray[0] = this.messageId;
      msgArray[1] = this.loader.positionOf(this.messageId);
      msgArray[2] = this.mailbox.id;
      msgArray[3] = this.mailbox.folderPath;
      msgArray[4] = this.toAddress;
      toAddresses = AccountManager.toStringArray(this.loader.toAddresses(this.messageId));
      ccAddresses = AccountManager.toStringArray(this.loader.ccAddresses(this.messageId));
    }
    else if ((this.mode >= 4) && (this.mode <= 7) && (this.mailbox != null) && (!StringUtil.isEmpty(this.messageId)))
    {
      // For a draft the same five references and lists come from its stored entry; if the lookup
      // throws or gives a negative index, msgArray and both lists stay null.
      int idx = -1;
      try {
        idx = this.loader.indexOf(this.messageId);
      }
      catch (Exception e) {
      }
      if (idx > -1) {
        msgArray = new String[5];
        msgArray[0] = this.loader.refIds[idx];
        msgArray[1] = this.loader.refFolders[idx];
        msgArray[2] = this.loader.refSubjects[idx];
        msgArray[3] = this.loader.refSenders[idx];
        msgArray[4] = this.loader.refDates[idx];
        toAddresses = AccountManager.toStringArray(this.loader.refAttachmentIds[idx]);
        ccAddresses = AccountManager.toStringArray(this.loader.refAttachmentNames[idx]);
      }
    }

    // Holds field 4's text; unlike trySend, no signature is appended here.
    String subject2 = getFieldText(4);
    if (validateSend(true)) {
      // The seventh argument is true for an existing draft (draft mode with an id); the eighth is
      // the base mode, for example 6 gives 2.
      this.navigator.saveDraft(splitAddresses(getFieldText(2)), getFieldText(3), subject2, splitAddresses(getFieldText(5)), splitAddresses(getFieldText(6)), this.messageData, this.mode >= 4 ? !StringUtil.isEmpty(this.messageId) : false, this.mode >= 4 ? this.mode - 4 : this.mode, msgArray, toAddresses, ccAddresses, sendReceipt);
    }
  }

  /**
   * Commands are matched by identity in this order; anything unmatched redisplays the form through
   * action 0.
   */
  public final void onCommand(Command command, Item2 item, MenuScreen parent)
  {
    if (command == this.saveDraftCommand) {
      sendMessage(false);
      return;
    }
    if (command == this.sendCommand) {
      // When validation fails, its alert stays on screen and nothing else runs.
      if (validateSend(false)) {
        trySend();
        return;
      }
    }
    else {
      if (command == this.backCommand) {
        // Idle is resumed before either leaving or asking.
        if (MidletController.current.isIdleSuspended()) {
          MidletController.current.resumeIdle();
        }
        if (!isUnchanged()) {
          // ask before discarding the message
          this.confirmYesCommand = new Command(LocalizedStrings.getString(129), Command.SCREEN, 1);
          this.confirmNoCommand = new Command(LocalizedStrings.getString(116), Command.SCREEN, 1);
          // Both commands were just replaced and stored, so the identity checks below for
          // confirmYesCommand and confirmNoCommand match this dialog's choices.
          MenuScreen dialog = AlertFactory.newConfirmForm(LocalizedStrings.getString(23), this.confirmYesCommand, this.confirmNoCommand, this, 1114673, false, true, false);
          dialog.scrollStyle = MenuScreen.defaultScrollStyle;
          this.navigator.showScreen(dialog);
          return;
        }
        // The form is unchanged, so it is left without asking.
        MidletController.current.dispatchMessage(this.launchArgs);
        return;
      }
      // Shows field 2 and focuses it.
      if (command == this.showCcCommand) {
        this.attemptCount++;
        this.focusedItem = this.ccField;
        setFieldVisible(2, true);
        focusField(2);
        setAction((short)0);
        return;
      }
      // Also the Done command of the recipient list, since doneCommand is this same object.
      if (command == MenuScreen.commandCancel) {
        setAction((short)0);
        return;
      }
      // With text in field 2, the first press asks first; the confirming press, or a press on a
      // blank field, clears and hides field 2 and moves focusedItem to the body. dispatchPayload
      // runs only after the dialog.
      if ((command == this.removeCcCommand) || (command == this.removeCcConfirmCommand)) {
        if ((command == this.removeCcCommand) && (getFieldText(2).trim().length() > 0)) {
          this.removeCcConfirmCommand = new Command(LocalizedStrings.getString(129), Command.SCREEN, 1);
          this.cancelCcRemoveCommand = new Command(LocalizedStrings.getString(116), Command.SCREEN, 1);
          MenuScreen dialog = AlertFactory.newConfirmForm(LocalizedStrings.getString(27), this.removeCcConfirmCommand, this.cancelCcRemoveCommand, this, 1114673, false, true, false);
          this.navigator.showScreen(dialog);
          return;
        }
        if (command == this.removeCcConfirmCommand) this.navigator.dispatchPayload(this.messageData);
        this.focusedItem = this.bodyField;
        setFieldText(2, "");
        setFieldVisible(2, false);
        setAction((short)0);
        return;
      }
      if (command == this.cancelCcRemoveCommand) {
        this.navigator.dispatchPayload(this.messageData);
        setAction((short)0);
        return;
      }
      if (command == this.showBccCommand) {
        this.focusedItem = this.bccField;
        setFieldVisible(5, true);
        setFieldVisible(6, true);
        focusField(5);
        setAction((short)0);
        return;
      }
      // Same two-step flow for fields 5 and 6 together, asking first when either holds text.
      if ((command == this.removeBccCommand) || (command == this.removeBccConfirmCommand)) {
        if ((command == this.removeBccCommand) && ((getFieldText(5).trim().length() > 0) || (getFieldText(6).trim().length() > 0))) {
          this.removeBccConfirmCommand = new Command(LocalizedStrings.getString(129), Command.SCREEN, 1);
          this.cancelBccRemoveCommand = new Command(LocalizedStrings.getString(116), Command.SCREEN, 1);
          MenuScreen dialog = AlertFactory.newConfirmForm(LocalizedStrings.getString(27), this.removeBccConfirmCommand, this.cancelBccRemoveCommand, this, 1114673, false, true, false);
          this.navigator.showScreen(dialog);
          return;
        }
        if (command == this.removeBccConfirmCommand) {
          this.navigator.dispatchPayload(this.messageData);
        }
        this.focusedItem = this.bodyField;
        setFieldText(5, "");
        setFieldText(6, "");
        setFieldVisible(5, false);
        setFieldVisible(6, false);
        setAction((short)0);
        return;
      }
      if (command == this.cancelBccRemoveCommand) {
        this.navigator.dispatchPayload(this.messageData);
        setAction((short)0);
        return;
      }
      // Discard confirmed: the composer is left as after an unchanged back.
      if (command == this.confirmYesCommand) {
        MidletController.current.dispatchMessage(this.launchArgs);
        return;
      }
      if (command == this.confirmNoCommand) {
        this.navigator.dispatchPayload(this.messageData);
        return;
      }
      // Prepares the address selection. Group 138 of the cache is filled from the selected account
      // and the sent items form a second group. The first group is selected, the target field is
      // stored in focusedItem for insertAddresses, and action 1 shows the selection.
      if ((command == this.addFromCommand) || (command == this.addBccCommand) || (command == this.addToCommand)) {
        MailFolder addressBook = ((SyncSession)this.messageData).cache;
        MailFolder folders = ((SyncSession)this.messageData).listener;
        // For account kinds other than -23, 4 and 3 the loader's fromAddresses are used as they
        // are; for those three kinds the to lists of every loaded entry are flattened.
        if ((folders.selectedAccount().kind != -23) && (folders.selectedAccount().kind != 4) && (folders.selectedAccount().kind != 3)) {
          addressBook.addGroup(LocalizedStrings.getString(138), folders.selectedAccount().loader.fromAddresses);
        }
        else {
          // collect every address of the current folder into one list
          PageData current = folders.selectedAccount().loader;
          Vector[] groups = current.toAddresses;
          // Two passes: the first sums list sizes to size the array, the second copies. Example:
          // count 3 with lists of sizes 2, null and 1 gives an array of 3.
          int pos = 0;
          int total = 0;
          for (int i = 0; i < current.count; i++) {
            if (groups[i] != null) {
              total += groups[i].size();
            }
          }
          String[] allAddresses = new String[total];
          for (int i = 0; i < current.count; i++) {
            if (groups[i] != null) {
              int size = groups[i].size();
              for (int j = 0; j < size; j++) {
                allAddresses[pos++] = (String)groups[i].elementAt(j);
              }
            }
          }
          addressBook.addGroup(LocalizedStrings.getString(138), allAddresses);
        }
        addressBook.addGroup(LocalizedStrings.textFromCodes(LocalizedStrings.recentGroup), ((SyncSession)this.messageData).sentItems);
        addressBook.selectGroup(LocalizedStrings.getString(138));
        if (command == this.addFromCommand) {
          this.focusedItem = this.fromField;
        }
        else if (command == this.addBccCommand) {
          this.focusedItem = this.bccField;
        }
        else {
          // The to command targets ccField, the editable to line.
          this.focusedItem = this.ccField;
        }
        setAction((short)1);
        return;
      }
      if (command == this.editRecipientsCommand) {
        setAction((short)2);
        return;
      }
      // Saves the navigator's state before showing the settings form.
      if (command == this.openOptionsCommand) {
        this.navigator.savePreviousState();
        AlertFactory af = new AlertFactory(this.navigator);
        this.navigator.showScreen(af.newSettingsForm(af, this.messageData, true));
        return;
      }
      // Any other command redisplays the form.
      setAction((short)0);
    }
  }

  /**
   * Stores the code and dispatches at once, so pendingAction always names the last screen chosen.
   */
  public final void setAction(short actionCode)
  {
    this.pendingAction = actionCode;
    dispatchAction();
  }

  private String[] splitAddresses(String addrString)
  {
    if (StringUtil.isEmpty(addrString)) {
      return new String[0];
    }
    Vector addrList = new Vector();

    int tokenPos = skipSeparators(addrString, 0);
    int[] tmp = findSeparator(addrString, tokenPos);

    while (tmp[0] > -1) {
      addrList.addElement(addrString.substring(tokenPos, tmp[0]));
      tokenPos = tmp[1];
      tmp = findSeparator(addrString, tokenPos);
    }

    String[] emailList = new String[addrList.size()];
    for (int i = 0; i < addrList.size(); i++) {
      emailList[i] = ((String)addrList.elementAt(i)).trim();
    }

    return emailList;
  }

  // returns the end of the token starting at pos and the start of the next one, or {-1, -1}
  private static final int[] findSeparator(String text, int pos)
  {
    if (StringUtil.isEmpty(text)) {
      return new int[] { -1, -1 };
    }
    // The token ends at the earliest separator at or after pos, or at the end of the text; the
    // next start skips the separators after it and may equal the length.
    if ((pos < text.length()) && (pos >= 0)) {
      int end = text.length();
      for (int i = 0; i < addressSeparators.length(); i++) {
        int sepPos = text.indexOf(addressSeparators.charAt(i), pos);
        if ((sepPos < end) && (sepPos > -1)) {
          end = sepPos;
        }
      }
      int next = skipSeparators(text, end + 1);
      return new int[] { end, next };
    }
    return new int[] { -1, -1 };
  }

  /**
   * Moves pos past consecutive separators, stopping at the length when the rest is all separators;
   * a pos at or past the end comes back unchanged.
   */
  private static final int skipSeparators(String text, int pos)
  {
    boolean isSep = true;

    for (; (pos < text.length()) && (isSep) && (isSep = addressSeparators.indexOf(text.charAt(pos)) > -1); pos++)
    {
    }

    return pos;
  }

  public final boolean insertAddresses(String[] addresses, boolean isStartOfList)
  {
    boolean outOfLimit = true;
    if (addresses == null) return true;

    boolean isSep = false;

    // focusedItem must be one of the six fields, since any other value gives 0 and getFieldText(0)
    // returns null.
    String insertion = getFieldText(indexOfField(this.focusedItem));

    String glue = "";

    if (insertion.length() != 0) {
      char lastChar = insertion.charAt(insertion.length() - 1);

      for (int i = 0; i < addressSeparators.length(); i++) {
        if (lastChar == addressSeparators.charAt(i)) {
          isSep = true;
          break;
        }
      }
      if ((!isSep) && (!isStartOfList)) {
        glue = glue + ";";
      }
    }

    int length = insertion.length();
    for (int i = 0; i < addresses.length; i++) {
      // Checked per address against the starting length plus all glue built so far, so the first
      // address that would pass the limit cancels the whole insertion.
      if (length + glue.length() + addresses[i].length() >= 300) {
        outOfLimit = false;
        break;
      }
      glue = glue + addresses[i];
      if (isStartOfList) continue;
      glue = glue + ";";
    }

    // True here means everything fitted.
    if (outOfLimit) {
      int index = indexOfField(this.focusedItem);
      TextField textField = null;
      // Only fields 1, 2, 5 and 6 take insertions; with the subject or body focused nothing is
      // inserted, yet focus is still set.
      switch (index) {
      case 1:
        textField = (TextField)this.toField;
        break;
      case 2:
        textField = (TextField)this.ccField;
        break;
      case 5:
        textField = (TextField)this.bccField;
        break;
      case 6:
        textField = (TextField)this.fromField;
      }

      if (textField != null) {
        // Inserts at the field's current end.
        textField.insert(glue, textField.size());
      }

      focusField(index);
    }
    else {
      MenuScreen alertScr = AlertFactory.newMessageForm(1114674, LocalizedStrings.getString(64), this, null);

      MidletController.current.setCurrentScreen(alertScr, MainController.instance);
    }

    return outOfLimit;
  }

  /**
   * Actions 1 and 2 resume idle first when it is suspended.
   */
  public final void dispatchAction()
  {
    switch (this.pendingAction) {
    case 0:
      showForm();
      break;
    case 1:
      if (MidletController.current.isIdleSuspended()) {
        MidletController.current.resumeIdle();
      }
      showMessageDetails();
      break;
    case 2:
      if (MidletController.current.isIdleSuspended()) {
        MidletController.current.resumeIdle();
      }
      showRecipientEditor();
    }
  }

  private static final int findInvalidAddress(String[] addresses)
  {
    for (int i = 0; i < addresses.length; i++) {
      if (addresses[i].indexOf(" ") != -1) {
        return i;
      }

      int atPos = addresses[i].indexOf("@");

      // The search starts at the '@', so dots before it are not counted.
      int dotPos = addresses[i].indexOf(".", atPos);
      int len = addresses[i].length();

      if ((atPos <= 0) || (dotPos <= atPos + 1) || (dotPos >= len - 1)) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Checks fields 2, 5 and 6 in that order, focusing the first with a bad address and showing a
   * single alert; only when all pass are field 2's addresses stored as sent items and the message
   * handed to the navigator.
   */
  private void trySend()
  {
    MenuScreen alertScr = null;

    if (findInvalidAddress(splitAddresses(getFieldText(2))) != -1) {
      focusField(2);

      alertScr = AlertFactory.newMessageForm(1114674, LocalizedStrings.getString(76), this, null);

      MidletController.current.setCurrentScreen(alertScr, MainController.instance);
      return;
    }

    if (findInvalidAddress(splitAddresses(getFieldText(5))) != -1) {
      focusField(5);

      alertScr = AlertFactory.newMessageForm(1114674, LocalizedStrings.getString(76), this, null);

      MidletController.current.setCurrentScreen(alertScr, MainController.instance);
      return;
    }

    if (findInvalidAddress(splitAddresses(getFieldText(6))) != -1) {
      focusField(6);

      alertScr = AlertFactory.newMessageForm(1114674, LocalizedStrings.getString(76), this, null);

      MidletController.current.setCurrentScreen(alertScr, MainController.instance);
      return;
    }

    ((SyncSession)this.messageData).addSentItems(splitAddresses(getFieldText(2)));

    // Outside drafts these are the mailbox id and message id; drafts of kinds 1 to 3 swap in their
    // stored references, keeping these defaults if load throws.
    String fromName = this.mailbox == null ? "" : this.mailbox.id;
    String toName = this.messageId;

    if ((this.mode >= 5) && (this.mode <= 7) && (!StringUtil.isEmpty(this.messageId)))
    {
      int idx = this.loader.indexOf(this.messageId);

      try {
        this.loader.load(idx);
        fromName = this.loader.refSubjects[idx];
        toName = this.loader.refIds[idx];
      }
      catch (IndexOutOfBoundsException e) {
      }
    }
    boolean sendReceipt = false;
    // The receipt flag is read only when the receipt box was created.
    if ((this.showOptions) && (this.receiptCheckbox != null)) {
      sendReceipt = isReceiptChecked();
    }
    String subjectText = getFieldText(4);
    // The signature is appended to the body field's text.
    if (isSignatureChecked()) {
      subjectText = subjectText + "\n\n" + AccountManager.getSignatureText(((SyncSession)this.messageData).accountId);
    }

    // Modes pair by base kind, 0 with 4, 1 with 5, 2 with 6 and 3 with 7, each pair calling one
    // navigator method; the draft id is passed only by the draft mode of each pair, otherwise "".
    switch (this.mode)
    {
    case 0:
    case 4:
      this.navigator.sendMailSimple(splitAddresses(getFieldText(2)), getFieldText(3), subjectText, splitAddresses(getFieldText(5)), splitAddresses(getFieldText(6)), this.messageData, this.mode == 4 ? this.messageId : "", sendReceipt);

      break;
    case 1:
    case 5:
      this.navigator.sendMailFull(splitAddresses(getFieldText(2)), splitAddresses(getFieldText(5)), splitAddresses(getFieldText(6)), getFieldText(3), subjectText, fromName, toName, this.messageData, this.mode == 5 ? this.messageId : "", sendReceipt);

      break;
    case 2:
    case 6:
      this.navigator.forwardMail(splitAddresses(getFieldText(2)), splitAddresses(getFieldText(5)), splitAddresses(getFieldText(6)), getFieldText(3), subjectText, fromName, toName, this.messageData, this.mode == 6 ? this.messageId : "", sendReceipt);

      break;
    case 3:
    case 7:
      this.navigator.sendMailDetailed(splitAddresses(getFieldText(2)), splitAddresses(getFieldText(5)), splitAddresses(getFieldText(6)), getFieldText(3), subjectText, fromName, toName, null, null, this.messageData, this.mode == 7 ? this.messageId : "", sendReceipt);
    }
  }

  /**
   * Rebuilds the menu for the given item and records it as focusedItem and lastFocused. Order:
   * edit recipients on a fixed toField, send, the add command for the field, save draft, show or
   * remove field 2 in fixed-recipient layouts, show or remove fields 5 and 6, then options.
   */
  public final Command[] getCommands(Item2 item, MenuScreen parent)
  {
    if (this.focusedItem != item) {
      this.focusedItem = item;
    }
    Vector commandVec = new Vector(1);

    // Editing recipients is only offered on the fixed to field of a forward, or of a reply on tab
    // 1, and of their drafts.
    if ((item == this.toField) && ((this.mode == 2) || (this.mode == 6) || (((this.mode == 1) || (this.mode == 5)) && (AccountManager.getCurrentTab() == 1))))
    {
      commandVec.addElement(this.editRecipientsCommand);

      // The cursor moves to the start only when focus arrives from another item, never on the
      // first build, and once per composer because of focusHandled.
      if ((!this.focusHandled) && (lastFocused != item) && (lastFocused != null))
      {
        ((TextItem)item).cursorToStart();
        this.focusHandled = true;
      }
    }

    commandVec.addElement(this.sendCommand);
    if (item == this.ccField) {
      // For ccField this happens only in mode 1.
      if ((!this.focusHandled) && (lastFocused != item) && (lastFocused != null) && (this.mode == 1))
      {
        ((TextItem)item).cursorToStart();
        this.focusHandled = true;
      }
      commandVec.addElement(this.addToCommand);
    } else if (item == this.bccField) {
      commandVec.addElement(this.addBccCommand);
    } else if (item == this.fromField) {
      commandVec.addElement(this.addFromCommand);
    }

    lastFocused = item;

    // Drafts (modes 4 to 7) always offer save; modes 0 to 3 offer it only when the session has a
    // drafts account.
    boolean showDraftMenu = true;
    if ((this.mode >= 0) && (this.mode <= 3)) {
      Account msg = ((SyncSession)this.messageData).drafts;
      if (msg != null) showDraftMenu = true; else
        showDraftMenu = false;
    }
    if (showDraftMenu) {
      commandVec.addElement(this.saveDraftCommand);
    }

    // In the default layout field 2 is the only recipient line and stays on the form, so neither
    // show nor remove is offered.
    if (((this.mode == 2) || (this.mode == 6) || (((this.mode == 1) || (this.mode == 5)) && (AccountManager.getCurrentTab() == 1))) && (!isFieldShown(2)))
    {
      commandVec.addElement(this.showCcCommand);
    }
    else if ((this.mode == 2) || (this.mode == 6) || (((this.mode == 1) || (this.mode == 5)) && (AccountManager.getCurrentTab() == 1)))
    {
      commandVec.addElement(this.removeCcCommand);
    }

    // Fields 5 and 6 are shown and hidden together, so either being present offers removal.
    if ((isFieldShown(5)) || (isFieldShown(6))) {
      commandVec.addElement(this.removeBccCommand);
    } else {
      commandVec.addElement(this.showBccCommand);
    }

    commandVec.addElement(this.openOptionsCommand);

    Command[] entries = new Command[commandVec.size()];
    commandVec.copyInto(entries);
    return entries;
  }

  /**
   * Edits need no handling here; field text is read when sending or saving.
   */
  public final void onItemChanged(Item2 item, MenuScreen parent)
  {
  }

  /**
   * Does nothing when the session has no address cache; otherwise shows the selection for
   * messageData.
   */
  private void showMessageDetails()
  {
    MailFolder cache = ((SyncSession)this.messageData).cache;
    if (cache == null)
      return;
    AlertFactory af = new AlertFactory(this.navigator);
    af.showSelection(this.messageData);
  }

  /**
   * Builds a read-only list of the to and cc recipients without the sender, with Done returning to
   * the form. mainTo must be set, which holds where getCommands offers the edit command: modes 2
   * and 6, and modes 1 and 5 on tab 1.
   */
  private void showRecipientEditor()
  {
    this.recipientForm = new MenuScreen(this);

    this.recipientForm.setCentered(false);

    String[] mainTo = null;
    String[] ccRecipients = null;
    switch (this.mode) {
    case 5:
    case 1:
      if (AccountManager.getCurrentTab() == 1) {
        mainTo = new String[1];
        mainTo[0] = this.toAddress;
      }
      break;
    case 6:
      // Mode 6 reads the draft's stored lists, which the constructor loaded.
      mainTo = new String[this.toAddresses.length + 1];
      mainTo[0] = this.toAddress;
      System.arraycopy(this.toAddresses, 0, mainTo, 1, this.toAddresses.length);

      ccRecipients = this.ccAddresses;
      break;
    default:
      String[] existTo = AccountManager.toStringArray(this.loader.toAddresses(this.messageId));
      mainTo = new String[existTo.length + 1];
      mainTo[0] = this.toAddress;
      System.arraycopy(existTo, 0, mainTo, 1, existTo.length);
      ccRecipients = AccountManager.toStringArray(this.loader.ccAddresses(this.messageId));
    }

    if (mainTo != null) {
      mainTo = removeAddress(mainTo, this.senderAddress);
    }

    // The sender as first recipient was just dropped by removeAddress, so it is put back in front.
    // Example: sender and toAddress "me" with ["me", "x"] become ["x"], then ["me", "x"].
    if (this.senderAddress.equals(this.toAddress)) {
      String[] copy = mainTo;
      mainTo = new String[mainTo.length + 1];
      mainTo[0] = this.toAddress;
      System.arraycopy(copy, 0, mainTo, 1, copy.length);
    }

    if (ccRecipients != null) {
      ccRecipients = removeAddress(ccRecipients, this.senderAddress);
    }

    LinkItem toLabel = TextItem.newLink(this.recipientForm, LocalizedStrings.getString(163), false, true);

    this.recipientForm.addItem(toLabel);

    // Each entry but the last gets a trailing comma; these arrays are new ones from removeAddress
    // or built above, so the stored lists keep their text.
    int numTo = mainTo.length;
    if ((mainTo != null) && (numTo > 0)) {
      for (int i = 0; i < numTo; i++) {
        if (i < numTo - 1) {
          mainTo[i] = (mainTo[i] + ",");
        }
        this.recipientForm.addItems(TextItem.wrapText(this.recipientForm, mainTo[i], false, false, 0, false, 0, false), true);
      }

    }

    if ((ccRecipients != null) && (ccRecipients.length > 0)) {
      // A blank link separates the cc section from the to list.
      this.recipientForm.addItem(TextItem.newLink(this.recipientForm, " ", false, true));
      LinkItem ccLabel = TextItem.newLink(this.recipientForm, LocalizedStrings.getString(146), false, true);

      this.recipientForm.addItem(ccLabel);
      int numCc = ccRecipients.length;
      for (int i = 0; i < numCc; i++) {
        if (i < numCc - 1) {
          ccRecipients[i] = (ccRecipients[i] + ",");
        }
        this.recipientForm.addItems(TextItem.wrapText(this.recipientForm, ccRecipients[i], false, false, 0, false, 0, false), true);
      }

    }

    // Done is the default command; it is MenuScreen.commandCancel, which onCommand answers by
    // showing the form again.
    this.recipientForm.addCommand(null);
    this.recipientForm.setDefaultCommand(this.doneCommand);

    MidletController.current.setCurrentScreen(this.recipientForm, MainController.instance);
  }

  /**
   * Returns a new array without each entry equal to addr once both are trimmed; the match is
   * case-sensitive, kept entries keep their spacing, and the input array is not changed.
   */
  public final String[] removeAddress(String[] addrList, String addr)
  {
    String key = addr.trim();
    Vector resultList = new Vector(1);

    for (int i = 0; i < addrList.length; i++) {
      if (addrList[i].trim().compareTo(key) != 0) {
        resultList.addElement(addrList[i]);
      }
    }
    String[] returnList = new String[resultList.size()];
    resultList.copyInto(returnList);

    return returnList;
  }

  /**
   * Always returns false.
   */
  public final boolean onPeriod() {
    return false;
  }
}
