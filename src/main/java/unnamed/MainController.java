/*
 * Drives the MIDlet's screens as a state machine, where the int state holds one of the STATE_*
 * values and previousState names the screen to return to. Requests arrive as Object[] arrays whose
 * element 0 is a Short action code. dispatchMessage routes each one to a builder for the account
 * list, account form, folder list, message body, compose form, progress page or prompt, after
 * releaseScreensFor drops the screens the action no longer needs. onResume creates the MailSession
 * engine, and dispatchMessage waits for it in awaitStart for every action except exit (4108), home
 * (4112) and about (4115). init guards record-store setup with a start-marker store, handlePush
 * turns push messages into openMessage's unread-mail prompt and badge, and onCommand handles the
 * commands of the dialogs built here.
 */
package unnamed;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Top-level UI controller and navigation state machine of the MIDlet.
 *
 * <p>Implements {@link Observer} to receive screen and command callbacks
 * and {@link Runnable} for the shutdown thread.</p>
 */
public final class MainController extends MidletController implements CommandHandler, Runnable
{

    //=========================================================================
    // Application State Constants
    //=========================================================================

    public static final int STATE_IDLE             = 256;
    /**
     * States from here on are compared by number: openMessage shows the badge only in states above
     * STATE_BROWSE, and startComposeAction accepts the range STATE_COMPOSE to STATE_REPLY_ALL, so
     * renumbering changes those checks.
     */
    public static final int STATE_MAIN_SCREEN      = 257;
    public static final int STATE_BROWSE           = 258;
    public static final int STATE_COMPOSE          = 259;
    public static final int STATE_FORWARD          = 260;
    public static final int STATE_REPLY            = 261;
    public static final int STATE_REPLY_ALL        = 262;
    public static final int STATE_READ_MESSAGE     = 264;
    /**
     * A dialog MenuScreen shown through showScreen(MenuScreen). Entering a dialog or page from
     * this state leaves previousState alone, so previousState keeps the screen underneath.
     */
    public static final int STATE_DASHBOARD        = 265;
    public static final int STATE_MESSAGE_LIST     = 268;
    /**
     * Set by showUnknownAccount. navigateByCode has no case for it, so returning to it does
     * nothing.
     */
    public static final int STATE_BLANK            = 270;
    public static final int STATE_EDIT_DRAFT       = 272;
    public static final int STATE_INBOX_DETAIL     = 273;
    public static final int STATE_HELP_PAGE        = 274;
    /**
     * Set by sendMessage while the pass-code form is shown. navigateByCode has no case for it.
     */
    public static final int STATE_WAITING_REGISTRY = 277;
    /**
     * A progress page built by openPage and buildPageScreen.
     */
    public static final int STATE_DASHBOARD_BLANK  = 278;

    //=========================================================================
    // State Fields
    //=========================================================================

    /** Background mail session, created in onResume(). */
    public MailSession engine;
    /** Current application state â€” one of the STATE_* constants. */
    public int state = STATE_IDLE;
	/** Previous application state â€” used to return to the prior screen. */
	public int previousState = -1;
	/**
	 * Dialog shown in STATE_DASHBOARD. It is kept so that a restore in dispatchMessage can show it
	 * again, and openMessage compares it with promptDialog.
	 */
	private MenuScreen pendingScreen;
	/**
	 * Screen of the current progress page, or the list or message screen that shows the progress
	 * text.
	 */
	private MenuScreen contentScreen;
	/**
	 * Text of the current progress page. A non-empty value lets a restore in dispatchMessage
	 * rebuild the page.
	 */
	private String pageId;
	/**
	 * Gauge item of the progress page. applyItemValue updates it, and openPage sets its fixed
	 * flag.
	 */
	private TextItem contentItem;
    /** Set while the MIDlet is paused; the saved Displayable is restored by init(). */
	public boolean displayPending;
	/**
	 * Displayable that onPause saved and that init shows again on resume.
	 */
	public Displayable pendingDisplayable;
    /** Reusable confirmation/info dialog. */
    public MenuScreen infoDialog;
    
    /**
     * Created in onResume. The shutdown thread in run() closes it with the same mode arguments
     * that onResume set.
     */
    private SmsPortManager smsPort = null;

    /** Thread started on shutdown to close the SMS port. */
    public Thread thread = null;

    /** Flag set when MIDlet was launched via push registry connections. */
    public boolean pushLaunch = false;

    /** Singleton reference. */
    public static MainController instance;
    
    /**
     * URL opened by onCommand when MenuScreen.commandAccept comes from the dialog while urlScreen
     * is set.
     */
    private String platformUrl;
    /**
     * Non-null while a URL dialog is pending. onCommand clears it together with platformUrl.
     */
    private MenuScreen urlScreen;
    /**
     * Whether newMailBadge is on all menu screens. setOverlayListener replays the add message to a
     * listener set while this is true.
     */
    private boolean overlayActive = false;

    //=========================================================================
    // UI Component Fields
    //=========================================================================

    private MailComposer composeState;
    
    /**
     * Message body screen built by messageBuilder in fetchBody. It is emptied before each release.
     */
    private MenuScreen messageScreen;

    /**
     * Builder of messageScreen. fetchBody compares its pageKey with the current message key to
     * decide whether the screen can be reused.
     */
    private AlertFactory messageBuilder;

    /**
     * Message list screen. It is replaced on each folder open, and its old instance is released
     * first.
     */
    public ItemListScreen pageLoader;

    /**
     * Unread-mail prompt. Its tag decides what laterCommand and viewCommand do in onCommand.
     */
    private MenuScreen promptDialog;

    /**
     * Unread-count item that setOverlayFlag adds to or removes from every menu screen through
     * MenuScreen.addGlobalItem.
     */
    public TextItem newMailBadge;

    /**
     * Receives the NEWMAIL_ADD_OVERLAY and NEWMAIL_REMOVE_OVERLAY messages. It is cleared at the
     * start of every dispatchMessage and release.
     */
    private OverlayListener overlayListener;

    /**
     * Account form, reused by continueView and returnToMain when it is still held.
     */
    private EditorForm messageView;

    /**
     * Account list screen. returnHome creates it on first use and refreshes it afterwards.
     */
    private RecordListScreen listMenu;
        
    /**
     * These commands are rebuilt for each unread-mail prompt. onCommand matches them by identity,
     * so only the newest prompt's buttons are recognised.
     */
    private Command laterCommand;

    private Command viewCommand;

    /** Provider index selected for the per-account prompt. */
    public int selectedIndex;
    /**
     * When true, accepting the provider prompt calls refreshIfNeeded. Otherwise it opens the
     * account form for selectedIndex.
     */
    public boolean singleMode;
    /**
     * Built fresh by setupMenu and compared by identity in onCommand.
     */
    public Command acceptCommand;
    public Command declineCommand;
    
    /**
     * Provider confirm dialog. showConfirmIfPending shows it again, and onCommand clears it after
     * accept or decline.
     */
    public MenuScreen confirmDialog;
    /** When true, the per-account prompt returns to the saved state. */
    private boolean resumeOnAccept = false;
    /**
     * State that resumeSavedState restores when enterState began the prompt.
     */
    private int savedState;

    /**
     * OK command of the unknown-account dialog. It starts a session for accountId.
     */
    public Command codeCommand;

    /**
     * Account id from a push message that matched no stored account.
     */
    public String accountId;

    /** True until stopWorkerThread() has run once. */
    private static boolean servicesPending = true;

    /**
     * Lock and flag pair: onResume sets engineReady and notifies, and awaitStart waits until
     * engine exists.
     */
    private final Object signal = new Object();
    private boolean engineReady = false;

    //=========================================================================
    // Constructor
    //=========================================================================

    /**
     * Creates the UI controller.
     *
     * @param display the application's Display object
     * @param midlet the MIDlet instance
     * @param registerAsCurrent true to set as MidletController.current singleton
     */
    public MainController(Display display, MIDlet midlet, boolean registerAsCurrent)
	{
		//-- Optionally register as the global handler singleton --------------
		if (registerAsCurrent)
		{
			// Other code reaches this controller through MidletController.current, so the
			// dispatchMessage and setCurrentScreen calls made here go through it when registered.
			MidletController.current = this;
		}

		//-- Store Display reference for later use ----------------------------
		this.display = display;

		// The static singleton is set whether or not registerAsCurrent is true.
		MainController.instance = this;

		//-- Store MIDlet reference globally for static service access --------
		MidletController.midlet = midlet;

		// Image groups are set up before the tab is chosen. A tab index of -1 appears to select
		// none.
		AccountManager.initImageGroups();
		AccountManager.selectTab(-1, true);

		//-- Apply default font to all menu screen label categories -----------
		Font font = StringUtil.defaultFont();
		// Every menu screen label category gets the same default font.
		MenuScreen.applyFonts(font, font, font, font, font, font, font, font, font);

	}
    
    //=========================================================================
    // Private / Internal Methods
    //=========================================================================
		
    /**
     * Releases compose, message-view and page screens.
     */
    private int loadIdleTimeout()
	{
		//-- Drop references to screens that should not survive across resets -
		messageView = null;
		// Drops every screen reference, so the next navigation builds new screens instead of
		// showing stale ones.
		messageBuilder = null;
		// The message screen is emptied before its reference goes, the same sequence used in
		// fetchBody and releaseScreensFor.
		if (messageScreen != null)
		{
			messageScreen.detachListener();
			messageScreen.clearItems();
		}
		messageScreen = null;
		pageLoader = null;
		promptDialog = null;
		pendingScreen = null;
		contentScreen = null;
		contentItem = null;
		pageId = null;
		// The listener is cleared so later badge changes do not reach a released screen.
		setOverlayListener(null);
		composeState = null;

		infoDialog = null;

		// Idle handling suspended for a screen is resumed, because that screen no longer exists.
		if (MidletController.current.isIdleSuspended())
		{
			MidletController.current.resumeIdle();
		}
		// The stored canvas screen is cleared and garbage collection is requested after all
		// references are dropped.
		HostCanvas.clear();

		System.gc();

		// Every path returns 0, and the callers in this class ignore the result.
		return 0;
	}
	
	/**
	 * Ends the application (stop destroys the MIDlet, otherwise it is paused), asking first
	 * unless quiet; abort ends nothing.
	 */
	public final void exitApp(boolean stop, boolean abort, boolean quiet)
	{
		// Global setting 9 equal to 1, or a held backlight, exits without showing the
		// exit-confirm screen.
		if (quiet ||
				AccountManager.getGlobalInt((short)9) == 1 ||
				MidletController.current.isBacklightHeld())
		{
			// The stop and abort flags go to the engine unchanged, with no confirmation screen.
			engine.close(stop, abort);
			return;
		}
		// Otherwise the exit-confirm screen over the current session view makes the decision.
		AlertFactory sm = new AlertFactory(this);
		sm.showExitConfirm(engine.view, stop, abort);
	}


	/**
	 * A listener set while the badge is on screen is told at once, so it starts in step with
	 * overlayActive.
	 */
	public final void setOverlayListener(OverlayListener overlayListener)
	{
		this.overlayListener = overlayListener;
		if (overlayActive && (overlayListener != null))
		{
			this.overlayListener.onMessage("NEWMAIL_ADD_OVERLAY");
		}
	}
	

	/**
	 * Records the badge state, adds or removes newMailBadge on all menu screens, then notifies the
	 * listener if one is set.
	 */
	private void setOverlayFlag(boolean active)
	{
		overlayActive = active;
		if (active)
		{
			MenuScreen.addGlobalItem(newMailBadge);
			if (overlayListener != null)
			{
				overlayListener.onMessage("NEWMAIL_ADD_OVERLAY");
				return;
			}
		}
		else
		{
			MenuScreen.removeGlobalItem(newMailBadge);
			if (overlayListener != null)
			{
				overlayListener.onMessage("NEWMAIL_REMOVE_OVERLAY");
			}
		}
	}
	
	/**
	 * args layout follows the 4116 request: 1 state, 2 previous state, 3 pending screen, 4 saved
	 * request, 5 screen stored in HostCanvas.
	 */
	public final void restoreState(Object[] args)
	{
		// Index 0 holds the action code 4116, so the stored fields start at index 1. args[1] and
		// args[2] must be Integers.
		state = ((Integer)args[1]).intValue();
		previousState = ((Integer)args[2]).intValue();
		pendingScreen = (MenuScreen)args[3];
		// Because this becomes the saved request, its 0x4000 flag decides whether the next
		// startIdleThread or buildPageScreen shows anything.
		savedArgs = (Object[])args[4];

		HostCanvas.store((AppScreen)args[5]);
	}

	/**
	 * Shows a dialog and enters STATE_DASHBOARD. previousState changes only when coming from a
	 * non-dialog, non-page state, so stacked dialogs still return to the screen under the first
	 * one.
	 */
	public final boolean showScreen(MenuScreen screen)
	{
		if (state != STATE_DASHBOARD &&
				state != STATE_DASHBOARD_BLANK)
		{
			previousState = state;
		}
		pendingScreen = screen;

		boolean ready = startIdleThread();

		// The state changes even when the screen was held back, so a restore in dispatchMessage
		// later finds STATE_DASHBOARD with pendingScreen and shows it.
		state = STATE_DASHBOARD;
		
		// Returns false when the 0x4000 flag held the screen back. enterStateInternal passes this
		// on as its busy result.
		return ready;
		
	}

	/**
	 * savedArgs[0] must be a Short. Clearing savedArgs after showing means the flag holds back
	 * only the first screen after that request. Example: savedArgs[0] = 0x4001 gives 0x4001 &
	 * 0x4000 = 0x4000, so nothing is shown and the result is false.
	 */
	private boolean startIdleThread()
	{
		//-- Skip showing the screen when the saved request carries flag 0x4000 -
		boolean go = ((savedArgs == null) || (((Short)savedArgs[0]).shortValue() & 0x4000) == 0);
		if (go)
		{
			savedArgs = null;
			MidletController.current.setCurrentScreen(pendingScreen, this);
			return true;
		}
		return false;
	}	

	/**
	 * Sets the currently visible Displayable.
	 *
	 * @param d the Displayable to show, or null to clear the display
	 */
	public final void showScreen(Displayable d)
	{
		// Reason 1 is passed, but the two-argument overload does not read it.
		showScreen(d, (short)1);
	}
	
	private Displayable getCurrentDisplayable()
	{
		return display.getCurrent();
	}
	
	/**
	 * Progress page with a gauge that is not fixed. The send, delete and mark actions call this
	 * before handing work to the engine.
	 */
	public final void showPage(String text, int defaultCommand, boolean avoidCache)
	{
		openPage(text, defaultCommand, false, avoidCache);
	}

	/**
	 * Shows a progress page with the given text in STATE_DASHBOARD_BLANK and records the state
	 * beneath it in previousState, as showScreen(MenuScreen) does.
	 */
	public final void openPage(String text, int defaultCommand, boolean fixed, boolean avoidCache)
	{
		if (state != STATE_DASHBOARD &&
				state != STATE_DASHBOARD_BLANK)
		{
			previousState = state;
		}
		pageId = text;
		buildPageScreen(defaultCommand, avoidCache);
		// contentItem is assigned by buildPageScreen; if that returned early on flag 0x4000 this
		// uses the item left from the previous page, if any.
		if (contentItem != null)
		{
			contentItem.gaugeFixed = fixed;
		}
		// The state becomes STATE_DASHBOARD_BLANK even when the page was held back, so a restore
		// can rebuild it from pageId.
		state = STATE_DASHBOARD_BLANK;
	}
	
	/**
	 * Puts the progress text on the message list or message screen when the page covers one of
	 * them. Otherwise it builds a new centred page with a footer and gauge item.
	 */
	private void buildPageScreen(int defaultCommand, boolean avoidCache)
	{
		//-- Skip showing the page when the saved request carries flag 0x4000 ---
		boolean go = ((savedArgs == null) || (((Short)savedArgs[0]).shortValue() & 0x4000) == 0);
		if (!go)
		{
			return;
		}
		// The message list shows the text in its own status item when the page is requested over
		// the list, or when one page over the list replaces another.
		if ((!avoidCache && state == STATE_MESSAGE_LIST) ||
				(state == STATE_DASHBOARD_BLANK && previousState == STATE_MESSAGE_LIST) && pageLoader != null)
		{
			contentScreen = pageLoader.showStatus(pageId);
			contentItem = pageLoader.labelItem;
			return;
		}
		// In the same way, a page over the message body is shown through the message builder's
		// name editor on messageScreen.
		if ((!avoidCache && state == STATE_READ_MESSAGE) ||
				(state == STATE_DASHBOARD_BLANK && previousState == STATE_READ_MESSAGE) && messageBuilder != null)
		{
			contentScreen = messageBuilder.showNameEditor(pageId, messageScreen);
			contentItem = messageBuilder.currentItem;
			return;
		}

		//-- Create fresh page screen each time -------------------------------
		contentScreen = new MenuScreen(this);
		contentScreen.setCentered(true);
		contentScreen.clearIcon();
		contentScreen.reserveScrollBar = false;

		boolean hasFooter = true;
		// During a forced sync, or a pending upgrade outside STATE_BROWSE, the screen is reset and
		// gets a different first item in place of the footer item.
		if (engine.view.forceSync ||
				(MailSession.pendingUpgrade && (state != STATE_BROWSE)))
		{
			hasFooter = false;

			contentScreen.reset();

			contentScreen.addItem(TextItem.newIconStringFlag(contentScreen,
					1115136,
					"", false));
		}

		if (hasFooter)
		{
			contentScreen.addItem(TextItem.newIconStringFlag(contentScreen,
					1049344, "", true));
		}
		
		// Any gauge kept from an earlier page is removed before a new one replaces it in
		// contentItem.
		if (contentItem != null)
		{
			contentScreen.removeItem(contentItem);
		}
		
		// The gauge starts at value 0 with the page text. applyItemValue later sets its value and
		// label.
		contentItem = TextItem.newGauge(contentScreen, (short)0, pageId);
		contentScreen.addItem(contentItem);

		// Shown through the current controller, so the page is stored as the active screen.
		MidletController.current.setCurrentScreen(contentScreen, this);
	}
	
	
	/**
	 * Records the current state as the target of a later dispatchAction(-1) or dispatchPayload.
	 */
	public final void savePreviousState()
	{
		previousState = state;
	}

	/**
	 * Identical to savePreviousState.
	 */
	public final void markPreviousState()
	{
		previousState = state;
	}

	/**
	 * Goes back to the screen for a state code. -1 means the current state, or previousState when
	 * a dialog or page is on top. Example: state STATE_DASHBOARD_BLANK with previousState
	 * STATE_READ_MESSAGE gives event 264, which calls resumeMessage.
	 */
	public final void dispatchAction(short event)
	{
		if (event == -1)
		{
			if (state != STATE_DASHBOARD &&
					state != STATE_DASHBOARD_BLANK)
			{
				event = (short)state;
			}
			else
			{
				event = (short)previousState;
			}
		}
		// The current session view is passed, which the message-list case checks for a folder.
		navigateByCode(event, engine.view);
	}
	
	/**
	 * Uses previousState unless it still holds its starting value -1, in which case the current
	 * state is used. payload must be a SyncSession or null.
	 */
	public final void dispatchPayload(Object payload)
	{
		int screen = (previousState == -1) ? state
				: previousState;
		navigateByCode(screen, (SyncSession)payload);
	}
	
	/**
	 * Maps a state code to the method that shows that screen again. Dialogs, pages, STATE_BLANK
	 * and STATE_WAITING_REGISTRY have no case and do nothing.
	 */
	private void navigateByCode(int screen, SyncSession item)
	{
		switch (screen)
		{
		case STATE_IDLE:
			returnHome(0);
			return;

		case STATE_MAIN_SCREEN:
			continueView();
			return;

		case STATE_BROWSE:
			returnToMain();
			return;
		
		case STATE_COMPOSE:
		case STATE_FORWARD:
		case STATE_REPLY:
		case STATE_REPLY_ALL:
		case STATE_EDIT_DRAFT:
			// Dispatches the open compose form again with no new addresses. Nothing happens when
			// no form exists.
			sendMessageTo(null, false);
			return;

		case STATE_READ_MESSAGE:
			resumeMessage();
			return;

		// With a folder in the session, the folder is requested again through a simple request
		// carrying string 171. Otherwise the app returns home.
		case STATE_MESSAGE_LIST:
			if (item != null &&
					item.listener != null)
			{
				MidletController.current.dispatchMessage(MidletController.buildSimpleRequest(LocalizedStrings.getString(171)));
				return;
			}
			returnHome(0);
			return;
		
		case STATE_INBOX_DETAIL:
			showConfirmIfPending();
			return;
		
		case STATE_HELP_PAGE:
			openMessageSession();
			break;

		default:
			break;
		} /* switch */
	}

	public final void showScreen(Displayable d, short reason)
	{
		display.setCurrent(d);
	}


	/**
	 * Releases all screens and returns to the account list.
	 */
	public final void returnHome(int target)
	{
		// The engine session is stopped before the screens are released.
		if (engine != null)
		{
			engine.stop();
		}
		//-- Release all UI resources before resetting to the home state ------
		loadIdleTimeout();
		// STATE_IDLE is set after the release, so releaseScreensFor checks made later see the home
		// state.
		state = STATE_IDLE;
		// The first call builds the list screen and returns. Later calls refresh the existing list
		// so account changes show.
		if (listMenu == null)
		{
			listMenu = new RecordListScreen(null, this);
			return;
		}
		//-- Refresh the account list to reflect any changes --
		listMenu.refresh();
	}

	/**
	 * Handles a new-mail notification for an account and shows the
	 * unread-mail prompt and overlay when appropriate.
	 */
	public final void openMessage(SyncSession item, int accountIndex,
			String userId, String password, boolean refresh)
	{
		// busy becomes true when the unread prompt is shown. The badge then waits until
		// laterCommand accepts it.
		boolean busy = false;

		// Config field 11 is the unread count and field 5 (else 9) is the label in the prompt. A
		// missing config leaves remaining at 0, so neither a prompt nor a badge follows.
		String config[] = AccountManager.getAccountConfig(accountIndex);
		int remaining = 0;
		String accountRef = "";
		if (config != null)
		{
			remaining = AccountManager.parseIntOr(config[11], 0);
			accountRef = StringUtil.isEmpty(config[5]) ?
					config[9] : config[5];
		}

		// On a push launch the account and its tab are selected and the prompt is shown at once
		// with a null tag, so its buttons return home or open the account.
		if (refresh)
		{
			AccountManager.setSelectedIndex(accountIndex);
			AccountManager.selectTab(Integer.parseInt(AccountManager.getAccountProperty(accountIndex, 3)), false);

			busy = enterStateInternal(null, userId, password, remaining, accountRef, refresh);
		}
		else
		{
			switch (state)
			{
			// At home only the account list is refreshed, and only when it is a registered
			// listener.
			case STATE_IDLE:
				if (AccountManager.hasListener(listMenu))
				{
					returnHome(0);
				}
				break;

			//-- Busy screens: no prompt, only the overlay --
			case STATE_MAIN_SCREEN:
			case STATE_BROWSE:
			case STATE_COMPOSE:
			case STATE_FORWARD:
			case STATE_REPLY:
			case STATE_REPLY_ALL:
			case STATE_EDIT_DRAFT:
			case STATE_HELP_PAGE:
			case STATE_DASHBOARD_BLANK:
				break;

			// A dialog on top is replaced only when it is the unread prompt itself and the message
			// belongs to the open session.
			case STATE_DASHBOARD:
				if ((item != null) && (pendingScreen == promptDialog))
				{
					AccountManager.setSelectedIndex(accountIndex);
					AccountManager.selectTab(Integer.parseInt(AccountManager.getAccountProperty(accountIndex, 3)), false);
					busy = enterStateInternal(item, userId, password, remaining, accountRef, refresh);
				}
				break;

			// The remaining states (reading, message list, inbox detail, blank, waiting) prompt
			// only when the message belongs to the open session.
			default:
				if (item != null)
				{
					busy = enterStateInternal(item, userId, password, remaining, accountRef, refresh);
				}
				break;
			}
		}

		//-- Show the unread-mail overlay for the currently active account ---
		if ((item != null &&
				engine.view.accountId.compareTo(item.accountId) == 0) &&
				(remaining > 0) && 
				(state > STATE_BROWSE) &&
				((state != STATE_DASHBOARD) ||
				(previousState > STATE_BROWSE)))
		{
			// The badge appears only for the open session's account with unread mail, in a state
			// above STATE_BROWSE. When a dialog is on top, the screen beneath must also be above
			// STATE_BROWSE. The old badge is removed first so the new count replaces it.
			setOverlayFlag(false);
			// config is non-null here because remaining > 0 needs it. Field 3 picks the icon, and
			// the count shows in parentheses, for example "(3)".
			newMailBadge = TextItem.newIconString(null,
					AccountManager.getNewMailIconId(AccountManager.parseIntOr(config[3], 0)),
					"(" + remaining + ")",
					1,
					2
					);

			// When the prompt was just shown, the badge waits until laterCommand accepts it.
			if (!busy)
			{
				setOverlayFlag(true);
				// The stored canvas screen is set current again so it shows the badge just added.
				MidletController.current.setCurrentScreen(HostCanvas.getCurrentScreen(), this);
			}
		}

	}
	
	/**
	 * Account property 19 equal to "all" turns onBusy on. saveAccount stores "off" for new
	 * accounts, and compareTo needs the property to be non-null.
	 */
	public final void showAlertsPrompt(Object subject)
	{
		boolean onBusy = false;
		if (AccountManager.getAccountProperty(
				AccountManager.getSelectedIndex(),
				19).compareTo("all") == 0)
		{
			onBusy = true;
		}
		
		AlertFactory sm = new AlertFactory(this);
		sm.showPrompt(subject, onBusy);
	}

	/**
	 * Shows the unread-mail prompt with the unread count.
	 */
	private boolean enterStateInternal(SyncSession item,
			String folderId,
			String positionKey,
			int unreadCount,
			String label,
			boolean refresh)
	{
		// Zero or a negative count shows no prompt and reports not busy.
		if (unreadCount <= 0)
		{
			return false;
		}

		laterCommand = new Command(LocalizedStrings.getString(121), Command.SCREEN, 1);
		viewCommand = new Command(LocalizedStrings.getString(123), Command.SCREEN, 1);
		folderId = StringUtil.isEmpty(folderId) ?
				"" : folderId + " ";
		// The singular word is used only for exactly one message.
		String txt = LocalizedStrings.textFromCodes(unreadCount == 1 ? LocalizedStrings.ITEM_SINGULAR : LocalizedStrings.ITEM_PLURAL);
		// The text is string 154, the label and "!", then a new line with the count and word, for
		// example "(2 <plural word>)".
		promptDialog = AlertFactory.newConfirmForm(LocalizedStrings.getString(154) + " " + label + "!" + "\n" +
				"(" + unreadCount + " " + txt + ")",
				viewCommand,
				laterCommand,
				this, 
				1049600, false, true, false);
		// In refresh mode the state is reset first, so showScreen records STATE_IDLE as
		// previousState.
		if (refresh)
		{
			state = STATE_IDLE;
		}
		
		promptDialog.clearIcon();
		
		// The tag decides the outcome: null makes laterCommand return home and viewCommand open the
		// account again.
		promptDialog.tag = item;
		
		// The result is false when the 0x4000 flag held the prompt back.
		return showScreen(promptDialog);
	}

	/**
	 * Opens a session form for the currently selected account.
	 */
	public final void openMessageSession()
	{
		// STATE_HELP_PAGE is set before the form is built, so navigateByCode later comes back
		// here.
		state = STATE_HELP_PAGE;
		int selected = AccountManager.getSelectedIndex();
		String[] config = AccountManager.getAccountConfig(selected);
		// The provider index is used only for the generic-provider check.
		int index = Integer.parseInt(config[0]);
		messageView = new EditorForm(Integer.parseInt(config[0]),
				AccountManager.getProviderIcon(config, HostCanvas.getScreenWidth()),
				config[5],
				AccountManager.decryptPassword(config),
				config[8],
				config[17],
				config[7].equals("1"), true, false, false, selected, null, null, this,
				!AccountManager.isGenericProvider(index));
		messageView.goBack();
	}

	/**
	 * Blocks the caller until onResume has created the engine. Because the flag is checked under
	 * the lock, a call after onResume returns at once.
	 */
	public final void awaitStart()
	{
		synchronized (signal)
		{
			if (!engineReady)
			{
				try { signal.wait(); } catch (InterruptedException e) {}
			}
		}
	}

	/**
	 * Starts a session for the selected account when its credentials allow it,
	 * otherwise opens the account form.
	 */
	public final boolean refreshIfNeeded(boolean background, boolean queryServer, boolean forInbox)
	{
		// Returns true when it started a login, the pass-code form or the account form. Otherwise
		// it returns false.
		int selected = AccountManager.getSelectedIndex();
		String[] config = AccountManager.getAccountConfig(selected);
		if (config == null)
		{
			return false;
		}
		int index = Integer.parseInt(config[0]);
		// Provider field 7 equal to "1" lets a stored password alone allow login. Otherwise the
		// account must already be authenticated.
		boolean lookupComplete = "1".equals(AccountManager.getProviderField(index,
				(short)7));

		boolean networkOk = AccountManager.isAuthenticated(selected);

		boolean enabled =  config[7].equals("1");
		
		boolean missingCredentials =  StringUtil.isEmpty(AccountManager.decryptPassword(config));

		final int roleFlags = AccountManager.parseIntOr(config[14], 0);
		// Bit 0x02 of account config 14 marks an incoming account. Such an account clears property
		// 1 and shows the pass-code form instead of logging in directly.
		final boolean isIncoming = (roleFlags & 0x02) != 0;

		// forInbox skips direct login. Example: an enabled account with provider field 7 "1" and a
		// stored password logs in when forInbox is false.
		if (!forInbox &&
				((enabled && lookupComplete && !missingCredentials) ||
						(enabled && !lookupComplete && networkOk)))
		{
			if (isIncoming)
			{
				// Account property 1 is cleared before the pass-code form replaces direct login.
				AccountManager.setAccountProperty(selected, 1, "", true);
				// No session yet: the session shown may be another account's, so Submit opens the
				// selected account's own with the code.
				sendMessage(null, savedArgs, MidletController.buildExitRequest());
				if (background)
				{
					System.gc();
				}
				return true;
			}
			// Direct login with the decrypted password and the signing-in text. background does
			// not request garbage collection on this path.
			engine.openAccount(selected, AccountManager.decryptPassword(
					config), LocalizedStrings.textFromCodes(LocalizedStrings.SIGNING_IN), false,
					false, null);
			return true;
		}
		// The account form is built only when asked to query the server and not already in
		// STATE_MAIN_SCREEN. From that state with no form, nothing is shown.
		if (state != STATE_MAIN_SCREEN &&
				queryServer)
		{
			messageView = new EditorForm(index,
					AccountManager.getProviderIcon(config, HostCanvas.getScreenWidth()),
					config[5],
					AccountManager.decryptPassword(config),
					config[8],
					config[17],
					config[7].equals("1"), true, false, false, selected, null, null, this,
					!AccountManager.isGenericProvider(index));
			state = STATE_MAIN_SCREEN;
			messageView.goBack();
			if (background)
			{
				System.gc();
			}
			return true;
		}
		if (background)
		{
			System.gc();
		}
		return false;
	}

	/**
	 * Shows the pass-code form for the selected account.
	 */
	private void sendMessage(SyncSession item, Object[] body, Object[] later)
	{
		// The form gets the saved request and the request to run later. Both go through unchanged
		// to AlertFactory.newPassCodeForm.
		state = STATE_WAITING_REGISTRY;
		int id = AccountManager.getSelectedIndex();
		AlertFactory sm = new AlertFactory(this);
		
		showScreen(sm.newPassCodeForm(sm, id, item, null, body, later));
	}

	/**
	 * Reuses a held account form. Otherwise refreshIfNeeded is called with forInbox true, so it
	 * builds the form rather than logging in.
	 */
	private void continueView()
	{
		if (messageView != null)
		{
			state = STATE_MAIN_SCREEN;
			messageView.goBack();
			return;
		}
		refreshIfNeeded(true, true, true);
	}

	/**
	 * Action 4113 in releaseScreensFor drops the account list and clears its listener.
	 */
	public final void openAccountForm(int type, Object tag)
	{
		releaseScreensFor(state, 4113, true);

		if (tag == null)
		{
			// A non-null tag keeps the current state, so the form returns to it.
			state = STATE_BROWSE;
		}
		//-- If the account exists, open its form -----------------------------
		String[] config;
		int selected;
		// An existing account's form is filled from config fields 4, 5, 8, 17 and 9 and the
		// decrypted password, and its tab is selected.
		if ((config = AccountManager.getAccountConfig(selected = AccountManager.getSelectedIndex())) != null)
		{
			int index = Integer.parseInt(config[0]);
			AccountManager.selectTab(Integer.parseInt(config[3]), false);
			messageView = new EditorForm(Integer.parseInt(config[0]),
					AccountManager.getProviderIcon(config, HostCanvas.getScreenWidth()),
					config[4],
					config[5],
					AccountManager.decryptPassword(config),
					config[8],
					config[17],
					config[9],
					config[7].equals("1"), false, false, true, selected, tag, null, this,
					!AccountManager.isGenericProvider(index));
			messageView.goBack();
			return;
		}

		//-- Otherwise build a form for a new account of the given type -------
		engine.commitRecord(false);

		// Type -1 (from returnToMain) keeps freshIntent false.
		boolean freshIntent = false;
		if (type > -1)
		{
			freshIntent = !AccountManager.isGenericProvider(type);
		}
		
		// A blank form for a new account of the given type. Index -1 means there is no stored
		// record, and the domain comes from the provider type.
		messageView = new EditorForm(type,
				AccountManager.getIconForType((short)type, HostCanvas.getScreenWidth()),
				"",
				"",
				"",
				AccountManager.getDomainForIndex(type),
				true, false, false, true, -1, tag, null, this, freshIntent);
		messageView.goBack();
	}

	/**
	 * Reuses the held form in STATE_BROWSE. Otherwise a new-account form with type -1 is opened.
	 */
	public final void returnToMain()
	{
		if (messageView != null)
		{
			state = STATE_BROWSE;
			messageView.goBack();
			return;
		}
		openAccountForm(-1, null);
	}


	/**
	 * Passes addresses to the open compose form.
	 *
	 * <p>Maps the compose mode to the matching state, inserts the addresses
	 * and dispatches the form when it accepted them.</p>
	 */
	public final void sendMessageTo(String[] emailAddresses, boolean keepDraft)
	{
		if (composeState != null)
		{
			short mode = composeState.mode;
			// Compose modes 1, 2 and 3 are reply, reply all and forward. Modes 4 to 7 are drafts,
			// and any other value is plain compose.
			if (mode == 1)
			{
				state = STATE_REPLY;
			}
			else if (mode == 2)
			{
				state = STATE_REPLY_ALL;
			}
			else if (mode == 3)
			{
				state = STATE_FORWARD;
			}
			else if (mode != 4 && mode != 5 && mode != 6 && mode != 7)
			{
				state = STATE_COMPOSE;
			}
			else
			{
				state = STATE_EDIT_DRAFT;
			}
			// The form is dispatched only if it accepted the addresses, with its action reset to
			// 0.
			if (composeState.insertAddresses(emailAddresses, keepDraft))
			{
				composeState.setAction((short)0);
				composeState.dispatchAction();
			}
		}
	}
	
	/**
	 * tag must be a SyncSession. Its folder opens without refresh.
	 */
	private void openMessageFor(Object tag)
	{
		openItem(((SyncSession)tag).listener, tag, false);
	}

	/**
	 * Works only when the session holds a drafts account. A refresh call updates the list in place
	 * only while it is shown. Any other call replaces the list screen with one at the loader's
	 * count and current position.
	 */
	public final void openItem(MailFolder box, Object param, boolean refresh)
	{
		Account acct;
		if ((acct = ((SyncSession)param).drafts) != null)
		{
			if (refresh)
			{
				if (state == STATE_MESSAGE_LIST && pageLoader != null)
				{
					pageLoader.refreshIfChanged(acct);
					return;
				}
			}
			else
			{
				state = STATE_MESSAGE_LIST;
				if (pageLoader != null)
				{
					// The old list is released before the reference is replaced.
					pageLoader.release();
				}
				pageLoader = new ItemListScreen(param, this);	
				pageLoader.show(acct, acct.loader.count, acct.loader.current);
				pageLoader.showForm();
			}
			
		}
	}

	/**
	 * In multi-select mode it toggles the drafts account and returns true. Otherwise it opens that
	 * account in the folder, posts a simple request and returns false.
	 */
	public final synchronized boolean sendStatus(Object param)
	{
		if (((SyncSession)param).listener.multiSelect)
		{
			Account acct = ((SyncSession)param).drafts;
			((SyncSession)param).listener.toggle(acct);
			return true;
		}
		Account acct;
		if ((acct = ((SyncSession)param).drafts) != null)
		{
			((SyncSession)param).listener.open(acct);
			MidletController.current.dispatchMessage(MidletController.buildSimpleRequest(null));
		}
		return false;
	}

	/**
	 * Whether the message list of the session is the screen shown, so that a folder that waits
	 * for the drafts (SyncSession.paused) is shown once they are read.
	 */
	public final boolean isListShown(SyncSession session)
	{
		// Compares references, so only the same session object counts.
		return state == STATE_MESSAGE_LIST && session == engine.view;
	}

	/**
	 * Opens the compose form for a compose, reply or forward action.
	 *
	 * @param tag the request arguments; element 4 suppresses rebuilding the form
	 * @param param the session handler
	 * @param action the target state
	 */
	private void startComposeAction(Object[] tag, Object param, int action)
	{
		// Accepts only the compose, forward, reply and reply-all states (259 to 262) and
		// edit-draft (272).
		if (action >= STATE_COMPOSE && action <= STATE_REPLY_ALL || action == STATE_EDIT_DRAFT)
		{
			// The mode codes are the ones sendMessageTo maps back: 0 compose, 1 reply, 2 reply
			// all, 3 forward, 4 edit draft.
			int mode = 0;
			if (action == STATE_REPLY)
			{
				mode = 1;
			}
			else if (action == STATE_REPLY_ALL)
			{
				mode = 2;
			}
			else if (action == STATE_FORWARD)
			{
				mode = 3;
			}
			else if (action == STATE_EDIT_DRAFT)
			{
				mode = 4;
			}
			SyncSession item;
			Account account;
			// Without a session, a selected account and its loader, nothing happens and the state
			// stays unchanged.
			if ((item = engine.view) != null &&
					(account = item.listener.selectedAccount()) != null)
			{
				PageData inbox = account.loader;
				if (inbox != null)
				{
					// Key of the current message. All actions except plain compose use it as the
					// referenced message.
					String userId = inbox.keyAt(inbox.current);
					this.state = action;
					
					boolean sendTxtForm = false;
					String cid;
					// Account property 0 holds a provider index. A generic provider switches the
					// form to its text mode.
					if (!StringUtil.isEmpty(cid = AccountManager.getAccountProperty(AccountManager.getSelectedIndex(), 0)))
					{
						sendTxtForm = AccountManager.isGenericProvider(Integer.parseInt(cid));
					}
					
					// tag[4] true means the form already exists, as set by dispatchMessage's
					// restore path or setIdleMode. The flag is consumed and composeState is
					// dispatched again. tag needs a Boolean at index 4.
					if (((Boolean)tag[4]).booleanValue())
					{
						tag[4] = new Boolean(false);
					}
					else
					{
						String shortLabel = LocalizedStrings.getString(150);
						String quoteLabel = LocalizedStrings.getString(159);
						// The old form is reset and dropped, and garbage collection is requested
						// before the new form is allocated.
						if (composeState != null)
						{
							composeState.reset();
							composeState = null;
							System.gc();
						}
						// Reply and reply-all get quote label 159, forward gets label 150, and the
						// other actions get an empty label.
						composeState = new ComposeForm(
								tag, account,
								action != STATE_COMPOSE ? userId : null,
								(short)mode,
								(action != STATE_REPLY && action != STATE_REPLY_ALL)
								? ((action == STATE_FORWARD) ? shortLabel : "") : quoteLabel,
								param,
								this, 
								sendTxtForm);
					}
					composeState.dispatchAction();
				}
			}
		}
	}
	
	/**
	 * An empty message falls back to string 171 as the progress text.
	 */
	public final void openFolder(Object param, String msg)
	{
		openSelected(((SyncSession)param).listener, param, StringUtil.isEmpty(msg) ? LocalizedStrings.getString(171) : msg);
	}
	
	/**
	 * Local folders go to openItem. Remote ones must be accepted first, then either show cached
	 * pages or ask the engine to fetch them.
	 */
	private void openSelected(MailFolder request, Object param, String msg)
	{
		if (request == null)
		{
			return;
		}
		Account account;
		if ((account = request.selectedAccount()) == null)
		{
			return;
		}
		if (!account.remote)
		{
			openItem(request, param, false);
			return;
		}
		PageData inbox;
		if ((inbox = account.loader) == null)
		{
			return;
		}
		this.state = STATE_MESSAGE_LIST;
		
		// Until the folder is accepted, a confirm naming it is shown on the existing list screen
		// in mode 1, and nothing is fetched.
		if (!account.accepted)
		{
			String item = request.displayNames()[(short)request.currentIndex()];
			pageLoader.showConfirm(MenuScreen.commandAccept,
					ItemListScreen.menuCommand, LocalizedStrings.getStringWithArgs(24, new String[] { item }), (short)-1, true);
			pageLoader.mode = 1;
			pageLoader.showForm();
			return;
		}
		// Code 268 matches no case in releaseScreensFor, so only its general release runs.
		releaseScreensFor(state, STATE_MESSAGE_LIST, false);
		if (pageLoader != null)
		{
			pageLoader.release();
		}
		pageLoader = new ItemListScreen(param, this);
		pageLoader.attach(account);
		
		// A fetch starts only when the loader is not ready and needs a sync. Otherwise loadItem
		// shows what is held.
		if (!inbox.ready &&
				inbox.needsSync())
		{
			inbox.beginSync();
			String userId = "";
			String positionKey = "";
			// Move type 201 seeks from the last key of the first page. Move type 202 seeks from
			// the first key of the last page, backwards. Other types use the last page, or the
			// first when no last page exists.
			boolean seekEnd = inbox.moveType == 201;
			boolean seekStart = inbox.moveType == 202;
			PageData src = seekEnd ? inbox.firstPage : (seekStart ? inbox.lastPage
					: (inbox.lastPage == null ? inbox.firstPage : inbox.lastPage));
			
			boolean seeking;
			if (seeking = (seekEnd || seekStart))
			{
				// The seek key, its position and its direction are stored on the loader, then the
				// move type is reset.
				inbox.seekKey = userId = seekEnd ? src.keyAt(src.count - 1) : src.keyAt(0);
				inbox.seekPosition = positionKey = src.positionOf(userId);
				inbox.seekBackward = seekStart;
				inbox.setMoveType(0);
			}
			// With no page to seek from and move type other than 203, the loader reloads.
			if (src == null && inbox.moveType != 203)
			{
				inbox.reload(false, false);
			}
			// Opening the Inbox (index 0) without seeking zeroes account property 11, the unread
			// count. dispatchMessage checks that value to hide the badge.
			if (request.currentIndex() == 0 && !seeking)
			{
				AccountManager.setAccountProperty(AccountManager.getSelectedIndex(), 11, "0", true);
			}
			if (inbox.moveType != 202 && inbox.moveType != 201)
			{
				// This request reads the seek values stored on the loader, with the direction
				// opposite to seekBackward. The second request below runs only while the move type
				// is still 201 or 202.
				engine.showRequest(!inbox.seekBackward, 0, account.id, account.folderPath,
						inbox.seekKey, inbox.seekPosition, msg);
				return;
			}
			engine.showRequest(seeking ? seekEnd : true,
					0, account.id, account.folderPath, userId, positionKey, msg);
			return;
		}
		loadItem(account, param, false);
		
	}

	/**
	 * param is used only when a list screen must be created, and the refresh argument is not read.
	 */
	private void loadItem(Account account, Object param, boolean refresh)
	{
		if (pageLoader == null)
		{
			pageLoader = new ItemListScreen(param, this);
		}
		pageLoader.show(account, account.loader.count, account.loader.current);
		pageLoader.showForm();
	}

	/**
	 * Shows the body of the selected message, fetching the current,
	 * next (1) or previous (-1) part when needed.
	 */
	private void fetchBody(short direction, Object param)
	{
		SyncSession item = this.engine.view;
		MailFolder box = null;
		if (item != null)
		{
			box = item.listener;
		}
		if (box == null)
		{
			return;
		}
		Account account;
		if ((account = box.selectedAccount()) == null)
		{
			return;
		}
		PageData inbox;
		if ((inbox = account.loader) == null)
		{
			return;
		}
		// A loader that is not ready gets a simple request instead of a body.
		if (!inbox.ready)
		{
			MidletController.current.dispatchMessage(MidletController.buildSimpleRequest(null));
			return;
		}
		String positionKey = inbox.keyAt(inbox.current);
		// Without a held body, the first 1024-byte part is requested. A true result means the body
		// is available now, and false means the request is still pending.
		MessagePart body = inbox.bodyOf(positionKey);
		boolean requestedPart = false;
		if (body == null)
		{
			if (!this.engine.storeMessage(0, 1024,
					account, account.folderPath, positionKey,
					inbox.positionOf(positionKey), null,
					"Fetching Mail Body", true, inbox))
			{
				requestedPart = true;
			}
			else
			{
				body = inbox.bodyOf(positionKey);
			}
		}
		else if (direction == 1)
		{
			// Next part: the offset after the last shown chunk, offsets[first + span]. Example:
			// first = 2 and span = 3 read offsets[5].
			body.direction = 1;
			this.engine.storeMessage(body.offsets[(body.span - 1)
			                         + body.first + 1],
			                         1024, account, account.folderPath,
			                         positionKey, inbox.positionOf(positionKey), null,
					"Fetching Mail Body", false, inbox);
			requestedPart = true;
		}
		else if (direction == -1)
		{
			// Previous part: offsets[first - 1] when more than two offsets exist, otherwise offset
			// 0.
			int sz = body.offsets.length;
			body.direction = -1;
			this.engine.storeMessage((sz > 2) ? body.offsets[body.first - 1] : 0,
					1024, account, account.folderPath,
					positionKey, inbox.positionOf(positionKey), null,
					"Fetching Mail Body", false, inbox);
			requestedPart = true;
		}
		
		boolean update;
		// An unread message is flagged read (flag 3) on the server only when no part is being
		// fetched. update also selects the marking-read page below.
		if ((update = (inbox.states[inbox.indexOf(positionKey)] == 0)) && !requestedPart)
		{
			this.engine.setFlag(account.id, positionKey, 
					new short[] {3}, true);
		}
		
		// State 2 becomes 3 when the message is read; markUnread turns a 3 back into 2.
		if (inbox.states[inbox.indexOf(positionKey)] == 2)
		{
			inbox.states[inbox.indexOf(positionKey)] = 3;
		}
		
		state = STATE_READ_MESSAGE;
		String title = inbox.titleOf(positionKey);
		String senderId = inbox.dates[inbox.indexOf(positionKey)];
		boolean cached;
		// A cached screen counts only when its builder was built for this message key.
		if (cached = (messageScreen != null && messageBuilder != null))
		{
			cached = messageBuilder.pageKey.equals(positionKey);
		}
		// The screen is rebuilt unless it is cached, has no name editor and is dirty. The
		// builder's scroll mode carries over to the new one.
		if (!cached || messageBuilder.hasNameEditor() || !messageBuilder.dirty)
		{
			short scroll = messageBuilder != null ? messageBuilder.mode : (short)0;
			messageBuilder = null;
			if (messageScreen != null)
			{
				messageScreen.detachListener();
				messageScreen.clearItems();
			}
			messageScreen = null;
						
			// The canvas cache is evicted and garbage collection is requested before the new
			// screen is allocated.
			HostCanvas.evict();
			System.gc();
			
			messageBuilder = new AlertFactory(this);
			messageBuilder.mode = scroll;
			messageScreen =  messageBuilder.showPageDetail(positionKey, title, senderId, 
					-1, param, requestedPart, inbox);
						
			System.gc();
		}
		// A pending fetch shows progress text 173 over the screen just built. The marking-read
		// text takes its place only when no fetch is pending.
		if (requestedPart)
		{
			showPage(LocalizedStrings.getString(173), -1, false);
			return;
		}
		if (update)
		{
			showPage(LocalizedStrings.textFromCodes(LocalizedStrings.MARKING_READ), -1, false);
			return;
		}
		if (cached &&
				 messageBuilder.dirty)
		{
			MidletController.current.setCurrentScreen(messageScreen, this);
			return;
		}
		
		// body is non-null here, because a failed first fetch returned through requestedPart.
		int count = body.size;
		
		int index = AccountManager.getSelectedIndex();
		int compose = 0;
		String str;
		if (!StringUtil.isEmpty
				(str = 
						AccountManager.getAccountProperty(index, 0)))
		{
			compose = Integer.parseInt(str);
		}
		
		// First when first is 0. Last when span - 1 + first equals count - 1; for example, first =
		// 0, span = 4 and count = 4 give 3 == 3.
		messageScreen = messageBuilder.buildBrowseForm(body.first == 0, body.direction,
				body.total, body.span - 1 + body.first == body.count - 1, count, compose, account.kind, messageScreen);
		MidletController.current.setCurrentScreen(messageScreen, this);
	}
	
	/**
	 * Needs both the screen and its builder. With a name editor open, it posts an empty simple
	 * request instead of showing the screen.
	 */
	public final void resumeMessage()
	{
		if (messageScreen != null &&
				messageBuilder != null)
		{
			state = STATE_READ_MESSAGE;	
			if (messageBuilder.hasNameEditor())
			{
				MidletController.current.dispatchMessage(MidletController.buildSimpleRequest(""));
				return;
			}
			MidletController.current.setCurrentScreen(messageScreen, this);
		}
	}
	
	
	public final void saveDraft(String[] to, String cc, String bcc,
			String[] attachments, String[] userAuthCredentials,
			Object param, boolean includeKey, int fontSize, String[] external,
			String[] body, String[] att, boolean keepDraft)
	{
		// param must be a SyncSession. The progress text is picked before the null check.
		Account account = ((SyncSession)param).drafts;
		String msg = LocalizedStrings.getString(3);
		// Editing a draft uses a different progress text.
		if (state == STATE_EDIT_DRAFT)
		{
			msg = LocalizedStrings.getString(6);
		}
		if (account == null)
		{
			return;
		}
		PageData inbox;
		if ((inbox = account.loader) != null)
		{
			// With keepDraft, no progress page is shown and the current screen stays.
			if (!keepDraft)
			{
				showPage(msg, -1, false);
			}
			// includeKey sends the current message key, otherwise an empty key.
			this.engine.saveLocalMessage(includeKey ? inbox.keyAt(inbox.current) : "", to, cc, bcc, attachments,
					userAuthCredentials, fontSize, external, body, att, keepDraft);
		}
		
	}
	
	public final void queueMessage(String to, String cc, String bcc,
			int folder, boolean auth, String body)
	{
		// Hands the fields straight to the engine, with false for its fifth argument.
		engine.startSession(to, cc, bcc, folder, false, auth, body);
	}
	
	public final void setNewMailAlerts(boolean enable, Object param)
	{
		// Progress text 179 when enabling and 178 when disabling. The engine receives option 0 or
		// 1 to match.
		showPage(LocalizedStrings.getString(enable ? 179 : 178),
				-1,	false);
		
		engine.showNotificationOption(null, null, 
				null, false, enable ? 0 : 1, false);
	}

	
	/**
	 * Returns a copy of bcc with trimmed account property 20 appended. A null bcc gives a
	 * one-element array. Example: {"a"} becomes {"a", property 20}.
	 */
	private String[] appendExtraAddress(String[] bcc)
	{
		int len = bcc == null ? 1 : bcc.length + 1;
		String[] result = new String[len];
		
		if (len > 1)
		{
			System.arraycopy(bcc, 0, result, 0, bcc.length);
		}
		result[result.length - 1] = AccountManager.getAccountProperty(
				AccountManager.getSelectedIndex(), 20).trim();
		return result;
	}
	
	
	public final void sendMailSimple(String[] to, String cc, String subject,
			String[] body, String[] bcc, Object param, String reason,
			boolean appendExtra)
	{
		// Each send shows progress text 176 and sets the host name from reason before handing the
		// fields to the engine.
		showPage(LocalizedStrings.getString(176), -1, false);
		engine.setHostName(reason);
		engine.showCompose(to, cc, subject, body,
				appendExtra ? appendExtraAddress(bcc) : bcc);
	}

	
	public final void sendMailDetailed(String[] to, String[] cc, String[] bcc,
			String from, String fwd, String replyTo, String host, String[] fwdAddr,
			String[] fwdCc, Object param, String reason, boolean appendExtra)
	{
		// Same pattern as sendMailSimple, through the engine's detailed send with forwarding
		// addresses.
		showPage(LocalizedStrings.getString(176), -1, false);
		engine.setHostName(reason);
		engine.sendMessage(to, cc, appendExtra ? appendExtraAddress(bcc) : bcc, from, fwd,
				replyTo, host, fwdAddr, fwdCc, reason);
	}
	
	
	public final void sendMailFull(String[] to, String[] cc, String[] bcc,
			String from, String fwd, String replyTo, String host,
			Object param, String reason, boolean appendExtra)
	{
		// Same pattern, through the engine's draft send.
		showPage(LocalizedStrings.getString(176), -1, false);
		engine.setHostName(reason);
		engine.sendDraft(to, cc, 
				appendExtra ? appendExtraAddress(bcc) : bcc, from, fwd, replyTo, host);
	}
	
	
	public final void forwardMail(String[] tos, String[] ccs, String[] bccs,
			String fwdId, String mailToAfter, String accountCodeLong, String accountCodeShort,
			Object param, String reason, boolean appendExtra)
	{
		// Same pattern, through the engine's forward send.
		showPage(LocalizedStrings.getString(176), -1, false);
		engine.setHostName(reason);
		engine.sendForward(tos, ccs,
				appendExtra ? appendExtraAddress(bccs) : bccs, fwdId, mailToAfter,
				accountCodeLong, accountCodeShort);
	}
	
	/**
	 * Deletes the selected messages, or only the current one when single is true or nothing is
	 * selected.
	 */
	public final void deleteMessages(Object tag, boolean single, boolean avoidCache)
	{
		SyncSession item;
		Account acct;
		PageData inbox;
		if ((item = this.engine.view) != null &&
				(acct = item.listener.selectedAccount()) != null &&
				(inbox = acct.loader) != null)
		{
			int room = inbox.current;
			String[] posList = inbox.selectedKeys(); 
			String[] paths;
			
			if (!single &&
					posList != null)
			{
				paths = inbox.selectedPaths();
			}
			else
			{
				posList = new String[] {inbox.keyAt(room) };
				paths = new String[] {inbox.pathAt(room) };
			}
			showPage(LocalizedStrings.getString(172), -1, avoidCache);
			// The engine receives the keys, their paths and the loader for the batch operation.
			engine.showBatchLoad(acct.id, posList, acct.folderPath, paths, inbox);

			// After a delete the badge is taken off all screens.
			if (newMailBadge != null)
			{
				setOverlayFlag(false);
			}
		}
	}
	
	/**
	 * Keys are picked in order: an explicit userId, then the selection, then the current message.
	 */
	public final void deleteDrafts(Object param, String userId, int length)
	{
		Account account;
		if ((account = ((SyncSession)param).drafts) == null)
		{
			return;
		}
		PageData item;
		if ((item = account.loader) != null)
		{
			String[] posList = item.selectedKeys();
			if (!StringUtil.isEmpty(userId))
			{
				posList = new String[] { userId };
			}
			else if (posList == null)
			{
				posList = new String[] { item.ids[item.current] };
			}
			if (posList != null &&
					posList.length > 0)
			{
				// The progress text is string 166 with "s" added for more than one key, then
				// "...".
				showPage(LocalizedStrings.getString(166) + (posList.length > 1
						? "s" : "") + "...",
						-1, false);
				((SyncSession)param).enqueueCommand(1, posList); 
			}
		}
		
	}
	
	public final void markUnread(Object param)
	{
		SyncSession item;
		Account account;
		PageData inbox;
		if ((item = this.engine.view) != null &&
				(account = item.listener.selectedAccount()) != null &&
				(inbox = account.loader) != null)
		{
			String positionKey = inbox.keyAt(inbox.current);
		
			// State 3 (read) is set back to 2 and the folder opens with the marking-unread text,
			// without setting the flag.
			if (inbox.states[inbox.indexOf(positionKey)] == 3)
			{
				inbox.states[inbox.indexOf(positionKey)] = 2;
				openFolder(item, LocalizedStrings.textFromCodes(LocalizedStrings.MARKING_UNREAD));
				return;
			}
		
			// Otherwise the server flag is changed. setFlag passes false where fetchBody passes
			// true to mark a message read.
			setFlag(account.id, positionKey, true, param);
		}
	}

	/**
	 * folderId is the account id, and append is inverted before it reaches the engine.
	 */
	public final void setFlag(String folderId, String key,
			boolean append, Object param)
	{
		showPage(LocalizedStrings.textFromCodes(LocalizedStrings.MARKING_UNREAD), -1, false);
		engine.setFlag(folderId, key, new short[] {3}, !append);
	}
	
	/**
	 * Creates a new account or updates an existing one and starts a session
	 * when the identity or credentials changed.
	 */
	public final void saveAccount(int existingIndex, String displayName,
			String address, String userId, String domain,
			String password, String note, boolean saveCredentials,
			Object param, int type, boolean navigateToList, boolean inPlace)
	{
		// Any pending record is committed first. An index of -1 means the selected account.
		this.engine.commitRecord(false);
		if (existingIndex == -1)
		{
			existingIndex = AccountManager.getSelectedIndex();
		}
		
		String accountConfig[] = AccountManager.getAccountConfig(existingIndex);
		boolean isNewAccount = false;
		boolean advanceChain = true;
		boolean wasIncoming = false;
		boolean identityChanged = false;
		
		String previousUser = "";
		
		// A missing config is treated as a new account with 28 empty fields.
		if (accountConfig == null)
		{
			accountConfig = new String[28];
			isNewAccount = true;
		}

		String providerInfo[] = AccountManager.copyProviderRow(type);
		// Provider field 7 equal to "1" allows the password to be stored.
		boolean canSave = "1".equals(providerInfo[7]);

		// A duplicate address shows alert 51 and saves nothing.
		if (AccountManager.isDuplicateAddress(userId, type, existingIndex))
		{
			engine.showAlert(LocalizedStrings.getString(51), false);
			return;
		}
		if (isNewAccount)
		{
			int aindx;
			if ((aindx = userId.indexOf("@")) != -1 && aindx < userId.length())
			{
				userId = userId.substring(0, aindx);
			}
			accountConfig[4] = StringUtil.isEmpty(displayName) ? userId : displayName;
			accountConfig[7] = saveCredentials ? "1" : "0";
			accountConfig[5] = userId;

			accountConfig[12] = "";
			accountConfig[20] = "";

			accountConfig[21] = "0";
			accountConfig[22] = "0";
			accountConfig[23] = "0";
			accountConfig[24] = "0";
			accountConfig[25] = "0";
			accountConfig[26] = LocalizedStrings.textFromCodes(LocalizedStrings.DEFAULT_SIGNATURE);

			accountConfig[19] = "off";
			if (StringUtil.isEmpty(address))
			{
				accountConfig[9] = buildAddress(userId, domain, type);
			}
			else
			{
				accountConfig[9] = address;
			}
			accountConfig[8] = "";
			accountConfig[3] = providerInfo[2];
			
			accountConfig[1] = providerInfo[0];
			accountConfig[2] = providerInfo[1];
			accountConfig[0] = Integer.toString(type);
		
			accountConfig[17] = domain == null ? "" : domain;
			
			// Field 14 = "1" leaves bit 0x02 clear, so refreshIfNeeded treats the new account as
			// not incoming.
			accountConfig[14] = String.valueOf(1);
			// The password is stored only when saving credentials is chosen and the provider
			// allows it.
			AccountManager.encryptPassword(accountConfig, saveCredentials & canSave
					? password : "");

			// inPlace writes at existingIndex. Otherwise the record goes to existingIndex - 1 and
			// is committed, selected and persisted.
			this.engine.setRecord(accountConfig, inPlace ? existingIndex : existingIndex - 1);
			if (!inPlace)
			{
				this.engine.commitRecord(true);
				AccountManager.setSelectedIndex(existingIndex);	
				AccountManager.persistGlobalConfig();
			}
		}
		else
		{
			if (domain == null)
			{
				domain = "";
			}
			// Identity is user plus domain compared with fields 5 plus 17. For example, "bob" +
			// "x.org" against "bob" + "y.org" counts as changed.
			identityChanged = !(new StringBuffer().append(userId).append(domain).toString()).equals(
					new StringBuffer().append(accountConfig[5]).append(accountConfig[17]).toString());
			boolean passwordChanged = !password.equals(AccountManager.decryptPassword(accountConfig));

			if (identityChanged)
			{
				previousUser = accountConfig[5];
			}
			
			// Sync flag 0 marks an identity change and flag 1 a password change or unsaved
			// credentials. Flag 2 is set only when neither is set.
			if (identityChanged)
			{
				AccountManager.setSyncFlag(existingIndex, 0, true);
			}
			
			if (passwordChanged ||
					!saveCredentials)
			{
				AccountManager.setSyncFlag(existingIndex, 1, true);
			}
			
			if (!AccountManager.getSyncFlag(existingIndex, 0) &&
					!AccountManager.getSyncFlag(existingIndex, 1))
			{
				AccountManager.setSyncFlag(existingIndex, 2, true);
			}
			
			// The form supplies both name and address. Empty values are filled from the address,
			// and no new session starts unless the identity change below applies.
			if (displayName != null && address != null)
			{
				if (StringUtil.isEmpty(address))
				{
					address = buildAddress(userId, domain, Integer.parseInt(accountConfig[0]));
				}
				if (StringUtil.isEmpty(displayName))
				{
					displayName = address;
				}

				AccountManager.setAccountProperty(existingIndex, 4, displayName, false);
				AccountManager.setAccountProperty(existingIndex, 9, address, false);
				
				advanceChain = false;
			}
			else if (wasIncoming = AccountManager.lacksOutgoingServer(existingIndex))
			{
				displayName = userId;
				AccountManager.setAccountProperty(existingIndex, 4, displayName, false);
				if (StringUtil.isEmpty(address) &&
						type != 0 &&
						type != 4)
				{
					address = buildAddress(userId, domain, type);
					AccountManager.setAccountProperty(existingIndex, 9, address, false);
				}
			}
			
			AccountManager.setAccountProperty(existingIndex, 7, saveCredentials
				? "1" : "0", false);
			AccountManager.setAccountProperty(existingIndex, 5, userId, false);
			AccountManager.setAccountProperty(existingIndex, 17, domain, false);

			// A new password or unsaved credentials reset field 18 and set field 16 to the current
			// time minus one millisecond.
			if (passwordChanged ||
					!saveCredentials)
			{
				AccountManager.setAccountProperty(existingIndex, 18, "0", false);
				AccountManager.setAccountProperty(existingIndex, 16, String.valueOf(System.currentTimeMillis()
						- 1L), false);
			}
			
			if (identityChanged)
			{
				AccountManager.setAccountProperty(existingIndex, 18, "0", false);
			}
			
			// An identity change without a name and address (the dispatchMessage login path), or
			// with param, rebuilds name and address from the new identity. It also clears field 20
			// and forces the login chain.
			if (identityChanged &&
					(displayName == null && address == null
					|| param != null))
			{
				AccountManager.setAccountProperty(existingIndex, 5, userId, false);
				AccountManager.setAccountProperty(existingIndex, 17, domain, false);
				AccountManager.setAccountProperty(existingIndex, 4, userId, false);
				address = buildAddress(userId, domain, type);
				AccountManager.setAccountProperty(existingIndex, 9, address, false);
				AccountManager.setAccountProperty(existingIndex, 20, "", false);
				
				advanceChain = true;
			}
						
			// Field 6 gets the password only when credentials may be stored, otherwise an empty
			// string.
			AccountManager.setAccountProperty(existingIndex, 6, saveCredentials & canSave
					? password : "", false);
	
			AccountManager.persistAccount(existingIndex);
		}
		
		// Login runs for a new account, an account without an outgoing server, an identity change,
		// or an account that is not authenticated. Otherwise the engine opens the account without
		// a fresh login.
		if (advanceChain)
		{
			//-- Tear down the current account list and start a session --------
			AccountManager.removeListener(listMenu);
			listMenu = null;
			boolean networkOk = AccountManager.isAuthenticated(existingIndex);
			boolean shouldLogin = isNewAccount || wasIncoming || identityChanged
				|| !networkOk;
			this.engine.openAccount(existingIndex, password, isNewAccount ? LocalizedStrings.getString(181) : LocalizedStrings.textFromCodes(LocalizedStrings.SIGNING_IN),
				shouldLogin, navigateToList, previousUser);
			
			StringUtil.reset(false);
			System.gc();		
			
			return;		
		}

		// In STATE_BROWSE without the login chain, a poll request follows unless an existing
		// account's identity changed.
		if (state == STATE_BROWSE)
		{
			if (!identityChanged ||
					isNewAccount)
			{
				MidletController.current.dispatchMessage(MidletController.buildPollRequest());
				return;
			}
			if (accountConfig == null)
			{
				MidletController.current.dispatchMessage(MidletController.buildPollRequest());
				return;
			}
			// previousUser is non-empty only after an identity change, and then a session starts
			// from config fields 10, 2 and 8.
			if (!StringUtil.isEmpty(previousUser))
			{
				this.engine.startSession(accountConfig[10], accountConfig[2], accountConfig[8], 
					Integer.parseInt(accountConfig[0]), true, false, previousUser);
				return;
			}
		}
		else if (state == STATE_MESSAGE_LIST)
		{
			((SyncSession)param).emailAddress = address;			
			// In the message list the session takes the new address and a simple request follows.
			MidletController.current.dispatchMessage(MidletController.buildSimpleRequest(null));
		}
	
	}
	
	private String buildAddress(String userId,
			String domain, int type)
	{
		if (userId == null)
		{
			userId = "";
		}
		if (domain == null)
		{
			domain = "";
		}
		int ai;
		if ((ai = userId.indexOf("@")) > -1)
		{
			userId = userId.substring(0,ai);
		}
		if (!StringUtil.isEmpty(domain))
		{
			if ((ai = domain.indexOf("@")) <= -1)
			{
				domain = "@" + domain;
			}
		}
		
		return userId + (StringUtil.isEmpty(domain) ? 
				AccountManager.getDomainSuffix((short)type)
				: domain);
	}
	
	
	/**
	 * Updates the gauge on the current page, with type as the value. It does nothing when no page
	 * item exists.
	 */
	public final void applyItemValue(String newLabel, 
			int type, Response item, Object param)
	{
		if (contentItem != null)
		{
			contentItem.setGaugeValue((short)type, newLabel);
		}
	}
	
	/**
	 * messageView must be held, because the saved state is restored before the form finishes.
	 */
	private void resumeSavedState(boolean support)
	{
		state = savedState;
		messageView.finish(support);
	}

	/**
	 * Saves the state, so accept or decline in onCommand returns to it through resumeSavedState.
	 */
	public final void enterState(int target, boolean support)
	{
		savedState = state;
		setupMenu(target, support, true);
	}

	public final void enterStateNoSave(int target, boolean support)
	{
		setupMenu(target, support, false);
	}

	/**
	 * Rebuilds the accept and decline commands that onCommand matches by identity, then asks the
	 * engine for status 0 of the target.
	 */
	public final void setupMenu(int target, boolean support, boolean savePrev)
	{
		resumeOnAccept = savePrev;
		this.singleMode = support;
		selectedIndex = target;
		acceptCommand = new Command(LocalizedStrings.textFromCodes(LocalizedStrings.LABEL_ACCEPT), Command.SCREEN, 1);
		declineCommand = new Command(LocalizedStrings.textFromCodes(LocalizedStrings.LABEL_DECLINE), Command.SCREEN, 1);
		this.engine.handleStatus((short)0, (short)target, false);
	}

	/**
	 * STATE_INBOX_DETAIL is set first, so showScreen records it as previousState and a later
	 * dispatchAction(-1) returns through showConfirmIfPending.
	 */
	public final void showScreenLabel(String text)
	{
		state = STATE_INBOX_DETAIL;
	
		confirmDialog = AlertFactory.newConfirmForm(text,
				acceptCommand,
				declineCommand,
				this, 
				1114673, true, true, true);
							
		confirmDialog.addItem(TextItem.newSpacer(confirmDialog,
				4, true));
		
		this.showScreen(confirmDialog);
	}

	/**
	 * The dialog exists only until onCommand handles accept or decline.
	 */
	public final void showConfirmIfPending()
	{
		if (confirmDialog != null)
		{
			this.showScreen(confirmDialog);
		}
	}

	public final void showMailDetails(Object param)
	{
		AlertFactory sm = new AlertFactory(this);
		sm.showOptions(param);	
	}
	
	/**
	 * param must be a SyncSession.
	 */
	public final void reloadFolder(Object param)
	{
		MailFolder request;
		// A session with a folder reloads the current folder (only the first folder, the Inbox,
		// scrolls back and clears its pages); otherwise the confirm screen is shown again.
		if ((request = ((SyncSession)param).listener) != null)
		{
			Account acct = request.selectedAccount();
			// reload is set on the selected account, and the request then uses empty keys.
			request.selectedAccount().reload = request.currentIndex() == 0;
			this.engine.showRequest(false, 0,
					acct.id, acct.folderPath, "", "",  LocalizedStrings.textFromCodes(LocalizedStrings.MSG_RELOAD));
			return;
		}
		openFolder(param, LocalizedStrings.getString(171));
	}

	/**
	 * The id is stored for codeCommand, and tab 1 is selected. The dialog offers only the OK
	 * command.
	 */
	public final void showUnknownAccount(String account)
	{
		accountId = account;
		AccountManager.selectTab(1, true);
		codeCommand = new Command(LocalizedStrings.getString(129), Command.OK, 1);
		MenuScreen dialog = AlertFactory.newConfirmForm(
				LocalizedStrings.getString(29)
				, codeCommand, null, this, 
			1114672,
			false, false, false);
		previousState = state;
		// showScreen records STATE_BLANK as previousState. navigateByCode has no case for it, so
		// dispatchAction(-1) from this dialog does nothing.
		state = STATE_BLANK;
		dialog.clearIcon();
		this.showScreen(dialog);
	}
	
	/**
	 * Initializes the record stores and posts the first request.
	 *
	 * <p>If the app is resuming from pause,
	 * just restores the saved Displayable.</p>
	 */
	public final int init()
	{
		// On resume from pause, only the saved Displayable is shown again and no stores are
		// touched.
		if (displayPending)
		{
			showScreen(pendingDisplayable);
			displayPending = false;
			pendingDisplayable = null;
			return 0;
		}
		// The marker store stays until clearInitMarker at the end, so a start that stops partway
		// leaves it, and the next start wipes all stores.
		ensureInitMarker();
		try
		{
			// After a failure every store is wiped and initialize runs once more. A second failure
			// propagates.
			AccountManager.initialize();
		}
		catch (Exception ev)
		{
			//-- Wipe all record stores and retry; give up if wiping fails ---
			if (!clearAllRecordStores())
			{
				throw new NullPointerException("Fatal Error: init failed UIController::clearAllRecordStores() failed!");
			}
			ensureInitMarker();
			AccountManager.initialize();
		}

		String[] connections;
		// PushRegistry.listConnections(true) lists connections with pending input, which marks a
		// launch by push.
		if ((connections = PushRegistry.listConnections(true)) != null &&
				connections.length > 0)
		{
			pushLaunch = true;
		}

		// The first request is posted, then the background worker is stopped before the marker
		// goes.
		MidletController.current.dispatchMessage(MidletController.buildPollRequest());	
		stopWorkerThread();
		
		clearInitMarker();

		return 0;
	}
	

	/**
	 * Runs once per class load because the flag is static. It wakes the worker, waits for it to
	 * end, then flushes the canvas.
	 */
	public final void stopWorkerThread()
	{
		if (!servicesPending)
		{
			return;
		}
		servicesPending = false;

		synchronized (BackgroundWorker.lock)
		{
			if (!BackgroundWorker.signaled)
			{
				BackgroundWorker.signaled = true;
				BackgroundWorker.lock.notify();
			}
		}
		// An interrupt skips finish() and leaves the thread reference set.
		try
		{
			BackgroundWorker.thread.join();
			BackgroundWorker.finish();
			BackgroundWorker.thread = null;
		}
		catch (InterruptedException e) {}
		HostCanvas.flush();
		
	}

	/**
	 * Called when the MIDlet is requested to unload.
	 *
	 * @param unconditional whether to skip confirmation and unload immediately
	 */
	public final int onDestroy(boolean unconditional) throws MIDletStateChangeException
	{
		AccountManager.persistGlobalConfig();
		thread = new Thread(this);
		thread.start();
		this.showScreen((Displayable)null);
		pendingDisplayable = null;	
		displayPending = false;
		exitApp(true, true, true);
		return 0;
	}
	
	/**
	 * The shutdown thread is recognised by identity. Every other thread runs the superclass loop.
	 */
	public final void run()
	{
		if (Thread.currentThread() == thread)
		{
			if (smsPort != null)
			{
				smsPort.closeAll(2, "", "", 3708);
			}
			thread = null;
			return;
		}
		super.run();
	}

	/**
	 * Saves the current Displayable and clears the display while paused.
	 */
	public final int onPause()
	{
		// The screen shown is saved before the display is cleared, so init can restore it.
		pendingDisplayable = getCurrentDisplayable();
		showScreen((Displayable)null);
		displayPending = true;
		return 0;
	}

	/**
	 * Creates the mail session and SMS port once, then wakes awaitStart().
	 */
	public final int onResume()
	{
		// Runs only once, on the first call. It creates the engine, the cookie jar, the session
		// registry if absent and the SMS port, then wakes awaitStart.
		synchronized (signal)
		{
			if (engineReady)
			{
				return 0;
			}
			engineReady = true;
			this.engine = new MailSession(this);
				
			HttpTransport.cookieJar = new CookieJar();
			
			// An existing SessionRegistry is kept; only a missing one is created.
			if (MidletController.session == null)
			{
				MidletController.session = new SessionRegistry();
			}
				
			smsPort = new SmsPortManager(this, MidletController.session);
			smsPort.setMode(2, "", "", 3708);

			signal.notify();
			return 0;
		}
	}

	
	/**
	 * Layout: 0 Short type, 1 path, 2 command, 3 Integer folder, 4 Boolean, 5 bar, 6 header, 7
	 * Integer options, 8 Boolean. For 4103, dispatchMessage reads 1 as user, 2 as password, 3 as
	 * type, 4 as saveCredentials and 7 as account index.
	 */
	public static final Object[] packRequest(short type,
			String fullPath, String command, int folderId, boolean folderSelected,
			int options, boolean displayOnly, Object[] bar, Object[] header)
	{
		Object[] msg = new Object[9];
		msg[0] = new Short(type);
		msg[1] = fullPath;
		msg[2] = command;
		msg[3] = new Integer(folderId);
		msg[4] = new Boolean(folderSelected);
		msg[7] = new Integer(options);
		msg[8] = new Boolean(displayOnly);
		msg[5] = bar;
		msg[6] = header;
		return msg;
	}
	
	/**
	 * Synchronized, so requests from other threads run one at a time. args[0] must be a Short.
	 */
	public final synchronized int dispatchMessage(Object[] args)
	{
		setOverlayListener(null);
		short action = ((Short)args[0]).shortValue();	
		// An unread count of "0" hides the badge. For a folder open (4096), it is hidden only when
		// the folder is remote.
		if ("0".equals(AccountManager.getAccountProperty(
				AccountManager.getSelectedIndex(), 11)))
		{
			if (action == 4096)
			{
				boolean online = false;
				SyncSession syncItem;
				Account acct;
				if ((syncItem = engine.view) != null &&
						syncItem.listener != null &&
						(acct = syncItem.listener.selectedAccount()) != null)
				{
					online = acct.remote;
				}
				if (online)
				{
					setOverlayFlag(false);
				}
			}
			else
			{
				setOverlayFlag(false);
			}
		}
		// While restoring, the dialog, page or compose form in place is shown again instead of
		// running the request. A compose form is marked as existing so it is not rebuilt.
		if (MidletController.current.restoring)
		{
			if (state == STATE_DASHBOARD &&
					pendingScreen != null)
			{
				startIdleThread();
				return 0;
			}
			if (state == STATE_DASHBOARD_BLANK &&
					!StringUtil.isEmpty(pageId))
			{				
				buildPageScreen(-1, false);
				return 0;
			}
			if (state == STATE_COMPOSE || state == STATE_REPLY ||
					state == STATE_REPLY_ALL || state == STATE_FORWARD)
			{
				savedArgs[4] = new Boolean(true);
				SyncSession syncItem;
				if ((syncItem = engine.view) != null)
				{
					switch (((Short)savedArgs[0]).shortValue())
					{
					case 4097:
						startComposeAction(savedArgs, syncItem, STATE_COMPOSE);
						break;
					
					case 4098:
						startComposeAction(savedArgs, syncItem, STATE_REPLY);
						break;
					
					case 4099:
						startComposeAction(savedArgs, syncItem, STATE_REPLY_ALL);
						break;
					
					case 4100:
						startComposeAction(savedArgs, syncItem, STATE_FORWARD);
						break;

					default:
						break;
					}
					return 0;
				}
			}
		}
		// The request is kept as savedArgs, so its 0x4000 flag and compose flag apply to the
		// screens it opens.
		savedArgs = args;
		// Exit goes through the confirm screen unless a setting or the backlight skips it.
		if (action == 4108)
		{
			exitApp(true, false, false);
			return 0;
		}
		// Home drops the badge and every screen, and marks the account list for reload.
		if (action == 4112)
		{
			setOverlayFlag(false);
			releaseScreensFor(state, action, true);
			if (listMenu != null)
			{
				listMenu.requestReload();
			}	
			returnHome(0);
			return 0;
		}
		if (action == 4115)
		{
			showScreen(AlertFactory.newAboutForm(this, true, AccountManager.getCurrentTab()));
			return 0;
		}

		// The actions handled above need no engine. Everything below waits for onResume.
		awaitStart();
		SyncSession syncItem = this.engine.view;
		// 4103 and 20488 are login requests handled in the else branch.
		if (action != 4103 && action != 20488)
		{
			if (action == 4096)
			{
				if (syncItem != null)
				{
					releaseScreensFor(state, action, true);
					// args[1] is the optional progress text for the folder open.
					String text = (String)args[1];
					openSelected(syncItem.listener, syncItem,
							StringUtil.isEmpty(text) ? LocalizedStrings.getString(171) : text);
				}
			}
			else if (action >= 4097 && action <= 4100)
			{
				releaseScreensFor(state, action, true);
				if (syncItem != null)
				{
					switch (((Short)args[0]).shortValue())
					{
					case 4097:
						startComposeAction(args, syncItem, STATE_COMPOSE);
						break;

					case 4098:
						startComposeAction(args, syncItem, STATE_REPLY);
						break;

					case 4099:
						startComposeAction(args, syncItem, STATE_REPLY_ALL);
						break;

					case 4100:
						startComposeAction(args, syncItem, STATE_FORWARD);
						break;

					default:
						break;
					}
				}
			}
			else if (action == 4101)
			{
				if (syncItem != null)
				{
					releaseScreensFor(state, action, true);
					startComposeAction(args, syncItem, STATE_EDIT_DRAFT);
				}
			}
			else if (action == 4107)
			{
				// args[1] and args[2] are the saved and later request arrays for the pass-code
				// form.
				sendMessage(this.engine.view,
						(Object[])args[1],
						(Object[])args[2]);
			}
			else if (action == 4102)
			{
				releaseScreensFor(state, action, true);
				// args[1] is a Short direction: 1 next part, -1 previous part, otherwise the
				// current part.
				fetchBody(((Short)args[1]).shortValue(), this.engine.view);
			}
			else if (action == 4109)
			{
				openMessageFor(this.engine.view);
			}
			else if (action == 4105)
			{
				// args[1] is an Integer state code, or -1 for the current screen.
				dispatchAction((short)((Integer)args[1]).intValue());
			}
			else if (action == 4116)
			{
				restoreState(args);
			}
			else if (action == 4106)
			{
				dispatchAction((short)STATE_MAIN_SCREEN);
			}
			else if (action == 4114)
			{
				// Resets to home, then runs the nested request in args[1].
				this.engine.stop();
				loadIdleTimeout();
				state = STATE_IDLE;
				Object[] inner = (Object[])args[1];
				MidletController.current.dispatchMessage(inner);
			}
		}
		else
		{
			boolean newMail = ((Boolean)args[4]).booleanValue();
			String userId = (String)args[1];
			String accountRef = "";
			int aindx;
			if ((aindx = userId.indexOf("@")) > -1)
			{
				accountRef = userId.substring(aindx, userId.length());
				userId = userId.substring(0, aindx);
			}
			AccountManager.removeListener(listMenu);
			
			// saveAccount runs only when no session or account form could be started for the
			// selected account.
			if (!refreshIfNeeded(true, true, false))
			{
				int index = ((Integer)args[3]).intValue();
				
				// args[7] is the account index, args[2] the password and args[3] the provider
				// type. The name and address are null, so the identity-change branch in
				// saveAccount applies.
				saveAccount(((Integer)args[7]).intValue(), null, null,
					userId, accountRef, (String)args[2], null,
					newMail, 
					null, index, true, true);	
			}
			// Released after the login starts, with remove false for the string reset.
			releaseScreensFor(state, action, false);
		}
		return 0;
	}
	
	/**
	 * Releases the screens that the given action no longer needs.
	 */
	public final void releaseScreensFor(int prev, int action, boolean remove)
	{
		// Strings reset when leaving home (or a page over it) for anything but 4112, when 4112
		// arrives from any other state, or when 4113 comes from a dialog over STATE_INBOX_DETAIL.
		if ((prev == STATE_IDLE || prev == STATE_DASHBOARD_BLANK && previousState == STATE_IDLE) && action != 4112
				|| (prev != STATE_IDLE || prev == STATE_DASHBOARD_BLANK && previousState != STATE_IDLE) && action == 4112
				|| prev == STATE_DASHBOARD && previousState == STATE_INBOX_DETAIL && action == 4113)
		{
			StringUtil.reset(remove);
			System.gc();
		}
		// Both branches clear pendingScreen, so only action 4111 keeps it.
		if (prev != STATE_DASHBOARD && action != 4111)
		{
			pendingScreen = null;
		}
		else if (action != 4111)
		{
			pendingScreen = null;
		}
		// The page survives only when leaving a page state or for action 4110.
		if (prev != STATE_DASHBOARD_BLANK && action != 4110)
		{
			contentScreen = null;
			contentItem = null;
			pageId = null;
		}		
		setOverlayListener(null);
		switch (action)
		{
		// A folder open drops the form, account list listener, compose form and message screen.
		case 4096:
			messageView = null;
			AccountManager.removeListener(listMenu);
			setOverlayListener(null);
			composeState = null;
			messageBuilder = null;
			if (messageScreen != null)
			{
				messageScreen.detachListener();
				messageScreen.clearItems();
			}
			messageScreen = null;
			break;

		// Opening a message body drops the compose form after resetting it.
		case 4102:
			if (composeState != null)
			{
				composeState.reset();
			}
			composeState = null;
			break;

		case 4103:
		case 4113:
			AccountManager.removeListener(listMenu);
			listMenu = null;
			break;

		// Going home drops every screen, the unread prompt and the badge item.
		case 4112:
			if (pageLoader != null)
			{
				pageLoader.release();
			}
			pageLoader = null;
			messageView = null;
			if (composeState != null)
			{
				composeState.reset();
			}
			composeState = null;
			messageBuilder = null;
			if (messageScreen != null)
			{
				messageScreen.detachListener();
				messageScreen.clearItems();
			}
			messageScreen = null;
			promptDialog = null;
			newMailBadge = null;
			break;

		default:
			break;
		}
		
		// Idle handling is resumed in case a released screen suspended it.
		if (MidletController.current.isIdleSuspended())
		{
			MidletController.current.resumeIdle();
		}

		System.gc();

	}
	
	/**
	 * Splits a push message of the form "OZMAIL ... CI=x MC=x SE=x SB=x"
	 * into its four values; missing values stay empty.
	 */
	private static String[] parseMailHeader(String header)
	{
		// Every slot starts empty, so any value not found stays "".
		String[] result = new String[4];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = "";
		}
		if (StringUtil.isEmpty(header))
		{
			return result;
		}
		// Without "OZMAIL", indexOf gives -1 and the search starts at index 5. Example: "OZMAIL x
		// CI=7 MC=2 SE=a SB=b" gives {"7", "2", "a", "b"}.
		int in = header.indexOf("OZMAIL") + "OZMAIL".length(); 
		
		if ((in = header.indexOf(" CI=", in)) > -1)
		{
			in += " CI=".length();
			int in2 = header.indexOf(" MC=", in);
			if (in2 > -1)
			{
				String ci;
				// CI is stored only once " MC=" is found. CI alone gives an all-empty result.
				result[0] = ci = header.substring(in, in2);
				in2 += " MC=".length();
				int in3 = header.indexOf(" SE=", in2);
				if (in3 <= -1)
				{
					// Without " SE=", everything after " MC=" becomes the count.
					result[1] = header.substring(in2, header.length());
					return result;
				}
				String mc = header.substring(in2, in3);
				in3 += " SE=".length();
				int in4 = header.indexOf(" SB=", in3);
				if (in4 <= -1)
				{
					// Without " SB=", everything after " SE=" becomes the third value.
					result[1] = mc;
					result[2] = header.substring(in3, header.length());
					return result;
				}
				String se = header.substring(in3, in4);
				String sb = header.substring(in4 + " SB=".length(), header.length());
				
				result[0] = ci;
				result[1] = mc;
				result[2] = se;
				result[3] = sb;
				return result;
			}
			return result;
		}

		return result;
	}
	
    /**
     * Ignored while the display is dimmed. A push launch with no URL goes home.
     */
    public final void handlePush(String url, String label)
    {
		if (MidletController.current.isDimmed())
		{
			return;
		}
		if (pushLaunch &&
				StringUtil.isEmpty(url))
		{
			pushLaunch = false;
			returnHome(0);
			return;
		}
		
		try
		{
			if (!StringUtil.isEmpty(url))
			{
				String[] content = new String[0];
				try
				{
					content = parseMailHeader(url);
				}
				catch (Exception ev)
				{
				}
				
				// A message needs both CI and MC. A count that is zero or does not parse leaves
				// index at -1.
				if (content != null && content.length == 4 &&
						!StringUtil.isEmpty(content[0]) && !StringUtil.isEmpty(content[1]))
				{
					int cnt = AccountManager.parseIntOr(content[1], 0);
					int index = -1;
					if (cnt > 0)
					{
						index = AccountManager.updateUnreadCount(content[0], cnt);
					}
					if (index > -1)
					{
						// The session is passed only when it is the pushed account's, which lets
						// openMessage prompt and show the badge.
						SyncSession item = null;
						if (engine.view != null &&
								engine.view.accountId.equals(content[0]))
						{
							item = engine.view;
						}
						// pushLaunch becomes the refresh flag, so a push-started launch prompts at
						// once.
						openMessage(item,
								index,
								content[1],
								content[2],
								pushLaunch);
						pushLaunch = false;
					}
					else if (pushLaunch)
					{
						// An unknown account on a push launch gets the code dialog.
						showUnknownAccount(content[0]);
						pushLaunch = false;
					}
				}
			}
		}
		catch (Exception ev)
		{
		}
		
		// Any other push launch, including a parse exception, ends at home.
		if (pushLaunch)
		{
			pushLaunch = false;
			returnHome(0);
		}
    }
    
    /**
     * Selects the account and its tab, then either shows the provider prompt or posts a 4103 login
     * request built by packRequest.
     */
    public final void openMailbox(int accountIndex, String tag)
	{
		AccountManager.setSelectedIndex(accountIndex);

		String[] config = AccountManager.getAccountConfig(accountIndex);
		int tab = Integer.parseInt(config[3]);
		AccountManager.selectTab(tab, false);
		int providerType;
		// Provider types from 8 up set default flags 2 and the provider's name as the default
		// label.
		if ((providerType = Integer.parseInt(config[0])) >= 8)
		{
			MenuScreen.setDefaultFlags((short)2);
			MenuScreen.setDefaultLabel(AccountManager.getProviderName(
					(short)providerType, false));
		}
		else
		{
			MenuScreen.setDefaultFlags((short)0);
		}
		int flags = AccountManager.getGlobalInt((short)5);
		// Global int 5 is a bitmask of accepted providers, set by acceptCommand in onCommand.
		// Example: type 3 with flags 0b1000 has bit 3 set, so no prompt.
		boolean needsPrompt = (flags >> providerType & 1) == 0;
		
		// Tab 1 with an empty property 17 also forces the prompt.
		boolean outgoing = 1 == tab;
		if (outgoing &&
				StringUtil.isEmpty(AccountManager.getAccountProperty(
						AccountManager.getSelectedIndex(), 17)))
		{
			needsPrompt = true;
		}
		
		if (needsPrompt)
		{
			StringUtil.clear();
			// singleMode is set, so accepting calls refreshIfNeeded.
			enterStateNoSave(providerType, true);
			return;
		}
		Object[] payload;
		// With a tag, the login request carries a 4097 compose event as its follow-up request.
		if (StringUtil.isEmpty(tag))
		{
			payload = MidletController.buildSimpleRequest("");
		}
		else
		{
			payload = MidletController.buildEvent((short)4097,
					tag, MidletController.buildSimpleRequest(""), false);
		}
		MidletController.current.dispatchMessage(packRequest((short)4103, config[5],
				AccountManager.decryptPassword(config), Integer.parseInt(config[0]),
				config[7].equals("1"), AccountManager.getSelectedIndex(), false, payload,
				MidletController.buildPollRequest()));
	}
    
    
    /**
     * Screens are stored in HostCanvas rather than shown directly.
     */
    public final void setCurrentScreen(AppScreen screen, MidletController ctx)
    {
		HostCanvas.store(screen);
    }
 
	public final void onCommand(Command command, Item2 entry, MenuScreen screen)
	{
		// Accept sets the provider's bit in global int 5 and its notification flag, persists them,
		// then resumes, refreshes or opens the form.
		if (command == acceptCommand)
		{
			int flags = AccountManager.getGlobalInt((short)5);
			AccountManager.setGlobalInt((short)5,
					flags | (1 << selectedIndex));
			AccountManager.setNotificationFlag(selectedIndex,
					0, true);
			AccountManager.persistGlobalConfig();
			if (resumeOnAccept)
			{
				resumeSavedState(true);
			}
			else if (singleMode)
			{
				refreshIfNeeded(false, true, false);
			}
			else
			{
				openAccountForm(selectedIndex, null);
			}
			this.confirmDialog = null;
		}
		else if (command == declineCommand)
		{
			// Decline returns to the saved state when enterState began the prompt, otherwise home.
			if (resumeOnAccept)
			{
				resumeSavedState(false);
			}
			else
			{
				returnHome(0);
			}
			this.confirmDialog = null;
		}
		else if (command == codeCommand)
		{
			short type = AccountManager.getAccountType();
			this.engine.startSession(accountId,
				AccountManager.getProviderField((int)type, (short)1), 
						"1234567890", type, true, false, "");
		}
		else if (command == laterCommand)
		{
			// A null tag (push launch) makes "later" go home. Otherwise the waiting badge is shown
			// and navigation returns to the screen under the prompt.
			if (promptDialog.tag == null)
			{
				returnHome(0);
				return;
			}
			if (newMailBadge != null)
			{
				setOverlayFlag(true);
				MidletController.current.setCurrentScreen(HostCanvas.getCurrentScreen(), this);
			}
			dispatchPayload(promptDialog.tag);
		}
		else if (command == viewCommand)
		{
			// A null tag opens the account. Otherwise the session's folder reloads.
			if (promptDialog.tag == null)
			{
				refreshIfNeeded(false, true, false);
				return;
			}
			reloadFolder(promptDialog.tag);
		}
		else if (state == STATE_DASHBOARD)
		{
			// A pending URL opens only on accept, and failures are ignored. Both choices then
			// return to the previous screen.
			if (urlScreen != null)
			{
				if (command == MenuScreen.commandAccept)
				{
					try
					{
						MidletController.midlet.platformRequest(platformUrl);
					}
					catch (Exception ev)
					{
					}
				}
				platformUrl = null;
				urlScreen = null;
				dispatchPayload(this.engine.view);
				return;
			}
			MidletController.current.setDimmed(false);
			Object tag;
			// Other dialogs act on their tag: null goes back, a MenuScreen is shown, and an array
			// such as the infoDialog's saved request is dispatched again.
			if ((tag = screen.tag) == null)
			{
				dispatchPayload(this.engine.view);
				return;
			}
			if (tag instanceof MenuScreen)
			{
				showScreen((MenuScreen)tag);
				return;
			}
			Object[] msg = (Object[])tag;
		
			MidletController.current.dispatchMessage(msg);
		}

	}
	
	public final Command[] getCommands(Item2 entry, MenuScreen screen)
	{
		// Adds no commands to any item.
		return new Command[0];
	}
	
	public final void onItemChanged(Item2 entry, MenuScreen screen)
	{
	}
	
	public final void openUrl(String id, int action)
	{
		// Action 12 posts a compose event with id as its tag. Other actions open id on the
		// platform and ignore failures.
		if (action == 12)
		{
			Object[] msg = MidletController.buildEvent((short)4097,
					id, MidletController.buildCodeRequest((short)0, MidletController.buildSimpleRequest(null)),
					false);
			MidletController.current.dispatchMessage(msg);
			return;
		}
		try
		{
			MidletController.midlet.platformRequest(id);
		}
		catch (Exception e) { }
	}
	
    public final boolean onPeriod()
    {
		return false;
    }
    
	public final long getIdleTimeout()
	{
		// 10 * 60 * 1000 = 600000 ms, ten minutes.
		return 10 * 60 * 1000;
	}

	/**
	 * Going idle shows an info dialog over the current screen with the saved request as its tag,
	 * so accepting it runs the request again. Leaving idle posts the exit request 4108.
	 */
	public final void setIdleMode(boolean on)
	{
		if (on)
		{
			Displayable d = getCurrentDisplayable();
			if (d != null)
			{
				MidletController.flashBacklight(true);
				infoDialog = AlertFactory.newConfirmForm(
						LocalizedStrings.getString(18), 
						MenuScreen.commandAccept, null, this, 
						1114673, false, false, false);
				//-- Mark a pending compose request so it is not rebuilt --
				if (savedArgs != null &&
						((Short)savedArgs[0]).shortValue() == 4097)
				{
					// A pending compose request is marked as existing, so dispatching it again
					// reuses the form.
					savedArgs[4] = new Boolean(true);
				}
				infoDialog.tag = savedArgs;
				showScreen(infoDialog);
				return;
			}
		}
		else
		{
			MidletController.current.dispatchMessage(MidletController.buildWrapper((short)4108, null));
		}
	}
	
	public final void onTick()
	{
	}
	
	/**
	 * Wipes all record stores when the previous start did not finish,
	 * then creates the start marker store.
	 */
	public static final void ensureInitMarker()
	{
		// Scans all store names for the start marker.
		String arr[] = null;
		boolean found = false;
		if ((arr = RecordStore.listRecordStores()) != null)
		{
			for (int i = 0; i < arr.length; i++)
			{
				if (arr[i].equals("!@$234*@_APP_INIT"))
				{
					found = true;
				}
			}
		}
		// A marker present means the last start did not reach clearInitMarker.
		if (found)
		{
			clearAllRecordStores();
		}
		// Failure to create the marker is ignored.
		try
		{
			RecordStore rs = RecordStore.openRecordStore ("!@$234*@_APP_INIT", true);
			rs.closeRecordStore();
		}
		catch (Exception ev)
		{
		}
	}
	
	public static final void clearInitMarker()
	{
		try
		{
			// A missing marker store is ignored.
			RecordStore.deleteRecordStore ("!@$234*@_APP_INIT");
		}
		catch (Exception ev)
		{
		}
	}
    
	/**
	 * Deletes every store, including the marker. Returns false if any delete failed after one
	 * retry through an open and close, or if any other exception occurred.
	 */
	public static final boolean clearAllRecordStores()
	{
		String[] a = RecordStore.listRecordStores();
		boolean f = true;
		
		for (int i = 0; i < a.length; i++)
		{
		  try
		  {
		    RecordStore.deleteRecordStore(a[i]);
		  }
		  catch (RecordStoreException e)
		  {
		    //-- Open and close the store once, then retry the delete --
		    try
			{
				RecordStore rs = RecordStore.openRecordStore (a[i], true);
				rs.closeRecordStore();
		    	RecordStore.deleteRecordStore(a[i]);
			}
		    catch (Exception ev)
		    {
		    	f = false;
		    }
		  }
		  catch (Exception ev)
		  {
			 f = false;
		  }
		}
		return f;
	}
}
