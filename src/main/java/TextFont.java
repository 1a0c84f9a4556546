import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The menu font over the system font, drawn in a light colour; tracking adds pixels after each
 * character.
 */
public final class TextFont
{
    private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    int tracking;
    int baselineShift;

    int getHeight()
    {
        return font.getHeight();
    }

    int stringWidth(String s)
    {
        return font.stringWidth(s) + tracking * s.length();
    }

    /** Draws from the top left; the anchor is passed on for each character. */
    void drawString(Graphics g, String s, int x, int y, int anchor)
    {
        g.setFont(font);
        g.setColor(0xF0F0E0);
        for (int i = 0; i < s.length(); i++)
        {
            g.drawChar(s.charAt(i), x, y, anchor);
            x += font.charWidth(s.charAt(i)) + tracking;
        }
    }
}
