/*
 * Keeps a ranked table in two parallel arrays plus a count, and stores it as a single record in
 * the "scores" record store. addEntry finds the rank by walking up from the bottom and shifts
 * lower entries down by one. save writes the count and then name/score pairs. load reads them back
 * in the same order and replaces the table. Record-store and stream errors are swallowed, so a
 * failed load leaves only the entries read before the failure.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The high-score table: up to ten initials and scores, highest first,
 * kept in a record store.
 */
public class Board {

    private static final int MAX = 10;
    private static final String STORE = "scores";

    private final String[] names = new String[MAX];
    private final int[] scores = new int[MAX];
    private int count;

    public void reset() {
        count = 0;
    }

    /** Inserts the entry where it ranks; below ten full entries it is dropped. */
    public void addEntry(String name, int score) {
        // Walks up only past strictly lower scores, so a tie ranks below the existing entry.
        // Example: scores 500, 300, 100 with score 300 gives i = 3, then 2, and stops at 2 because
        // 300 is not below 300.
        int i = count;
        while (i > 0 && scores[i - 1] < score) {
            i--;
        }
        // Only reached when the table is full and the new score does not beat the last entry.
        if (i >= MAX) {
            return;
        }
        // On a full table the shift starts at MAX - 1, so the lowest entry is overwritten and the
        // arrays are never indexed past the end.
        for (int j = count < MAX ? count : MAX - 1; j > i; j--) {
            names[j] = names[j - 1];
            scores[j] = scores[j - 1];
        }
        names[i] = name;
        scores[i] = score;
        if (count < MAX) {
            count++;
        }
    }

    /** The score at rank (1 = best), or 0 when there is no such entry. */
    public int scoreAt(int rank) {
        return rank >= 1 && rank <= count ? scores[rank - 1] : 0;
    }

    public void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Layout is the count, then a UTF name and an int score for each entry; load reads the
            // same layout.
            out.writeInt(count);
            for (int i = 0; i < count; i++) {
                out.writeUTF(names[i]);
                out.writeInt(scores[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            try {
                // The table always lives in the store's first record, which has id 1. It is added
                // on the first save and overwritten afterwards.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            } finally {
                // Closing in finally balances the open even when writing the record throws.
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        }
    }

    public void load() {
        // Cleared first, so a store that does not exist yet (open without create throws) leaves an
        // empty table.
        count = 0;
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, false);
            try {
                if (rs.getNumRecords() > 0) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                    int n = in.readInt();
                    for (int i = 0; i < n; i++) {
                        names[i] = in.readUTF();
                        scores[i] = in.readInt();
                        // The count grows only after a whole pair is read, so a truncated record
                        // keeps only the complete entries before it.
                        count = i + 1;
                    }
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        }
    }
}
