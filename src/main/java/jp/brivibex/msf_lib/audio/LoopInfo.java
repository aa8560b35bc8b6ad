/*
 * Carries one play request's loop flag and its begin and end times in milliseconds.
 */
package jp.brivibex.msf_lib.audio;

class LoopInfo {
    public boolean m_isLoop;
    public int     m_begMsec;
    public int     m_endMsec;

    void set(boolean isLoop, int begMsec, int endMsec) {
        m_isLoop = isLoop;
        m_begMsec = begMsec;
        m_endMsec = endMsec;
    }
}
