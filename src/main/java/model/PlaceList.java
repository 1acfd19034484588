/*
 * Holds places as twelve parallel arrays that the constructor sizes alike; index i of each belongs
 * to one place, and NearbyPlaceAdapter takes its row count from ids.
 */
package model;

/**
 * Places with their price, rent, income and owner, one index per place.
 */
public class PlaceList {
    public int[] ids;
    public String[] names;
    public String[] photos;
    public String[] addresses;
    public int[] prices;
    public int[] accIncomes;
    public int[] payableRents;
    public int[] earnableDice;
    /**
     * False until set; NearbyPlaceAdapter shows the income figure only where this is true.
     */
    public boolean[] isMine;
    public String[] buyable;
    public String[] ownerNames;
    public int[] ownerIds;

    public PlaceList(int n) {
        ids = new int[n];
        names = new String[n];
        photos = new String[n];
        addresses = new String[n];
        prices = new int[n];
        accIncomes = new int[n];
        payableRents = new int[n];
        earnableDice = new int[n];
        isMine = new boolean[n];
        buyable = new String[n];
        ownerNames = new String[n];
        ownerIds = new int[n];
    }
}
