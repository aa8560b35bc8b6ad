/*
 * Owns a fixed array of SoundPlayers created up front; a port is just an index into it, and an
 * index out of range throws.
 */
package jp.brivibex.msf_lib.audio;

public class SoundManager {
    private SoundPlayer[] m_players;

    public SoundManager(int numPlayers) {
        m_players = new SoundPlayer[numPlayers];
        for (int i = 0; i < m_players.length; i++) {
            m_players[i] = new SoundPlayer();
        }
    }
    public SoundPlayer getPlayer(int port) {
        return m_players[port];
    }
    public int countPlayers() {
        return m_players.length;
    }
}
