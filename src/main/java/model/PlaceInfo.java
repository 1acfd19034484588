package model;

/**
 * One place's details: the B* figures are for buying it, the U* figures for upgrading it and
 * dice, cash and tFee for selling it.
 */
public class PlaceInfo {
    public int id;
    public String name;
    public String categoryName;
    public String placeImage;
    public String coverImage;
    public int stepInCount;
    public int ownedCount;
    public int rent;
    public String latitude;
    public String longitude;
    public String ownership;
    public int level;
    public double value;
    public int dice;
    public double cash;
    public double tFee;
    public int xp;
    public int uDice;
    public double uCash;
    public int uXp;
    public String buyableStatus;
    public int bDice;
    public double bCash;
    public int bXp;
    public UserProfile owner;
    public ActivityList activities;
}
