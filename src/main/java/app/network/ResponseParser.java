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

/**
 * Each parser reads the whole stream and builds its model from the JSON. A missing required key, a
 * wrong type or an unreadable stream prints the stack trace and yields null, never a partly filled
 * object. Image fields get a base path from resources as a prefix, plus "place/" or "cover/" for
 * property images.
 */
public abstract class ResponseParser {
    public static UserProfile parseUserProfile(InputStream input, Context context){
        try {
            String content = AppUtils.readStream(input);
            JSONObject jsonObject = new JSONObject(content);

            UserProfile result = new UserProfile();
            // Code is required and must be numeric. It is stored both as a number and as text.
            result.code = jsonObject.getInt("Code");
            result.codeText = jsonObject.getString("Code");

            // All other fields are optional and keep the model's default when absent.
            if (jsonObject.has("ID")) result.id = jsonObject.getInt("ID");
            if (jsonObject.has("UID")) result.accountId = jsonObject.getString("UID");
            if (jsonObject.has("Fullname")) result.fullName = jsonObject.getString("Fullname");
            if (jsonObject.has("TagLine")) result.tagLine = jsonObject.getString("TagLine");
            // ProfilePhoto and CoverPhoto both use the profile image path, not the property path.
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

    public static CoverList parseCoverList(InputStream input, Context context) {
        try {
            String content = AppUtils.readStream(input);
            JSONObject jsonObject = new JSONObject(content);

            JSONArray planetArray = jsonObject.getJSONArray("Data");

            CoverList coverList = new CoverList(planetArray.length());

            // Every key is required in every element, so one bad element discards the whole list.
            for (int I = 0; I < planetArray.length(); I++) {
                JSONObject planetObject = planetArray.getJSONObject(I);

                coverList.propertyIds[I] = planetObject.getInt("ID");
                coverList.coverPhotos[I] = context.getResources().getString(R.string.property_image_path) + "cover/" + planetObject.getString("CoverPhoto");
                coverList.names[I] = planetObject.getString("Name");
                coverList.addresses[I] = planetObject.getString("Address");
                coverList.prices[I] = planetObject.getDouble("Price");
            }

            return coverList;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static PlaceList parsePlaceList(InputStream input, Context context) {
        try {
            String content = AppUtils.readStream(input);
            JSONObject jsonObject = new JSONObject(content);

            JSONArray planetArray = jsonObject.getJSONArray("Data");
            PlaceList placeList = new PlaceList(planetArray.length());

            for (int I = 0; I < planetArray.length(); I++) {
                JSONObject planetObject = planetArray.getJSONObject(I);

                placeList.ids[I] = planetObject.getInt("ID");
                placeList.names[I] = planetObject.getString("Name");

                placeList.photos[I] = context.getResources().getString(R.string.property_image_path) + "place/" + planetObject.getString("PlacePhoto");
                placeList.addresses[I] = planetObject.getString("Address");
                // Price and the rent and income figures are read as ints, and getInt truncates a
                // fractional value.
                placeList.prices[I] = planetObject.getInt("Price");
                placeList.accIncomes[I] = planetObject.getInt("AccIncome");
                placeList.payableRents[I] = planetObject.getInt("PayableRent");
                placeList.earnableDice[I] = planetObject.getInt("EarnableDice");
                placeList.isMine[I] = planetObject.getBoolean("IsMine");
                placeList.buyable[I] = planetObject.getString("Buyable");

                // get throws when OwnerProfile is absent, so the key must exist. A null or
                // non-object value leaves this index's owner name and ID unset.
                Object objOwner = planetObject.get("OwnerProfile");
                JSONObject ownerObj = (planetObject.has("OwnerProfile") && objOwner instanceof JSONObject)? planetObject.getJSONObject("OwnerProfile"): null;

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

    public static ActionList parseActionList(InputStream input, Context context) {
        try {
            String content = AppUtils.readStream(input);
            JSONObject jsonObject = new JSONObject(content);

            JSONArray planetArray = jsonObject.getJSONArray("Data");

            ActionList actionList = new ActionList(planetArray.length());

            for (int I = 0; I < planetArray.length(); I++) {
                JSONObject planetObject = planetArray.getJSONObject(I);

                actionList.ids[I] = planetObject.getInt("ID");
                actionList.actions[I] = planetObject.getString("Action");
                actionList.cashAmounts[I] = planetObject.getInt("ActionCash");
                actionList.whens[I] = planetObject.getString("When");
                actionList.agos[I] = planetObject.getLong("Ago");
                actionList.placePhotos[I] = context.getResources().getString(R.string.property_image_path) + "place/" + planetObject.getString("PlacePhoto");
                actionList.names[I] = planetObject.getString("Name");
                actionList.addresses[I] = planetObject.getString("Address");
                actionList.diceAmounts[I] = planetObject.getInt("ActionPoints");
                actionList.rentCollected[I] = planetObject.getDouble("RentCollected");
                // Keys must match the payload character for character, including
                // StepinDiceReceieve.
                actionList.stepInDice[I] = planetObject.getInt("StepinDiceReceieve");
                actionList.stepinRents[I] = planetObject.getInt("StepinRent");
                actionList.xpReceived[I] = planetObject.getInt("XPReceived");
                actionList.placeIds[I] = planetObject.getInt("PlaceID");
            }

            return actionList;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * All eight fields are required. A response missing any of them yields null, even when Status
     * is present.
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

        return null;
    }

    /**
     * All property fields and OwnerProfile under TheProperty are required. Only ThePlaceActivity
     * may be absent or JSON null, and either case leaves activities null.
     */
    public static PlaceInfo parsePropertyDetail(InputStream input, Context context) {
        try {
            final String DATA_KEY = "TheProperty";
            final String ACTIVITY_KEY = "ThePlaceActivity";

            String str_ret = AppUtils.readStream(input);
            JSONObject jObj = new JSONObject(str_ret);
            JSONObject data_notfy = jObj.getJSONObject(DATA_KEY);

            PlaceInfo placeInfo = new PlaceInfo();
            placeInfo.id = data_notfy.getInt("ID");
            placeInfo.name = data_notfy.getString("Name");
            placeInfo.categoryName = data_notfy.getString("CategoryName");
            placeInfo.placeImage = context.getResources().getString(R.string.property_image_path) + "place/" + data_notfy.getString("PlaceImage");
            placeInfo.coverImage = context.getResources().getString(R.string.property_image_path) + "cover/" + data_notfy.getString("PlaceCoverImage");
            placeInfo.stepInCount = data_notfy.getInt("StepInCount");
            placeInfo.ownedCount = data_notfy.getInt("OwnedCount");
            placeInfo.rent = data_notfy.getInt("Rent");
            placeInfo.latitude = data_notfy.getString("Latitude");
            placeInfo.longitude = data_notfy.getString("Longitude");
            placeInfo.ownership = data_notfy.getString("Ownership");
            placeInfo.level = data_notfy.getInt("Level");
            placeInfo.value = data_notfy.getDouble("Value");
            placeInfo.dice = data_notfy.getInt("Dice");
            placeInfo.cash = data_notfy.getDouble("Cash");
            placeInfo.tFee = data_notfy.getDouble("TFee");
            placeInfo.xp = data_notfy.getInt("XP");
            placeInfo.uDice = data_notfy.getInt("UDice");
            placeInfo.uCash = data_notfy.getDouble("UCash");
            placeInfo.uXp = data_notfy.getInt("UXP");
            placeInfo.buyableStatus = data_notfy.getString("Buyable");
            placeInfo.bDice = data_notfy.getInt("BDice");
            placeInfo.bCash = data_notfy.getDouble("BCash");
            placeInfo.bXp = data_notfy.getInt("BXP");

            UserProfile fr = new UserProfile();
            // Only the owner's ID and FullName are filled in. The other profile fields stay at
            // their defaults.
            JSONObject frprof = data_notfy.getJSONObject("OwnerProfile");
            fr.id = frprof.getInt("ID");
            fr.fullName = frprof.getString("FullName");

            placeInfo.owner = fr;

            if (!jObj.has(ACTIVITY_KEY) || jObj.isNull(ACTIVITY_KEY))
                placeInfo.activities = null;
            else {
                //Activity
                JSONArray planetArray = jObj.getJSONArray(ACTIVITY_KEY);
                ActivityList planetList = new ActivityList(planetArray.length());

                // Each activity must carry both an OwnerProfile and a ReceiverProfile object. A
                // null profile fails the whole property detail, not just that activity.
                for (int I = 0; I < planetArray.length(); I++) {
                    JSONObject planetObject = planetArray.getJSONObject(I);

                    planetList.ids[I] = planetObject.getInt("ID");
                    planetList.actions[I] = planetObject.getString("Action");
                    planetList.times[I] = planetObject.getString("Time");
                    planetList.agos[I] = planetObject.getLong("Ago");

                    JSONObject ownerObj = planetObject.getJSONObject("OwnerProfile");
                    planetList.ownerIds[I] = ownerObj.getInt("ID");
                    planetList.ownerNames[I] = ownerObj.getString("FullName");
                    // Owner photos use the profile image path, unlike the place images above.
                    planetList.ownerPhotos[I] = context.getResources().getString(R.string.profile_image_path) + ownerObj.getString("ProfilePhoto");

                    JSONObject userObj = planetObject.getJSONObject("ReceiverProfile");
                    planetList.userIds[I] = userObj.getInt("ID");
                    planetList.userNames[I] = userObj.getString("FullName");
                }
                placeInfo.activities = planetList;
            }
            return placeInfo;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static ActivityList parseActivityList(InputStream input, Context context) {
        try {
            String content = AppUtils.readStream(input);
            JSONObject jsonObject = new JSONObject(content);

            JSONArray planetArray = jsonObject.getJSONArray("Data");

            ActivityList planetList = new ActivityList(planetArray.length());

            for (int I = 0; I < planetArray.length(); I++) {
                JSONObject planetObject = planetArray.getJSONObject(I);

                planetList.ids[I] = planetObject.getInt("ID");
                planetList.placeIds[I] = planetObject.getInt("PlaceID");
                planetList.names[I] = planetObject.getString("Name");
                planetList.photos[I] = context.getResources().getString(R.string.property_image_path) + "place/" + planetObject.getString("PlacePhoto");

                planetList.actions[I] = planetObject.getString("Type");
                planetList.times[I] = planetObject.getString("Time");
                // Ago is read with getInt here, so a value outside int range fails the whole list.
                planetList.agos[I] = planetObject.getInt("Ago");

                // As in parsePlaceList, the OwnerProfile and UserProfile keys must exist.
                // Non-object values leave the matching name and ID unset.
                Object objOwner = planetObject.get("OwnerProfile");
                JSONObject ownerObj = (planetObject.has("OwnerProfile") && objOwner instanceof JSONObject)? planetObject.getJSONObject("OwnerProfile"): null;

                if (ownerObj != null) {
                    planetList.ownerNames[I] = ownerObj.getString("FullName");
                    planetList.ownerIds[I] = ownerObj.getInt("ID");
                }

                Object objUser = planetObject.get("UserProfile");
                JSONObject userObj = (planetObject.has("UserProfile") && objUser instanceof JSONObject)? planetObject.getJSONObject("UserProfile"): null;

                if (userObj != null) {
                    planetList.userNames[I] = userObj.getString("FullName");
                    planetList.userIds[I] = userObj.getInt("ID");
                }
            }

            return planetList;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static BalanceInfo parseBalanceInfo(InputStream input) {
        try {
            String content = AppUtils.readStream(input);
            JSONObject jsonObject = new JSONObject(content);

            BalanceInfo balanceInfo = new BalanceInfo();
            // Code is required and must be numeric. Each balance field is optional and keeps its
            // default when absent.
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

    public static NotificationListData parseOfferList(InputStream input) {
        try {
            String content = AppUtils.readStream(input);
            JSONObject jsonObject = new JSONObject(content);

            JSONArray planetArray = jsonObject.getJSONArray("Data");

            NotificationListData notificationListData = new NotificationListData(planetArray.length());

            for (int I = 0; I < planetArray.length(); I++) {
                JSONObject planetObject = planetArray.getJSONObject(I);

                // Every field is optional in each element. An entry missing a key keeps whatever
                // NotificationListData set at that index.
                if (planetObject.has("ID")) notificationListData.ids[I] = planetObject.getInt("ID");
                if (planetObject.has("PropertyID")) notificationListData.propertyIds[I] = planetObject.getInt("PropertyID");
                if (planetObject.has("Offer")) notificationListData.amounts[I] = planetObject.getDouble("Offer");
                if (planetObject.has("FromFName")) notificationListData.usernames[I] = planetObject.getString("FromFName");
                if (planetObject.has("FromUid")) notificationListData.userIds[I] = planetObject.getInt("FromUid");
                if (planetObject.has("PlaceName")) notificationListData.subjects[I] = planetObject.getString("PlaceName");

                if (planetObject.has("When")) notificationListData.dates[I] = planetObject.getString("When");
                if (planetObject.has("Type")) notificationListData.types[I] = planetObject.getString("Type");
                if (planetObject.has("OStatus")) notificationListData.statuses[I] = planetObject.getInt("OStatus");
            }

            return notificationListData;
        } catch (Exception ex) {
            ex.printStackTrace();

            return null;
        }
    }

    /**
     * Returns -1 when the stream cannot be read or ApiVersion is missing or not numeric.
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

    public static NearbyPropertyList parseNearbyProperties(InputStream input, Context context) {
        try {
            String content = AppUtils.readStream(input);
            JSONObject jsonObject = new JSONObject(content);

            JSONArray planetArray = jsonObject.getJSONArray("Data");

            NearbyPropertyList placeList = new NearbyPropertyList(planetArray.length());

            for (int I = 0; I < planetArray.length(); I++) {
                JSONObject planetObject = planetArray.getJSONObject(I);

                placeList.propertyIds[I] = planetObject.getInt("ID");
                placeList.names[I] = planetObject.getString("Name");
                placeList.stepInCounts[I] = planetObject.getInt("StepInCount");
                // Distance is narrowed to float to fit the distances array.
                placeList.distances[I] = (float)planetObject.getDouble("Distance");
                placeList.rents[I] = planetObject.getInt("Rent");
                placeList.uncollectedRents[I] = planetObject.getInt("UncollectedRent");

                placeList.placeImages[I] = context.getResources().getString(R.string.property_image_path) + "place/" + planetObject.getString("PlaceImage");
                placeList.coverImages[I] = context.getResources().getString(R.string.property_image_path) + "cover/" + planetObject.getString("PlaceCoverImage");

                Object objOwner = planetObject.get("OwnerProfile");
                JSONObject ownerObj = (planetObject.has("OwnerProfile") && objOwner instanceof JSONObject)? planetObject.getJSONObject("OwnerProfile"): null;

                if (ownerObj != null) {
                    placeList.ownerNames[I] = ownerObj.getString("FullName");
                    placeList.ownerIds[I] = ownerObj.getInt("ID");
                }

                // CallerID is required on every element, even though the owner data above is
                // optional.
                placeList.callerIds[I] = planetObject.getInt("CallerID");
            }

            return placeList;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
