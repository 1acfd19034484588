/*
 * Turns the server's JSON replies into the app's model objects. Each method reads the whole stream
 * to text with AppUtils.readStream, parses it as one JSON object and copies named keys into a new
 * model. List replies carry their rows in a Data array, and each row fills the same index across
 * the model's parallel arrays, sized by passing the row count to its constructor. Image names are
 * prefixed with a base path from string resources, plus a place/ or cover/ folder for property
 * images. Any exception, such as a missing required key or malformed text, is printed and becomes
 * null, or -1 for the API version.
 */
package app.network;

import android.content.Context;

import model.ActionList;
import model.ActionResult;
import model.ActivityList;
import model.BalanceInfo;
import model.CoverList;
import model.NearbyPropertyList;
import model.NotificationListData;
import model.PlaceInfo;
import model.PlaceList;
import model.UserProfile;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import gartaro.dice.R;

public abstract class ResponseParser {
    /**
     * Only Code is required; every other key is copied when present, so absent ones keep the
     * profile's defaults. Code is read twice: getInt needs a numeric value, so non-numeric text
     * makes the whole call return null, while getString gives its text, so a Code of 200 yields
     * codeText "200".
     */
    public static UserProfile parseUserProfile(InputStream input, Context context){
        try {
            String content = AppUtils.readStream(input);
            JSONObject jsonObject = new JSONObject(content);

            UserProfile result = new UserProfile();
            result.code = jsonObject.getInt("Code");
            result.codeText = jsonObject.getString("Code");

            if (jsonObject.has("ID")) result.id = jsonObject.getInt("ID");
            if (jsonObject.has("UID")) result.accountId = jsonObject.getString("UID");
            if (jsonObject.has("Fullname")) result.fullName = jsonObject.getString("Fullname");
            if (jsonObject.has("TagLine")) result.tagLine = jsonObject.getString("TagLine");
            // Both photo names are appended directly to the profile image base path, with no
            // folder in between.
            if (jsonObject.has("ProfilePhoto")) result.profilePhoto = context.getResources().getString(R.string.profile_image_path) + jsonObject.getString("ProfilePhoto");
            if (jsonObject.has("CoverPhoto")) result.coverPhoto = context.getResources().getString(R.string.profile_image_path) + jsonObject.getString("CoverPhoto");
            if (jsonObject.has("Dice")) result.dice = jsonObject.getInt("Dice");
            if (jsonObject.has("XP")) result.xp = jsonObject.getDouble("XP");
            if (jsonObject.has("Cash")) result.cash = jsonObject.getDouble("Cash");
            if (jsonObject.has("FollowerCount")) result.followerCount = jsonObject.getInt("FollowerCount");
            if (jsonObject.has("PropertyCount")) result.propertyCount = jsonObject.getInt("PropertyCount");
            if (jsonObject.has("DoIFollow")) result.doIFollow = jsonObject.getInt("DoIFollow");
            if (jsonObject.has("CountryCode")) result.countryCode = jsonObject.getInt("CountryCode");
            if (jsonObject.has("CountryName")) result.countryName = jsonObject.getString("CountryName");
            if (jsonObject.has("ProfileOwner")) result.profileOwner = jsonObject.getString("ProfileOwner");
            if (jsonObject.has("Type")) result.type = jsonObject.getString("Type");
            if (jsonObject.has("AssetsValue")) result.assetsValue = jsonObject.getDouble("AssetsValue");

            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Every row must carry all five keys; one missing key anywhere discards the whole list. An
     * empty Data array yields a list built for zero rows rather than null.
     */
    public static CoverList parseCoverList(InputStream input, Context context) {
        try {
            String content = AppUtils.readStream(input);
            JSONObject jsonObject = new JSONObject(content);

            JSONArray itemArray = jsonObject.getJSONArray("Data");

            CoverList coverList = new CoverList(itemArray.length());

            for (int I = 0; I < itemArray.length(); I++) {
                JSONObject itemObject = itemArray.getJSONObject(I);

                coverList.propertyIds[I] = itemObject.getInt("ID");
                // Cover images live under the cover/ folder of the property image path.
                coverList.coverPhotos[I] = context.getResources().getString(R.string.property_image_path) + "cover/" + itemObject.getString("CoverPhoto");
                coverList.names[I] = itemObject.getString("Name");
                coverList.addresses[I] = itemObject.getString("Address");
                coverList.prices[I] = itemObject.getDouble("Price");
            }

            return coverList;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Each row requires every key except the owner. Price, AccIncome, PayableRent and EarnableDice
     * are read with getInt, so a fractional value is truncated.
     */
    public static PlaceList parsePlaceList(InputStream input, Context context) {
        try {
            String content = AppUtils.readStream(input);
            JSONObject jsonObject = new JSONObject(content);

            JSONArray itemArray = jsonObject.getJSONArray("Data");
            PlaceList placeList = new PlaceList(itemArray.length());

            for (int I = 0; I < itemArray.length(); I++) {
                JSONObject itemObject = itemArray.getJSONObject(I);

                placeList.ids[I] = itemObject.getInt("ID");
                placeList.names[I] = itemObject.getString("Name");

                placeList.photos[I] = context.getResources().getString(R.string.property_image_path) + "place/" + itemObject.getString("PlacePhoto");
                placeList.addresses[I] = itemObject.getString("Address");
                placeList.prices[I] = itemObject.getInt("Price");
                placeList.accIncomes[I] = itemObject.getInt("AccIncome");
                placeList.payableRents[I] = itemObject.getInt("PayableRent");
                placeList.earnableDice[I] = itemObject.getInt("EarnableDice");
                placeList.isMine[I] = itemObject.getBoolean("IsMine");
                placeList.buyable[I] = itemObject.getString("Buyable");

                // get throws when OwnerProfile is absent, so the key must exist in every row. When
                // its value is not an object, for example JSON null, the owner name and ID at this
                // index keep their defaults.
                Object objOwner = itemObject.get("OwnerProfile");
                JSONObject ownerObj = (itemObject.has("OwnerProfile") && objOwner instanceof JSONObject)? itemObject.getJSONObject("OwnerProfile"): null;

                if (ownerObj != null) {
                    placeList.ownerNames[I] = ownerObj.getString("FullName");
                    placeList.ownerIds[I] = ownerObj.getInt("ID");
                }
            }

            return placeList;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * All fourteen keys are required in every row. ActionCash is read as an integer, while
     * RentCollected keeps its fraction.
     */
    public static ActionList parseActionList(InputStream input, Context context) {
        try {
            String content = AppUtils.readStream(input);
            JSONObject jsonObject = new JSONObject(content);

            JSONArray itemArray = jsonObject.getJSONArray("Data");

            ActionList actionList = new ActionList(itemArray.length());

            for (int I = 0; I < itemArray.length(); I++) {
                JSONObject itemObject = itemArray.getJSONObject(I);

                actionList.ids[I] = itemObject.getInt("ID");
                actionList.actions[I] = itemObject.getString("Action");
                actionList.cashAmounts[I] = itemObject.getInt("ActionCash");
                actionList.whens[I] = itemObject.getString("When");
                actionList.agos[I] = itemObject.getLong("Ago");
                actionList.placePhotos[I] = context.getResources().getString(R.string.property_image_path) + "place/" + itemObject.getString("PlacePhoto");
                actionList.names[I] = itemObject.getString("Name");
                actionList.addresses[I] = itemObject.getString("Address");
                actionList.diceAmounts[I] = itemObject.getInt("ActionPoints");
                actionList.rentCollected[I] = itemObject.getDouble("RentCollected");
                actionList.stepInDice[I] = itemObject.getInt("StepinDiceReceieve");
                actionList.stepinRents[I] = itemObject.getInt("StepinRent");
                actionList.xpReceived[I] = itemObject.getInt("XPReceived");
                actionList.placeIds[I] = itemObject.getInt("PlaceID");
            }

            return actionList;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Reads a flat reply in which all eight keys are required; a Status that is not a boolean
     * makes getBoolean fail and the method return null.
     */
    public static ActionResult parseStatusResponse(InputStream input) {
        try {
            String content = AppUtils.readStream(input);
            JSONObject jsonObject = new JSONObject(content);

            ActionResult actionResult = new ActionResult();
            actionResult.statusCode = jsonObject.getInt("StatusCode");
            actionResult.message = jsonObject.getString("Message");

            actionResult.success = jsonObject.getBoolean("Status");
            actionResult.token = jsonObject.getString("Token");
            actionResult.cashPaid = jsonObject.getDouble("CashSpent");
            actionResult.diceEarned = jsonObject.getDouble("DiceEarned");
            actionResult.cashEarned = jsonObject.getDouble("CashEarned");
            actionResult.diceSpent = jsonObject.getDouble("DiceSpent");

            return actionResult;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Reached only when the try block threw.
        return null;
    }

    /**
     * The property fields come from the nested TheProperty object and are all required, including
     * an OwnerProfile object with ID and FullName. The activity list sits beside it at the top
     * level and is optional.
     */
    public static PlaceInfo parsePropertyDetail(InputStream input, Context context) {
        try {
            final String DATA_KEY = "TheProperty";
            final String ACTIVITY_KEY = "ThePlaceActivity";

            String content = AppUtils.readStream(input);
            JSONObject jsonObject = new JSONObject(content);
            // getJSONObject fails if TheProperty is absent or not an object, so such a reply
            // yields null.
            JSONObject propertyObject = jsonObject.getJSONObject(DATA_KEY);

            PlaceInfo placeInfo = new PlaceInfo();
            placeInfo.id = propertyObject.getInt("ID");
            placeInfo.name = propertyObject.getString("Name");
            placeInfo.categoryName = propertyObject.getString("CategoryName");
            placeInfo.placeImage = context.getResources().getString(R.string.property_image_path) + "place/" + propertyObject.getString("PlaceImage");
            // The place image uses the place/ folder and the cover image the cover/ folder under
            // the same base path.
            placeInfo.coverImage = context.getResources().getString(R.string.property_image_path) + "cover/" + propertyObject.getString("PlaceCoverImage");
            placeInfo.stepInCount = propertyObject.getInt("StepInCount");
            placeInfo.ownedCount = propertyObject.getInt("OwnedCount");
            placeInfo.rent = propertyObject.getInt("Rent");
            placeInfo.latitude = propertyObject.getString("Latitude");
            placeInfo.longitude = propertyObject.getString("Longitude");
            placeInfo.ownership = propertyObject.getString("Ownership");
            placeInfo.level = propertyObject.getInt("Level");
            placeInfo.value = propertyObject.getDouble("Value");
            placeInfo.dice = propertyObject.getInt("Dice");
            placeInfo.cash = propertyObject.getDouble("Cash");
            placeInfo.tFee = propertyObject.getDouble("TFee");
            placeInfo.xp = propertyObject.getInt("XP");
            placeInfo.uDice = propertyObject.getInt("UDice");
            placeInfo.uCash = propertyObject.getDouble("UCash");
            placeInfo.uXp = propertyObject.getInt("UXP");
            placeInfo.buyableStatus = propertyObject.getString("Buyable");
            placeInfo.bDice = propertyObject.getInt("BDice");
            placeInfo.bCash = propertyObject.getDouble("BCash");
            placeInfo.bXp = propertyObject.getInt("BXP");

            UserProfile owner = new UserProfile();
            JSONObject ownerObject = propertyObject.getJSONObject("OwnerProfile");
            owner.id = ownerObject.getInt("ID");
            owner.fullName = ownerObject.getString("FullName");

            placeInfo.owner = owner;

            // A missing or JSON-null activity key leaves activities null, while an empty array
            // gives a zero-length list, so callers can tell the two apart.
            if (!jsonObject.has(ACTIVITY_KEY) || jsonObject.isNull(ACTIVITY_KEY))
                placeInfo.activities = null;
            else {
                //Activity
                JSONArray itemArray = jsonObject.getJSONArray(ACTIVITY_KEY);
                ActivityList activityList = new ActivityList(itemArray.length());

                for (int I = 0; I < itemArray.length(); I++) {
                    JSONObject itemObject = itemArray.getJSONObject(I);

                    activityList.ids[I] = itemObject.getInt("ID");
                    activityList.actions[I] = itemObject.getString("Action");
                    activityList.times[I] = itemObject.getString("Time");
                    activityList.agos[I] = itemObject.getLong("Ago");

                    // Unlike the other list parsers, each activity here requires both OwnerProfile
                    // and ReceiverProfile as objects; a null in either discards the whole property
                    // detail.
                    JSONObject ownerObj = itemObject.getJSONObject("OwnerProfile");
                    activityList.ownerIds[I] = ownerObj.getInt("ID");
                    activityList.ownerNames[I] = ownerObj.getString("FullName");
                    // Owner photos use the profile image path, not the property one.
                    activityList.ownerPhotos[I] = context.getResources().getString(R.string.profile_image_path) + ownerObj.getString("ProfilePhoto");

                    JSONObject userObj = itemObject.getJSONObject("ReceiverProfile");
                    activityList.userIds[I] = userObj.getInt("ID");
                    activityList.userNames[I] = userObj.getString("FullName");
                }
                placeInfo.activities = activityList;
            }
            return placeInfo;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Uses the same row layout as the activity part of parsePropertyDetail, but reads from a Data
     * array, stores the row's Type as its action and adds place ID, name and photo. Owner and user
     * profiles may hold non-object values, but both keys must exist in every row, since get throws
     * on an absent key.
     */
    public static ActivityList parseActivityList(InputStream input, Context context) {
        try {
            String content = AppUtils.readStream(input);
            JSONObject jsonObject = new JSONObject(content);

            JSONArray itemArray = jsonObject.getJSONArray("Data");

            ActivityList activityList = new ActivityList(itemArray.length());

            for (int I = 0; I < itemArray.length(); I++) {
                JSONObject itemObject = itemArray.getJSONObject(I);

                activityList.ids[I] = itemObject.getInt("ID");
                activityList.placeIds[I] = itemObject.getInt("PlaceID");
                activityList.names[I] = itemObject.getString("Name");
                activityList.photos[I] = context.getResources().getString(R.string.property_image_path) + "place/" + itemObject.getString("PlacePhoto");

                activityList.actions[I] = itemObject.getString("Type");
                activityList.times[I] = itemObject.getString("Time");
                activityList.agos[I] = itemObject.getInt("Ago");

                Object objOwner = itemObject.get("OwnerProfile");
                // Same guard as in parsePlaceList: a non-object value leaves the owner slots
                // untouched.
                JSONObject ownerObj = (itemObject.has("OwnerProfile") && objOwner instanceof JSONObject)? itemObject.getJSONObject("OwnerProfile"): null;

                if (ownerObj != null) {
                    activityList.ownerNames[I] = ownerObj.getString("FullName");
                    activityList.ownerIds[I] = ownerObj.getInt("ID");
                }

                // The user profile is guarded the same way, so UserProfile must also be present in
                // every row.
                Object objUser = itemObject.get("UserProfile");
                JSONObject userObj = (itemObject.has("UserProfile") && objUser instanceof JSONObject)? itemObject.getJSONObject("UserProfile"): null;

                if (userObj != null) {
                    activityList.userNames[I] = userObj.getString("FullName");
                    activityList.userIds[I] = userObj.getInt("ID");
                }
            }

            return activityList;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * As in parseUserProfile, only Code is required and it must be numeric. The four balances are
     * copied when present, with DiceBalance read as an integer.
     */
    public static BalanceInfo parseBalanceInfo(InputStream input) {
        try {
            String content = AppUtils.readStream(input);
            JSONObject jsonObject = new JSONObject(content);

            BalanceInfo balanceInfo = new BalanceInfo();
            balanceInfo.code = jsonObject.getInt("Code");
            balanceInfo.codeText = jsonObject.getString("Code");

            if (jsonObject.has("AssetWorth")) balanceInfo.assetValue = jsonObject.getDouble("AssetWorth");
            if (jsonObject.has("UnpaidLoans")) balanceInfo.loanAmount = jsonObject.getDouble("UnpaidLoans");
            if (jsonObject.has("BankBalance")) balanceInfo.bankBalance = jsonObject.getDouble("BankBalance");
            if (jsonObject.has("DiceBalance")) balanceInfo.diceBalance = jsonObject.getInt("DiceBalance");

            return balanceInfo;
        } catch (Exception ex) {
            ex.printStackTrace();

            return null;
        }
    }

    /**
     * Every row key is optional, so a missing key leaves that index at whatever the list holds by
     * default instead of failing; only the Data array itself must exist.
     */
    public static NotificationListData parseOfferList(InputStream input) {
        try {
            String content = AppUtils.readStream(input);
            JSONObject jsonObject = new JSONObject(content);

            JSONArray itemArray = jsonObject.getJSONArray("Data");

            NotificationListData notificationListData = new NotificationListData(itemArray.length());

            for (int I = 0; I < itemArray.length(); I++) {
                JSONObject itemObject = itemArray.getJSONObject(I);

                if (itemObject.has("ID")) notificationListData.ids[I] = itemObject.getInt("ID");
                if (itemObject.has("PropertyID")) notificationListData.propertyIds[I] = itemObject.getInt("PropertyID");
                if (itemObject.has("Offer")) notificationListData.amounts[I] = itemObject.getDouble("Offer");
                if (itemObject.has("FromFName")) notificationListData.usernames[I] = itemObject.getString("FromFName");
                if (itemObject.has("FromUid")) notificationListData.userIds[I] = itemObject.getInt("FromUid");
                if (itemObject.has("PlaceName")) notificationListData.subjects[I] = itemObject.getString("PlaceName");

                if (itemObject.has("When")) notificationListData.dates[I] = itemObject.getString("When");
                if (itemObject.has("Type")) notificationListData.types[I] = itemObject.getString("Type");
                if (itemObject.has("OStatus")) notificationListData.statuses[I] = itemObject.getInt("OStatus");
            }

            return notificationListData;
        } catch (Exception ex) {
            ex.printStackTrace();

            return null;
        }
    }

    /**
     * -1 signals that the stream could not be read or held no integer ApiVersion, so callers must
     * check for it before comparing versions.
     */
    public static int parseApiVersion(InputStream input) {
        try {
            String content = AppUtils.readStream(input);
            JSONObject jsonObject = new JSONObject(content);
            return jsonObject.getInt("ApiVersion");
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    /**
     * Every row requires its ID, name, step-in count, distance, rent fields, both image names and
     * CallerID. The OwnerProfile key must exist even when its value is not an object.
     */
    public static NearbyPropertyList parseNearbyProperties(InputStream input, Context context) {
        try {
            String content = AppUtils.readStream(input);
            JSONObject jsonObject = new JSONObject(content);

            JSONArray itemArray = jsonObject.getJSONArray("Data");

            NearbyPropertyList placeList = new NearbyPropertyList(itemArray.length());

            for (int I = 0; I < itemArray.length(); I++) {
                JSONObject itemObject = itemArray.getJSONObject(I);

                placeList.propertyIds[I] = itemObject.getInt("ID");
                placeList.names[I] = itemObject.getString("Name");
                placeList.stepInCounts[I] = itemObject.getInt("StepInCount");
                // Distance is narrowed from double to float, keeping about seven significant
                // digits.
                placeList.distances[I] = (float)itemObject.getDouble("Distance");
                placeList.rents[I] = itemObject.getInt("Rent");
                placeList.uncollectedRents[I] = itemObject.getInt("UncollectedRent");

                placeList.placeImages[I] = context.getResources().getString(R.string.property_image_path) + "place/" + itemObject.getString("PlaceImage");
                placeList.coverImages[I] = context.getResources().getString(R.string.property_image_path) + "cover/" + itemObject.getString("PlaceCoverImage");

                Object objOwner = itemObject.get("OwnerProfile");
                JSONObject ownerObj = (itemObject.has("OwnerProfile") && objOwner instanceof JSONObject)? itemObject.getJSONObject("OwnerProfile"): null;

                if (ownerObj != null) {
                    placeList.ownerNames[I] = ownerObj.getString("FullName");
                    placeList.ownerIds[I] = ownerObj.getInt("ID");
                }

                // CallerID is read after the owner block, and a missing CallerID still discards
                // the whole list.
                placeList.callerIds[I] = itemObject.getInt("CallerID");
            }

            return placeList;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
