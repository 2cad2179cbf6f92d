package com.renmevex.renmevex.network;

import android.os.AsyncTask;
import com.renmevex.renmevex.util.DownloadImageTask;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.AssetDownloadIntentService;
import com.renmevex.renmevex.vibrentservice.AuthService;
import com.renmevex.renmevex.vibrentservice.BaseHttpResponse;
import com.renmevex.renmevex.vibrentservice.BaseResponseHandler;
import com.renmevex.renmevex.vibrentservice.BaseService;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.FieldType;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.media.Asset;
import com.renmevex.renmevex.vibrentservice.media.MediaManager;
import com.renmevex.renmevex.vibrentservice.profile.providerprofile.ServiceOffers;
import com.renmevex.renmevex.vibrentservice.provider.ProviderDTO;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;
import com.renmevex.renmevex.vibrentservice.util.ImageUtils;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FitNinjaResponseHandler extends BaseResponseHandler {

  /**
   * Compares the media a journal form lists on the server with the assets already stored for that
   * journal, and queues downloads for those not found. It also copies metaInfo into a hidden
   * TextNoteItem field.
   */
  private void parseMedia(JSONObject details, Form form) throws JSONException, IOException {
    // Media sections run only when at least one of the four arrays is present. The metaInfo step
    // sits outside this block, so it runs either way.
    if (details.optJSONArray("images") != null || details.optJSONArray("voiceNotes") != null
        || details.optJSONArray("mealImages") != null || details.optJSONArray("mealFiles") != null) {

      //== image handle
      if (details.optJSONArray("images") != null) {
        List<Asset> assets;

        MediaManager mediaManager = MediaManager.getInstance(mContext);
        assets = mediaManager.getJournalAssets(form.getJournalId());

        if (details.getJSONArray("images").length() > 0) {

          JSONArray serverImages = details.getJSONArray("images");
          // Entries are keyed by sequenceNo, and a missing sequenceNo reads as 0. If two entries
          // share a number, the later one replaces the earlier in the map but the key list keeps
          // both, so the surviving entry is visited twice.
          Map<Integer, JSONObject> mappedServerImages = new HashMap<Integer, JSONObject>();
          List<Integer> keySet = new ArrayList<Integer>();

          for (int i = 0; i < serverImages.length(); i++) {
            JSONObject imageObj = serverImages.getJSONObject(i);
            mappedServerImages.put(imageObj.optInt("sequenceNo"), imageObj);
            keySet.add(imageObj.optInt("sequenceNo"));
          }

          // Sorting puts the highest sequence number last, which the update below relies on.
          Collections.sort(keySet);

          JSONObject serverImage;

          for (int i = 0; i < keySet.size(); i++) {
            serverImage = mappedServerImages.get(keySet.get(i));

            //update image sequence no
            if (i == keySet.size() - 1) {
              // The next sequence number is the highest server number plus one. For example,
              // numbers 2, 5, 3 sort to 2, 3, 5, which gives 6. An empty array never reaches this
              // line, so the form keeps its current value.
              form.setImageSequenceNo(serverImage.optInt("sequenceNo") + 1);
            }

            boolean assetExists = false;

            // if image exists then no need to download image
            for (Asset asset : assets) {
              // getInt throws when an entry has no id. That aborts the rest of parseMedia,
              // including the metaInfo step.
              if (asset.getAssetType() == MediaManager.AssetType.IMAGE
                  && asset.getServerId() == serverImage.getInt("id")) {
                assetExists = true;
                break;
              }
            }

            if (!assetExists) {
              // The server id is queued with the path so that a later pass can match the stored
              // asset and skip it.
              AssetDownloadIntentService.getInstance(mContext).addAssetInfo(serverImage.getString("path"),
                  form.getJournalId(),
                  serverImage.getInt("id"));

            }
          }
        }
      }

      //== meal image handle
      if (details.optJSONArray("mealImages") != null) {
        List<Asset> assets;

        MediaManager mediaManager = MediaManager.getInstance(mContext);
        assets = mediaManager.getJournalAssets(form.getJournalId());

        if (details.getJSONArray("mealImages").length() > 0) {

          JSONArray serverImages = details.getJSONArray("mealImages");
          Map<Integer, JSONObject> mappedServerImages = new HashMap<Integer, JSONObject>();
          List<Integer> keySet = new ArrayList<Integer>();

          for (int i = 0; i < serverImages.length(); i++) {
            JSONObject imageObj = serverImages.getJSONObject(i);
            mappedServerImages.put(imageObj.optInt("sequenceNo"), imageObj);
            keySet.add(imageObj.optInt("sequenceNo"));
          }

          Collections.sort(keySet);

          JSONObject serverImage;

          for (int i = 0; i < keySet.size(); i++) {
            // Meal images use imageId and imagePath rather than id and path.
            serverImage = mappedServerImages.get(keySet.get(i));

            //update meal sequence no
            if (i == keySet.size() - 1) {
              // This writes the same image sequence field as the regular image section. Meal
              // images are handled after regular images, so when both arrays are present the meal
              // value is the one that remains.
              form.setImageSequenceNo(serverImage.optInt("sequenceNo") + 1);
            }

            boolean assetExists = false;

            // if image exists then no need to download image
            for (Asset asset : assets) {
              if (asset.getAssetType() == MediaManager.AssetType.IMAGE
                  && asset.getServerId() == serverImage.getInt("imageId")) {
                assetExists = true;
                break;
              }
            }

            if (!assetExists) {
              AssetDownloadIntentService.getInstance(mContext).addAssetInfo(serverImage.getString("imagePath"),
                  form.getJournalId(),
                  serverImage.getInt("imageId"));
            }
          }
        }
      }

      //==== voiceNotes handle
      if (details.optJSONArray("voiceNotes") != null) {

        List<Asset> assets;

        MediaManager mediaManager = MediaManager.getInstance(mContext);
        assets = mediaManager.getJournalAssets(form.getJournalId());

        if (details.getJSONArray("voiceNotes").length() > 0) {
          JSONArray serverVoiceNotes = details.getJSONArray("voiceNotes");

          // Voice notes are not sorted and do not affect the sequence number; they are processed
          // in server order.
          for (int i = 0; i < serverVoiceNotes.length(); i++) {
            boolean assetExists = false;

            // if voice note exists then no need to download voice note
            for (Asset asset : assets) {
              if (asset.getAssetType() == MediaManager.AssetType.VOICE
                  && asset.getServerId() == serverVoiceNotes.getJSONObject(i).getInt("id")) {
                assetExists = true;
                break;
              }
            }

            if (!assetExists) {
              AssetDownloadIntentService.getInstance(mContext).addAssetInfo(serverVoiceNotes.getJSONObject(i)
                  .getString("path"), form.getJournalId(), serverVoiceNotes.getJSONObject(i).getInt("id"));
            }
          }
        }
      }


      //==== mealFiles handle
      if (details.optJSONArray("mealFiles") != null) {

        List<Asset> assets;

        MediaManager mediaManager = MediaManager.getInstance(mContext);
        assets = mediaManager.getJournalAssets(form.getJournalId());

        if (details.getJSONArray("mealFiles").length() > 0) {
          JSONArray serverVoiceNotes = details.getJSONArray("mealFiles");

          for (int i = 0; i < serverVoiceNotes.length(); i++) {
            boolean assetExists = false;

            // if file exists then no need to download file
            for (Asset asset : assets) {
              if (asset.getAssetType() == MediaManager.AssetType.VOICE
                  && asset.getServerId() == form.getJournalId()) {
                assetExists = true;
                break;
              }
            }

            if (!assetExists) {
              // Meal file entries carry only a filePath and no server id, so -1 is passed as the
              // server id.
              AssetDownloadIntentService.getInstance(mContext).addAssetInfo(serverVoiceNotes.getJSONObject(i)
                  .getString("filePath"), form.getJournalId(), -1);
            }
          }
        }
      }
    }

    //== add meta field
    if (details.optJSONObject("metaInfo") != null) {
      // optJSONObject is non-null only when metaInfo is an object. getString then stores that
      // object's JSON text as the field value. Nothing is added when the form's meta holds no
      // TextNoteItem.
      Field field = (Field) form.getMeta().get("TextNoteItem");

      if (field != null) {
        field.setType(FieldType.HIDDEN);
        field.setValue(details.getString("metaInfo"));
        form.addField("TextNoteItem", field, false);
      }
    }
  }

  /**
   * Works like the image section, but an asset of any type with the same server id counts as
   * present. getJSONArray throws when mediaFiles is absent. The sort only decides the order in
   * which downloads are queued.
   */
  private void parseMediaFiles(JSONObject details, Form form) throws JSONException, IOException {

    JSONArray jsonArray = details.getJSONArray("mediaFiles");

    if (jsonArray != null) {
      List<Asset> assets;

      MediaManager mediaManager = MediaManager.getInstance(mContext);
      assets = mediaManager.getJournalAssets(form.getJournalId());

      if (jsonArray.length() > 0) {
        JSONObject serverImage;

        Map<Integer, JSONObject> mappedServerImages = new HashMap<Integer, JSONObject>();
        List<Integer> keySet = new ArrayList<Integer>();

        for (int i = 0; i < jsonArray.length(); i++) {
          JSONObject imageObj = jsonArray.getJSONObject(i);
          mappedServerImages.put(imageObj.optInt("sequenceNo"), imageObj);
          keySet.add(imageObj.optInt("sequenceNo"));
        }

        Collections.sort(keySet);

        for (int i = 0; i < keySet.size(); i++) {
          serverImage = mappedServerImages.get(keySet.get(i));

          boolean assetExists = false;

          // if media file exists then no need to download it
          for (Asset asset : assets) {
            if (
                asset.getServerId() == serverImage.getInt("id")) {
              assetExists = true;
              break;
            }
          }

          if (!assetExists) {
            AssetDownloadIntentService.getInstance(mContext).addAssetInfo(serverImage.getString("path"),
                form.getJournalId(),
                serverImage.getInt("id"));
          }
        }
      }
    }
  }

  /**
   * Returns null when the response is missing or has no allUserDetails. Otherwise the DTO is
   * filled section by section. An exception is logged, and whatever was filled before it is still
   * returned.
   */
  public ProviderDTO handleProviderProfiles(BaseHttpResponse httpResponse) throws IOException {
    ProviderDTO providerDTO = null;
    JSONObject response = handleResponse(httpResponse);

    try {
      // When a retry is flagged, the profile request is reissued through AuthService. The parsing
      // below still works on the first response.
      if (sRetry) {
        handleGetProfile(AuthService.getInstance(ApplicationData.getAppContext()).retryPost());
      }
      if (response != null && response.has("allUserDetails")) {
        JSONObject allDetails = response.optJSONObject("allUserDetails");
        if (allDetails != null) {
          providerDTO = new ProviderDTO();
          JSONObject profileDetails = allDetails.optJSONObject("userPersonalDetails");
          // The provider id is 0 when the personal details section is missing.
          int providerId = profileDetails != null ? profileDetails.optInt("userId") : 0;
          if (profileDetails != null) {
            providerDTO = parseProviderPersonalDetails(profileDetails, providerId, providerDTO);
          }
          JSONObject contactDetails = allDetails.optJSONObject("userContactDetails");
          if (contactDetails != null) {
            providerDTO = parseProviderContactDetails(contactDetails, providerId, providerDTO);
          }
          JSONObject userOtherDetails = allDetails.optJSONObject("userOtherDetails");
          if (userOtherDetails != null) {
            providerDTO = parseProviderOtherDetails(userOtherDetails, providerId, providerDTO);
          }
        }
      }
    }
    catch (Exception e) {
      LogManager.getLogManager(mContext).log(LogType.ERROR, e);
    }
    return providerDTO;
  }

  /**
   * optString yields "" for missing keys, so absent values overwrite earlier ones with empty
   * strings.
   */
  private ProviderDTO parseProviderPersonalDetails(JSONObject personalObject,
                                                   int providerId,
                                                   ProviderDTO providerDTO) {
    if (personalObject != null) {
      providerDTO.setTitle(personalObject.optString("title"));
      providerDTO.setFirstName(personalObject.optString("firstName"));
      providerDTO.setMiddleName(personalObject.optString("middleName"));
      providerDTO.setLastName(personalObject.optString("lastName"));
      providerDTO.setCompanyName(personalObject.optString("company"));
      providerDTO.setImageLink(personalObject.optString("imgUrl"));
      providerDTO.setProviderId(providerId);
    }
    return providerDTO;
  }

  private ProviderDTO parseProviderContactDetails(JSONObject contactObject,
                                                  int providerId,
                                                  ProviderDTO providerDTO) {
    if (contactObject != null) {
      providerDTO.setEmail(contactObject.optString("email"));
      // The address is built up in steps. suiteOrApt "4B" and address "12 Main St" give "4B\n12
      // Main St, ". It is stored only when address is non-blank, so suiteOrApt on its own is never
      // stored.
      String address = "";
      if (contactObject.has("suiteOrApt"))
        address = address + contactObject.optString("suiteOrApt") + "\n";
      if (contactObject.has("address")) {
        if (!contactObject.optString("address").trim().isEmpty()) {
          address = address + contactObject.optString("address") + ", ";
          providerDTO.setAddress(address);
        }
      }
      // City, state, country and zip are set only when non-blank, so blank server values leave
      // earlier ones untouched.
      if (contactObject.has("city")) {
        if (!contactObject.optString("city").trim().isEmpty()) {
          providerDTO.setCity(contactObject.optString("city"));
        }
      }
      if (contactObject.has("state")) {
        if (!contactObject.optString("state").trim().isEmpty()) {
          providerDTO.setState(contactObject.optString("state"));
        }
      }
      if (contactObject.has("country")) {
        if (!contactObject.optString("country").trim().isEmpty()) {
          providerDTO.setCountry(contactObject.optString("country"));
        }
      }
      if (contactObject.has("zip")) {
        if (!contactObject.optString("zip").trim().isEmpty()) {
          providerDTO.setZipCode(contactObject.optString("zip"));
        }
      }
      providerDTO.setMobilePrimaryNo(contactObject.optString("mobilePrimaryNo"));
      providerDTO.setMobileSecondaryNo(contactObject.optString("mobileSecondaryNo"));
      providerDTO.setLandLineNo(contactObject.optString("landLineNo"));
      providerDTO.setFax(contactObject.optString("fax"));
    }
    return providerDTO;
  }

  /**
   * Flattens each provider list into newline-separated text. Entries whose leading field is empty
   * are skipped, and each setter runs only when the result is non-blank. A single try wraps every
   * section, so an exception stops the remaining sections but keeps those already set.
   */
  private ProviderDTO parseProviderOtherDetails(JSONObject otherDetailsObject,
                                                int providerId,
                                                ProviderDTO providerDTO) {
    if (otherDetailsObject!=null) {
      String jsonValue = "";
      try {
        JSONArray jsonArray = otherDetailsObject.optJSONArray("providerAwards");
        // The null check in the loop condition lets a missing array produce an empty string
        // instead of throwing.
        for (int i=0; jsonArray != null && i< jsonArray.length(); i++) {
          JSONObject json = jsonArray.getJSONObject(i);
          if (json != null && !json.optString("awardYear").isEmpty()) {
            // Each award becomes "year: name\n". An entry with a name but no year is dropped.
            jsonValue = jsonValue + json.optString("awardYear") +
                        ": " +
                        json.optString("awardName") + "\n";
          }
        }
        if (jsonValue != null && !jsonValue.trim().isEmpty()) {
          providerDTO.setProviderAwards(jsonValue);
        }
        jsonArray = otherDetailsObject.optJSONArray("providerBlogPost");
        jsonValue = "";
        for (int i=0; jsonArray != null && i< jsonArray.length(); i++) {
          JSONObject json = jsonArray.getJSONObject(i);
          if (json != null && !json.optString("blogUrl").isEmpty()) {
            // Each post takes five lines: URL, date and category, title, body, and a blank
            // separator line.
            jsonValue = jsonValue + json.optString("blogUrl") +
                        "\n" + "Date: " +
                        json.optString("blogPostedDate") +
                        "  |  Category: " +
                        json.optString("blogCategory") +
                        "\n" +
                        json.optString("blogTitle") +
                        "\n" + json.optString("blogPosting") +
                        "\n\n";
          }
        }
        if (jsonValue != null && !jsonValue.trim().isEmpty()) {
          providerDTO.setProviderBlogPost(jsonValue);
        }
        jsonArray = otherDetailsObject.optJSONArray("providerBooks");
        jsonValue = "";
        for (int i=0; jsonArray != null && i< jsonArray.length(); i++) {
          JSONObject json = jsonArray.getJSONObject(i);
          if (json != null && !json.optString("bookName").isEmpty()) {
            jsonValue = jsonValue + json.optString("bookName") +
                        ": " +
                        json.optString("bookDescription") +
                        "\n";
          }
        }
        if (jsonValue != null && !jsonValue.trim().isEmpty()) {
          providerDTO.setProviderBooks(jsonValue);
        }
        jsonArray = otherDetailsObject.optJSONArray("providerCertifications");
        jsonValue = "";
        for (int i=0; jsonArray != null && i< jsonArray.length(); i++) {
          JSONObject json = jsonArray.getJSONObject(i);
          if (json != null && !json.optString("certificationName").isEmpty()) {
            jsonValue = jsonValue + json.optString("certificationName") +
                        ": " + json.optString("subText") +
                        "\n";
          }
        }
        if (jsonValue != null && !jsonValue.trim().isEmpty()) {
          providerDTO.setProviderCertifications(jsonValue);
        }
        jsonArray = otherDetailsObject.optJSONArray("providerEducations");
        jsonValue = "";
        for (int i=0; jsonArray != null && i< jsonArray.length(); i++) {
          JSONObject json = jsonArray.getJSONObject(i);
          if (json != null && !json.optString("degree").isEmpty()) {
            jsonValue = jsonValue + json.optString("degree") +
                        ", " + json.optString("school") +
                        "-" + json.optString("yearOfGraduation") +
                        "\n";
          }
        }
        if (jsonValue != null && !jsonValue.trim().isEmpty()) {
          providerDTO.setProviderEducations(jsonValue);
        }
        jsonArray = otherDetailsObject.optJSONArray("providerExperiences");
        jsonValue = "";
        for (int i=0; jsonArray != null && i< jsonArray.length(); i++) {
          JSONObject json = jsonArray.getJSONObject(i);
          if (json != null && !json.optString("subText").isEmpty()) {
            jsonValue = jsonValue + json.optString("subText") +
                        ": " + json.optString("text") +
                        "\n";
          }
        }
        if (jsonValue != null && !jsonValue.trim().isEmpty()) {
          providerDTO.setProviderExperiences(jsonValue);
        }
        jsonArray = otherDetailsObject.optJSONArray("providerQuotes");
        jsonValue = "";
        for (int i=0; jsonArray != null && i< jsonArray.length(); i++) {
          JSONObject json = jsonArray.getJSONObject(i);
          if (json != null && !json.optString("quote").isEmpty()) {
            jsonValue = jsonValue + json.optString("quote") +
                        ": " +
                        json.optString("author") +
                        "\n";
          }
        }
        if (jsonValue != null && !jsonValue.trim().isEmpty()) {
          providerDTO.setProviderQuotes(jsonValue);
        }
        jsonArray = otherDetailsObject.optJSONArray("providerSpecialities");
        jsonValue = "";
        for (int i=0; jsonArray != null && i< jsonArray.length(); i++) {
          JSONObject json = jsonArray.getJSONObject(i);
          if (json != null && !json.optString("specialityName").isEmpty()) {
            jsonValue = jsonValue + json.optString("specialityName") +
                        "\n";
          }
        }
        if (jsonValue != null && !jsonValue.trim().isEmpty()) {
          providerDTO.setProviderSpecialities(jsonValue);
        }
        jsonArray = otherDetailsObject.optJSONArray("providerDiseases");
        jsonValue = "";
        for (int i=0; jsonArray != null && i< jsonArray.length(); i++) {
          JSONObject json = jsonArray.getJSONObject(i);
          if (json != null && !json.optString("diseaseName").isEmpty()) {
            jsonValue = jsonValue + json.optString("diseaseName") +
                        "\n";
          }
        }
        if (jsonValue != null && !jsonValue.trim().isEmpty()) {
          providerDTO.setProviderDiseases(jsonValue);
        }
        jsonArray = otherDetailsObject.optJSONArray("providerSpokenLanguages");
        jsonValue = "";
        for (int i=0; jsonArray != null && i< jsonArray.length(); i++) {
          JSONObject json = jsonArray.getJSONObject(i);
          if (json != null && !json.optString("languageName").isEmpty()) {
            jsonValue = jsonValue + json.optString("languageName") +
                        "\n";
          }
        }
        if (jsonValue != null && !jsonValue.trim().isEmpty()) {
          providerDTO.setProviderSpokenLanguages(jsonValue);
        }
        JSONObject providerDetails = otherDetailsObject.optJSONObject("providerDetails");
        if (providerDetails != null) {
          providerDTO.setRole(providerDetails.optString("role"));
          providerDTO.setShortSummary(providerDetails.optString("shortSummary"));
          providerDTO.setLongSummary(providerDetails.optString("longSummary"));
          providerDTO.setApproach(providerDetails.optString("approach"));
          providerDTO.setWebsite(providerDetails.optString("website"));
        }
        jsonArray = otherDetailsObject.optJSONArray("providerServicesOffered");
        jsonValue = "";
        for (int i=0; jsonArray != null && i< jsonArray.length(); i++) {
          // Services arrive as integer codes that are mapped to names. A non-numeric entry throws,
          // which ends parsing through the catch below.
          int service = jsonArray.getInt(i);
          jsonValue = jsonValue + ServiceOffers.getServiceOfferName(service) +
                      "\n";
        }
        if (jsonValue != null && !jsonValue.trim().isEmpty()) {
          providerDTO.setProviderServicesOffered(jsonValue);
        }
      }
      catch (Exception e) {
        LogManager.getLogManager(mContext).log(LogType.ERROR, e);
      }
    }
    return providerDTO;
  }

  /**
   * The URL is scheme, "://", host and the given path joined directly, so the path must start with
   * "/". The old logo is deleted before the download starts. If no activity is available, nothing
   * is downloaded even though the old image is already gone.
   */
  private void updateOrgLogo(String orgLogoPath) {
    final String serverImagePath = BaseService.SCHEME + "://" + BaseService.HOST + orgLogoPath;
    deleteOrgImage(orgLogoPath);
    // The foreground activity is preferred and the background one is the fallback.
    SuperActionBarActivity superActionBarActivity = SuperActionBarActivity.getForegroundActivity();
    if (superActionBarActivity == null) {
      superActionBarActivity = SuperActionBarActivity.getBackgroundActivity();
    }
    if (superActionBarActivity != null) {
      new DownloadImageTask(superActionBarActivity, serverImagePath, ImageUtils.getOrgImgPath())
              .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    }
  }

  private void deleteOrgImage(String orgLogoPath) {
    // The stored file name identifies the current logo. When none is stored, every org image is
    // removed instead.
    String imageName = AppPrefs.getInstance(mContext).getString("key_org_logo");
    if (!imageName.isEmpty()) {
      ImageUtils.deleteImage(ImageUtils.getOrgImgPath() + File.separator + imageName);
    }
    else {
      ImageUtils.deleteOrgImages();
    }
  }

  /**
   * Returns true only when the final response is HTTP 200. While the retry flag is set, the method
   * calls itself with the retried response. Any exception results in false.
   */
  public boolean handleAddDevice(BaseHttpResponse httpResponse) {
    // The parsed result is discarded here. The call comes before the sRetry check below.
    handleResponse(httpResponse);
    try {
      if (sRetry) {
        return handleAddDevice(AuthService.getInstance(ApplicationData.getAppContext()).retryPost());
      } else {
        if (httpResponse.response.getStatusLine().getStatusCode() == 200) {
          return true;
        }
      }
    } catch (Exception e) {
      LogManager.getLogManager(mContext).log(LogType.ERROR, e);
    }
    return false;
  }
}
