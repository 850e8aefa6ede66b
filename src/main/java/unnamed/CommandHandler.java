package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Receives what happens on a MenuScreen: the commands, the commands offered for the focused item,
 * item changes and the periodic tick.
 */
public interface CommandHandler {
	/** a command was chosen; item is the focused item, sender the screen */
	public void onCommand(Command c, Item2 item, MenuScreen sender);

	/** the commands the handler offers while item has the focus, or null */
	public Command[] getCommands(Item2 item, MenuScreen sender);

	/** the value of item changed */
	public void onItemChanged(Item2 item, MenuScreen sender);

	/** called every period milliseconds of the screen; true repaints the screen */
	public boolean onPeriod();
}
