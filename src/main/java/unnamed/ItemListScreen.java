/*
 * Builds and runs a menu screen that lists the entries of the selected folder's current page, with
 * a folder slider on top and optional rows for the previous and next page. show calls attach to
 * build a fresh form, then fillItems and createItem to add one list item per page entry, then
 * createCommands to add the commands. Each entry item stores its page index as its id, and
 * getCommands and onCommand turn that id back into a selection in the shared PageData. The mode
 * field controls how onCommand reads a command: 0 is the plain list, 1 is a folder-load prompt
 * raised by onItemChanged, and 2 or 3 is a delete prompt raised by onCommand through showConfirm.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

public final class ItemListScreen implements CommandHandler
{
	/**
	 * The form shown on screen. attach replaces it with a new MenuScreen on every call, so any
	 * reference kept to an older form no longer points at the visible one.
	 */
	private MenuScreen form = null;
	private Account session;
	/**
	 * The session's PageData, set by fillItems. Its per-entry arrays (flagged, states, subjects,
	 * dates and others) are indexed by the entry index that each item stores in its id.
	 */
	private PageData listState;
	/**
	 * 0 is the list, 1 waits for an answer to the folder-load prompt, 2 confirms deleting the
	 * selected entry and 3 confirms deleting the marked entries. While mode is non-zero,
	 * getCommands returns null.
	 */
	public short mode = 0;
	private boolean hasTopHeader;
	private boolean hasBottomHeader;
	public String portalUrl = null;
	private Object host = null;
	private MainController navigator = null;
	/**
	 * Items in display order, so in a reversed list position 0 holds the last entry. showConfirm
	 * also appends its icon, paragraphs and choice here, so clearItems removes them on the next
	 * attach.
	 */
	private Vector items = null;
	private Item2 topHeader = null;
	private Item2 bottomHeader = null;
	/**
	 * Created once and then kept across attach calls. Only its screen is switched to the new form,
	 * so its value and lock flag carry over.
	 */
	private TextItem sliderItem;
	public MenuScreen mainForm;
	public MenuScreen altForm;
	public TextItem infoItem;
	public TextItem labelItem;
	public Font font;
	private boolean offersNotifications = true;
	public Command hideDetailsCommand;
	public Command showDetailsCommand;
	public Command openCommand;
	public Command composeCommand;
	public Command checkMailCommand;
	public Command markCommand;
	public Command unmarkCommand;
	public Command deleteCommand;
	public Command deleteMarkedCommand;
	public Command settingsCommand;
	public Command notificationsCommand;
	public Command foldersCommand;
	public Command refreshCommand;
	public Command urlCommand;
	/**
	 * Static, so every instance shares it; release clears it for all of them.
	 */
	public static Command menuCommand;
	public Command signatureCommand;

	public ItemListScreen(Object host, MainController navigator)
	{
		this.host = host;
		this.navigator = navigator;
		this.font = MenuScreen.fontLarge;
		// ORs bold into the existing style so that other style bits of the large font are kept.
		int style = this.font.getStyle() | Font.STYLE_BOLD;
		this.font = Font.getFont(this.font.getFace(), style, this.font.getSize());
		// The first field of the selected account's config is parsed as the provider id. A
		// non-numeric value makes the constructor throw NumberFormatException.
		String[] us = AccountManager.getAccountConfig(AccountManager.getSelectedIndex());
		if(us != null)
		{
			int providerid = Integer.parseInt(us[0]);
			String str = AccountManager.getProviderField(providerid, (short) 9);
			// A portal URL of one character or less counts as none, so the URL command stays
			// hidden.
			if(str.length() > 1)
				this.portalUrl = str;
			// The notifications command is added only when the selected provider is not a generic one.
			this.offersNotifications = !AccountManager.isGenericProvider(providerid);
		}
		if(this.items != null)
		{
			this.items.removeAllElements();
			this.items = null;
		}
		this.items = new Vector();
	}

	/**
	 * Clears each form's items before dropping the reference so that the widgets let go of their
	 * children. The listener is detached from the working form so it no longer calls back into
	 * this handler.
	 */
	public final void release()
	{
		if(this.mainForm != null)
			this.mainForm.clearItems();
		this.mainForm = null;
		if(this.altForm != null)
			this.altForm.clearItems();
		this.altForm = null;
		this.infoItem = null;
		this.labelItem = null;
		if(this.form != null)
		{
			this.form.reset();
			this.form.detachListener();
			this.form.clearItems();
		}
		this.form = null;
		this.session = null;
		this.listState = null;
		this.portalUrl = null;
		this.host = null;
		this.navigator = null;
		this.items = null;
		this.topHeader = null;
		this.bottomHeader = null;
		this.sliderItem = null;
		this.font = null;
		this.hideDetailsCommand = null;
		this.showDetailsCommand = null;
		this.openCommand = null;
		this.composeCommand = null;
		this.checkMailCommand = null;
		this.markCommand = null;
		this.unmarkCommand = null;
		this.deleteCommand = null;
		this.deleteMarkedCommand = null;
		this.settingsCommand = null;
		this.notificationsCommand = null;
		this.foldersCommand = null;
		this.refreshCommand = null;
		this.urlCommand = null;
		menuCommand = null;
		this.signatureCommand = null;
	}

	/**
	 * With a null account it still swaps in an empty new form and returns before touching the
	 * items or the slider.
	 */
	public final void attach(Account t)
	{
		if(this.form != null)
		{
			this.form.detachListener();
			this.form.clearItems();
		}
		if(this.mainForm != null)
			this.mainForm.clearItems();
		if(this.altForm != null)
			this.altForm.clearItems();
		this.mainForm = null;
		this.altForm = null;
		this.infoItem = null;
		this.labelItem = null;
		this.form = null;
		this.form = new MenuScreen(this);
		this.form.setCentered(false);
		this.form.pickMode = 1;
		if(t == null)
			return;
		// Removes the old entry and header items through the new form and starts a new items
		// vector. This keeps fillItems from adding on top of stale rows.
		this.clearItems();
		this.session = t;
		// host must be a SyncSession; anything else fails here with a ClassCastException.
		MailFolder folder = ((SyncSession) this.host).listener;
		String[] strs = folder.displayNames();
		short currentIndex = (short) folder.currentIndex();
		if(this.sliderItem == null)
			this.sliderItem = TextItem.newArrowSlider(this.form, strs, 1116705, 1116704, false);
		else
			this.sliderItem.setScreen(this.form);
		this.form.addItem(this.sliderItem);
		this.form.addSubItem(this.sliderItem);
		// The slider value is set after the slider is added, so the slider shows the folder that
		// is current when the form is built.
		this.sliderItem.sliderValue = currentIndex;
	}

	/**
	 * Resets mode to 0 first so that getCommands offers entry commands again. The order is
	 * required: attach creates the form, fillItems adds to it, and createCommands reads session
	 * flags and the folder index last.
	 */
	public final synchronized void show(Account t, int mode, int option)
	{
		this.mode = 0;
		this.attach(t);
		this.fillItems(t.loader.count, t.loader.current);
		this.createCommands();
	}

	private void fillItems(int count, int index)
	{
		// load() runs before count is clamped, so the clamp and the header flags use the page's
		// fresh state.
		this.listState = this.session.loader;
		this.listState.load();
		if(count > this.listState.count)
			count = this.listState.count;
		// An empty page shows only a single link with string 77. No headers or entries are added,
		// and selectItem is skipped.
		if(count < 1)
		{
			this.form.addItem(TextItem.newLink(this.form, LocalizedStrings.getString(77), false, false));
			return;
		}
		boolean[] headers = this.listState.headerFlags();
		this.hasTopHeader = headers[0];
		this.hasBottomHeader = headers[1];
		if(this.hasTopHeader)
		{
			// The top and bottom rows have no id, so getCommands treats them as non-entries and
			// gives them only Back, which onCommand turns into a page turn.
			this.topHeader = TextItem.newOptionList(this.form, new String[]{LocalizedStrings.getString(158)}, new int[]{-1}, new int[]{1}, false, false, (short) 1);
			this.form.addItem(this.topHeader);
		}
		if(this.session.reversed)
		{
			for(int i = count - 1; i >= 0; i--)
				this.items.addElement(this.createItem(i));
			// a reversed list is selected from its last entry unless told to start at the top
			if(this.session.jumpToFirst)
			{
				// jumpToFirst is consumed here, so the next rebuild goes back to mapping the
				// current entry.
				this.session.jumpToFirst = false;
				index = 0;
			} else
			{
				// Maps the entry index to its display position. Example: count 5 and index 1 give
				// position 3, which holds createItem(1).
				index = count - 1 - index;
			}
		} else
		{
			for(int i = 0; i < count; i++)
				this.items.addElement(this.createItem(i));
		}
		if(this.hasBottomHeader)
		{
			this.bottomHeader = TextItem.newOptionList(this.form, new String[]{LocalizedStrings.getString(155)}, new int[]{-1}, new int[]{1}, false, false, (short) 1);
			this.form.addItem(this.bottomHeader);
		}
		this.selectItem(index);
	}

	/**
	 * Rebuilds only when the same account is shown and the list is in mode 0. A delete or load
	 * prompt that is on screen is not replaced.
	 */
	public final void refreshIfChanged(Account t)
	{
		if(this.session.id.equals(t.id) && this.mode == 0)
		{
			this.show(t, t.loader.count, t.loader.current);
			this.showForm();
		}
	}

	public final void showForm()
	{
		MidletController.current.setCurrentScreen(this.form, MainController.instance);
	}

	/**
	 * Local sessions and sessions of kind 3 build a label from the entry data. Other remote
	 * sessions use the sender title. Any empty label also falls back to the sender title.
	 */
	private String itemLabel(int i)
	{
		Object unusedValue = null;
		String label = "";
		if(!this.session.remote || this.session.kind == 3)
		{
			if(this.listState.kinds[i] == 1 && AccountManager.getCurrentTab() == 1)
			{
				label = this.listState.refDates[i];
			} else if(this.listState.kinds[i] == 2)
			{
				StringBuffer buffer = new StringBuffer();
				Vector[] vs = new Vector[2];
				vs[0] = this.listState.toAddresses[i];
				vs[1] = this.listState.ccAddresses[i];
				for(int v = 0; v < 2; v++)
				{
					Vector values = vs[v];
					if(values != null)
					{
						boolean appended = false;
						// Once a value in this vector has been appended, a ';' follows every later
						// element, including empty ones. For example, "a", "" and "b" give
						// "a;;b;".
						for(int j = 0; j < values.size(); j++)
						{
							String value = (String) values.elementAt(j);
							if(!StringUtil.isEmpty(value))
							{
								buffer.append(value);
								appended = true;
							}
							if(appended)
								buffer.append(';');
						}
					}
				}
				if(!StringUtil.isEmpty(this.listState.refDates[i]))
					label = this.listState.refDates[i];
				// With an empty refDates value the label starts with the separator, for example
				// ";a;".
				if(buffer.length() > 0)
					label = label + ';' + buffer.toString();
			} else
			{
				label = AccountManager.joinNonEmpty(this.listState.toNames[i], this.listState.toAddresses[i]);
			}
			if(StringUtil.isEmpty(label))
				label = this.itemTitle(i);
			return label;
		}
		return this.itemTitle(i);
	}

	private String itemTitle(int mode)
	{
		// Uses the sender address when the sender name is empty.
		String s = StringUtil.isEmpty(this.listState.fromNames[mode]) ? this.listState.fromAddresses[mode] : this.listState.fromNames[mode];
		return s;
	}

	/**
	 * The flag a selects the primary line. Global int 1 equal to 0 puts the label first and the
	 * subject in the details; any other value swaps the two.
	 */
	private String itemText(boolean a, int mode)
	{
		if(AccountManager.getGlobalInt((short) 1) == 0)
			if(a)
				return this.itemLabel(mode);
			else
				return this.listState.subjects[mode];
		if(a)
			return this.listState.subjects[mode];
		return this.itemLabel(mode);
	}

	private TextItem createItem(int mode)
	{
		Object unusedValue = null;
		int iconCount = 1;
		// Pages with the extra column get two icons, a flag icon and then a state icon, with
		// columns {2, 2, 0}. Other pages get only the state icon, with columns {2, 0}.
		if(this.listState.hasExtraColumn)
			++iconCount;
		int[] icons = new int[iconCount];
		int[] columns = new int[2 + (this.listState.hasExtraColumn ? 1 : 0)];
		if(this.listState.hasExtraColumn)
		{
			icons[0] = this.listState.flagged[mode] ? 1049283 : 1049284;
			// States 1 and 3 share one icon pair and other states use the other pair. Within each
			// pair the icon depends on hasAttachments.
			if(this.listState.states[mode] == 1 || this.listState.states[mode] == 3)
				icons[1] = this.listState.hasAttachments[mode] ? 1049285 : 1049280;
			else
				icons[1] = this.listState.hasAttachments[mode] ? 1049286 : 1049281;
			columns[0] = 2;
			columns[1] = 2;
			columns[2] = 0;
		} else
		{
			if(this.listState.states[mode] == 1 || this.listState.states[mode] == 3)
				icons[0] = this.listState.hasAttachments[mode] ? 1049285 : 1049280;
			else
				icons[0] = this.listState.hasAttachments[mode] ? 1049286 : 1049281;
			columns[0] = 2;
			columns[1] = 0;
		}
		String text = this.itemText(true, mode);
		if(StringUtil.isEmpty(text))
			text = LocalizedStrings.getString(139);
		String[] lines = new String[1];
		lines[0] = text;
		TextItem item = TextItem.newOptionList(this.form, lines, icons, columns, false, false, (short) 4);
		// Entries in state 0 or 2 are drawn in the bold font built in the constructor.
		if(this.listState.states[mode] == 0 || this.listState.states[mode] == 2)
			item.bodyFont = this.font;
		// Global int 3 equal to 1 keeps details always on. In that case each item gets the
		// secondary text and the entry's date as two detail lines.
		if(AccountManager.getGlobalInt((short) 3) == 1)
		{
			item.detailsEnabled = true;
			String detailText = this.itemText(false, mode);
			if(StringUtil.isEmpty(detailText))
				detailText = LocalizedStrings.getString(139);
			String[] detailLines = new String[2];
			detailLines[0] = detailText;
			detailLines[1] = this.listState.dates[mode];
			item.detailLines = detailLines;
		}
		// The entry index as text. getCommands and selectItem parse it back, so it must stay the
		// page index and not the display position.
		item.id = Integer.toString(mode);
		// createItem adds the item to the form itself; fillItems only records it in items.
		this.form.addItem(item);
		return item;
	}

	private void selectItem(int index)
	{
		// An index outside items is ignored, which leaves focus wherever the form puts it.
		if(index >= 0 && index < this.items.size())
		{
			Item2 item = (Item2) this.items.elementAt(index);
			this.form.setFocusItem(item);
			if(item instanceof TextItem)
				((TextItem) item).detailsShown = true;
			// The position is checked again against the page count because items may also hold
			// headers or confirm paragraphs added by showConfirm. The entry is the one the item
			// carries, which in a reversed list is not the one at that position.
			if(index >= 0 && index < this.listState.count)
				this.listState.select(Integer.parseInt(item.id));
		}
	}

	private synchronized void clearItems()
	{
		for(int i = 0; i < this.items.size(); i++)
		{
			Item2 item = (Item2) this.items.elementAt(i);
			this.form.removeItem(item);
		}
		this.items = new Vector();
		if(this.topHeader != null)
		{
			this.form.removeItem(this.topHeader);
			this.topHeader = null;
		}
		if(this.bottomHeader != null)
		{
			this.form.removeItem(this.bottomHeader);
			this.bottomHeader = null;
		}
	}

	public final Command[] getCommands(Item2 item, MenuScreen screen)
	{
		// In list mode, asking for an item's commands also selects its entry. An item without an
		// id gives -1.
		if(this.mode == 0)
		{
			int mode = -1;
			String key = item.id;
			if(!StringUtil.isEmpty(key))
				mode = Integer.parseInt(key);
			if(mode >= 0 || mode < this.listState.count)
				this.listState.select(mode);
			else
				this.listState.select(-1);
		}
		// While a prompt is showing (mode non-zero), items offer no commands of their own.
		if(this.mode != 0)
			return null;
		Vector vector = new Vector();
		String key = item.id;
		int i = -1;
		if(!StringUtil.isEmpty(key))
			i = Integer.parseInt(key);
		// The open command is offered only for a real entry and only while the session is not
		// locked.
		if(i > -1 && !this.session.locked)
			vector.addElement(this.openCommand);
		if(this.bottomHeader == item)
			vector.addElement(MenuScreen.commandBack);
		else if(this.topHeader == item)
			vector.addElement(MenuScreen.commandBack);
		this.listState.selectedKeys();
		// Entry commands depend on the entry's flag. A flagged entry gets unmark; an unflagged one
		// gets delete and mark. Pages with the extra column also get delete marked.
		if(i > -1)
		{
			if(this.listState.hasExtraColumn)
				vector.addElement(this.deleteMarkedCommand);
			if(this.listState.flagged[i])
			{
				vector.addElement(this.unmarkCommand);
			} else
			{
				vector.addElement(this.deleteCommand);
				vector.addElement(this.markCommand);
			}
		}
		// Hide or show details is offered only when details are not always on (global int 3 is 0).
		if(AccountManager.getGlobalInt((short) 3) == 0 && i > -1 && item instanceof TextItem)
		{
			if(((TextItem) item).detailsForced)
				vector.addElement(this.hideDetailsCommand);
			else
				vector.addElement(this.showDetailsCommand);
		}
		Command[] commands = new Command[vector.size()];
		vector.copyInto(commands);
		return commands;
	}

	/**
	 * The numbers passed to insertCommand (0 to 4, then 99) set the order of the menu commands.
	 * removeNullCommands at the end drops the notifications and check-mail slots when they are not
	 * built.
	 */
	private void createCommands()
	{
		this.hideDetailsCommand = this.form.addRightCommand(LocalizedStrings
			.getString(85));
		this.showDetailsCommand = this.form.addRightCommand(LocalizedStrings
			.getString(95));
		this.openCommand = this.form.addRightCommand(LocalizedStrings
			.getString(99));
		// Compose is inserted at position 0, ahead of the other inserted commands.
		this.composeCommand = this.form.insertCommand(this.form.addNewCommandLong(
			LocalizedStrings.textFromCodes(LocalizedStrings.COMPOSE_LABEL),
			LocalizedStrings.textFromCodes(LocalizedStrings.COMPOSE_HINT)), 0);
		this.deleteCommand = this.form.addRightCommand(LocalizedStrings
			.textFromCodes(LocalizedStrings.DELETE_MESSAGE_LABEL));
		this.markCommand = this.form.addRightCommand(LocalizedStrings
			.getString(98));
		this.unmarkCommand = this.form.addRightCommand(LocalizedStrings
			.textFromCodes(LocalizedStrings.UNMARK_LABEL));
		this.deleteMarkedCommand = this.form.addRightCommand(LocalizedStrings
			.getString(96));
		this.foldersCommand = this.form.insertCommand(this.form.addNewCommand(
			LocalizedStrings.getString(97)), 1);
		if(this.offersNotifications)
			this.notificationsCommand = this.form.insertCommand(this.form.addNewCommand(
				LocalizedStrings.getString(94)), 2);
		this.refreshCommand = this.form.insertCommand(this.form.addNewCommand(
			LocalizedStrings.textFromCodes(LocalizedStrings.REFRESH_LABEL)), 3);
		// Check mail is built only for a remote session that is not fixed.
		if(!this.session.fixed && this.session.remote)
			this.checkMailCommand = this.form.insertCommand(this.form.addNewCommand(
				LocalizedStrings.getString(100)), 4);
		// The current folder index is read here for the URL rule below.
		short folderIndex = (short) ((SyncSession) this.host).listener.currentIndex();
		this.signatureCommand = this.form.insertCommand(this.form.addNewCommand(
			LocalizedStrings.getString(16)), 99);
		this.settingsCommand = this.form.insertCommand(this.form.addNewCommand(
			LocalizedStrings.getString(83)), 99);
		// The URL command is offered only with a portal URL and only on the first folder.
		if(this.portalUrl != null && folderIndex == 0)
			this.urlCommand = this.form.insertCommand(this.form.addRightCommand(
				LocalizedStrings.textFromCodes(LocalizedStrings.URL_LABEL)), 99);
		// menuCommand becomes the form's default command; onCommand answers it by sending a poll
		// request.
		menuCommand = this.form.setDefaultCommand(this.form.addBackCommand(
			LocalizedStrings.textFromCodes(LocalizedStrings.MENU_LABEL)));
		this.form.removeNullCommands();
		this.form.scrollStyle = MenuScreen.defaultScrollStyle;
	}

	/**
	 * Reads the command according to mode. Modes 1 to 3 handle prompt answers; otherwise commands
	 * are matched one by one and most of them return after handling.
	 */
	public final void onCommand(Command command, Item2 item, MenuScreen screen)
	{
		// waits until a running sync releases the shared lock
		synchronized(SyncSession.draftsLock)
		{
		}
		if(this.mode == 1)
		{
			MailFolder folder = ((SyncSession) this.host).listener;
			Account account = folder.selectedAccount();
			if(command == MenuScreen.commandAccept)
			{
				// The folder name comes from the slider's current index and fills string 170 shown
				// while the folder opens.
				String name = folder.displayNames()[(short) folder.currentIndex()];
				account.accepted = true;
				this.navigator.openFolder(this.host, LocalizedStrings.getStringWithArgs(170, new String[]{name}));
				return;
			}
			if(command == MenuScreen.commandCancel)
				account.accepted = false;
		} else if(this.mode == 2 || this.mode == 3)
		{
			// Any answer to a delete prompt unlocks the slider that showConfirm locked.
			this.sliderItem.sliderLocked = false;
			// A checked choice sets global int 2 to 1. From then on, delete and delete marked act
			// at once without asking again.
			if(this.infoItem != null && this.infoItem.getSelectedIndex() >= 0)
				AccountManager.setGlobalInt((short) 2, 1);
			if(command == MenuScreen.commandAccept)
			{
				if(this.session.remote)
				{
					// mode 2 (the selected entry) passes true and mode 3 (the marked entries)
					// passes false.
					this.navigator.deleteMessages(this.host, this.mode == 2, false);
					return;
				}
				this.navigator.deleteDrafts(this.host, null, 268);
				return;
			}
			// Any other answer rebuilds the list, and show resets mode to 0.
			this.show(this.session, this.session.loader.count, this.session.loader.current);
			this.showForm();
			return;
		}
		if(command == menuCommand)
		{
			MidletController.current.dispatchMessage(MidletController.buildPollRequest());
			return;
		}
		if(command == this.notificationsCommand)
		{
			this.navigator.showAlertsPrompt(this.host);
			return;
		}
		if(command == this.foldersCommand)
		{
			this.navigator.showMailDetails(this.host);
			return;
		}
		if(command == MenuScreen.commandBack && item != null)
		{
			if(item == this.bottomHeader)
			{
				// The bottom row loads the next page with true and the top row loads the previous
				// page with false. A request with string 175 is then sent.
				this.listState.loadPage(true);
				MidletController.current.dispatchMessage(MidletController.buildSimpleRequest(LocalizedStrings.getString(175)));
				return;
			}
			if(item == this.topHeader)
			{
				this.listState.loadPage(false);
				MidletController.current.dispatchMessage(MidletController.buildSimpleRequest(LocalizedStrings.getString(175)));
				return;
			}
		} else
		{
			if(command == this.refreshCommand)
				this.navigator.reloadFolder(this.host);
			if(command == this.checkMailCommand)
			{
				this.listState.reload(false, true);
				MidletController.current.dispatchMessage(MidletController.buildSimpleRequest(LocalizedStrings.getString(174)));
				return;
			}
			if(command == this.settingsCommand)
			{
				this.navigator.savePreviousState();
				SettingsDialog dialog = new SettingsDialog(this.navigator, this.host, true);
				dialog.show();
				return;
			}
			if(command == this.signatureCommand)
			{
				this.navigator.markPreviousState();
				AlertFactory infoScreen = new AlertFactory(this.navigator);
				this.navigator.showScreen(infoScreen.newSettingsForm(infoScreen, this.host, true));
				return;
			}
			if(command == this.urlCommand)
			{
				this.navigator.openUrl(this.portalUrl, 10);
				return;
			}
			if(command == this.composeCommand)
			{
				MidletController.current.dispatchMessage(MidletController.buildEvent((short) 4097, null, MidletController.buildSimpleRequest(null), false));
				return;
			}
			// This is the entry that getCommands selected when the menu was opened.
			int i = this.listState.current;
			if(command == this.openCommand)
			{
				if(this.session.remote)
				{
					MidletController.current.dispatchMessage(MidletController.buildCodeRequest((short) 0, MidletController.buildSimpleRequest(null)));
					return;
				}
				MidletController.current.dispatchMessage(MidletController.buildEvent((short) 4101, null, MidletController.buildRefreshRequest(), true));
				return;
			}
			if(command == this.deleteCommand)
			{
				if(AccountManager.getGlobalInt((short) 2) == 1)
				{
					if(this.session.remote)
					{
						this.navigator.deleteMessages(this.host, true, false);
						return;
					}
					this.navigator.deleteDrafts(this.host, null, 268);
					return;
				}
				// mode is set before showConfirm so that showConfirm locks the slider for the
				// prompt.
				this.mode = 2;
				this.showConfirm(MenuScreen.commandAccept, MenuScreen.commandBack, LocalizedStrings.getString(21), (short) 17, false);
				return;
			}
			if(command == this.deleteMarkedCommand)
			{
				if(AccountManager.getGlobalInt((short) 2) == 1)
				{
					if(this.session.remote)
					{
						this.navigator.deleteMessages(this.host, false, false);
						return;
					}
					this.navigator.deleteDrafts(this.host, null, 268);
					return;
				}
				String[] keys = this.listState.selectedKeys();
				this.mode = 3;
				// The prompt text fills string 20 with the number of selected keys.
				this.showConfirm(MenuScreen.commandAccept, MenuScreen.commandBack, LocalizedStrings.getStringWithArgs(20, new String[]{Integer.toString(keys.length)}), (short) 17, false);
				return;
			}
			if(command == this.markCommand || command == this.unmarkCommand)
			{
				int unusedCount = 0;
				// Mark and unmark both toggle the flag of the selected entry; the rebuild then
				// offers the other command set, because getCommands picks unmark or delete/mark from
				// that flag.
				this.listState.setFlagged(i, !this.listState.flagged[i]);
				this.show(this.session, this.session.loader.count, this.listState.current);
				this.showForm();
				return;
			}
			if(command == this.hideDetailsCommand || command == this.showDetailsCommand)
			{
				synchronized(this)
				{
					// Both the page's detailsShown flag and the focused item's forced-details
					// state are toggled. Holding this lock keeps show and clearItems from
					// rebuilding the list meanwhile.
					this.listState.setFlag(this.listState.detailsShown, i, !this.listState.detailsShown[i]);
					Item2 focused = this.form.focused;
					if(focused != null && focused instanceof TextItem)
					{
						TextItem textItem = (TextItem) focused;
						if(command == this.showDetailsCommand)
						{
							String text = this.itemText(false, i);
							if(StringUtil.isEmpty(text))
								text = "(empty)";
							textItem.detailLines = new String[]{text, this.listState.dates[i]};
							textItem.setDetailsForced(true);
						} else
						{
							textItem.setDetailsForced(false);
						}
						this.showForm();
					}
				}
				return;
			}
		}
	}

	/**
	 * Returns false on every call.
	 */
	public final boolean onPeriod()
	{
		return false;
	}

	/**
	 * Only slider changes are handled. The folder index moves by the difference from the current
	 * one; for example, value 3 with current index 1 shifts by 2.
	 */
	public final void onItemChanged(Item2 item, MenuScreen screen)
	{
		if(item == this.sliderItem)
		{
			short value = this.sliderItem.sliderValue;
			MailFolder folder = ((SyncSession) this.host).listener;
			if(value - folder.currentIndex() == 0)
				return;
			folder.shiftIndex(value - folder.currentIndex());
			Account account = folder.selectedAccount();
			// When the shift leaves no selected account, nothing further happens.
			if(account != null)
			{
				PageData pageData = account.loader;
				if(pageData != null && pageData.ready)
				{
					// An account whose page is ready is shown at once unless its kind is 4 or -23
					// while the session is still on its initial load. In that case a progress page
					// opens and this screen is set as the navigator's page loader.
					if(account.kind != 4 && account.kind != -23 || !((SyncSession) this.host).initialLoad)
					{
						// Rebuilding under draftsLock keeps it from overlapping a running sync,
						// the same lock onCommand waits on.
						synchronized(SyncSession.draftsLock)
						{
							int index = pageData.current;
							this.show(account, pageData.count, index);
							this.showForm();
						}
						return;
					}
					((SyncSession) this.host).reportProgress = true;
					((SyncSession) this.host).paused = true;
					String name = folder.displayNames()[(short) folder.currentIndex()];
					String message = LocalizedStrings.getStringWithArgs(170, new String[]{name});
					this.navigator.pageLoader = this;
					this.navigator.openPage(message, -1, false, false);
					return;
				}
				String name = folder.displayNames()[(short) folder.currentIndex()];
				// A page that is not ready raises the load prompt. mode is set to 1 after
				// showConfirm, so showConfirm's slider lock check still sees the earlier mode.
				this.showConfirm(MenuScreen.commandAccept, menuCommand, LocalizedStrings.getStringWithArgs(24, new String[]{name}), (short) -1, true);
				this.mode = 1;
			}
		}
	}

	/**
	 * Reattaches and replaces the list with an icon and a gauge labelled with the given text, then
	 * shows the form. The slider stays locked until a delete prompt answer clears the lock.
	 * Returns the new form.
	 */
	public final MenuScreen showStatus(String text)
	{
		this.attach(this.session);
		this.form.setCentered(true);
		this.form.reset();
		this.form.drawGlobals = false;
		this.sliderItem.sliderLocked = true;
		this.form.addItem(TextItem.newIconStringFlag(this.form, 1049344, null, true));
		if(this.labelItem != null)
			this.form.removeItem(this.labelItem);
		this.labelItem = TextItem.newGauge(this.form, (short) 0, text);
		this.form.addItem(this.labelItem);
		this.showForm();
		return this.form;
	}

	public final void showConfirm(Command command, Command command1, String text, short optionLabel, boolean keepItems)
	{
		// Reattaching makes a new form each time, so a confirm never piles onto an earlier one;
		// with keepItems the folder slider stays above the prompt.
		this.attach(this.session);
		if(!keepItems)
			this.form.reset();
		this.form.setCentered(true);
		TextItem icon = null;
		if(!keepItems)
		{
			icon = TextItem.newIconStringFlag(this.form, 1114673, null, true);
			this.items.addElement(icon);
			this.form.addItem(icon);
		}
		Item2[] parts = TextItem.wrapText(this.form, text, false, false, -1, false, 0, false);
		for(int i = 0; i < parts.length; i++)
			parts[i].align = 3;
		this.form.addItems(parts, true);
		for(int i = 0; i < parts.length; i++)
			this.items.addElement(parts[i]);
		// A negative optionLabel adds no choice. infoItem then stays null from attach, and focus
		// is set to null below.
		if(optionLabel >= 0)
		{
			int[] icons = {1117248, 1117249};
			this.infoItem = TextItem.newChoice(this.form, null, 2, new String[]{LocalizedStrings.getString(optionLabel)}, icons);
			this.form.addItem(this.infoItem);
			this.items.addElement(this.infoItem);
		}
		// The icon is selected first, then focus moves to the choice when there is one.
		if(icon != null)
			this.form.setSelectedItem(icon);
		if(command != null)
			this.form.addCommand(MenuScreen.commandAccept);
		// A null default command clears the default command on the new form.
		if(command1 != null)
			this.form.setDefaultCommand(command1);
		else
			this.form.setDefaultCommand(null);
		this.form.setFocusItem(this.infoItem);
		if(this.mode == 2 || this.mode == 3)
			this.sliderItem.sliderLocked = true;
		this.showForm();
	}
}
