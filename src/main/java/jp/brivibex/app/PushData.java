package jp.brivibex.app;

import java.util.List;

/**
 * Maps a notification name to a PendingIntent request code that stays the same across processes.
 */
public class PushData {
    public int m_requestCode;
    public String m_name;

    /**
     * Returns -1 when the name is missing and newCreate is false. If a name is listed twice, the
     * last match wins. A new name's code comes from the name itself, so it stays the same when the
     * process restarts; two names share a code only if their hashes do.
     */
    public static int getCode(String name, List<PushData> data, boolean newCreate) {
        int ret = -1;

        for (int i = 0; i < data.size(); i++) {
            if (name.equals(data.get(i).m_name)) {
                ret = data.get(i).m_requestCode;
            }
        }

        if (ret == -1 && newCreate) {
            PushData newData = new PushData();
            newData.m_name = name;
            newData.m_requestCode = name.hashCode() & Integer.MAX_VALUE;
            data.add(newData);
            ret = newData.m_requestCode;
        }

        return ret;
    }

}
