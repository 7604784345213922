import java.io.IOException;
import java.util.Hashtable;

/**
 * The string table, read from the UTF-8 resource /strings.txt:
 * one key=value a line, backslash-n in a value is a line break.
 */
public class Player {

    private static final Hashtable strings = new Hashtable();

    public Player() {
        byte[] data = Draw.loadBytes("/strings.txt");
        if (data == null) {
            return;
        }
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (IOException e) {
            return;
        }
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            start = end + 1;
            int eq = line.indexOf('=');
            if (eq < 0) {
                continue;
            }
            StringBuffer value = new StringBuffer();
            for (int i = eq + 1; i < line.length(); i++) {
                char c = line.charAt(i);
                if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n') {
                    value.append('\n');
                    i++;
                } else {
                    value.append(c);
                }
            }
            strings.put(line.substring(0, eq), value.toString());
        }
    }

    /** The value of key, or the key itself when it is missing. */
    public static String getString(String key) {
        String s = (String) strings.get(key);
        return s != null ? s : key;
    }

    public static boolean hasString(String key) {
        return strings.containsKey(key);
    }
}
