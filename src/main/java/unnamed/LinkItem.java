/*
 * A one-line text item that paints its string in its own font and colour, with an optional focus
 * highlight and underline. Types 10, 11 and 12 each offer one link command. Handling that command
 * turns the item's id into a web URL, a tel: URI with separators removed, or leaves it as given,
 * then passes it with the type to the current controller's openUrl.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LinkItem
  extends Item2
{
  /**
   * An empty string paints nothing, but the item still reports the font height plus 2 as its
   * height.
   */
  public String text;
  public int color = MenuScreen.textColor;
  public int indent = 0;
  public Font font = MenuScreen.fontDefault;
  public boolean underlined = false;
  
  public LinkItem(MenuScreen screen, String text, boolean focusable, boolean readOnly)
  {
    this.text = text;
    this.header = true;
    this.fullWidth = false;
    this.type = 0;
    this.animated = false;
    // lineEnd takes the value of the readOnly argument.
    this.lineEnd = readOnly;
    this.focusable = focusable;
  }
  
  public final void paint(Graphics graphics, boolean selected, boolean flag)
  {
    if (this.text.length() > 0)
    {
      int x = 0;
      // Only alignment 1 indents the text; any other alignment draws it at x 0.
      if (this.align == 1) {
        x = MenuScreen.arrowPad + this.indent;
      }
      if ((this.focusable) && (selected))
      {
        graphics.setColor(MenuScreen.scrollColor);
        // The highlight reaches 1 px past the text on each side and 1 px below the font height,
        // starting at the text top of y 2.
        graphics.fillRect(x - 1, 2, getPreferredWidth() + 2, this.font.getHeight() + 1);
        graphics.setColor(MenuScreen.focusBorder);
      }
      else
      {
        graphics.setColor(this.color);
      }
      graphics.setFont(this.font);
      // Anchor 20 is TOP | LEFT, so y 2 is the top of the text.
      graphics.drawString(this.text, x, 2, 20);
      if (this.underlined) {
        // The underline is drawn just below the font height, in the colour already set for the
        // text.
        graphics.drawLine(x, 2 + this.font.getHeight(), x + getPreferredWidth(), 2 + this.font.getHeight());
      }
    }
  }
  
  public final int getHeight()
  {
    return this.font.getHeight() + 2;
  }
  
  /**
   * Each link type offers exactly one command; other types offer none.
   */
  public final Command[] getCommands()
  {
    if (this.type == 10) {
      return new Command[] { MenuScreen.commandOpenLink };
    }
    if (this.type == 11) {
      return new Command[] { MenuScreen.commandCall };
    }
    if (this.type == 12) {
      return new Command[] { MenuScreen.commandWriteEmail };
    }
    return null;
  }
  
  public final boolean handleCommand(Command command)
  {
    // Acts only when both the action type and the command are among the link commands; the
    // command is not matched to its own type.
    if (((this.type == 11) || (this.type == 10) || (this.type == 12)) && ((command == MenuScreen.commandOpenLink) || (command == MenuScreen.commandCall) || (command == MenuScreen.commandWriteEmail)))
    {
      String target = this.id;
      if (this.type == 10)
      {
        if (target.startsWith("HTTP")) {
          target = target.toLowerCase();
        }
        if (!target.toLowerCase().startsWith("http")) {
          target = new StringBuffer().append("http://").append(target).toString();
        }
      }
      else if (this.type == 11)
      {
        String separators = ".-()+ ";
        byte[] separatorBytes = separators.getBytes();
        int i = 0;
        // strip separators from the number, keeping a leading '+' and the last character
        while (i < separatorBytes.length)
        {
          int index;
          // indexOf finds only the first occurrence, so a '+' at index 0 stops the search for '+',
          // and a separator in the last place is kept. For example, "+1 (22) 3-4" becomes "+12234"
          // and then "tel:+12234".
          if (((index = target.indexOf((char)separatorBytes[i])) != -1) && (((char)separatorBytes[i] != '+') || (index != 0)) && (index < target.length() - 1))
          {
            target = new StringBuffer().append(target.substring(0, index)).append(target.substring(index + 1)).toString();
            continue;
          }
          i++;
        }
        target = new StringBuffer().append("tel:").append(target).toString();
      }
      // Type 12 targets are passed unchanged; the type goes along so openUrl can tell the kinds
      // apart.
      MidletController.current.openUrl(target, this.type);
      return true;
    }
    return false;
  }
  
  public final void update(boolean flag) {}
  
  public final int getPreferredWidth()
  {
    return this.font.stringWidth(this.text);
  }
  
  public final int getPreferredHeight()
  {
    return this.font.getHeight() + 2;
  }
}
