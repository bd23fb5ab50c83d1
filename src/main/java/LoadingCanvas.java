/*
 * Full-screen placeholder canvas: show makes it the current displayable, and paint clears the
 * whole canvas to black and then draws a white "Loading..." label centred across the clip, for use
 * while resources load.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class LoadingCanvas extends Canvas {
    public final void show(Display display) {
        super.setFullScreenMode(true);
        display.setCurrent(this);
    }

    public final void paint(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(16777215);
        // The text sits just above the centre of the clip.
        graphics.drawString("Loading...", graphics.getClipX() + (graphics.getClipWidth() / 2),
                graphics.getClipY() + (graphics.getClipHeight() / 2),
                Graphics.HCENTER | Graphics.BOTTOM);
    }
}
