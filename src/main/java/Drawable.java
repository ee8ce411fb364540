/*
 * Contract for objects that draw themselves, draw an overlay, and update.
 */
import javax.microedition.lcdui.Graphics;

public interface Drawable {
	public abstract void draw(Graphics g);

	public abstract void drawOverlay(Graphics g);

	public abstract void update();
}
