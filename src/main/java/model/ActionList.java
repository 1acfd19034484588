/*
 * Holds the player's actions as fourteen parallel arrays: entry i of each describes the same
 * action, and the constructor sizes all of them to n so one index is valid in every array.
 */
package model;

/**
 * A player's own actions, one index per action.
 */
public class ActionList {
    public int[] ids;
    public String[] actions;
    public int[] cashAmounts;
    public String[] whens;
    public long[] agos;
    public String[] placePhotos;
    public String[] names;
    public String[] addresses;
    public int[] diceAmounts;
    public double[] rentCollected;
    public int[] stepInDice;
    public int[] stepinRents;
    public int[] xpReceived;
    public int[] placeIds;

    /**
     * With n of zero every array is empty; strings start null and numbers zero until filled in.
     */
    public ActionList(int n) {
        ids = new int[n];
        actions = new String[n];
        cashAmounts = new int[n];
        whens = new String[n];
        agos = new long[n];
        placePhotos = new String[n];
        names = new String[n];
        addresses = new String[n];
        diceAmounts = new int[n];
        rentCollected = new double[n];
        stepInDice = new int[n];
        stepinRents = new int[n];
        xpReceived = new int[n];
        placeIds = new int[n];
    }
}
