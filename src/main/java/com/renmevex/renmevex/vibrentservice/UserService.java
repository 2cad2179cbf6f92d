/*
 * Builds and sends account and profile requests to the "usermgmt" path under BaseService.BASE_URI,
 * through one shared instance. Each request method asks createRequest for an HttpPost named by an
 * operation string, fills its body with JSON (or multipart data for the picture), stores the post
 * in sLastRequest, logs it and returns the result of execute. The profile, contact and health
 * uploads read their values from stored preferences rather than from arguments, and turn the built
 * JSON back into a JSONObject so that removeBlanks can run on it before sending.
 */
package com.renmevex.renmevex.vibrentservice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.renmevex.renmevex.vibrentservice.entitiy.GoalUnit;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.profile.ContactInfo;
import com.renmevex.renmevex.vibrentservice.profile.HealthInfo;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.util.DateUtils;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Service to connect to all the account services.
 *
 */
public class UserService extends BaseService {
    /**
     * Lazily created singleton; the context passed on the first getInstance call is the one the
     * instance keeps.
     */
    private static UserService sInstance = null;
    /**
     * Uri.withAppendedPath adds "usermgmt" as one encoded path segment after the base URI; each
     * request method then passes this together with its operation name to createRequest.
     */
    private static Uri sUserUri = Uri.withAppendedPath(BaseService.BASE_URI, "usermgmt");
    private int mErrorCode;
    private String mErrorMsg;

    private UserService(Context context) {
        super(context);
    }

    /**
     * After the first call, later calls return the same instance and their context argument has no
     * effect.
     */
    public static UserService getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UserService(context);
        }
        return  sInstance;
    }

    /**
     * Registers a new account.
     *
     * @param firstName
     * @param lastName
     * @param userId
     * @param pwd
     * @param confirmPwd
     * @param email
     * @throws Exception
     */
    public BaseHttpResponse registerAccount(String firstName, String lastName,
                                            String userId, String pwd, String confirmPwd, String email)
            throws Exception {
        HttpPost post = createRequest(sUserUri,"createConsumer");

        JSONStringer data = new JSONStringer();
        data.object();
        data.key("firstName").value(firstName);
        data.key("lastName").value(lastName);
        data.key("userName").value(userId);
        data.key("password").value(pwd);
        data.key("reTypePassword").value(confirmPwd);
        data.key("email").value(email);
        // Time zone ID and locale come from the device defaults, so a device set to US English
        // sends a locale such as "en_US".
        data.key("timeZone").value(TimeZone.getDefault().getID());
        data.key("locale").value(Locale.getDefault().toString());
        // Sent as a long constant, the same value setLocalPreferences sends.
        data.key("measurementId").value(2L);
        data.key("termsOfServiceAgreed").value(true);
        data.endObject();

        // This one-argument constructor uses the library's default charset, whereas the profile,
        // contact and health updates pass "UTF-8" explicitly.
        post.setEntity(new StringEntity(data.toString()));
        sLastRequest = post;
        // Only the operation name is logged here, while getProfile and others log the whole
        // request through requestAsString.
        Log.d("FitninjaService", "Sending Request to Server : createConsumer");

        return execute(post);
    }

    /**
     * Gets all of the user's profiles.
     *
     * @param userId
     * @param loggedInUserId
     * @throws Exception
     */
    public BaseHttpResponse getProfile(String userId, String loggedInUserId, String sessionId) throws Exception {
        HttpPost post = createRequest(sUserUri,"getUserAllProfiles");

        JSONStringer data = new JSONStringer();
        data.object();
        // Both ids must be decimal integer strings; Integer.parseInt throws NumberFormatException
        // on anything else, including null, and the exception leaves this method before any
        // request is sent.
        data.key("userId").value(Integer.parseInt(userId));
        data.key("loggedInUserId").value(Integer.parseInt(loggedInUserId));
        data.key("appId").value(ApplicationData.getAppId());
        data.endObject();

        post.setEntity(new StringEntity(data.toString()));
        sLastRequest = post;
        Log.d("FitninjaService",this.requestAsString(post));

        return execute(post);
    }


    /**
     * Get user's personal profile
     * @param userId
     * @param loggedInUserId
     * @throws Exception
     */
    public BaseHttpResponse getUserPersonalProfile(String userId, String loggedInUserId, String sessionId) throws Exception {
        // Body is the same as in getProfile; only the operation name differs.
        HttpPost post = createRequest(sUserUri,"getUserPersonalProfile");

        JSONStringer data = new JSONStringer();
        data.object();
        data.key("userId").value(Integer.parseInt(userId));
        data.key("loggedInUserId").value(Integer.parseInt(loggedInUserId));
        data.key("appId").value(ApplicationData.getAppId());
        data.endObject();

        post.setEntity(new StringEntity(data.toString()));
        sLastRequest = post;
        Log.d("FitninjaService",this.requestAsString(post));

        return execute(post);
    }

    public BaseHttpResponse uploadPersonalInfo(String sessionId, Context ctx) throws Exception {

        // Values come from stored preferences, and the stored user id is sent as both userId and
        // loggedInUserId.
        Profile profile = Profile.fromPreferences(ctx);

        HttpPost post = createRequest(sUserUri,"updateUserPersonalProfile");
        JSONStringer data = new JSONStringer();

        data.object();
        data.key("userId").value(Integer.parseInt(profile.getUserId()));
        data.key("loggedInUserId").value(Integer.parseInt(profile.getUserId()));
        data.key("title").value(profile.getTitle());
        data.key("firstName").value(profile.getFirstName());
        data.key("middleName").value(profile.getMiddleName());
        data.key("lastName").value(profile.getLastName());

        // The comparison is case-sensitive: "Male" gives "M", "Female" gives "F", and anything
        // else, such as "male" or an empty string, gives "O". A null gender throws
        // NullPointerException at equals.
        if (profile.getGender().equals("Male")) {
            data.key("gender").value("M");
        } else if (profile.getGender().equals("Female")) {
            data.key("gender").value("F");
        } else { //default to other
            data.key("gender").value("O");
        }

        long date = profile.getBirthDate();
        // A birth date of -1 means none is stored, so the key is left out of the body instead of
        // being sent.
        if (date != -1) {
            data.key("birthDate").value(DateUtils.toServerDateString(date));
        }

        data.key("company").value(profile.getCompany());
        data.key("appId").value(ApplicationData.getAppId());

        data.endObject();

        // The finished string is parsed back into a JSONObject because removeBlanks takes a
        // JSONObject rather than the stringer.
        JSONObject obj = new JSONObject(data.toString());

        post.setEntity(new StringEntity(removeBlanks(obj).toString(), "UTF-8"));
        sLastRequest = post;
        Log.d("FitninjaService",requestAsString(post));

        return execute(post);
    }

    public BaseHttpResponse uploadContactInfo(String userId, String sessionId, Context ctx) throws Exception {

        ContactInfo contact = ContactInfo.fromPreferences(ctx);

        HttpPost post = createRequest(sUserUri,"updateUserContactProfile");

        JSONStringer data = new JSONStringer();

        data.object();
        // The user id comes from the argument here, unlike uploadPersonalInfo, which reads it from
        // the stored profile.
        data.key("userId").value(Integer.parseInt(userId));
        data.key("loggedInUserId").value(Integer.parseInt(userId));
        data.key("email").value(contact.getEmail());
        data.key("address").value(contact.getAddress());
        data.key("suiteOrApt").value(contact.getApt());
        data.key("city").value(contact.getCity());
        data.key("state").value(contact.getState());
        // The numeric fields are converted with toString, so a null zip, phone, mobile or fax
        // value throws NullPointerException before the request is built.
        data.key("zip").value(contact.getZipCode().toString());
        data.key("country").value(contact.getCountry());
        data.key("landLineNo").value(contact.getPhone().toString());
        data.key("mobilePrimaryNo")
                .value(contact.getMobilePrimary().toString());
        data.key("mobileSecondaryNo").value(
                contact.getMobileSecondary().toString());
        data.key("fax").value(contact.getFax().toString());

        data.key("appId").value(ApplicationData.getAppId());

        data.endObject();
        JSONObject obj = new JSONObject(data.toString());

        post.setEntity(new StringEntity(removeBlanks(obj).toString(), "UTF-8"));
        sLastRequest = post;
        Log.d("FitninjaService",requestAsString(post));

        return execute(post);
    }

    public BaseHttpResponse uploadHealthInfo(String userId, String sessionId, Context ctx) throws Exception {

        // With a null userId or context no request is made and the method returns null, so callers
        // must handle a null response.
        if (userId != null && ctx != null) {

            HealthInfo health = HealthInfo.fromPreferences(ctx);
            HttpPost post = createRequest(sUserUri,"updateUserHealthProfile");

            JSONStringer data = new JSONStringer();

            data.object();
            data.key("userId").value(Integer.parseInt(userId));
            data.key("loggedInUserId").value(Integer.parseInt(userId));
            data.key("appId").value(ApplicationData.getAppId());

            String heightImperial = health.getHeightImperial();
            // An empty height leaves the key out; any other value must parse as a float or
            // NumberFormatException is thrown. The stored height string is sent as heightInCms.
            if (!heightImperial.equals("")) {
                data.key("heightInCms").value(Float.parseFloat(heightImperial));
            }

            // The stored weight must be "value unit" separated by one space, e.g. "70 kg" gives
            // 70.0 and "kg". A string with no space has no second element and throws
            // ArrayIndexOutOfBoundsException.
            String[] weightArray = health.getWeightImperial().split(" ");
            float weightImperial = Float.parseFloat(weightArray[0]);
            String weightUnit = String.valueOf(weightArray[1]);
            // Only a "kg" unit (any case) is converted, using the formula of the unit found
            // through sContext; if that lookup returns null, or the unit is anything else, the
            // number is sent unchanged as weightInPounds.
            if (weightUnit.compareToIgnoreCase("kg") == 0) {
                GoalUnit kgUnit = GoalUnit.getUnitByServerString(sContext, "kg");
                if (kgUnit != null) {
                    weightImperial = (float)(GoalUnit.convertValue(weightImperial, kgUnit.getConversionFormula()));
                }
            }
            data.key("weightInPounds").value(weightImperial);

            // Emergency details are sent only when the name is 3 to 49 characters long; otherwise
            // the whole clientEmergencyDetails object is omitted.
            if (health.getEmergencyName().length() > 2 &&
                    health.getEmergencyName().length() < 50) {

                data.key("clientEmergencyDetails");
                data.object();
                data.key("emergencyName").value(health.getEmergencyName());
                data.key("emergencyNumber").value(health.getEmergencyNumber());
                data.endObject();
            }

            // Only the map values are sent, in key-set iteration order, and values whose string
            // form is empty are skipped. If every value is empty an empty array is still sent, and
            // a null value throws NullPointerException at toString.
            if(health.getGoals().size() > 0)
            {
                Map<String, Object> goals = health.getGoals();
                Iterator<String> it = goals.keySet().iterator();

                data.key("clientGoals");
                data.array();

                while(it.hasNext())
                {
                    String key = it.next();
                    if(goals.get(key).toString().length() > 0)
                    {
                        data.value(goals.get(key));
                    }
                }

                data.endArray();
            }

            if(health.getConditions().size() > 0)
            {
                Map<String, Object> conditions = health.getConditions();
                Iterator<String> it = conditions.keySet().iterator();

                data.key("clientMedicalConditions");
                data.array();

                while(it.hasNext())
                {
                    String key = it.next();
                    if(conditions.get(key).toString().length() > 0)
                    {
                        data.value(conditions.get(key));
                    }
                }

                data.endArray();
            }

            // At most two allergy objects are written, food with type 1 and other with type 2,
            // looked up by those fixed keys. A non-empty map holding neither key produces an empty
            // clientAlergies array.
            if(health.getAllergies().size() > 0)
            {
                Map<String, Object> allergies = health.getAllergies();

                data.key("clientAlergies");
                data.array();

                if(allergies.get("clientAlergiesFood") != null) {
                    data.object();
                    data.key("alergyName").value(allergies.get("clientAlergiesFood").toString());
                    data.key("alergyType").value(1);
                    data.endObject();
                }

                if(allergies.get("clientAlergiesOther") != null) {
                    data.object();
                    data.key("alergyName").value(allergies.get("clientAlergiesOther").toString());
                    data.key("alergyType").value(2);
                    data.endObject();
                }


                data.endArray();
            }

            // Same filtering as for goals: non-empty values only, keys dropped.
            if(health.getInterests().size() > 0)
            {
                Map<String, Object> interests = health.getInterests();
                Iterator<String> it = interests.keySet().iterator();

                data.key("clientAreasOfInterest");
                data.array();

                while(it.hasNext())
                {
                    String key = it.next();
                    if(interests.get(key).toString().length() > 0)
                    {
                        data.value(interests.get(key));
                    }
                }

                data.endArray();
            }

            // Same filtering as for goals: non-empty values only, keys dropped.
            if(health.getMedicines().size() > 0)
            {
                Map<String, Object> medicines = health.getMedicines();
                Iterator<String> it = medicines.keySet().iterator();

                data.key("clientMedications");
                data.array();

                while(it.hasNext())
                {
                    String key = it.next();
                    if(medicines.get(key).toString().length() > 0)
                    {
                        data.value(medicines.get(key));
                    }
                }

                data.endArray();
            }

            data.endObject();
            // Re-parsed for removeBlanks, as in the other update methods.
            JSONObject obj = new JSONObject(data.toString());

            post.setEntity(new StringEntity(removeBlanks(obj).toString(), "UTF-8"));
            sLastRequest = post;
            Log.d("FitninjaService", "Sending Request to Server : updateUserHealthProfile");

            return execute(post);
        }

        return null;
    }

    public BaseHttpResponse uploadProfilePicture(String userId, String sessionId, Context ctx) throws Exception {

        Profile profile = Profile.fromPreferences(ctx);
        String imgPath = profile.getImgPath();

        // Uploads only when the stored image path equals Profile.getProfilePicPath(), ignoring
        // case; any other path returns null without a request.
        if(!(imgPath.equalsIgnoreCase(Profile.getProfilePicPath()))) {
            return null;
        }
        else {
            HttpPost post = createRequestWithMultiPartHeader(sUserUri,"uploadProfilePicture");

            String BOUNDARY = "Boundary+0xAbCdEfGbOuNdArY";

            MultipartEntityBuilder entity = MultipartEntityBuilder.create();

            entity.setMode(null);
            entity.setBoundary(BOUNDARY);
            entity.setCharset(null);

            BitmapFactory.Options opt = new BitmapFactory.Options();
            // decodeFile returns null when the file is missing or cannot be decoded, and the
            // method then returns null without sending.
            Bitmap bmp = BitmapFactory.decodeFile(imgPath, opt);

            if (bmp == null) {
                return null;
            } else {
                Log.i("FitninjaService", "Profile Picture Full file name " + imgPath);
                // The part's file name is the last path segment, e.g. "/data/pics/me.png" gives
                // "me.png", even though the bytes are re-encoded as JPEG below.
                String[] dataArray = imgPath.split("/");

                String fileName = dataArray[dataArray.length - 1];
                Log.i("FitninjaService", "Profile Picture name after splitting :" + fileName);

                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // The image is re-encoded as JPEG at quality 75 whatever its original format,
                    // and the bitmap is recycled only after its bytes have been copied out.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 75, bos);
                    byte[] data = bos.toByteArray();
                    ByteArrayBody fileBody = new ByteArrayBody(data, fileName);
                    entity.addPart("image", fileBody);
                    bmp.recycle();

                } catch (Exception e) {

                    // If encoding fails, the error is logged and an empty "image" text part is
                    // added, so the request is still sent with the ids.
                    LogManager.getLogManager(sContext).
                            log(LogType.ERROR,e);

                    entity.addPart("image", new StringBody(""));
                }

                // Parsing and re-formatting normalizes the id, e.g. "007" becomes "7"; a
                // non-numeric id throws NumberFormatException before the request is sent.
                entity.addTextBody("userId", String.valueOf(Integer.parseInt(userId)));
                entity.addTextBody("loggedInUserId", String.valueOf(Integer.parseInt(userId)));

                post.setEntity(entity.build());
                // The path written back is the one read above, so the stored profile path does not
                // change.
                profile.setImgPath(imgPath);
                sLastRequest = post;
                Log.d("FitninjaService", "Sending Request to Server : uploadProfilePicture");

                return execute(post);
            }
        }

    }

    public BaseHttpResponse setLocalPreferences(String userId, String sessionId) throws Exception {

        HttpPost post = createRequest(sUserUri,"updatePreference");

        JSONStringer data = new JSONStringer();

        data.object();
        data.key("userId").value(Integer.parseInt(userId));
        data.key("loggedInUserId").value(Integer.parseInt(userId));
        data.key("timeZone").value(TimeZone.getDefault().getID());
        // The locale is always Locale.US ("en_US"), unlike registerAccount, which sends the device
        // default.
        data.key("locale").value(Locale.US.toString());
        data.key("measurementId").value(2L);
        data.endObject();

        JSONObject obj = new JSONObject(data.toString());

        post.setEntity(new StringEntity(removeBlanks(obj).toString()));
        sLastRequest = post;
        Log.d("FitninjaService",requestAsString(post));

        return execute(post);
    }
    
    public BaseHttpResponse updatePatientProviderMapping(List<Integer> selectedProviders, String programCode)
            throws Exception {
        HttpPost post = createRequest(sUserUri, "addOrRemovePatientProviderMapping");

        JSONStringer data = new JSONStringer();
        data.object();
        // The patient id comes from the stored profile through the shared sContext, not from an
        // argument.
        Profile profile = Profile.fromPreferences(sContext);
        data.key("patientId").value(Integer.parseInt(profile.getUserId()));
        // programCode is left out when it is blank after trimming; a null programCode throws
        // NullPointerException here.
        if(!programCode.trim().isEmpty()){
            data.key("programCode").value(programCode);
        }
        // providersIdList is always written, as an empty array when the list is null or empty, so
        // the body always carries the key.
        data.key("providersIdList");
        data.array();
        if(selectedProviders != null && selectedProviders.size() > 0) {
            for(Integer pro : selectedProviders){
                data.value(pro);
            }
        }
        data.endArray();
        data.endObject();

        post.setEntity(new StringEntity(data.toString()));
        sLastRequest = post;
        Log.d("FitninjaService", requestAsString(post));

        return execute(post);
    }
}
