package unnamed;

/**
 * The session's record per player index: round, score and speed, with the play time, phase and
 * the music setting that the save keeps.
 */
public class Session {
    boolean musicOn;
    boolean autoStart = true;
    int time;
    byte phase;
    int[] rounds = new int[1];
    int[] scores = new int[1];
    int[] speeds = new int[1];

    public int getRound(int i) {
        return rounds[i];
    }

    public int getScore(int i) {
        return scores[i];
    }

    public void restore(int i, int round, int score) {
        rounds[i] = round;
        scores[i] = score;
    }

    public void setSpeed(int i, int speed, int unused) {
        speeds[i] = speed;
    }
}
