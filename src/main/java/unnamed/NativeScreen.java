package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * A native screen (TextBox, Form) shown like a drawn one. The host sets the wrapped screen current
 * instead of its canvas; the native screen draws itself and handles its own keys.
 */
public final class NativeScreen extends AppScreen {
	/** the wrapped native screen */
	public final Displayable screen;

	public NativeScreen(Displayable screen){
		this.screen = screen;
	}

	public final void addCommand(Command c){
		// Commands go to the wrapped screen, which shows them in its own menu.
		screen.addCommand(c);
	}

	public final void removeCommand(Command c){
		screen.removeCommand(c);
	}

	public final void setCommandListener(CommandListener listener){
		screen.setCommandListener(listener);
	}

	/**
	 * Empty: the host shows the wrapped screen instead of the canvas, so nothing is painted here.
	 */
	public final void paint(Graphics g){
	}

	public final void handleKey(int keyCode){
	}

	public final void onKeyRepeated(int keyCode){
	}

	/**
	 * Empty: a native screen does not tick.
	 */
	public final void tick(){
	}
}
