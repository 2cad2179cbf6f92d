package com.renmevex.renmevex.network;

import android.os.AsyncTask;
import android.util.Log;
import com.renmevex.renmevex.util.DownloadImageTask;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.AuthService;
import com.renmevex.renmevex.vibrentservice.BaseHttpResponse;
import com.renmevex.renmevex.vibrentservice.BaseResponseHandler;
import com.renmevex.renmevex.vibrentservice.BaseService;
import com.renmevex.renmevex.vibrentservice.ProgramService;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.FieldType;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.entitiy.FormType;
import com.renmevex.renmevex.vibrentservice.entitiy.Tracker;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.provider.ProviderDTOList;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;
import com.renmevex.renmevex.vibrentservice.util.ImageUtils;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FitNinjaResponseHandler extends BaseResponseHandler {
    public Map<String, Integer> handleAddMedicationLog(BaseHttpResponse httpResponse) throws IOException {
        Map<String, Integer> result = null;
        JSONObject jsonRet = handleResponse(httpResponse);
        // A timeout or errCode 14 skips parsing and returns a map holding only READING_ID -2.
        // Callers can tell this apart from -1 (a missing medLogId, which leaves the result null)
        // and from null (a parse failure).
        if (!httpResponse.getServerTimeout() && jsonRet.optInt("errCode") != 14) {

            try {
                // When sRetry is set, this response is not parsed. The request is re-posted
                // through AuthService, and the new response is handled by this same method, so the
                // result comes from the retried call.
                if (sRetry) {
                    AuthService.getInstance(ApplicationData.getAppContext());
                    result = handleAddMedicationLog(AuthService.retryPost());
                } else {
                    // A missing medLogId gives -1, which leaves the result null rather than
                    // returning a map with an invalid id.
                    Integer readingId = jsonRet.optInt("medLogId", -1);
                    if (readingId != -1) {
                        result = new HashMap<String, Integer>();
                        result.put("READING_ID", readingId);
                        // Each readingTypes entry adds one key. For example,
                        // {"readingType":"X","readingRecordId":12} puts X→12 next to READING_ID.
                        JSONArray readingTypes = jsonRet.optJSONArray("readingTypes");
                        if (readingTypes != null) {
                            for (int i = 0; i < readingTypes.length(); i++) {
                                result.put(readingTypes.getJSONObject(i).getString("readingType"), readingTypes.getJSONObject(i).getInt("readingRecordId"));
                            }
                        }
                        if (jsonRet.has("messageDetails")) {
                            JSONObject messageJSON = jsonRet.getJSONObject("messageDetails");
                            if (messageJSON != null) {
                                result.put("messageThreadId", messageJSON.getInt("messageThreadId"));
                            }
                        }
                        Log.v("TAG", "Insert Reading =========" + result);
                    }
                }
            } catch (Exception e) {
                LogManager.getLogManager(mContext).log(LogType.ERROR, e);
                result = null;
            }


        } else {
            // On timeout or error code 14 the reading is reported with READING_ID -2
            result = new HashMap<String, Integer>();
            result.put("READING_ID", -2);
            return result;
        }

        return result;
    }


    public String handleUserPushSetting(BaseHttpResponse baseHttpResponse) throws IOException {
        sErrorCode = 0;
        HttpResponse httpResponse = baseHttpResponse.response;
        if (httpResponse != null) {
            StatusLine status = httpResponse.getStatusLine();
            // getContentLength is negative when the length is unknown, so only a 200 with a
            // declared non-empty body counts as success. Anything else returns "".
            if (status.getStatusCode() == 200 && httpResponse.getEntity().getContentLength() > 0) { // Success
                // Response
                HttpEntity entity = httpResponse.getEntity();
                String entityString = EntityUtils.toString(entity);
                if (entityString != null && entityString.length() > 0) {
                    // The registration id is marked as uploaded only when the server returned a
                    // non-empty body.
                    ApplicationData.setRegIdUploaded(true);
                    Log.d("Server Response", entityString);
                    if (baseHttpResponse.getClient() != null)
                        BaseService.removeFromConnPool(baseHttpResponse.getClient());
                    return entityString;
                } else {
                    Log.d("Server Response", "Unable to set push notifications");
                }
            }
        }
        // The client is released on the failure path too, so every exit returns it to the pool.
        if (baseHttpResponse.getClient() != null)
            BaseService.removeFromConnPool(baseHttpResponse.getClient());
        return "";

    }

    public boolean handleLikeStatus(BaseHttpResponse httpResponse) throws IOException {
        boolean result = false;
        sErrorCode = 0;

        // The parsed body is not used here. Only the status code decides the result, and the
        // client is released before that check.
        handleResponse(httpResponse);
        StatusLine status = httpResponse.response.getStatusLine();
        if (httpResponse.getClient() != null)
            BaseService.removeFromConnPool(httpResponse.getClient());

        if (status.getStatusCode() == 200) { // Success Response
            result = true;
        }

        return result;
    }

    public boolean handleSignUpComplete(BaseHttpResponse httpResponse) throws IOException {
        boolean result = false;
        sErrorCode = 0;
        handleResponse(httpResponse);
        StatusLine status = httpResponse.response.getStatusLine();
        if (httpResponse.getClient() != null)
            BaseService.removeFromConnPool(httpResponse.getClient());

        if (status.getStatusCode() == 200) { // Success Response
            result = true;
            // On success the stored recent_registered_program is cleared.
            AppPrefs.getInstance(mContext).set("recent_registered_program", "");
        } else {
            // A retry is attempted only after a non-200 status. Its failure is logged and the
            // method returns false.
            try {
                if (sRetry) {
                    ProgramService.getInstance(ApplicationData.getAppContext());
                    result = handleSignUpComplete(ProgramService.retryPost());
                }
            } catch (Exception e) {
                LogManager.getLogManager(mContext).log(LogType.ERROR, e);
            }
        }

        return result;
    }

    public boolean handleMarkNotificationAsUnread(BaseHttpResponse httpResponse) throws IOException {
        boolean result = false;
        sErrorCode = 0;

        // The client is released in both branches, so the result depends only on the status code.
        StatusLine status = httpResponse.response.getStatusLine();

        if (status.getStatusCode() == 200) { // Success Response
            result = true;
            BaseService.removeFromConnPool(httpResponse.getClient());
        } else {
            BaseService.removeFromConnPool(httpResponse.getClient());
        }

        return result;
    }


    public boolean handleTriggerProtocol(BaseHttpResponse httpResponse) throws IOException {
        boolean result = false;
        sErrorCode = 0;

        // Same as handleMarkNotificationAsUnread: true only for status 200, and the client is
        // released in either case.
        StatusLine status = httpResponse.response.getStatusLine();

        if (status.getStatusCode() == 200) { // Success Response
            result = true;
            BaseService.removeFromConnPool(httpResponse.getClient());

        } else {
            BaseService.removeFromConnPool(httpResponse.getClient());
        }

        return result;
    }

    public Map<String, Integer> handleInsertReading(BaseHttpResponse httpResponse) throws IOException {
        Map<String, Integer> result = null;
        JSONObject jsonRet = handleResponse(httpResponse);
        if (!httpResponse.getServerTimeout() && jsonRet.optInt("errCode") != 14) {

            try {
                if (sRetry) {
                    AuthService.getInstance(ApplicationData.getAppContext());
                    result = handleInsertReading(AuthService.retryPost());
                } else {
                    if (jsonRet == null) {
                        return null;
                    }
                    // optInt returns 0 when readingId is absent, and that 0 is stored as
                    // READING_ID.
                    Integer readingId = jsonRet.optInt("readingId");

                    if (!readingId.equals("")) {
                        result = new HashMap<String, Integer>();
                        result.put("READING_ID", readingId);
                        JSONArray readingTypes = jsonRet.optJSONArray("readingTypes");
                        if (readingTypes != null) {
                            for (int i = 0; i < readingTypes.length(); i++) {
                                result.put(readingTypes.getJSONObject(i).getString("readingType"), readingTypes.getJSONObject(i).getInt("readingRecordId"));
                            }
                        }
                        if (jsonRet.has("messageDetails")) {
                            JSONObject messageJSON = jsonRet.getJSONObject("messageDetails");
                            if (messageJSON != null) {
                                result.put("messageThreadId", messageJSON.getInt("messageThreadId"));
                            }
                        }
                        Log.v("TAG", "Insert Reading =========" + result);
                    }
                }
            } catch (Exception e) {
                LogManager.getLogManager(mContext).log(LogType.ERROR, e);
                result = null;
            }


        } else {
            // On timeout or error code 14 the reading is reported with READING_ID -2
            result = new HashMap<String, Integer>();
            result.put("READING_ID", -2);
            return result;
        }
        return result;
    }

    public Map<String, Integer> handleCustomReading(BaseHttpResponse httpResponse) throws IOException {
        Map<String, Integer> result = null;
        JSONObject jsonRet = handleResponse(httpResponse);
        if (!httpResponse.getServerTimeout() && jsonRet.optInt("errCode") != 14) {

            try {
                if (sRetry) {
                    AuthService.getInstance(ApplicationData.getAppContext());
                    result = handleCustomReading(AuthService.retryPost());
                } else {
                    // optInt returns 0 when customFormLogId is absent, and that 0 is stored as
                    // READING_ID.
                    Integer readingId = jsonRet.optInt("customFormLogId");
                    if (!readingId.equals("")) {
                        result = new HashMap<String, Integer>();
                        result.put("READING_ID", readingId);
                        JSONArray readingTypes = jsonRet.optJSONArray("readingTypes");
                        if (readingTypes != null) {
                            for (int i = 0; i < readingTypes.length(); i++) {
                                result.put(readingTypes.getJSONObject(i).getString("readingType"), readingTypes.getJSONObject(i).getInt("readingRecordId"));
                            }
                        }
                        if (jsonRet.has("messageDetails")) {
                            JSONObject messageJSON = jsonRet.getJSONObject("messageDetails");
                            if (messageJSON != null) {
                                result.put("messageThreadId", messageJSON.getInt("messageThreadId"));
                            }
                        }
                        Log.v("TAG", "Insert Reading =========" + result);
                    }
                }
            } catch (Exception e) {
                LogManager.getLogManager(mContext).log(LogType.ERROR, e);
                result = null;
            }


        } else {
            // On timeout or error code 14 the reading is reported with READING_ID -2
            result = new HashMap<String, Integer>();
            result.put("READING_ID", -2);
            return result;
        }
        return result;
    }

    public String handleGetProgramIntro(BaseHttpResponse httpResponse) throws IOException {
        sErrorCode = 0;
        StatusLine status = httpResponse.response.getStatusLine();
        // The client is released only on the success path. A non-200 status or an empty body
        // returns "".
        if (status.getStatusCode() == 200 && httpResponse.response.getEntity().getContentLength() > 0) { // Success
            // Response
            HttpEntity entity = httpResponse.response.getEntity();
            String entityString = EntityUtils.toString(entity);
            if (entityString != null && entityString.length() > 0) {
                if (httpResponse.getClient() != null)
                    BaseService.removeFromConnPool(httpResponse.getClient());
                return entityString;
            }
        }
        return "";

    }

    /**
     * Every top-level key whose value is an array is read as a list of program forms. Keys holding
     * non-array values are skipped.
     */
    public void handleAllPrograms(BaseHttpResponse httpResponse) {
        JSONObject result = handleResponse(httpResponse);

        try {
            // The retried response is handled first. Parsing of this response's keys still
            // continues afterwards.
            if (sRetry) {
                AuthService.getInstance(ApplicationData.getAppContext());
                handleAllPrograms(AuthService.retryPost());
            }
            String key;
            Iterator<String> programsIterator = result.keys();
            JSONArray jsonPrograms;

            while (programsIterator.hasNext()) {
                key = programsIterator.next();
                jsonPrograms = result.optJSONArray(key);

                for (int i = 0; jsonPrograms != null && i < jsonPrograms.length(); i++) {
                    JSONObject jsonForms = (JSONObject) jsonPrograms.get(i);

                    // Save Form for custom log entry
                    FormCategory category = FormCategory.getCategoryFromName(jsonForms.optString("categoryName"));
                    // Each form is saved as an active custom form, whatever type it has on the
                    // server.
                    FormType customType = new FormType(FormType.CUSTOM_FORM_ID, "CUSTOM_FORM", FormType.DataSource.CUSTOM.getId(), true);

                    Form form = Form.buildForm(jsonForms, category, customType, mContext);
                    // Each form gets a required dateTime field before it is saved, so every entry
                    // logged against it carries a timestamp.
                    Field field = new Field(true, "dateTime", FieldType.DATE_TIME);
                    form.addField("dateTime", field, true);
                    form.saveForm(mContext);
                }
            }
        } catch (Exception e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }

    }

    /**
     * Returns null when the response has no Form object or parsing fails.
     */
    public Form handleGetProgramForm(BaseHttpResponse httpResponse, FormCategory category, Form formTemplate) throws IOException {
        JSONObject result = handleResponse(httpResponse);
        try {
            if (sRetry) {
                AuthService.getInstance(ApplicationData.getAppContext());
                return handleGetProgramForm(AuthService.retryPost(), category, formTemplate);
            } else {
                JSONObject formObj = result.optJSONObject("Form");
                if (formObj != null) {
                    Form form = Form.buildForm(formObj, category, formTemplate.getType(), mContext);
                    // The type is set again from the template after building, so the returned form
                    // always carries the template's type.
                    form.setType(formTemplate.getType());
                    return form;
                }
            }
        } catch (Exception e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }

        return null;
    }

    public Form handleGetFormDetails(BaseHttpResponse httpResponse, boolean active) throws IOException {
        try {
            // In this handler sRetry is read before handleResponse runs on this response.
            if (sRetry) {
                AuthService.getInstance(ApplicationData.getAppContext());
                return handleGetFormDetails(AuthService.retryPost(), active);
            } else {
                JSONObject result = handleResponse(httpResponse);
                JSONObject formObj = result.optJSONObject("formDetails");
                if (formObj != null) {
                    // Save Form for custom log entry
                    String categoryName = formObj.optString("categoryName");
                    FormCategory category = FormCategory.getCategoryFromName(categoryName);
                    // The active flag passed in becomes the form type's active state.
                    FormType customType = new FormType(FormType.CUSTOM_FORM_ID, "CUSTOM_FORM", FormType.DataSource.CUSTOM.getId(), active);
                    Form form = Form.buildForm(formObj, category, customType, mContext);
                    Field field = new Field(true, "dateTime", FieldType.DATE_TIME);
                    form.addField("dateTime", field, true);
                    form.setType(customType);
                    form.saveForm(mContext);
                    return form;
                }
            }
        } catch (Exception e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }
        return null;
    }

    /**
     * Returns an empty list for an empty Trackers array, and null when the array is missing or
     * parsing fails.
     */
    public List<Tracker> handleGetProgramTrackers(BaseHttpResponse httpResponse) throws IOException {

        JSONObject result = handleResponse(httpResponse);
        try {
            if (sRetry) {
                AuthService.getInstance(ApplicationData.getAppContext());
                return handleGetProgramTrackers(AuthService.retryPost());
            } else {
                JSONArray trackersArray = result.optJSONArray("Trackers");
                if (trackersArray != null) {
                    List<Tracker> trackers = new ArrayList<Tracker>(trackersArray.length());
                    for (int i = 0; i < trackersArray.length(); i++) {
                        JSONObject trackerObject = trackersArray.getJSONObject(i);
                        Tracker tracker = parseTrackerObject(trackerObject);
                        // Trackers that parseTrackerObject cannot build are dropped, so the list
                        // may be shorter than the array.
                        if (tracker != null) {
                            trackers.add(tracker);
                        }
                    }
                    return trackers;
                }
            }
        } catch (Exception e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }

        return null;
    }

    public Boolean handleGetProviders(BaseHttpResponse httpResponse, String program) throws IOException {
        JSONObject result = handleResponse(httpResponse);
        try {
            if (sRetry) {
                AuthService.getInstance(ApplicationData.getAppContext());
                return handleGetProviders(AuthService.retryPost(), program);
            } else {
                // 204 means no content. This counts as success with nothing to store, before any
                // body is read.
                if (httpResponse.response.getStatusLine().getStatusCode() == 204) {
                    return true;
                }
                // A body without providerList returns false, unlike 204.
                if (result != null && result.has("providerList")) {
                    JSONArray providersArray = result.optJSONArray("providerList");
                    if (providersArray != null) {
                        for (int i = 0; i < providersArray.length(); i++) {
                            JSONObject providerObject = providersArray.getJSONObject(i);
                            buildProviderFormFromJson(providerObject, program);
                        }
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }

        return false;
    }

    public boolean handleGetAllProviders(BaseHttpResponse httpResponse) throws IOException {
        JSONObject result = handleResponse(httpResponse);
        try {
            if (sRetry) {
                AuthService.getInstance(ApplicationData.getAppContext());
                return handleGetAllProviders(AuthService.retryPost());
            } else {
                // Only keys naming an active program are read. Provider arrays under any other key
                // are ignored.
                Set<String> activePrograms = AppPrefs.getInstance(ApplicationData.getAppContext()).getStringSet("active_programs");
                if (result != null) {
                    JSONObject providerObject;
                    JSONArray providersArray;
                    for (String program : activePrograms) {


                        if (result.has(program)) {
                            providersArray = result.optJSONArray(program);
                            if (providersArray != null) {
                                for (int i = 0; i < providersArray.length(); i++) {
                                    providerObject = providersArray.getJSONObject(i);
                                    // Entries that serialize to blank text are skipped, so they
                                    // never reach the provider form.
                                    if (providerObject != null && !providerObject.toString().trim().isEmpty()) {
                                        buildProviderFormFromJson(providerObject, program);
                                        // The flag is raised once, on the first stored provider,
                                        // and never cleared here.
                                        if (!ProviderDTOList.getInstance().hasProviders()) {
                                            ProviderDTOList.getInstance().setProviderExists(true);
                                        }
                                    }
                                }

                            }
                        }
                    }
                    // Returns true whenever a body was parsed, even if no active program had
                    // providers.
                    return true;
                }
            }
        } catch (Exception e) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
        }

        return false;
    }

    /**
     * Fills the shared PROVIDER template form's meta values from one provider object. It does
     * nothing when that template is not found. Fields absent from the JSON keep whatever value the
     * previous call left.
     */
    public void buildProviderFormFromJson(JSONObject providerObject, String program) {
        Form proForm = Form.findFormByName(ApplicationData.getAppContext(), "PROVIDER", FormCategory.getCategoryFromName("PROVIDER_PROFILE_FORM"), true);
        if (proForm != null) {
            // The raw JSON and the program are always overwritten, so each entry stays linked to
            // the program it came from.
            proForm.getMeta().get("providerJson").setValue(providerObject.toString());
            proForm.getMeta().get("program").setValue(program);
            if (providerObject.has("providerId")) {
                proForm.getMeta().get("providerId").setValue(providerObject.optString("providerId"));
            }
            if (providerObject.has("title")) {
                proForm.getMeta().get("title").setValue(providerObject.optString("title"));
            }
            if (providerObject.has("firstName")) {
                proForm.getMeta().get("firstName").setValue(providerObject.optString("firstName"));
            }
            if (providerObject.has("lastName")) {
                proForm.getMeta().get("lastName").setValue(providerObject.optString("lastName"));
            }
            if (providerObject.has("companyName")) {
                proForm.getMeta().get("companyName").setValue(providerObject.optString("companyName"));
            }
            if (providerObject.has("role")) {
                proForm.getMeta().get("role").setValue(providerObject.optString("role"));
            }
            if (providerObject.has("imageLink")) {
                proForm.getMeta().get("imageLink").setValue(providerObject.optString("imageLink"));
                // Download the provider image in the background
                new DownloadImageTask((SuperActionBarActivity) mContext, providerObject.optString("imageLink"), ImageUtils.getProviderImgPath()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            }
            // A missing "selected" key is stored as false.
            boolean bSelected = false;
            if (providerObject.has("selected")) {
                bSelected = providerObject.optBoolean("selected");
                // The selected-providers flag is set on the first selected provider and not reset
                // here.
                if (bSelected && !ProviderDTOList.getInstance().hasSelectedProviders()) {
                    ProviderDTOList.getInstance().setSelectedProviders(true);
                }
            }
            proForm.getMeta().get("selected").setValue(bSelected);
            // The entry is saved only when no provider matching this form and program is already
            // stored, so repeated fetches do not add duplicates.
            if (!Form.isProviderExists(ApplicationData.getAppContext(), proForm, program)) {
                proForm.saveEntry(ApplicationData.getAppContext());
            }
        }
    }

    public LinkedHashMap<Form, String> handleGetFormsForProgram(BaseHttpResponse httpResponse) throws IOException {
        JSONObject result;
        // A LinkedHashMap keeps the forms in server order, mapped to their programCode.
        LinkedHashMap<Form, String> programFormMap = null;
        try {
            result = handleResponse(httpResponse);
            programFormMap = new LinkedHashMap<>();
            if (sRetry) {
                AuthService.getInstance(ApplicationData.getAppContext());
                programFormMap = handleGetFormsForProgram(AuthService.retryPost());
            } else {

                JSONArray jsonProgramForms = result.optJSONArray("programForms");
                if (jsonProgramForms != null) {
                    for (int i = 0; i < jsonProgramForms.length(); i++) {
                        JSONObject forms = jsonProgramForms.getJSONObject(i);
                        JSONArray jsonForms = forms.optJSONArray("forms");
                        // Forms under an entry with no programCode are skipped.
                        String programCode = forms.optString("programCode", "");

                        for (int j = 0; jsonForms != null && j < jsonForms.length(); j++) {
                            if (jsonForms != null) {
                                JSONObject jObj = jsonForms.getJSONObject(j);
                                if (jObj != null) {
                                    FormCategory category = FormCategory.getCategoryFromName(jObj.optString("formCategory"));
                                    FormType customType = new FormType(FormType.CUSTOM_FORM_ID, "CUSTOM_FORM", FormType.DataSource.CUSTOM.getId(), true);
                                    // Only id, title, name and type are set. Fields are not built
                                    // and nothing is saved here.
                                    Form form = new Form(customType, category);
                                    if (form != null && !programCode.equals("")) {
                                        form.setFormId(jObj.optLong("formId"));
                                        form.setTitle(jObj.optString("formTitle"));
                                        form.setName(jObj.optString("formName"));
                                        form.setType(customType);

                                        programFormMap.put(form, programCode);
                                    }
                                }
                            }
                        }


                    }
                }
            }

        } catch (Exception e) {
            // Any error returns null instead of a partial map, so null means failure and an empty
            // map means no forms.
            LogManager.getLogManager(mContext).log(LogType.ERROR, e);
            programFormMap = null;
        }
        return programFormMap;
    }

    public long handleUploadProgramProfile(BaseHttpResponse httpResponse) throws IOException {
        handleResponse(httpResponse);
        try {
            if (sRetry) {
                AuthService.getInstance(ApplicationData.getAppContext());
                return handleUploadProgramProfile(AuthService.retryPost());
            } else {
                // Returns sErrorCode as left by handleResponse. -1 is returned only when the retry
                // path throws.
                return sErrorCode;
            }
        } catch (Exception e) {
            Log.e("Response", "Error occurred", e);
        }
        return -1;
    }
}
