/*
 * A list item with two drawing modes, chosen by the mode field. In mode 1 it paints a bordered box
 * with an icon and one of three frame images, and the back command it registers on the screen
 * steps that frame and asks the screen to update. In mode 3 it paints three coloured dots on a
 * white fill, and each update call moves them one of eight positions around a ring and has the
 * screen repaint the item. The highlight colours are static, so they are shared by every instance.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedItem
  extends Item2
{
  private Command command;
  private Image icon;
  /**
   * Frame index from 0 to 2, stepped by handleCommand and added to the base image id in paint.
   */
  private short frame = 0;
  /**
   * Drawing mode: 1 paints the framed box, 3 paints the spinner, and any other value paints
   * nothing.
   */
  private short mode;
  public static int fillColor = 16244653;
  public static int borderColor = 15819813;
  public int height;
  /**
   * Spinner position from 0 to 7, used as the index of an x/y pair in spinOffsets.
   */
  private int spinPhase = 0;
  /**
   * One colour per dot; dot n is drawn n positions behind the current phase.
   */
  private static final int[] spinColors = { 18085, 8364754, 15068406 };
  // x/y offset pairs of the eight dot positions of the spinner
  private static final short[] spinOffsets = { 22, 0, 38, 6, 44, 22, 38, 38, 22, 44, 6, 38, 0, 22, 6, 6 };
  
  private AnimatedItem(MenuScreen screen)
  {
    this.screen = screen;
  }
  
  public static final AnimatedItem create(MenuScreen screen)
  {
    AnimatedItem item = new AnimatedItem(screen);
    item.mode = 1;
    item.icon = StringUtil.getImage(1117968);
    // The item is 10 px taller than the first frame image, which leaves room for the 2 px border
    // inset and the 4 px fill inset.
    item.height = (StringUtil.getImage(1118304).getHeight() + 10);
    item.focusable = true;
    item.header = true;
    // The command is added to the screen here; getCommand returns it, and handleCommand matches it
    // by identity.
    item.command = screen.addBackCommand(LocalizedStrings.getString(127));
    return item;
  }
  
  public static final void setHighlightColors(int fill, int border)
  {
    fillColor = fill;
    borderColor = border;
  }
  
  public final void paint(Graphics graphics, boolean selected, boolean flag)
  {
    if (this.mode == 1)
    {
      int fill = fillColor;
      int border = borderColor;
      int tab = AccountManager.getCurrentTab();
      int highlight = 0;
      if (selected) {
        // When selected, the border and fill share the scroll colour, so the box shows as one
        // solid block.
        fill = border = MenuScreen.scrollColor;
      }
      graphics.setColor(border);
      graphics.drawRect(2, 2, graphics.getClipWidth() - 4 - 1, this.height - 4 - 1);
      graphics.setColor(fill);
      graphics.fillRect(4, 4, graphics.getClipWidth() - 8, this.height - 8);
      graphics.drawImage(this.icon, 8, 8, 20);
      int imageId = 1118304 + this.frame;
      // Tabs 1, 2 and 3 set the highlight; -1 or any other tab leaves it at 0.
      if (tab != -1)
      {
        if ((short)tab == 2) {
          highlight = 1;
        } else if ((short)tab == 1) {
          highlight = 1;
        } else if ((short)tab == 3) {
          highlight = 1;
        }
      }
      // the alternate set of frame images starts three ids further on
      if ((!selected) || ((highlight != 0) && (selected))) {
        // This runs unless the item is selected on a tab other than 1 to 3. For example, frame 2
        // while not selected gives 1118304 + 2 + 3 = 1118309.
        imageId += 3;
      }
      Image image = StringUtil.getImage(imageId);
      // The image sits 2 px right of the icon and is centred vertically, so a 40 px item with a 20
      // px image puts it at y 10.
      graphics.drawImage(image, 8 + this.icon.getWidth() + 2, (this.height - image.getHeight()) / 2, 20);
    }
    if (this.mode == 3)
    {
      int clipHeight = graphics.getClipHeight();
      int clipWidth = graphics.getClipWidth();
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, clipWidth, clipHeight);
      // The ring spans 44 px of offsets; with a clip width of 100, left is (100 - 44) / 2 - 4 =
      // 24.
      int left = (clipWidth - 44) / 2 - 4;
      int top = (clipHeight - 44) / 2 - 4;
      int phase = this.spinPhase;
      for (int n = 0; n < 3; n++)
      {
        graphics.setColor(spinColors[n]);
        int step;
        // Steps behind position 0 wrap to the end of the ring, so phase 1 with dot 2 gives -1 + 8
        // = 7.
        if ((step = phase - n) < 0) {
          step += 8;
        }
        graphics.fillArc(left + spinOffsets[(step * 2)], top + spinOffsets[(step * 2 + 1)], 4, 4, 0, 360);
      }
    }
  }
  
  public final Command getCommand()
  {
    if (this.mode == 1) {
      return this.command;
    }
    return null;
  }
  
  public final Command[] getCommands()
  {
    return null;
  }
  
  public final int getHeight()
  {
    return this.height;
  }
  
  public final int getPreferredHeight()
  {
    return this.height;
  }
  
  public final int getPreferredWidth()
  {
    return -1;
  }
  
  public final boolean handleCommand(Command command)
  {
    boolean handled = false;
    if ((this.mode == 1) && (command == this.command))
    {
      // Cycles the frame through 0, 1, 2 and back to 0 on each press.
      if (++this.frame >= 3) {
        this.frame = 0;
      }
      this.screen.update();
      handled = true;
    }
    return handled;
  }
  
  public final void update(boolean flag)
  {
    if (this.mode == 3)
    {
      // Moves the spinner one position per update, wrapping from 7 back to 0.
      if (++this.spinPhase >= 8) {
        this.spinPhase = 0;
      }
      this.screen.repaintItem(this, false);
    }
  }
  
  public final boolean handleKey(int key)
  {
    return super.handleKey(key);
  }
}
