/*
 * Builds and drives the mail compose screen on an LCDUI Form. initForm creates the overlay image,
 * the recipient, subject and body fields, and the checkboxes, all chosen by mode, and wraps the
 * form in a NativeScreen that carries the soft-key commands. Numeric field ids route getFieldText,
 * setFieldText, setFieldVisible, isFieldShown and focusField to the matching TextField.
 * updateLayout keeps the show and remove Cc/Bcc commands in step with the fields actually on the
 * form. Both command callbacks forward to onCommand. reset drops the form and the screen, so
 * initForm must run again before showForm, resolveCommand or updateLayout are used.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Mail compose screen built on an LCDUI Form. Field ids used across its methods are: 1 the original
 * To, 2 To (ccField), 3 subject, 4 body, 5 Cc (bccField) and 6 Bcc (fromField). Not every field is appended to the form at once, so a field
 * can exist without being shown.
 */
public final class ComposeForm extends MailComposer implements CommandListener, ItemCommandListener, OverlayListener {

    /**
     * NativeScreen wrapping the form. It holds the screen-level commands and is what showForm
     * makes current. It is created in initForm and cleared in reset.
     */
    private NativeScreen bar;
    /**
     * Priority counter for findCommand. Each call takes the next value, starting at 0, so commands
     * made through it are ordered by when they were created.
     */
    private int commandIndex = 0;
    /**
     * Unmodified provider icon. It is kept separately so the new-mail badge can be removed by
     * putting this image back.
     */
    private Image overlayImage;
    /**
     * First item on the form. Its image switches between overlayImage and a copy with the badge
     * drawn on it.
     */
    private ImageItem overlayItem;

    /**
     * Passes every argument to MailComposer, then runs updateLayout so the Cc/Bcc toggle commands
     * match the fields currently on the form.
     */
    public ComposeForm(
            Object[] to,
            Account acc,
            String attachmentPath,
            short compose,
            String defaultBody,
            Object signatureFlag,
            MainController store,
            boolean showOptions
    ) throws RuntimeException {
        
        super(
            to, 
            acc,
            attachmentPath, 
            compose, 
            defaultBody, 
            signatureFlag, 
            store, 
            showOptions
        );
        
        this.updateLayout();
    }

    /** Creates the form on first use. */
    public final void ensureForm() {
        // Only builds a form when none exists, so repeated calls keep the existing items. After
        // reset the next call starts from an empty form.
        if (super.form == null) {
            super.form = new Form(null);
        }
    }

    /**
     * Clears the screen, the overlay and the form before the parent reset, so the next initForm
     * builds fresh items instead of appending to an old form.
     */
    public final void reset() {
        this.bar = null;
        this.overlayImage = null;
        this.overlayItem = null;
        
        super.form = null;
        super.reset();
    }

    public final void initForm(String bodySeparator, String[] attachments) {
        // Address fields use NON_PREDICTIVE so predictive text does not rewrite addresses. Subject
        // and body use INITIAL_CAPS_SENTENCE instead.
        int mask = TextField.NON_PREDICTIVE;
        // maxLength must be set here, before subjectField is created further down, because it becomes
        // the subject field's maximum size.
        super.maxLength = AccountManager.getMaxSubjectLength(attachments);

        this.ensureForm();
        // The icon is requested for the current screen width. It is appended before any field, so
        // it sits at the top of the form.
        this.overlayImage = AccountManager.getProviderIcon(
            attachments, 
            HostCanvas.getScreenWidth()
        );
        this.overlayItem = new ImageItem("", overlayImage, ImageItem.LAYOUT_CENTER, "");
        ((Form) super.form).append(overlayItem);

        // Registers this object so onMessage receives the new-mail overlay events.
        super.navigator.setOverlayListener(this);
        this.bar = new NativeScreen((Form) super.form);
        this.bar.setCommandListener(this);

        // Three layouts. On tab 1 in modes 1 or 5, To is read-only and holds only toAddress, and
        // Cc is built but not appended. In modes 2 and 6, To lists every recipient. In all other
        // modes there is no To field, and ccField, labelled with string 163, is the editable
        // recipient field.
        if (
            (AccountManager.getCurrentTab() == 1) &&
            (
                (super.mode == 1) ||
                (super.mode == 5)
            )
        ) {
            // The maximum size equals the text length, so the read-only field holds exactly its
            // address.
            super.toField = new TextField(
                LocalizedStrings.getString(163), 
                super.toAddress, 
                super.toAddress.length(), 
                TextField.UNEDITABLE
            );

            // Built but not appended here; setFieldVisible(2, true) inserts it later.
            super.ccField = new TextField(
                "", 
                "", 
                300, 
                mask
            );
            
            ((TextField) super.ccField).setInitialInputMode("MIDP_LOWERCASE_LATIN");

            ((Form) super.form).append((TextField) super.toField);
        } else if (
            (super.mode == 2) ||
            (super.mode == 6)
        ) {
            // The list starts with toAddress, then the other To addresses, then the Cc addresses.
            // For example, "a@x" with To ["b@x"] and Cc ["c@x"] gives "a@x,b@x,c@x".
            String toString = super.toAddress;
            String[] secondaryToAddressList;
            String[] ccList;
            
            // Mode 6 uses the address arrays already held. Mode 2 loads the To and Cc lists of
            // messageId from the loader. Both pass through removeAddress with senderAddress.
            if (super.mode == 6) {
                secondaryToAddressList = this.removeAddress(
                    super.toAddresses, 
                    super.senderAddress
                );
                
                ccList = this.removeAddress(
                    super.ccAddresses, 
                    super.senderAddress
                );
            } else {
                secondaryToAddressList = this.removeAddress(
                    AccountManager.toStringArray(super.loader.toAddresses(super.messageId)), 
                    super.senderAddress
                );
                
                ccList = this.removeAddress(
                    AccountManager.toStringArray(super.loader.ccAddresses(super.messageId)), 
                    super.senderAddress
                );
            }
            
            if (secondaryToAddressList.length > 0) {
                toString = (toString + ",") + StringUtil.join(
                    secondaryToAddressList, 
                    ',', 
                    false
                );
            }
            
            if (ccList.length > 0) {
                toString += "," + StringUtil.join(
                    ccList, 
                    ',', 
                    false
                );
            }

            // A single space keeps the maximum size below at 1. MIDP TextField rejects a maximum
            // size of zero with IllegalArgumentException.
            if (StringUtil.isEmpty(toString)) {
                toString = " ";
            }
            
            super.toField = new TextField(
                LocalizedStrings.getString(163),
                toString,
                toString.length(),
                TextField.UNEDITABLE
            );
            ((Form) super.form).append((TextField) super.toField);
            // As in the tab-1 branch, Cc exists but stays off the form until shown.
            super.ccField = new TextField(
                "", 
                "", 
                300, 
                mask
            );
            
        } else {
            super.ccField = new TextField(
                LocalizedStrings.getString(163), 
                "", 
                300, 
                mask
            );
            ((Form) super.form).append((TextField) super.ccField);
        }

        // The subject is limited to maxLength, set at the top of this method. The body is capped
        // at 1000 characters, and the address fields at 300.
        int flag = TextField.INITIAL_CAPS_SENTENCE;
        super.subjectField = new TextField(
            LocalizedStrings.getString(148), 
            "", 
            super.maxLength, 
            flag
        );
        
        super.bodyField = new TextField(
            LocalizedStrings.getString(152), 
            "", 
            1000, 
            flag
        );
        
        ((Form) super.form).append((TextField) super.subjectField);
        
        ((Form) super.form).append((TextField) super.bodyField);
        // Bcc and From are created but never appended here. They appear only through
        // setFieldVisible with ids 5 and 6.
        super.bccField = new TextField(
            LocalizedStrings.getString(146), 
            "", 
            300, 
            mask
        );
        
        super.fromField = new TextField(
            LocalizedStrings.getString(145),
            "",
            300,
            mask
        );
        
        // A single-option checkbox whose initial state comes from MailComposer.readOnly.
        // isSignatureChecked reads option 0.
        super.signatureCheckbox = new ChoiceGroup(
            null, 
            ChoiceGroup.MULTIPLE, 
            new String[] {
                LocalizedStrings.getString(113)
            }, 
            null
        );
        
        ((ChoiceGroup) super.signatureCheckbox).setSelectedIndex(0, MailComposer.readOnly);
        ((Form) super.form).append((ChoiceGroup) super.signatureCheckbox);
        // The separator is appended after the checkbox as a hyperlink-styled item, and only when
        // it is non-empty.
        if (!StringUtil.isEmpty(bodySeparator)) {
            ((Form) super.form).append(new StringItem("", bodySeparator, Item.HYPERLINK));
        }
        // Edit-recipients is attached to To only when To exists and is not the tab-1, mode 1 or 5
        // read-only case. So in that case To carries no item command.
        if (
            (super.toField != null) && (
                !(
                    (
                        (super.mode == 1) ||
                        (super.mode == 5)
                    ) &&
                    (AccountManager.getCurrentTab() == 1)
                )
            )
        ) {
            ((Item) super.toField).setItemCommandListener(this);
            ((Item) super.toField).addCommand(super.editRecipientsCommand);
        }
        
        // Send always goes on the screen. The item commands below reach this object through
        // commandAction(Command, Item).
        this.bar.addCommand(super.sendCommand);
        if (super.ccField != null) {
            ((Item) super.ccField).setItemCommandListener(this);
            ((Item) super.ccField).addCommand(super.addToCommand);
        }
        if (super.bccField != null) {
            ((Item) super.bccField).setItemCommandListener(this);
            ((Item) super.bccField).addCommand(super.addBccCommand);
        }
        if (super.fromField != null) {
            ((Item) super.fromField).setItemCommandListener(this);
            ((Item) super.fromField).addCommand(super.addFromCommand);
        }
        
        // Modes outside 0–3 always get save-draft. Modes 0–3 get it only when the SyncSession in
        // messageData has a drafts account.
        boolean isSaveDraftSupported = true;
        if ((super.mode >= 0) && (super.mode <= 3)) {
            Account drafts = ((SyncSession) super.messageData).drafts;
            if (drafts != null) {
                isSaveDraftSupported = true;
            } else {
                isSaveDraftSupported = false;
            }
        }
        if (isSaveDraftSupported) {
            this.bar.addCommand(super.saveDraftCommand);
        }
        
        // Same mode test as the first two layout branches, where Cc starts off the form. In the
        // other modes Cc is the main recipient field and has no toggle.
        if (
            ((super.mode == 2) || (super.mode == 6)) ||
            (
                (
                    (super.mode == 1) || (super.mode == 5)
                ) &&
                (AccountManager.getCurrentTab() == 1)
            )
        ) {
            if (this.isFieldShown(2)) {
                this.bar.addCommand(super.removeCcCommand);
            } else {
                this.bar.addCommand(super.showCcCommand);
            }
        }
        
        // Bcc and From share one show/remove pair. The remove command is offered when either of
        // them is on the form.
        if (this.isFieldShown(5) || this.isFieldShown(6)) {
            this.bar.addCommand(super.removeBccCommand);
        } else {
            this.bar.addCommand(super.showBccCommand);
        }
        
        Item focusItem;
        // Modes 1, 2, 5 and 6 open with To already filled, so focus starts on the body. Other
        // modes start on the Cc field.
        if (
            (super.mode == 2) || 
            (super.mode == 6) || 
            (super.mode == 1) || 
            (super.mode == 5)
        ) {
            focusItem = (Item) super.bodyField;
        } else {
            focusItem = (Item) super.ccField;
        }
        
        // The options command is always added. The receipt checkbox exists only when showOptions
        // is set, and isReceiptChecked depends on it.
        this.bar.addCommand(super.openOptionsCommand);
        if (super.showOptions) {
            super.receiptCheckbox = new ChoiceGroup(
                null,
                ChoiceGroup.MULTIPLE,
                new String[] {
                    LocalizedStrings.getString(107)
                },
                null
            );
            
            ((ChoiceGroup) super.receiptCheckbox).setSelectedIndex(0, false);
            ((Form) super.form).append((ChoiceGroup) super.receiptCheckbox);
        }
        // Focus is set after every item has been appended, so the focused item is already on the
        // form.
        Display.getDisplay(MidletController.midlet).setCurrentItem(focusItem);
    }

    /**
     * Builds a new ITEM command rather than looking one up. The first call gets priority 0, the
     * next gets 1, and so on.
     */
    public final Command findCommand(String cmd) {
        Command command = new Command(
            cmd, 
            Command.ITEM, 
            this.commandIndex++
        );
        
        return command;
    }

    /**
     * Like findCommand, but the caller supplies the priority and commandIndex is left unchanged.
     */
    public final Command findCommandWithPriority(String cmd, int priority) {
        Command command = new Command(
            cmd, 
            Command.ITEM, 
            priority
        );
        
        return command;
    }

    /**
     * Adds the command to the screen and returns it unchanged so calls can be chained. Needs bar,
     * which initForm creates.
     */
    public final Command resolveCommand(Command command) {
        this.bar.addCommand(command);
        
        return command;
    }

    /**
     * Each access counts as user activity through resetIdle. An unknown id returns null. Fields
     * are read even when they are not on the form.
     */
    public final String getFieldText(int fieldId) {
        MidletController.current.resetIdle();
        String text = null;
        switch(fieldId) {
            case 1:
            {
                text = ((TextField) super.toField).getString();
                
                break;
            }
            
            case 2:
            {
                text = 
                    ((TextField) super.ccField).getString();
                    
                break;
            }
            
            case 3:
            {
                // Newlines in the subject become spaces, so "Re\nHi" is read as "Re Hi". The body
                // keeps its newlines.
                text = StringUtil.replaceChars('\n', ' ', ((TextField) super.subjectField).getString());
                
                break;    
            }
            
            case 4:
            {
                text = ((TextField) super.bodyField).getString();
                
                break;    
            }
            
            case 5:
            {
                text = ((TextField) super.bccField).getString();
                
                break;    
            }
            
            case 6:
            {
                text = ((TextField) super.fromField).getString();
                
                break;    
            }
            
            default:
                break;    
        }
        
        return text;
    }

    public final boolean isSignatureChecked() {
        return ((ChoiceGroup) super.signatureCheckbox).isSelected(0);
    }

    public final boolean isReceiptChecked() {
        // Valid only when showOptions was set, because initForm creates receiptCheckbox only in
        // that case.
        return ((ChoiceGroup) super.receiptCheckbox).isSelected(0);
    }

    /**
     * Works on fields whose ids are not on the form as well, since they exist apart from it.
     * Unknown ids are ignored. The text must fit the field's maximum size, or TextField.setString
     * throws IllegalArgumentException.
     */
    public final void setFieldText(int fieldId, String text) {
        MidletController.current.resetIdle();
        switch(fieldId) {
            case 1:
            {
                ((TextField) super.toField).setString(text);
                
                break;
            }
            
            case 2:
            {
                ((TextField) super.ccField).setString(text);
                
                break;
            }
            
            case 3:
            {
                ((TextField) super.subjectField).setString(text);
                
                break;
            }
            
            case 4:
            {
                ((TextField) super.bodyField).setString(text);
                
                break;
            }
            
            case 5:
            {
                ((TextField) super.bccField).setString(text);
                
                break;
            }
            
            case 6:
            {
                ((TextField) super.fromField).setString(text);
                
                break;
            }
            
            default:
                break;    
        }
    }

    /**
     * Handles only ids 2, 5 and 6. Showing a field that is already on the form, or hiding one that
     * is not, does nothing, so repeated calls are harmless. Insert places the field at the
     * reference item's index and pushes that item down.
     */
    public final void setFieldVisible(int fieldId, boolean visible) {
        MidletController.current.resetIdle();
        switch(fieldId) {
            case 2:
            {
                if (visible && !this.isFieldShown(2)) {
                    int index;
                    // Cc goes before Bcc when Bcc is shown, and otherwise directly before the
                    // subject. This keeps the order Cc, Bcc or From, then subject.
                    if (this.isFieldShown(5)) {
                        index = this.indexOf2((Item) super.bccField);
                        ((Form) super.form).insert(index, (Item) super.ccField);
                    } else {
                        index = this.indexOf2((Item) super.subjectField);
                        ((Form) super.form).insert(index, (Item) super.ccField);
                    }
                } else if (
                    !visible && this.isFieldShown(2)
                ) {
                    int index = this.indexOf2((Item) super.ccField);
                    ((Form) super.form).delete(index);
                }
                
                break;
            }
            
            case 5:
            {
                if (visible && !this.isFieldShown(5)) {
                    // Bcc and From are both inserted directly before the subject, so the one inserted
                    // later sits closer to the subject.
                    int index = this.indexOf2((Item) super.subjectField);
                    ((Form) super.form).insert(index, (Item) super.bccField);
                } else if (
                    !visible && this.isFieldShown(5)
                ) {
                    // The index comes from indexOf2, after isFieldShown has confirmed the field is
                    // on the form.
                    int index = this.indexOf2((Item) super.bccField);
                    ((Form) super.form).delete(index);
                }
            
                break;
            }
            
            case 6:
            {
                // Same placement as Bcc. When both are shown, whichever was inserted later sits
                // directly above the subject.
                if (visible && !this.isFieldShown(6)) {
                    int index = this.indexOf2((Item) super.subjectField);
                    ((Form) super.form).insert(index, (Item) super.fromField);
                } else if (
                    !visible && this.isFieldShown(6)
                ) {
                    int index = this.indexOf2((Item) super.fromField);
                    ((Form) super.form).delete(index);
                }
            
                break;
            }
            
            default:
                break;    
        }
    }

    /**
     * Scans every form item and returns true if any equals the field for fieldId. Ids outside 1–6
     * and fields that were never created give false. Each call costs one pass over the form.
     */
    public final boolean isFieldShown(int fieldId) {
        MidletController.current.resetIdle();
        boolean foundField = false;
        for (int i = 0; i < ((Form) super.form).size(); i++) {
            if (
                (fieldId == 1) && 
                ((Form) super.form).get(i).equals(super.toField)
            ) {
                foundField = true;
            } else if (
                (fieldId == 2) && 
                ((Form) super.form).get(i).equals(super.ccField)
            ) {
                foundField = true;
            } else if (
                (fieldId == 5) && 
                ((Form) super.form).get(i).equals(super.bccField)
            ) {
                foundField = true;
            } else if (
                (fieldId == 6) && 
                ((Form) super.form).get(i).equals(super.fromField)
            ) {
                foundField = true;
            } else if (
                (fieldId == 3) && 
                ((Form) super.form).get(i).equals(super.subjectField)
            ) {
                foundField = true;
            } else if (
                (fieldId == 4) && 
                ((Form) super.form).get(i).equals(super.bodyField)
            ) {
                foundField = true;
            }
        }
        
        return foundField;
    }

    /**
     * showForm passes focusedIndex here. An id outside 1–6, such as 0, keeps the default focus.
     */
    public final void focusField(int fieldId) {
        MidletController.current.resetIdle();
        // The default focus follows the same rule as initForm: body outside modes 0, 3, 4 and
        // 7, otherwise Cc. A known id overrides it.
        Item focusItem = (Item) super.ccField;
        if ((
            (super.mode != 0) && 
            (super.mode != 4) && 
            (super.mode != 3) && 
            (super.mode != 7)
        )) {
            focusItem = (Item) super.bodyField;
        }
        switch(fieldId) {
            case 1:
            {
                focusItem = (Item) super.toField;
                
                break;
            }
            
            case 2:
            {
                focusItem = (Item) super.ccField;
                
                break;
            }
            
            case 3:
            {
                focusItem = (Item) super.subjectField;
                
                break;
            }
            
            case 4:
            {
                focusItem = (Item) super.bodyField;
                
                break;
            }
            
            case 5:
            {
                focusItem = (Item) super.bccField;
                
                break;
            }
            
            case 6:
            {
                focusItem = (Item) super.fromField;
                
                break;
            }
            
            default:
                break;    
        }
        
        Display.getDisplay(MidletController.midlet).setCurrentItem(focusItem);
    }

    /**
     * Returns the index of the last matching item, or -1 when it is absent. Callers feed the
     * result straight into Form.insert or Form.delete.
     */
    private int indexOf2(Item item) {
        int index = -1;
        for (int i = 0; i < ((Form) super.form).size(); i++) {
            if (item.equals(((Form) super.form).get(i))) {
                index = i;
            }
        }
        
        return index;
    }

    /**
     * Idle tracking is suspended here, while other methods only reset it. Focus is set last so the
     * saved field wins over any focusing done inside updateLayout.
     */
    public final void showForm() {
        MidletController.current.suspendIdle();
        this.updateLayout();
        MidletController.current.setCurrentScreen(this.bar, MainController.instance);
        this.focusField(super.focusedIndex());
    }

    /**
     * Screen commands and item commands both go to onCommand with null extra arguments, so the
     * handler tells them apart only by the command object.
     */
    public final void commandAction(Command command, Displayable d) {
        MidletController.current.resetIdle();
        super.onCommand(command, null, null);
    }

    public final void commandAction(Command command, Item item) {
        MidletController.current.resetIdle();
        super.onCommand(command, null, null);
    }

    /**
     * Adds one command of each pair and removes the other, so only the matching toggle is offered.
     * The Cc test uses the same mode rule as initForm.
     */
    public final void updateLayout() {
        if (
            (
                (super.mode == 2) || 
                (super.mode == 6)
            ) || (
                (
                    (super.mode == 1) || (super.mode == 5)
                ) &&
                AccountManager.getCurrentTab() == 1
            )
        ) {
            // Showing Cc moves focus to it. The Bcc block below runs later, so when both are
            // shown, the focusField(5) there decides the final focus.
            if (this.isFieldShown(2)) {
                this.bar.removeCommand(super.showCcCommand);
                this.bar.addCommand(super.removeCcCommand);
                this.focusField(2);
            } else {
                this.bar.addCommand(super.showCcCommand);
                this.bar.removeCommand(super.removeCcCommand);
            }
        }
        
        // When only From is on the form, focus still goes to id 5, bccField.
        if (this.isFieldShown(5) || this.isFieldShown(6)) {
            this.bar.addCommand(super.removeBccCommand);
            this.bar.removeCommand(super.showBccCommand);
            this.focusField(5);
        } else {
            this.bar.addCommand(super.showBccCommand);
            this.bar.removeCommand(super.removeBccCommand);
        }
    }

    /**
     * For an add event, copies the icon into a mutable image of the same size and draws the badge
     * at its own offset. A badge at (10, 5) is drawn from (14, 4). Any other event string leaves
     * the item unchanged.
     */
    public final void onMessage(String event) {
        if (event == "NEWMAIL_ADD_OVERLAY") {
            TextItem statusLabel = super.navigator.newMailBadge;
            Image img = Image.createImage(overlayImage.getWidth(), overlayImage.getHeight());
            
            Graphics g = img.getGraphics();
            g.drawImage(
                this.overlayImage, 
                0, 
                0, 
                Graphics.TOP | Graphics.LEFT
            );
            
            // Translating moves the drawing origin to the badge's position, so drawIcon can draw
            // at its usual origin.
            g.translate(((Item2) statusLabel).x + 4, ((Item2) statusLabel).y - 1);
            statusLabel.drawIcon(g, false);
            this.overlayItem.setImage(img);
        } else if (event == "NEWMAIL_REMOVE_OVERLAY") {
            // Removing the badge just restores the original icon, which drawing the badge never
            // changed.
            this.overlayItem.setImage(this.overlayImage);
        }
    }
    
}
