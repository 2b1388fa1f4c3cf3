package Game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the game's resources, each a file named by its id in one id space: texts 0-73 (one
 * table a language, lang0 to lang4), level maps 74-153, frame data 154-213, music 214-224,
 * images 225-312 and sounds 313-314.
 */
public final class ResourceLoader extends DataInputStream {

    private static String[] texts;
    private static int textsLanguage = -1;

    public ResourceLoader(int id) {
        super(open("/" + id));
    }

    private static InputStream open(String name) {
        return ResourceLoader.class.getResourceAsStream(name);
    }

    /**
     * Returns null where the resource can't be read.
     */
    public static Image loadImage(int id) {
        try {
            return Image.createImage(open("/" + id));
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] loadBytes(int id) throws IOException {
        return readAll(open("/" + id));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int n;
        // read returns -1 at the end of the stream, which ends the loop.
        while ((n = in.read(chunk)) > 0) {
            data.write(chunk, 0, n);
        }
        in.close();
        return data.toByteArray();
    }

    /**
     * Text id of the chosen language (the first one until a language is chosen). A table holds a
     * text a line; "\n" in a line stands for a line break.
     */
    public static String loadString(int id) {
        // A language of -1 means none is chosen yet, so table 0 is used.
        int language = Engine.language < 0 ? 0 : Engine.language;
        // The table is read again only when the language changes.
        if (language != textsLanguage) {
            try {
                InputStream in = open("/lang" + language);
                String table = new String(readAll(in), "UTF-8");
                // Ids 0-73. Every line, the last one too, must end with '\n'.
                texts = new String[74];
                int start = 0;
                for (int i = 0; i < texts.length; i++) {
                    int end = table.indexOf('\n', start);
                    String line = table.substring(start, end);
                    StringBuffer text = new StringBuffer();
                    int at = 0;
                    int escape;
                    // The two characters backslash and n become one line break.
                    while ((escape = line.indexOf("\\n", at)) != -1) {
                        text.append(line.substring(at, escape)).append('\n');
                        at = escape + 2;
                    }
                    texts[i] = text.append(line.substring(at)).toString();
                    start = end + 1;
                }
                // Set only after a full read, so a failed load is tried again on the next call.
                textsLanguage = language;
            } catch (IOException e) {
                return "";
            }
        }
        return texts[id];
    }
}
