package model;

/**
 * A player's properties as cards, one index per property.
 */
public class CoverList {
    public int[] propertyIds;
    public String[] coverPhotos;
    public String[] names;
    public String[] addresses;
    public double[] prices;

    public CoverList(int n) {
        propertyIds = new int[n];
        coverPhotos = new String[n];
        names = new String[n];
        addresses = new String[n];
        prices = new double[n];
    }
}
