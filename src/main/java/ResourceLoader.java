import java.util.Vector;

/**
 * Sound resources, read whole and kept by a small index for the MIDlet to play.
 */
public class ResourceLoader {

    private static final Vector sounds = new Vector();

    /** Loads the resource and returns its index, or -1 when it is missing. */
    public static int loadSound(String path) {
        byte[] data = Draw.loadBytes(path);
        if (data == null) {
            return -1;
        }
        sounds.addElement(data);
        return sounds.size() - 1;
    }

    /** The bytes of sound id, or null for a bad id. */
    public static byte[] getSound(int id) {
        return id >= 0 && id < sounds.size() ? (byte[]) sounds.elementAt(id) : null;
    }
}
