/*
 * Refreshes account data in the background, using the user id from the stored profile and the
 * saved auth token. It first sends the local preferences through UserService and lets
 * FitNinjaResponseHandler process the reply. It then fetches and handles icon details for each
 * stored active program code. Errors are logged and are not reported to any caller.
 */
package com.renmevex.renmevex.login;

import android.content.Context;
import android.os.AsyncTask;

import com.renmevex.renmevex.network.FitNinjaResponseHandler;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.BaseHttpResponse;
import com.renmevex.renmevex.vibrentservice.ProgramService;
import com.renmevex.renmevex.vibrentservice.UserService;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;

import java.util.Set;

public class LoginSubTask extends AsyncTask<String, Integer, Void> {

    @Override
    protected Void doInBackground(String... params) {
        Context ctx = ApplicationData.getAppContext();
        String userId = Profile.fromPreferences(ctx).getUserId();
        String authToken = AppPrefs.getInstance(ctx).getString("auth_token");
        try {
            BaseHttpResponse bhp = null;
            bhp = UserService.getInstance(ctx).setLocalPreferences(userId, authToken);
            FitNinjaResponseHandler.getInstance(ctx).handleSetLocalPrefs(bhp);
        } catch (Exception exp) {
            LogManager.getLogManager(ctx).log(LogType.ERROR, exp);
        }

        // A null or empty set means no active programs, so no icon requests are made.
        Set<String> programsSet = AppPrefs.getInstance(ctx).getStringSet("active_programs");
        if (programsSet != null) {
            // One try covers the whole loop, so an exception on one program skips the codes after
            // it.
            try {
                if (programsSet.size() > 0) {
                    for (String programCode : programsSet) {
                        BaseHttpResponse data = ProgramService.getInstance(ctx).getIconDetails("programCode", programCode);
                        FitNinjaResponseHandler.getInstance(ctx).handleGetIconDetails(data);
                    }
                }
            } catch (Exception exp) {
                LogManager.getLogManager(ctx).log(LogType.ERROR, exp);
            }
        }
        return null;
    }
}
