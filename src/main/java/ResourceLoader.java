/*
 * Reads jar resources for the game: images, raw bytes and keyed texts, and wraps text into lines
 * that fit a width. readBytes reads a whole resource by growing a buffer. getText reads /t.txt
 * through readBytes on its first call and keeps the text in a field for later lookups. wrap
 * measures each candidate line with a TextFont.
 */
import java.io.InputStream;
import javax.microedition.lcdui.Image;

/**
 * Reads jar resources: images, raw bytes and the texts resource /t.txt, where each text follows
 * a line "#key".
 */
public final class ResourceLoader
{
    static ResourceLoader reader = new ResourceLoader();
    private String texts;

    /**
     * Gives null on any failure, so callers must check before drawing.
     */
    static Image loadImage(String name)
    {
        try
        {
            return Image.createImage(name);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** The resource whole when length is -1, else its first length bytes; null when missing. */
    byte[] readBytes(String name, int length)
    {
        try
        {
            // A leading slash makes the name absolute, so it resolves from the jar root rather
            // than the class's package.
            InputStream in = getClass().getResourceAsStream(name.charAt(0) == '/' ? name : "/" + name);
            byte[] data = new byte[length < 0 ? 1024 : length];
            int n = 0;
            for (int r; (r = in.read(data, n, data.length - n)) > 0;)
            {
                n += r;
                // Only an unbounded read grows the buffer: a 1500-byte resource fills 1024 bytes,
                // doubles to 2048, reads 476 more, then ends at -1 and is trimmed to 1500.
                if (n == data.length && length < 0)
                {
                    byte[] more = new byte[n * 2];
                    System.arraycopy(data, 0, more, 0, n);
                    data = more;
                }
            }
            in.close();
            byte[] result = new byte[n];
            System.arraycopy(data, 0, result, 0, n);
            return result;
        }
        catch (Exception e)
        {
            // A missing resource gives a null stream, whose read throws and lands here.
            return null;
        }
    }

    /** The text under "#key", without its last line break; null when there is none. */
    String getText(String key)
    {
        try
        {
            // The leading line break lets the first "#key" line match the same search as every
            // later one.
            if (texts == null)
                texts = "\n" + new String(readBytes("t.txt", -1), "UTF-8");
        }
        catch (Exception e)
        {
            return null;
        }
        int start = texts.indexOf("\n#" + key + "\n");
        if (start < 0)
            return null;
        // Skips the line break, '#', the key and the closing line break: for key "ab" found at i,
        // the text begins at i + 5.
        start += key.length() + 3;
        int end = texts.indexOf("\n#", start);
        // The last entry ends one character short of the whole text, dropping the file's closing
        // line break.
        return texts.substring(start, end < 0 ? texts.length() - 1 : end);
    }

    /** Word wrap to width; with breakLines set a '\n' also starts a new line. */
    String[] wrap(String text, TextFont font, int width, boolean breakLines)
    {
        String[] lines = new String[8];
        int count = 0;
        int start = 0;
        while (start < text.length())
        {
            int end = start;
            int lastSpace = -1;
            while (end < text.length() && !(breakLines && text.charAt(end) == '\n'))
            {
                if (text.charAt(end) == ' ' || text.charAt(end) == '\n')
                    lastSpace = end;
                // The end > start test keeps at least one character per line, even when that
                // character alone is wider than width.
                if (font.stringWidth(text.substring(start, end + 1)) > width && end > start)
                    break;
                end++;
            }
            // A width break moves back to the last space so words stay whole; with no space after
            // start, the word is cut where it overflowed.
            if (end < text.length() && text.charAt(end) != '\n' && lastSpace > start)
                end = lastSpace;
            if (count == lines.length)
            {
                String[] more = new String[count * 2];
                System.arraycopy(lines, 0, more, 0, count);
                lines = more;
            }
            lines[count++] = text.substring(start, end);
            start = end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
        }
        String[] result = new String[count];
        System.arraycopy(lines, 0, result, 0, count);
        return result;
    }
}
