package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The account form: the provider's icon, then the display name, user name, password, domain and
 * e-mail address fields and the "remember password" choice. MainController builds it for a new
 * account, to edit an account and to ask for the password again; goBack() shows it. Save hands the
 * fields to MainController.saveAccount(...), which checks and stores the account and signs in.
 * When the provider's prompt (global 5) has not been accepted yet, Save shows that prompt first and
 * MainController comes back through finish(boolean).
 */
public final class EditorForm implements CommandHandler
{
	private MainController navigator;
	private int providerType;
	private int accountIndex;
	private Object tag;
	private String phone;
	private boolean signIn;
	private boolean fullForm;
	private MenuScreen form;
	private TextItem nameItem;
	private TextItem userItem;
	private TextItem passwordItem;
	private TextItem domainItem;
	private TextItem addressItem;
	private TextItem saveItem;
	private Command saveCommand;

	/**
	 * The form of a new account (fullForm true, accountIndex -1) or the password prompt of an
	 * existing one (signIn true).
	 *
	 * @param phone the account's field 8, handed on unchanged
	 * @param savePassword starts the "remember password" choice ticked
	 * @param signIn the password of an existing account is asked again: the focus starts on the
	 *            password and saveAccount subscribes again as a sign-in does
	 * @param unused false at every caller
	 * @param fullForm the display name and e-mail address are asked too
	 * @param extra null at every caller
	 * @param nonGeneric true for a provider that is not generic (provider field 6); not needed here
	 */
	public EditorForm(int providerType, Image icon, String userName, String password, String phone, String domain, boolean savePassword, boolean signIn, boolean unused, boolean fullForm, int accountIndex, Object tag, Object extra, MainController navigator, boolean nonGeneric)
	{
		// The display name and address start as "" for a full form. Otherwise they are null, and
		// those fields are not built.
		this(providerType, icon, fullForm ? "" : null, userName, password, phone, domain, fullForm ? "" : null, savePassword, signIn, unused, fullForm, accountIndex, tag, extra, navigator, nonGeneric);
	}

	/**
	 * The form of an existing account with its display name (field 4) and e-mail address (field 9).
	 */
	public EditorForm(int providerType, Image icon, String displayName, String userName, String password, String phone, String domain, String address, boolean savePassword, boolean signIn, boolean unused, boolean fullForm, int accountIndex, Object tag, Object extra, MainController navigator, boolean nonGeneric)
	{
		this.navigator = navigator;
		this.providerType = providerType;
		this.accountIndex = accountIndex;
		this.tag = tag;
		this.phone = phone;
		this.signIn = signIn;
		this.fullForm = fullForm;
		this.form = new MenuScreen(this);
		this.form.reset();
		this.form.setCentered(false);
		if(icon != null)
			this.form.addItem(new IconItem(this.form, icon));
		// Provider fields 10 and 11 are the lengths for the user name and password; an absent or
		// non-numeric field gives 0.
		int userLength = AccountManager.parseIntOr(AccountManager.getProviderField(providerType, (short) 10), 0);
		int passwordLength = AccountManager.parseIntOr(AccountManager.getProviderField(providerType, (short) 11), 0);
		if(this.fullForm)
		{
			this.nameItem = TextItem.newLabeledField(this.form, LocalizedStrings.getString(141), displayName, 0, 64, true);
			this.form.addItem(this.nameItem);
		}
		// A null user name, password or domain is shown as empty.
		this.userItem = TextItem.newLabeledField(this.form, LocalizedStrings.getString(142), userName == null ? "" : userName, 1, userLength, true);
		this.form.addItem(this.userItem);
		this.passwordItem = TextItem.newLabeledField(this.form, LocalizedStrings.getString(143), password == null ? "" : password, 0x10000, passwordLength, true);
		this.form.addItem(this.passwordItem);
		this.domainItem = TextItem.newLabeledField(this.form, LocalizedStrings.getString(149), domain == null ? "" : domain, 1, 64, true);
		this.form.addItem(this.domainItem);
		if(this.fullForm)
		{
			this.addressItem = TextItem.newLabeledField(this.form, LocalizedStrings.getString(144), address, 1, 128, true);
			this.form.addItem(this.addressItem);
		}
		this.saveItem = TextItem.newChoice(this.form, null, 2, new String[]{LocalizedStrings.getString(160)}, new int[]{1117248, 1117249});
		// This sets the single choice, index 0, to the remembered-password setting.
		this.saveItem.setSelectedIndex(0, savePassword);
		this.form.addItem(this.saveItem);
		if(signIn)
			this.form.setFocusItem(this.passwordItem);
		// Save is the form's own command, while the default command is Cancel.
		this.saveCommand = this.form.addCommand(this.form.addNewCommand(LocalizedStrings.getString(131)));
		this.form.setDefaultCommand(MenuScreen.commandCancel);
	}

	/**
	 * Shows the form as it was left. The controller's state stays as the caller set it, because
	 * saveAccount reads it.
	 */
	public final void goBack()
	{
		// The form is shown again unchanged, with the same fields and focus.
		MidletController.current.setCurrentScreen(this.form, this.navigator);
	}

	/**
	 * Continues after the provider's prompt: accepted saves the form, declined shows it again.
	 */
	public final void finish(boolean accepted)
	{
		if(accepted)
		{
			this.save();
			return;
		}
		this.goBack();
	}

	private void save()
	{
		// Without the full form, saveAccount gets null for the display name and address.
		String displayName = this.fullForm ? this.nameItem.getString() : null;
		String address = this.fullForm ? this.addressItem.getString() : null;
		this.navigator.saveAccount(this.accountIndex, displayName, address, this.userItem.getString(), this.domainItem.getString(), this.passwordItem.getString(), this.phone, this.saveItem.isSelected(0), this.tag, this.providerType, this.signIn, true);
	}

	public final void onCommand(Command command, Item2 item, MenuScreen screen)
	{
		if(command == this.saveCommand)
		{
			// Bit n of global 5 is set once the prompt of provider type n was accepted.
			if((AccountManager.getGlobalInt((short) 5) >> this.providerType & 1) == 0)
			{
				// For example, with providerType 3 and global 5 equal to 8 (bit 3 set), Save goes
				// straight to save(). With 0, enterState shows the prompt instead, and its second
				// argument is true when an existing account is being edited.
				this.navigator.enterState(this.providerType, this.accountIndex > -1);
				return;
			}
			this.save();
			return;
		}
		if(command == MenuScreen.commandCancel)
			MidletController.current.dispatchMessage(MidletController.buildPollRequest());
	}

	public final Command[] getCommands(Item2 item, MenuScreen screen)
	{
		// The form adds no commands for its items.
		return null;
	}

	public final void onItemChanged(Item2 item, MenuScreen screen)
	{
	}

	public final boolean onPeriod()
	{
		return false;
	}

	/**
	 * The provider's icon, drawn centred on its own row.
	 */
	private static final class IconItem extends Item2
	{
		private Image image;

		IconItem(MenuScreen screen, Image image)
		{
			this.screen = screen;
			this.image = image;
			this.fullWidth = true;
			this.focusable = false;
		}

		public final void paint(Graphics graphics, boolean focused, boolean pressed)
		{
			// The image is centred on the clip width and drawn from the top of the row.
			graphics.drawImage(this.image, graphics.getClipWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
		}

		public final int getPreferredWidth()
		{
			return this.image.getWidth();
		}

		public final int getPreferredHeight()
		{
			return this.image.getHeight();
		}

		public final int getHeight()
		{
			// The row is exactly as tall as the image, with no padding.
			return this.image.getHeight();
		}

		public final Command[] getCommands()
		{
			return null;
		}

		public final boolean handleCommand(Command command)
		{
			return false;
		}

		public final void update(boolean focused)
		{
		}
	}
}
