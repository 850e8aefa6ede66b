package unnamed;

import javax.microedition.lcdui.Command;

/**
 * The settings screen, opened from the account list and from the message list. It edits the
 * global settings the lists and the confirmations read: which text is the main line of a message
 * row (global 1), whether every row shows its details (global 3), and whether deleting messages
 * (global 2) and exiting (global 9) still ask first. Save stores them with
 * AccountManager.persistGlobalConfig(); either command then returns to the screen the caller saved
 * with savePreviousState().
 */
public final class SettingsDialog implements CommandHandler
{
	private MainController navigator;
	private Object session;
	private boolean inList;
	private MenuScreen form;
	private TextItem orderItem;
	private TextItem detailsItem;
	private TextItem confirmItem;
	private Command saveCommand;

	/**
	 * @param session the session of the message list, or null from the account list
	 * @param inList true from a message list, which keeps the screen's own title; otherwise the
	 *            form starts with the header logo
	 */
	public SettingsDialog(MainController navigator, Object session, boolean inList)
	{
		this.navigator = navigator;
		this.session = session;
		this.inList = inList;
	}

	public final void show()
	{
		this.form = new MenuScreen(this);
		if(!this.inList)
		{
			this.form.reset();
			// The logo header only appears when the dialog is opened outside a message list.
			this.form.addItem(TextItem.newIconStringFlag(this.form, 1115136, "", false));
		}
		this.form.setCentered(false);
		int[] radio = {1117250, 1117251};
		int[] check = {1117248, 1117249};
		// Global 1 is 0 when the sender (or recipients) is the main line, otherwise the subject.
		this.orderItem = TextItem.newChoice(this.form, LocalizedStrings.getString(11), 1, new String[]{LocalizedStrings.getString(12), LocalizedStrings.getString(13)}, radio);
		// Any non-zero global 1 shows as choice 1, and Save then stores 1.
		this.orderItem.setSelectedIndex(AccountManager.getGlobalInt((short) 1) == 0 ? 0 : 1, true);
		// Global 3 is 1 when every row shows its two detail lines.
		this.detailsItem = TextItem.newChoice(this.form, LocalizedStrings.getString(14), 1, new String[]{LocalizedStrings.getString(112), LocalizedStrings.getString(111)}, radio);
		// Choice 0 means details are shown (global 3 is 1). Any other stored value shows choice 1,
		// and Save then stores 0.
		this.detailsItem.setSelectedIndex(AccountManager.getGlobalInt((short) 3) == 1 ? 0 : 1, true);
		// A ticked row asks first; globals 2 and 9 are 1 when "don't ask again" was chosen.
		this.confirmItem = TextItem.newChoice(this.form, LocalizedStrings.getString(30), 2, new String[]{LocalizedStrings.getString(52), LocalizedStrings.getString(54)}, check);
		// A ticked row means ask, so the stored value is the inverse: ticked stores 0.
		this.confirmItem.setSelectedIndex(0, AccountManager.getGlobalInt((short) 2) != 1);
		this.confirmItem.setSelectedIndex(1, AccountManager.getGlobalInt((short) 9) != 1);
		this.form.addItem(this.orderItem);
		this.form.addItem(this.detailsItem);
		this.form.addItem(this.confirmItem);
		this.saveCommand = this.form.addCommand(this.form.addNewCommand(LocalizedStrings.getString(131)));
		// The default command is Cancel, so the default action leaves without saving.
		this.form.setDefaultCommand(MenuScreen.commandCancel);
		this.navigator.showScreen(this.form);
	}

	public final void onCommand(Command command, Item2 item, MenuScreen screen)
	{
		// Save stores and persists, then falls through to the same return as Cancel.
		if(command == this.saveCommand)
		{
			AccountManager.setGlobalInt((short) 1, this.orderItem.getSelectedIndex() == 0 ? 0 : 1);
			AccountManager.setGlobalInt((short) 3, this.detailsItem.getSelectedIndex() == 0 ? 1 : 0);
			AccountManager.setGlobalInt((short) 2, this.confirmItem.isSelected(0) ? 0 : 1);
			AccountManager.setGlobalInt((short) 9, this.confirmItem.isSelected(1) ? 0 : 1);
			AccountManager.persistGlobalConfig();
		} else if(command != MenuScreen.commandCancel)
		{
			// Any command other than Save and Cancel leaves the dialog open.
			return;
		}
		// Hands back the session given at construction, which is null when opened from the account
		// list.
		this.navigator.dispatchPayload(this.session);
	}

	public final Command[] getCommands(Item2 item, MenuScreen screen)
	{
		return null;
	}

	public final void onItemChanged(Item2 item, MenuScreen screen)
	{
	}

	public final boolean onPeriod()
	{
		return false;
	}
}
