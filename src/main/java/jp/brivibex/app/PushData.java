package jp.brivibex.app;

import java.util.List;

/**
 * Maps a notification name to a stable PendingIntent request code for this process.
 */
public class PushData {
    static int s_code = 0; //次に割り当てるリクエストコード
    public int m_requestCode;
    public String m_name;

    /**
     * Returns -1 when the name is missing and newCreate is false. If a name is listed twice, the
     * last match wins. Codes start at 0 and rise, but reset when the process restarts.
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
            newData.m_requestCode = s_code;
            data.add(newData);
            ret = s_code;
            s_code++;
        }

        return ret;
    }

}
