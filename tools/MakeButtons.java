import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * Makes the placeholder art of the player's buttons: one solid rounded shape each, with the
 * button's word cut out of it, so that the word stays readable when the screens tint the shape.
 * Run from the project root: java tools/MakeButtons.java
 */
public class MakeButtons {
	public static void main(String[] args) throws Exception {
		File dir = new File("src/main/res/drawable-mdpi");
		dir.mkdirs();
		make(dir, "ic_play_24dp", "Play", 0xFFA5D6A7);
		make(dir, "ic_pause_24dp", "Pause", 0xFFFFE082);
		make(dir, "ic_skip_previous_24dp", "Prev", 0xFFCFD8DC);
		make(dir, "ic_skip_next_24dp", "Next", 0xFFCFD8DC);
		make(dir, "ic_shuffle_black_24dp", "Shuffle", 0xFFFFFFFF);
		make(dir, "ic_repeat_black_24dp", "Repeat", 0xFFFFFFFF);
		make(dir, "ic_repeat_one_black_24dp", "Repeat 1", 0xFFFFFFFF);
		make(dir, "ic_share_black_24dp", "Share", 0xFFFFFFFF);
	}

	private static void make(File dir, String name, String word, int argb) throws Exception {
		BufferedImage image = new BufferedImage(60, 24, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(new Color(argb, true));
		g.fillRoundRect(0, 0, 60, 24, 10, 10);
		g.setComposite(AlphaComposite.DstOut);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 11));
		FontMetrics metrics = g.getFontMetrics();
		g.drawString(word, (60 - metrics.stringWidth(word)) / 2, (24 - metrics.getHeight()) / 2 + metrics.getAscent());
		g.dispose();
		ImageIO.write(image, "png", new File(dir, name + ".png"));
	}
}
