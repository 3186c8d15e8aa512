/*
 * Runs two background network requests for a survey feature and records their outcome in
 * AgentSettings. checkSurveyStatus asks an info endpoint whether the user has an active survey,
 * stores the answer and reports it to a callback. deleteSurvey sends an RSA-encrypted token to a
 * delete endpoint and then marks the survey inactive. Each task kind is kept in a static field, so
 * a request made while one is pending is ignored, and onPostExecute clears that field. Both tasks
 * get agent.isInitialized() and agent.getSessionId() as their two string parameters, which they
 * treat as user id and token.
 */
package com.almeren.client.android.persistent;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;

import com.almeren.client.android.AgentCore;
import com.almeren.client.android.persistent.encoding.Base64Helper;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

class SurveyManager {
    private static final String TAG = SurveyManager.class.getSimpleName();
    /**
     * Non-null and not FINISHED means a status request is in flight.
     */
    private static SurveyStatusTask surveyTask;
    private static DeleteSurveyTask deleteTask;

    public static void checkSurveyStatus(Activity activity,
            SurveyStatusCallback callback) {
        AgentCore agent = AgentCore.getInstance(activity,
                AgentSettings.getApiKey(activity));
        // A new task starts only when none exists or the last one has finished; otherwise the call
        // is dropped and this callback is never invoked.
        if (null == surveyTask
                || surveyTask.getStatus() == AsyncTask.Status.FINISHED) {
            surveyTask = new SurveyStatusTask(activity, callback);
            executeTask(surveyTask, agent.isInitialized(),
                    agent.getSessionId());
        }
    }

    public static void deleteSurvey(Context context) {
        AgentCore agent = AgentCore.getInstance(context,
                AgentSettings.getApiKey(context));
        // Same single-flight rule as the status check, applied to delete requests.
        if (null == deleteTask
                || deleteTask.getStatus() == AsyncTask.Status.FINISHED) {
            deleteTask = new DeleteSurveyTask(context);
            executeTask(deleteTask, agent.isInitialized(),
                    agent.getSessionId());
        }
    }

    // Encrypts "userId:apiToken" with the bundled RSA public key and returns it Base64-encoded.
    public static String encryptUserToken(String userId,
            String apiToken) {
        // Modulus and exponent are parsed as base-16 text, and the key is rebuilt on every call.
        BigInteger modulus = new BigInteger(
                "A42E869F010C18A7C9E4759290A44E"
                + "CDDA51CD9245A772EF7DE"
                + "57F197D010DC5AAEBF0FF"
                + "4EEBDBCBA73C21C446B1A"
                + "247199FB994A19B04B5BF"
                + "64D5B4CEE14034381C964"
                + "88E5EB7F020F0EA15D316"
                + "5A0BF664F326B213FD80E"
                + "05AC1805D7EFBD8386743"
                + "E4E35C44CF731C64E8F97"
                + "E738811C85DF6744B9086"
                + "4CED3C765F24139481FCA"
                + "1892064227BEC6156A0CB"
                + "33D5F4095EBBEE00B85C7"
                + "2839A4800D459956CEE27"
                + "E53C01AA1FACA58842961"
                + "FB286DE5CFABE1649C6EA"
                + "E3CC4BB948E74B990E81E"
                + "3F495B0094B2034EDE822"
                + "0B507DFA1E6295273D488"
                + "6CD00CE99E0F8E0DF8536"
                + "9FECE17FED6CABD87A295"
                + "25B35754CD6304B2711966"
                + "326663B754B642B9D05",
                16);
        BigInteger exp = new BigInteger("010001",
                16);
        String token = userId + ":" + apiToken;
        try {
            // Both the key factory and the cipher ask for the "BC" provider by name; any failure,
            // including a missing provider, is caught below and null is returned.
            KeyFactory kf = KeyFactory.getInstance("RSA", "BC");
            RSAPublicKey pubKey = (RSAPublicKey) kf
                    .generatePublic(new RSAPublicKeySpec(modulus, exp));
            Cipher cipher = Cipher.getInstance(
                    "RSA/None/PKCS1Padding", "BC");
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);
            // getBytes() uses the platform default charset; with PKCS#1 padding the input must be
            // at most the key length in bytes minus 11, and longer input throws, giving null.
            byte[] encryption = cipher.doFinal(token.getBytes());
            return Base64Helper.encodeBase64(encryption, 0);
        } catch (Exception e) {
            LogHelper.logError(TAG, "Error encoding user token", e);
        }
        // Callers must handle null; DeleteSurveyTask skips the request when it gets null.
        return null;
    }

    /**
     * executeOnExecutor with the thread pool is used from Honeycomb on; older versions fall back
     * to execute(), because executeOnExecutor does not exist there.
     */
    private static void executeTask(AsyncTask<String, String, Boolean> task,
            String userId, String apiToken) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    userId, apiToken);
        } else {
            task.execute(userId, apiToken);
        }
    }

    private static class SurveyStatusTask extends
            AsyncTask<String, String, Boolean> {

        /**
         * The activity serves the connectivity lookup and the null check before the callback;
         * context is the application context used for settings writes.
         */
        private Activity activity;
        private Context context;
        private SurveyStatusCallback callback;

        public SurveyStatusTask(Activity activity, SurveyStatusCallback callback) {
            this.activity = activity;
            this.context = activity.getApplicationContext();
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            LogHelper.logVerbose("SurveyTask", "running in background");
            // The shown callers always pass two values; any other count returns false without
            // touching the network.
            if (params.length != 2) {
                LogHelper.logWarning("PlacedAgent",
                        "No/Invalid user creds for SurveyTask");
                return false;
            }
            ConnectivityManager connMan = (ConnectivityManager) activity
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = connMan.getActiveNetworkInfo();
            // Stays false when offline, when the request returns null, or when the key is absent,
            // so each of these reports no active survey.
            Boolean result = false;
            if (netInfo != null && netInfo.isConnected()) {
                ApiClient client = new ApiClient();
                client.setCredentials(params[0], params[1]);
                client.addParam("version", "1");
                String apiUrl = "https://api.panel-research.example/api/v2/user/me/info";
                JSONObject jsonResponse = client.getJson(apiUrl);
                if (null != jsonResponse) {
                    // The check is marked whenever any JSON arrives, even if the field is missing
                    // or parsing fails.
                    AgentSettings.markSurveyChecked(context);
                    try {
                        // has() guards getBoolean, which throws JSONException on a missing key.
                        boolean hasActiveSurvey = jsonResponse.has("hasActiveSurvey");
                        if (hasActiveSurvey) {
                            result = jsonResponse
                                    .getBoolean("hasActiveSurvey");
                        }
                    } catch (JSONException e) {
                        LogHelper.logError("PlacedAgent",
                                "Error getting json info", e);
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The result is stored before the callback runs, and surveyTask is cleared last so a
            // new check may start.
            AgentSettings.setSurveyActive(context, result);
            if (null != result) {
                // The callback runs only when both the activity and the callback are non-null.
                if (null != activity && null != callback) {
                    callback.onSurveyStatusUpdate(result);
                }
            }
            surveyTask = null;
        }
    }

    private static class DeleteSurveyTask extends
            AsyncTask<String, String, Boolean> {
        private Context context;

        public DeleteSurveyTask(Context context) {
            this.context = context.getApplicationContext();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            LogHelper.logVerbose("SurveyTask", "running in background");
            Boolean result = false;
            if (params.length != 2) {
                LogHelper.logWarning("PlacedAgent",
                        "No/Invalid user creds for SurveyTask");
                return result;
            }
            ConnectivityManager connMan = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = connMan.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                ApiClient client = new ApiClient();
                // The two params are encrypted together as "id:token"; URL encoding is needed
                // because Base64 text can contain '+', '/' and '='.
                String token = encryptUserToken(params[0], params[1]);
                try {
                    String apiUrl = null;
                    if (null != token) {
                        apiUrl = "https://www.donation-hub.example/delete_survey?token="
                                + URLEncoder.encode(token, "utf-8");
                    }
                    if (null != apiUrl) {
                        // The result is whatever sendGet reports; it stays false if encryption or
                        // URL encoding failed.
                        result = client.sendGet(apiUrl);
                    }
                } catch (UnsupportedEncodingException e) {
                    LogHelper.logError(TAG, "Unable to encode token", e);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The survey is marked inactive whatever the request returned, then deleteTask is
            // cleared so another delete can run.
            AgentSettings.setSurveyActive(context, false);
            deleteTask = null;
        }
    }
}
