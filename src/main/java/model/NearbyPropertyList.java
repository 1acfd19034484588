package model;

/**
 * Places around the player with distance, rent and owner, one index per place. callerIds holds
 * the requesting player's id.
 */
public class NearbyPropertyList {
    public int[] propertyIds;
    public String[] names;
    public int[] stepInCounts;
    public float[] distances;
    public int[] rents;
    public int[] uncollectedRents;
    public String[] placeImages;
    public String[] coverImages;
    public String[] ownerNames;
    public int[] ownerIds;
    public int[] callerIds;

    public NearbyPropertyList(int n) {
        propertyIds = new int[n];
        names = new String[n];
        stepInCounts = new int[n];
        distances = new float[n];
        rents = new int[n];
        uncollectedRents = new int[n];
        placeImages = new String[n];
        coverImages = new String[n];
        ownerNames = new String[n];
        ownerIds = new int[n];
        callerIds = new int[n];
    }
}
