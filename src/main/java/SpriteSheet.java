/*
 * Loads an image resource and cuts it into grid frames that share one Image, each frame keeping
 * its pixel offset within the sheet. drawClipped limits the clip to the frame's rectangle and
 * shifts the whole image so only that frame shows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
	private Image image;
	public final short width, height;
	private int frameX, frameY;

	public SpriteSheet(String resourceName) {
		byte[] buffer = MainCanvas.readResourceBytes(resourceName);
		image = Image.createImage(buffer, 0, buffer.length);
		width = (short) image.getWidth();
		height = (short) image.getHeight();
	}

	public SpriteSheet(SpriteSheet sheet, int frameX, int frameY, int frameWidth, int frameHeight) {
		width = (short) frameWidth;
		height = (short) frameHeight;
		image = sheet.image;
		// Turns grid cells into pixel offsets, e.g. column 2 of 16-wide frames starts at pixel 32.
		this.frameX = frameX * frameWidth;
		this.frameY = frameY * frameHeight;
	}

	public final SpriteSheet[] split(int frameWidth, int frameHeight) {
		// Integer division drops partial edge cells: a 50-pixel width split by 16 gives 3 columns.
		int cols = width / frameWidth;
		int rows = height / frameHeight;
		SpriteSheet[] frames = new SpriteSheet[rows * cols];
		int frameIndex = 0;
		for (int y = 0; y < rows; ++y) {
			for (int x = 0; x < cols; ++x) {
				frames[frameIndex++] = new SpriteSheet(this, x, y, frameWidth, frameHeight);
			}
		}
		return frames;
	}

	public final void drawClipped(Graphics g, int x, int y) {
		int bottom = y + height;
		// Frames reaching past the 176-pixel screen bottom get a shortened clip
		if (bottom > 176)
			g.setClip(x, y, width, height - (bottom - 176) - g.getTranslateY());
		else
			g.setClip(x, y, width, height);
		// Shifting by the frame offset puts the frame's top-left at x, y, inside the clip.
		g.drawImage(image, x - frameX, y - frameY, Graphics.LEFT | Graphics.TOP);
	}

	public final void draw(Graphics g, int x, int y) {
		// Draws the whole image at x, y without the frame offset or a new clip.
		g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
	}
}
