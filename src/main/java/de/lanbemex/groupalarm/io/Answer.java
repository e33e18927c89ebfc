/*
 * Maps numeric codes, feedback numbers and nullable booleans to a fixed set of answers, each
 * carrying a display word and a color resource; every lookup scans all values in declaration order
 * and falls back to ANSWER_NONE when nothing matches.
 */
package de.lanbemex.groupalarm.io;

import de.lanbemex.groupalarm.R;

public enum Answer {

    /******************
     * All Answers
     *****************/
    ANSWER_NONE(0, 0, null, "RECV", R.color.lighter_gray),
    ANSWER_YES(1, 2, true, "JA",R.color.yellow),
    ANSWER_NO(2, 1, false, "NEIN", R.color.red);


    public final int constant;
    public final int meldung;
    public final Boolean boolObj;
    public final String word;
    public final int colorRes;

    Answer(int constant, int meldung, Boolean boolObj, String word, int colorRes) {
        this.constant = constant;
        this.meldung = meldung;
        this.boolObj = boolObj;
        this.word = word;
        this.colorRes = colorRes;
    }

    public static Answer get(int constant) {
        for (Answer a: Answer.values()) {
            if (constant == a.constant)
                return a;
        }
        return ANSWER_NONE;
    }

    /**
     * A null argument matches ANSWER_NONE, whose boolObj is null.
     */
    public static Answer get(Boolean accepted) {
        for (Answer a: Answer.values()) {
            if (accepted == a.boolObj)
                return a;
        }
        return ANSWER_NONE;
    }

    /**
     * Feedback numbers run opposite to constant for the two real answers: feedback 2 yields
     * ANSWER_YES (constant 1), and feedback 1 yields ANSWER_NO (constant 2).
     */
    public static Answer getFromFeedback(int number) {
        for (Answer a: Answer.values()) {
            if (number == a.meldung)
                return a;
        }
        return ANSWER_NONE;
    }

}
