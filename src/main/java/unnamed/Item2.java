package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Base of every item a MenuScreen shows. The screen keeps its items in a doubly linked list
 * (next/prev), lays them out in rows (x, y), moves the focus between them, hands them keys and
 * commands, ticks the animated ones and paints each one translated to its own position.
 */
public abstract class Item2
{
  /** the screen the item belongs to */
  public MenuScreen screen;
  /**
   * Links of the screen's doubly linked list. Both are null at the ends.
   */
  public Item2 next;
  public Item2 prev;
  /** the neighbouring pieces of one wrapped link; they take the focus as one unit */
  public Item2 leftLink;
  public Item2 rightLink;
  /** layout position; for global items a negative value counts from the right or bottom edge */
  public int x;
  public int y;
  /** the item belongs to the scrolling body of the screen */
  public boolean header;
  public boolean focusable;
  /** 1 stacks a non-header item at the bottom, above the soft keys */
  public int kind;
  /** the screen ticks the item every interval milliseconds, next at nextTime */
  public boolean animated;
  public int interval;
  public long nextTime;
  /** skipped by the layout; only hidden items can become global items */
  public boolean hidden;
  /** the item takes a whole row */
  public boolean fullWidth;
  /** 2 right, 3 centre */
  public short align;
  /** the row ends after this item */
  public boolean lineEnd;
  /** row id, or the full target of a link */
  public String id;
  public Object data;
  /** kind of the item: TextItem kinds 1..18, LinkItem 0 plain or 10/11/12 URL/phone/e-mail link */
  public int type;

  /** draws the item at (0,0); pressed is true while the centre key is held on it */
  public abstract void paint(Graphics graphics, boolean focused, boolean pressed);

  public abstract int getPreferredWidth();

  public abstract int getPreferredHeight();

  /** height of the item's row */
  public abstract int getHeight();

  public abstract Command[] getCommands();

  /** true if the item handled the command */
  public abstract boolean handleCommand(Command command);

  /** one animation step */
  public abstract void update(boolean focused);

  /**
   * Defaults to the preferred width.
   */
  public int getWidth()
  {
    return getPreferredWidth();
  }

  /** true if the item used the key */
  public boolean handleKey(int keyCode)
  {
    // The default declines the key, so the screen handles it itself.
    return false;
  }

  /** a key held down or repeated */
  public boolean handleLongPress(int keyCode)
  {
    // The default declines the long press, so the screen handles it itself.
    return false;
  }

  public void setFocus(int direction) {}

  public void clearFocus(int direction) {}

  /** the command for the right soft key while the item has the focus */
  public Command getCommand()
  {
    return null;
  }

  /** switches ticking on, every ms milliseconds from now */
  public final void setDelay(int ms)
  {
    // The interval is set before restartTimer(), which reads it.
    this.interval = ms;
    this.animated = true;
    restartTimer();
  }

  public final void restartTimer()
  {
    // For example, an interval of 200 at time 1000 gives the next tick at 1200.
    this.nextTime = System.currentTimeMillis() + this.interval;
  }
}
