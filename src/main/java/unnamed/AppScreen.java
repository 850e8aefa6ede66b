package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every screen. A MenuScreen draws itself on the host canvas, a NativeScreen wraps a native
 * screen. The host (HostCanvas.canvas) paints the current screen, hands it the keys and calls
 * tick() every tickInterval milliseconds.
 */
public abstract class AppScreen {
	/** true if the screen is drawn as a framed window at (x, y) over the screen below it */
	public boolean popup = false;
	/** the window of a popup */
	public int x, y, width, height;
	/** milliseconds between two tick() calls, 0 or less for none */
	public int tickInterval = 0;
	/** milliseconds between two listener ticks, -1 for none */
	public int period = -1;
	/** time of the next listener tick */
	public long nextPeriodTime = 0;

	/**
	 * This only has an effect while popup is set.
	 */
	public void setGeometry(int x, int y, int width, int height){
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * A value of 0 or less stops the ticks.
	 */
	public void setTimerInterval(int millis){
		tickInterval = millis;
	}

	/** the width of the drawing area: the window of a popup, otherwise the whole canvas */
	public int getViewWidth(){
		if(popup) return width;
		return HostCanvas.canvas.getWidth();
	}

	/** the height of the drawing area, soft key bar included */
	public int getViewHeight(){
		if(popup) return height;
		return HostCanvas.canvas.getHeight();
	}

	/** asks the host to repaint */
	public void update(){
		// repaint only queues the paint; flushPaint forces it to happen now.
		HostCanvas.canvas.repaint();
	}

	/** paints a pending repaint now */
	public void flushPaint(){
		HostCanvas.canvas.serviceRepaints();
	}

	public abstract void paint(Graphics g);

	/** a key press */
	public abstract void handleKey(int keyCode);

	/** a key held down (repeated) */
	public abstract void onKeyRepeated(int keyCode);

	public abstract void tick();
}
