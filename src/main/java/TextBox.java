import javax.microedition.lcdui.Graphics;

/**
 * A scrolling block of lines. layout[0] holds x, y, width, mode and height of the area
 * (mode 3 centres each line), layout[1] the first shown line, the lines that fit and the line
 * count. draw takes no Graphics, so the Engine hands in the frame's one before the menu paints.
 */
public final class TextBox
{
    Graphics graphics;

    short[][] layout(int x, int y, int w, int h, int screenWidth, int lineCount, TextFont font, Object unused1,
            Object unused2, Object unused3, int clipTop, int clipBottom, int gap, boolean unused4, boolean unused5,
            boolean unused6)
    {
        return new short[][] { { (short) x, (short) y, (short) w, 1, (short) h },
                { 0, (short) (h / font.getHeight()), (short) lineCount } };
    }

    void draw(short[][] layout, Object unused1, Object unused2, Object unused3, TextFont font, String[] lines,
            Object unused4, int unused5, Object unused6, Object unused7, boolean unused8, boolean unused9, int unused10)
    {
        if (layout == null)
            return;
        short[] area = layout[0];
        graphics.setClip(area[0], area[1], area[2], area[4]);
        for (int n = 0; n < layout[1][1] && layout[1][0] + n < lines.length; n++)
        {
            String s = lines[layout[1][0] + n];
            int x = area[3] == 3 ? area[0] + (area[2] - font.stringWidth(s) >> 1) : area[0];
            font.drawString(graphics, s, x, area[1] + n * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Moves the first shown line by step, kept between 0 and the last full page. */
    void scroll(short[][] layout, int step)
    {
        if (layout == null)
            return;
        int first = layout[1][0] + step;
        if (first > layout[1][2] - layout[1][1])
            first = layout[1][2] - layout[1][1];
        layout[1][0] = (short) (first < 0 ? 0 : first);
    }
}
