// Stand-in for the Paper API's Score.
package org.bukkit.scoreboard;

/**
 * Paper's Score also offers getObjective and isScoreSet.
 */
public final class Score {
    private final String entry;
    private int score;

    Score(String entry) {
        this.entry = entry;
    }

    public String getEntry() {
        return entry;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }
}
