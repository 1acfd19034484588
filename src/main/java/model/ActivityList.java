/*
 * Holds activities as twelve parallel arrays indexed alike, so entry i of each gives one activity
 * with its place, the place's owner and the acting user side by side.
 */
package model;

/**
 * Activities on places, from the friends feed or a place's history, one index per activity.
 */
public class ActivityList {
    public int[] ids;
    public int[] placeIds;
    public String[] names;
    public String[] photos;
    public String[] actions;
    public String[] times;
    public long[] agos;
    public String[] ownerNames;
    public int[] ownerIds;
    public String[] ownerPhotos;
    public String[] userNames;
    public int[] userIds;

    /**
     * Every array gets length n; unfilled strings stay null and numbers zero.
     */
    public ActivityList(int n) {
        ids = new int[n];
        placeIds = new int[n];
        names = new String[n];
        photos = new String[n];
        actions = new String[n];
        times = new String[n];
        agos = new long[n];
        ownerNames = new String[n];
        ownerIds = new int[n];
        ownerPhotos = new String[n];
        userNames = new String[n];
        userIds = new int[n];
    }
}
