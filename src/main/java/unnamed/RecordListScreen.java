/*
 * Shows one of three menu pages: the saved accounts (state 0), the provider choices (state 1) and
 * a second list of further providers (state 2), rebuilt from AccountManager tables. setState
 * reloads data, tears down the current page, builds the new one and then calls refresh, which
 * shows it or rebuilds it again when a reload is pending. onCommand turns the chosen item's id
 * into an index and routes to handleCommand, handleOptionCommand or handleFormCommand by state,
 * and those move between states or hand off to the navigator. A static lock serialises page
 * building and table loading.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class RecordListScreen implements CommandHandler, OverlayListener {
	/**
	 * Page selector: 0 account list, 1 provider options, 2 further providers; -1 only until the
	 * constructor's first setState.
	 */
	private short state;
	private MainController navigator;
	/**
	 * Set by requestReload or by refresh on registering as a listener; the next refresh clears it
	 * and rebuilds the current state.
	 */
	private boolean pendingReload;
	/**
	 * One account config per row; column 3 is the provider uid, 4 the label, 11 the unread count,
	 * and 0, 2, 5, 8, 10 and 17 feed the delete flow.
	 */
	private String[][] recordRows;
	private String[][] optionRows;
	private String[][] formRows;
	private MenuScreen listPage;
	private MenuScreen optionsPage;
	private MenuScreen formPage;
	/**
	 * The page for the current state; null while setState is swapping pages, and refresh shows
	 * nothing while it is null.
	 */
	private MenuScreen activePage;
	/**
	 * The account-limit alert; any command from it just calls refresh.
	 */
	private MenuScreen confirmDialog;
	public Command selectCommand;
	public Command addCommand;
	public Command insertCommand;
	public Command editCommand;
	public Command deleteCommand;
	public Command settingsCommand;
	public Command aboutCommand;
	public Command updateCommand;
	public Command returnCommand;
	private TextItem footerItem;
	private TextItem hintItem;
	/**
	 * Provider index taken from a row id in states 1 and 2, read by handleOptionCommand and
	 * handleFormCommand.
	 */
	public int selectedIndex;
	/**
	 * Static, so page building and table loading are serialised across every instance.
	 */
	private static Object lock = new Object();
	/**
	 * Static and cleared after the first construction, so only the first screen can open on the
	 * provider page.
	 */
	private static boolean firstLaunch = true;
	/**
	 * Index of the account row last focused or chosen, or -1; used as the account index by select,
	 * edit, delete and exit.
	 */
	public int focusedRow = -1;
	/**
	 * Set when the delete confirmation opens, so a yes or no is acted on once only.
	 */
	public boolean awaitingConfirm = false;
	public Command confirmYesCommand, confirmNoCommand;

	/**
	 * Loads both provider tables before choosing a state; the account table is loaded later by
	 * setState(0).
	 */
	public RecordListScreen(Object[] args, MainController nav) {
		navigator = nav;
		pendingReload = false;
		MenuScreen.setDefaultFlags((short) 0);
		AccountManager.selectTab(-1, true);
		state = -1;
		loadRecords(1);
		loadRecords(2);
		MenuScreen.setScrollbarArrows(false);
		// A first launch with no accounts goes straight to choosing a provider; otherwise the
		// account list opens.
		if (firstLaunch && AccountManager.getAccountCount() <= 0) {
			setState((short) 1);
		} else
			setState((short) 0);
		firstLaunch = false;
	}

	/**
	 * Called after each setState and by the navigator when this screen returns; the nested
	 * setState call finds pendingReload already cleared, so it rebuilds at most once per pending
	 * request.
	 */
	public final void refresh() {
		MenuScreen.setDefaultFlags((short) 0);
		AccountManager.selectTab(-1, true);
		// When the navigator's pushLaunch is set, nothing is registered or shown here.
		boolean wasActive = activePage != null && !navigator.pushLaunch;
		if (wasActive && !AccountManager.hasListener(this)) {
			AccountManager.addListener(this);
			pendingReload = true;
		}
		// Registering as a listener forces one rebuild, so data changed while the screen was away
		// is reloaded before it is shown.
		if (pendingReload) {
			pendingReload = false;
			// buildPages focuses the row matching AccountManager's selected index, so the last
			// focused row is written back first to keep focus across the rebuild.
			if (activePage == listPage && focusedRow > -1) {
				int tab = AccountManager.getSelectedIndex();
				if (tab != focusedRow)
					AccountManager.setSelectedIndex(focusedRow);
			}
			HostCanvas.clear();
			setState(state);
		} else if (wasActive)
			MidletController.current.setCurrentScreen(activePage, MainController.instance);
	}

	public final void requestReload() {
		pendingReload = true;
	}

	/**
	 * Only the list state reloads its table here; the provider tables stay as the constructor
	 * loaded them.
	 */
	private void setState(short s) {
		synchronized (lock) {
			state = s;
			if (s == 0)
				loadRecords(0);
			if (activePage != null) {
				HostCanvas.clear();
				activePage.clearCommands(false);
				activePage.clearItems();
			}
			activePage = null;
			// The old page was cleared and dropped just before, so its items can be reclaimed
			// before the new page is allocated.
			System.gc();
			buildPages();
			switch (s) {
			case 1:
				activePage = optionsPage;
				break;
			case 0:
				activePage = listPage;
				break;
			case 2:
				activePage = formPage;
				break;
			}
		}
		// Called outside the lock, since refresh can call setState again.
		refresh();
	}

	/**
	 * Fills one table under the lock: 0 accounts, 1 all providers, 2 the further providers; any
	 * other type leaves every table alone.
	 */
	private void loadRecords(int type) {
		synchronized (lock) {
			int count = -1;
			String[][] table = null;

			switch (type) {
			default:
				break;
			case 0:
				count = AccountManager.getAccountCount();
				recordRows = new String[count][];
				table = recordRows;
				break;
			case 1:
				count = AccountManager.getProviderCount();
				optionRows = new String[count][];
				table = optionRows;
				break;
			case 2:
				// providers from index 8 onwards
				count = AccountManager.getProviderCount() - 8 + 1;
				// For example 12 providers give 12 - 8 + 1 = 5 slots; with fewer than 7 providers
				// the count would be negative and is clamped to 0.
				if (count < 0)
					count = 0;
				formRows = new String[count][];
				table = formRows;
				break;
			}

			if (count < 0)
				count = 0;

			switch (type) {
			default:
				break;
			case 0:
				for (int i = 0; i < count; i++) {
					String[] record = AccountManager.getAccountConfig(i);
					table[i] = record;
				}
				break;
			case 1:
				// For types 1 and 2 the arrays sized above are replaced by the tables
				// AccountManager returns.
				table = optionRows = AccountManager.getAllProviders();
				break;
			case 2:
				table = formRows = AccountManager.getOtherProviders();
				break;
			}
		}
	}

	/**
	 * Clears and drops one page before control leaves for the mailbox or the account form, so its
	 * items are not held meanwhile.
	 */
	private void releasePage(int type) {
		synchronized (lock) {
			switch (type) {
			default:
				break;
			case 0:
				if (listPage != null) {
					listPage.clearCommands(false);
					listPage.clearItems();
				}
				listPage = null;
				break;
			case 1:
				if (optionsPage != null) {
					optionsPage.clearCommands(false);
					optionsPage.clearItems();
				}
				optionsPage = null;
				break;
			case 2:
				if (formPage != null) {
					formPage.clearCommands(false);
					formPage.clearItems();
				}
				formPage = null;
				break;
			}
		}
	}

	private void buildPages() {
		synchronized (lock) {
			// A MenuScreen is constructed and dropped only while MenuScreen.commandBack is still
			// null; the instance itself is never kept.
			if (MenuScreen.commandBack == null) {
				MenuScreen tmp = new MenuScreen(this);
				tmp = null;
			}

			switch (state) {
			case 0:
				if (listPage != null) {
					listPage.clearCommands(false);
					listPage.clearItems();
					listPage = null;
				}
				// list page
				listPage = new MenuScreen(this);
				listPage.reset();
				listPage.setCentered(false);
				listPage.iconIndex = 1115392;
				listPage.addItem(TextItem.newIconStringFlag(listPage, 1119232, "",
						false));

				// With no accounts a single link item replaces the rows; with a null table only
				// the header and footer appear.
				if (recordRows != null) {
					if (recordRows.length <= 0) {
						listPage.addItem(TextItem.newLink(listPage,
								LocalizedStrings.getString(156), false, false));
					} else {
						TextItem focused = null;
						int selectedIndex = AccountManager.getSelectedIndex();
						for (int i = 0; i < recordRows.length; i++) {
							// Columns are parsed with Integer.parseInt, so a non-numeric uid or
							// unread value throws here.
							int uid = Integer.parseInt(recordRows[i][3]);
							int unread = Integer.parseInt(recordRows[i][11]);
							String provName = AccountManager.shortProviderIds[uid];
							String label = recordRows[i][4];
							String[] text;
							int[] indices;
							int[] flags;
							// With 3 unread the row gets a second text "(3)" and the new-mail
							// icon, and four flag values instead of two.
							if (unread > 0) {
								String notifText = new StringBuffer().append(
										"(").append(unread).append(")")
										.toString();
								text = new String[] { label, notifText };
								indices = new int[] {
										AccountManager.encodeProviderIndex(
												1114880, provName),
										AccountManager.getNewMailIconId(uid) };
								flags = new int[] { 2, 1, 2, 0 };
							} else {
								text = new String[] { label };
								indices = new int[] { AccountManager
										.encodeProviderIndex(1114880, provName) };
								flags = new int[] { 2, 0 };
							}
							TextItem row = TextItem.newOptionList(listPage, text,
									indices, flags, false, false, (short) 4);
							row.optionSpacing = 6;
							// The id is the row's index in recordRows; onCommand and getCommands
							// parse it back into focusedRow.
							row.id = Integer.toString(i);
							listPage.addItem(row);
							if (selectedIndex == i)
								focused = row;
						}
						if (focused != null)
							listPage.setFocusItem(focused);
					}
				}
				// The footer carries the add label; getCommands leaves out select, edit and delete
				// while it is focused.
				footerItem = TextItem.newOptionList(listPage,
						new String[] { LocalizedStrings.getString(80) },
						new int[] { 1117440 }, new int[] { 2, 0 }, false,
						false, (short) 4);
				listPage.addItem(footerItem);
				buildCommands();
				break;
			case 1:
				if (optionsPage != null) {
					optionsPage.clearCommands(false);
					optionsPage.clearItems();
					optionsPage = null;
				}
				// options page
				optionsPage = new MenuScreen(this);
				optionsPage.reset();
				optionsPage.setCentered(false);
				optionsPage.iconIndex = 1115392;
				optionsPage.addItem(TextItem.newIconStringFlag(optionsPage,
						1119232, "", false));

				if (optionRows != null) {
					int len = optionRows.length;
					if (len > 0) {
						optionsPage.addItems(TextItem.wrapText(
								optionsPage, LocalizedStrings.getString(161),
								false, true, -1, false, 0, false), true);
					}
					// Only the leading providers not listed on the further-provider page are
					// shown: 12 providers with 5 further ones give rows 0 to 6. formRows must
					// already be loaded, as the constructor does.
					len = len - formRows.length;
					for (int i = 0; i < len; i++) {
						String protoId = optionRows[i][2];
						int pid = Integer.parseInt(protoId);
						String provName = AccountManager.shortProviderIds[pid];
						int v = AccountManager.encodeProviderIndex(1114880,
								provName);
						TextItem row = TextItem.newOptionList(optionsPage,
								new String[] { optionRows[i][0] },
								new int[] { v }, new int[] { 2, 0 }, false,
								false, (short) 4);
						row.id = optionRows[i][8];
						optionsPage.addItem(row);
					}
				}
				// The hint item appears only when further providers exist; its command leads to
				// state 2.
				if (formRows.length > 0) {
					hintItem = TextItem.newOptionList(optionsPage,
							new String[] { LocalizedStrings.getString(108) },
							new int[] { 1119488 }, new int[] { 2, 0 }, false,
							false, (short) 4);
					optionsPage.addItem(hintItem);
				}
				buildCommands();
				break;
			case 2:
				if (formPage != null) {
					formPage.clearCommands(false);
					formPage.clearItems();
					formPage = null;
				}
				// form page
				formPage = new MenuScreen(this);
				formPage.reset();
				formPage.setCentered(false);
				formPage.iconIndex = 1115392;
				formPage.addItem(TextItem.newIconStringFlag(formPage, 1115136, "",
						false));

				if (formRows != null) {
					if (formRows.length > 0) {
						formPage.addItems(TextItem.wrapText(formPage,
								LocalizedStrings.getString(0), false, true, -1,
								false, 0, false), true);
					}
					// Row ids come from column 8, which onCommand parses into selectedIndex.
					for (int i = 0; i < formRows.length; i++) {
						String protoId = formRows[i][2];
						int pid = Integer.parseInt(protoId);
						TextItem row = TextItem.newOptionItem(formPage,
								formRows[i][0]);
						row.id = formRows[i][8];
						formPage.addItem(row);
					}
				}
				buildCommands();
				break;
			}
		}
	}

	public final void onMessage(String msg) {
		requestReload();
	}

	/**
	 * Keeps the created Commands in fields so the handlers can match them by identity; in state 1
	 * select and return share one label.
	 */
	private void buildCommands() {
		switch (state) {
		case 1:
			selectCommand = optionsPage.addRightCommand(LocalizedStrings
					.getString(132));
			// With no accounts there is no list to cancel back to, so the provider page offers
			// exit instead.
			if (AccountManager.getAccountCount() > 0)
				optionsPage.setDefaultCommand(MenuScreen.commandCancel);
			else
				optionsPage.setDefaultCommand(MenuScreen.commandExit);
			returnCommand = optionsPage.addRightCommand(LocalizedStrings
					.getString(132));
			break;
		case 0:
			selectCommand = listPage.addRightCommandLong(LocalizedStrings
					.getString(132), LocalizedStrings.getString(106));
			addCommand = listPage.addRightCommandLong(LocalizedStrings
					.getString(132), LocalizedStrings.getString(80));
			insertCommand = listPage.addRightCommand(LocalizedStrings
					.getString(79));
			editCommand = listPage.addRightCommand(LocalizedStrings
					.getString(82));
			deleteCommand = listPage.addRightCommand(LocalizedStrings
					.getString(81));
			settingsCommand = listPage.addRightCommand(LocalizedStrings
					.getString(83));
			aboutCommand = listPage.addRightCommand(LocalizedStrings
					.getString(78));
			updateCommand = listPage.addRightCommand(LocalizedStrings
					.getString(84));
			listPage.setDefaultCommand(MenuScreen.commandExit);
			break;
		case 2:
			selectCommand = formPage.addRightCommand(LocalizedStrings
					.getString(132));
			formPage.setDefaultCommand(MenuScreen.commandCancel);
			break;
		}
	}

	/**
	 * Handles list-page commands; the focused row has already been set by onCommand or
	 * getCommands.
	 */
	public final void handleCommand(Command cmd, Item2 item, MenuScreen page) {
		if (page == confirmDialog) {
			refresh();
			return;
		}
		if (cmd == MenuScreen.commandExit) {
			AccountManager.setSelectedIndex(focusedRow);
			navigator.exitApp(true, false, false);
		} else if (cmd == updateCommand) {
			StringUtil.clear();
			navigator.engine.startUpgrade(true);
		} else if (cmd == aboutCommand) {
			StringUtil.clear();
			MidletController.current.dispatchMessage(MidletController.buildWrapper((short) 4115,
					MidletController.buildPollRequest()));
		} else if (cmd == settingsCommand) {
			StringUtil.clear();
			navigator.savePreviousState();
			new SettingsDialog(navigator, null, false).show();
		} else if (cmd == addCommand || cmd == insertCommand) {
			// At 10 accounts an alert showing the limit opens instead of the provider page.
			if (AccountManager.getAccountCount() >= 10) {
				confirmDialog = AlertFactory.newPlainForm(1114674,
						LocalizedStrings.getStringWithArgs(50,
								new String[] { String.valueOf(10) }), this,
						null);
				MidletController.current.setCurrentScreen(confirmDialog, MainController.instance);
			} else {
				StringUtil.clear();
				setState((short) 1);
			}
		} else if (cmd == selectCommand) {
			// The page is released before the mailbox opens; refresh rebuilds it when this screen
			// returns.
			releasePage(state);
			navigator.openMailbox(focusedRow, null);
		} else if (cmd == editCommand) {
			releasePage(state);
			AccountManager.setSelectedIndex(focusedRow);
			AccountManager.persistGlobalConfig();
			Object o = null;
			navigator.openAccountForm(-1, o);
		} else if (cmd == deleteCommand) {
			StringUtil.clear();
			// Yes and no Commands are created per dialog and matched below by identity.
			awaitingConfirm = true;
			Object o = null;
			String label = recordRows[focusedRow][4];
			confirmYesCommand = new Command(LocalizedStrings.getString(129),
					Command.SCREEN, 1);
			confirmNoCommand = new Command(LocalizedStrings.getString(116),
					Command.SCREEN, 1);
			String body = LocalizedStrings.getStringWithArgs(19,
					new String[] { label });
			MenuScreen dlg = AlertFactory
					.newConfirmForm(body, confirmYesCommand, confirmNoCommand,
							this, 1114673, false, false, false);
			navigator.showScreen(dlg);
		} else if (cmd == confirmYesCommand) {
			if (awaitingConfirm) {
				awaitingConfirm = false;
				launchRecord(focusedRow);
			}
		} else if (cmd == confirmNoCommand && awaitingConfirm) {
			awaitingConfirm = false;
			launchRecord(-1);
		}
	}

	/**
	 * Deletes the account at the given index, or with -1 only dispatches a poll request; the
	 * record fields are still read from recordRows, loaded before the deletion.
	 */
	private void launchRecord(int selectedIndex) {
		if (selectedIndex != -1) {
			// Read before deleteAccount so the flag refers to the account being removed; it is
			// passed to queueMessage afterwards.
			boolean authenticated = AccountManager.isAuthenticated(selectedIndex);
			AccountManager.deleteAccount(selectedIndex);
			// An empty column 10 means no message is queued, only a poll request.
			if (StringUtil.isEmpty(recordRows[focusedRow][10])) {
				MidletController.current.dispatchMessage(MidletController.buildPollRequest());
			} else {
				String title = recordRows[focusedRow][5];
				String origTitle = recordRows[focusedRow][17];
				// Column 17 is appended to column 5 only when it is non-null and not empty.
				if (origTitle != null && !origTitle.equals(""))
					title = new StringBuffer().append(title).append(origTitle)
							.toString();
				int kind = Integer.parseInt(recordRows[focusedRow][0]);
				navigator.queueMessage(recordRows[focusedRow][10],
						recordRows[focusedRow][2], recordRows[focusedRow][8],
						kind, authenticated,
						title);
			}
		} else {
			MidletController.current.dispatchMessage(MidletController.buildPollRequest());
		}
	}

	/**
	 * Handles the provider page; cancel returns to the account list.
	 */
	public final void handleOptionCommand(Command cmd, Item2 item,
			MenuScreen page) {
		if (cmd == MenuScreen.commandCancel) {
			setState((short) 0);
			return;
		}
		// The hint item's command opens the further-provider page.
		if (cmd == returnCommand) {
			StringUtil.clear();
			setState((short) 2);
		} else if (cmd == MenuScreen.commandExit) {
			navigator.exitApp(true, false, false);
		} else if (cmd == selectCommand) {
			StringUtil.clear();
			int index = selectedIndex;
			AccountManager.setSelectedIndex(-1);
			// Providers at index 8 and above switch the default flags to 2 and set a default label
			// from the provider name.
			if (index >= 8) {
				MenuScreen.setDefaultFlags((short) 2);
				MenuScreen.setDefaultLabel(AccountManager.getProviderName(
						(short) index, false));
			} else {
				MenuScreen.setDefaultFlags((short) 0);
			}
			int uid = AccountManager.getBrandForType(index);
			AccountManager.selectTab(uid, false);
			// per-provider flag bits
			int v = AccountManager.getGlobalInt((short) 5);
			// Bit index of global value 5 decides the path: with v = 4 and index 2 the bit is 1,
			// so unless the brand is 1 the account form opens; with index 1 the bit is 0 and the
			// navigator enters the state directly.
			int bit = (v >> index) & 1;
			boolean go = (bit == 0) ? true : false;
			if ((1 == uid) || go) {
				navigator.enterStateNoSave(index, false);
			} else {
				Object o = null;
				navigator.openAccountForm(index, o);
			}
		}
	}

	/**
	 * Same selection path as the provider page, except flags and label are always set, since every
	 * index here is a further provider; cancel returns to the provider page.
	 */
	public final void handleFormCommand(Command cmd, Item2 item, MenuScreen page) {
		if (cmd == MenuScreen.commandCancel) {
			setState((short) 1);
			return;
		}
		if (cmd == selectCommand) {
			StringUtil.clear();
			int index = selectedIndex;
			MenuScreen.setDefaultFlags((short) 2);
			MenuScreen.setDefaultLabel(AccountManager.getProviderName(
					(short) index, false));
			AccountManager.setSelectedIndex(-1);
			int uid = AccountManager.getBrandForType(index);
			AccountManager.selectTab(uid, false);
			int v = AccountManager.getGlobalInt((short) 5);
			int bit = (v >> index) & 1;
			boolean go = (bit == 0) ? true : false;
			if ((1 == uid) || go) {
				navigator.enterStateNoSave(index, false);
			} else {
				Object o = null;
				navigator.openAccountForm(index, o);
			}
		}
	}

	/**
	 * Builds the menu for the focused item; in state 0 it also records that item's row as
	 * focusedRow.
	 */
	public final Command[] getCommands(Item2 item, MenuScreen page) {
		Vector cmds = new Vector();
		switch (state) {
		case 1:
			if (item != hintItem) {
				cmds.addElement(selectCommand);
				break;
			}
			cmds.addElement(returnCommand);
			break;
		case 0:
			// Account actions are offered only when rows exist and the footer is not focused; add,
			// update, about and settings are always offered.
			if (recordRows.length > 0 && item != footerItem) {
				cmds.addElement(selectCommand);
			}
			if (recordRows.length > 0 && item != footerItem) {
				cmds.addElement(editCommand);
				cmds.addElement(deleteCommand);
			}
			cmds.addElement(addCommand);
			cmds.addElement(updateCommand);
			cmds.addElement(aboutCommand);
			cmds.addElement(settingsCommand);
			String action = null;
			int idx = -1;
			// An item with a missing or non-numeric id leaves focusedRow at -1.
			if (item != null)
				action = item.id;
			if (!StringUtil.isEmpty(action))
				try {
					idx = Integer.parseInt(action);
				} catch (NumberFormatException e) {
				}
			if (state == 0) {
				focusedRow = idx;
			}
			break;
		case 2:
			cmds.addElement(selectCommand);
			break;
		}
		Command[] ret = new Command[cmds.size()];
		cmds.copyInto(ret);
		return ret;
	}

	public final void onItemChanged(Item2 item, MenuScreen page) {
	}

	/**
	 * Stops listening before acting, so account changes made by the command do not request a
	 * reload; refresh registers again when the screen is shown.
	 */
	public final void onCommand(Command cmd, Item2 item, MenuScreen page) {
		AccountManager.removeListener(this);
		String action = null;
		int idx = -1;
		if (item != null)
			action = item.id;
		if (!StringUtil.isEmpty(action))
			try {
				idx = Integer.parseInt(action);
			} catch (NumberFormatException e) {
			}
		// Called before any handler runs.
		navigator.awaitStart();
		switch (state) {
		case 1:
			if (idx > -1) {
				selectedIndex = idx;
			}
			// The handlers in states 1 and 2 use selectedIndex, so the item and page are not
			// passed on.
			handleOptionCommand(cmd, null, null);
			break;
		case 0:
			if (idx > -1) {
				focusedRow = idx;
			}
			handleCommand(cmd, item, page);
			break;
		case 2:
			if (idx > -1) {
				selectedIndex = idx;
			}
			handleFormCommand(cmd, null, null);
			break;
		}
	}

	/**
	 * Always false.
	 */
	public final boolean onPeriod() {
		return false;
	}
}
