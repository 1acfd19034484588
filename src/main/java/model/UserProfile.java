package model;

/**
 * A player's profile as the server sends it. Fields the answer leaves out keep their defaults.
 */
public class UserProfile {
    public int code;
    public String codeText;
    public int id;
    public String accountId;
    public String fullName;
    public String tagLine;
    public String profilePhoto;
    public String coverPhoto;
    public int dice;
    public double xp;
    public double cash;
    public int followerCount;
    public int propertyCount;
    public int doIFollow;
    public int countryCode;
    public String countryName;
    public String profileOwner;
    public String type;
    public double assetsValue;
}
