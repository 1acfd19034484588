/*
 * Holds notifications as nine parallel arrays, each of length n, where index i of every array
 * belongs to the same notification; entries never filled in stay null or zero.
 */
package model;

/**
 * The player's notifications, one index per notification.
 */
public class NotificationListData {
    public int[] ids;
    public int[] propertyIds;
    public double[] amounts;
    public String[] usernames;
    public int[] userIds;
    public String[] subjects;
    public String[] dates;
    public String[] types;
    public int[] statuses;

    public NotificationListData(int n) {
        ids = new int[n];
        propertyIds = new int[n];
        amounts = new double[n];
        usernames = new String[n];
        userIds = new int[n];
        subjects = new String[n];
        dates = new String[n];
        types = new String[n];
        statuses = new int[n];
    }
}
