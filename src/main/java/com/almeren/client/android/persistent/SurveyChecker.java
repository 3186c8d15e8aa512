/*
 * Runs the survey-status query and survey deletion as background AsyncTasks, each held in a static
 * field so only one of each kind is pending at a time. Both entry points take two strings from
 * PlacedAgentSingleton and pass them as the task parameters. The status task calls the survey API
 * with basic auth, records the check time, stores the hasActiveSurvey flag and reports it to the
 * callback on the main thread. The delete task turns the pair into an RSA-encrypted Base64 token,
 * sends a DELETE carrying it, and then clears the stored survey flag.
 */
package com.almeren.client.android.persistent;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Build;
import android.util.Base64;

import com.almeren.client.android.PlacedAgentSingleton;
import com.almeren.client.android.persistent.encoding.Base64Encoder;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

class SurveyChecker {
    private static final String TAG = SurveyChecker.class.getSimpleName();

    private static SurveyTask surveyTask;

    private static DeleteSurveyTask deleteTask;

    public static void checkSurvey(Activity activity, SurveyStatusCallback callback) {
        PlacedAgentSingleton pas = PlacedAgentSingleton.getInstance(activity, PlacedPrefs.getApiKey(activity));
        // A new task starts only when none exists or the last one has finished. A call made while
        // one is pending or running is dropped, and its callback is never invoked.
        if (surveyTask == null || surveyTask.getStatus() == Status.FINISHED) {
            surveyTask = new SurveyTask(activity, callback);
            executeTask(surveyTask, pas.getUserId(), pas.isInitialized());
        }
    }

    public static void deleteSurvey(Context context) {
        PlacedAgentSingleton pas = PlacedAgentSingleton.getInstance(context, PlacedPrefs.getApiKey(context));
        if (deleteTask == null || deleteTask.getStatus() == Status.FINISHED) {
            deleteTask = new DeleteSurveyTask(context);
            executeTask(deleteTask, pas.getUserId(), pas.isInitialized());
        }
    }

    private static void executeTask(AsyncTask<String, String, Boolean> task, String userId, String userSecret) {
        // From Honeycomb on, execute() runs tasks one after another on a single thread, so the
        // thread-pool executor is requested to avoid waiting behind unrelated tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userId, userSecret);
        } else {
            task.execute(userId, userSecret);
        }
    }

    private static class SurveyTask extends AsyncTask<String, String, Boolean> {
        private Activity activity;

        private Context context;

        private SurveyStatusCallback callback;

        public SurveyTask(Activity activity, SurveyStatusCallback callback) {
            this.activity = activity;
            this.context = activity.getApplicationContext();
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(String... creds) {
            PlacedLogger.logDebugMessage("SurveyTask", "running in background");
            // Exactly two strings are expected, the user id first. Any other count returns false
            // without touching the network.
            if (creds.length != 2) {
                PlacedLogger.logMessage("PlacedAgent", "No/Invalid user creds for SurveyTask");
                return false;
            }
            ConnectivityManager cManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cManager.getActiveNetworkInfo();
            // With no connected network the task returns false, so onPostExecute records the
            // survey as inactive.
            if (netInfo != null && netInfo.isConnected()) {
                RestClient rc = new RestClient();
                rc.withBasicAuth(creds[0], creds[1]);
                rc.addParam("version", "1");

                JSONObject jsonObj = rc.get("https://api.survey-service.example/api/v2/user/me/info");
                if (jsonObj != null) {
                    PlacedPrefs.markSurveyCheck(context);
                    try {
                        // A missing key counts as no active survey. A value that is neither a
                        // boolean nor a "true"/"false" string throws and falls through to false.
                        return jsonObj.has("hasActiveSurvey") && jsonObj.getBoolean("hasActiveSurvey");
                    } catch (JSONException e) {
                        PlacedLogger.logException("PlacedAgent", "Error getting json info", e);
                    }
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread. The flag is stored before the callback, so the callback
            // sees the updated preference.
            PlacedPrefs.setSurveyActive(context, result.booleanValue());
            if (result != null &&
                    null != activity && null != callback) {
                callback.onSurveyStatusUpdate(result.booleanValue());
            }
            // Clearing the field lets the next checkSurvey call create a task without depending on
            // the FINISHED status.
            surveyTask = null;
        }

    }

    private static class DeleteSurveyTask extends AsyncTask<String, String, Boolean> {
        private Context context;

        public DeleteSurveyTask(Context context) {
            this.context = context.getApplicationContext();
        }

        @Override
        protected Boolean doInBackground(String... creds) {
            PlacedLogger.logDebugMessage("SurveyTask", "running in background");
            if (creds.length != 2) {
                PlacedLogger.logMessage("PlacedAgent", "No/Invalid user creds for SurveyTask");
                return false;
            }
            ConnectivityManager cManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cManager.getActiveNetworkInfo();
            boolean deleted = false;
            if (netInfo != null && netInfo.isConnected()) {
                RestClient rc = new RestClient();

                // encodeToken returns null when encryption fails. deleteUrl then stays null, no
                // request is sent and the result is false.
                String encodedToken = encodeToken(creds[0], creds[1]);
                String deleteUrl = null;
                try {
                    if (null != encodedToken) {
                        // URL-encoding is required because Base64 output can contain '+', '/' and
                        // '=', and with DEFAULT flags it also contains line breaks.
                        deleteUrl = "https://www.charity-partner.example/delete_survey?token=" +
                                URLEncoder.encode(encodedToken, "utf-8");
                    }
                } catch (UnsupportedEncodingException uee) {
                    PlacedLogger.logException(TAG, "Unable to encode token", uee);
                }
                if (null != deleteUrl) {
                    deleted = rc.delete(deleteUrl);
                }
            }
            return deleted;

        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The flag is cleared even when the deletion failed or no network was available.
            PlacedPrefs.setSurveyActive(context, false);
            deleteTask = null;
        }
    }

    /**
     * Encrypts "userId:userKey" with an RSA public key built from the embedded modulus and
     * exponent 0x010001 (65537), using PKCS#1 v1.5 padding from the "BC" provider, then
     * Base64-encodes the ciphertext. Because of the random padding, the same input gives a
     * different token each time. Returns null if any step throws, for example when the provider is
     * missing or the message is too long for the key.
     */
    public static String encodeToken(String userId, String userKey) {
        BigInteger modulus  = new BigInteger(
                "A42E869F010C18A7C9E4759290A44ECDDA51CD9245A772EF7DE57F197D010DC5" +
                        "AAEBF0FF4EEBDBCBA73C21C446B1A247199FB994A19B04B5BF64D5B4CEE14034" +
                        "381C96488E5EB7F020F0EA15D3165A0BF664F326B213FD80E05AC1805D7EFBD8" +
                        "386743E4E35C44CF731C64E8F97E738811C85DF6744B90864CED3C765F241394" +
                        "81FCA1892064227BEC6156A0CB33D5F4095EBBEE00B85C72839A4800D459956C" +
                        "EE27E53C01AA1FACA58842961FB286DE5CFABE1649C6EAE3CC4BB948E74B990E" +
                        "81E3F495B0094B2034EDE8220B507DFA1E6295273D4886CD00CE99E0F8E0DF85" +
                        "369FECE17FED6CABD87A29525B35754CD6304B2711966326663B754B642B9D05", 16);
        BigInteger exponent = new BigInteger("010001", 16);
        // A null argument becomes the text "null" through string concatenation rather than causing
        // a failure.
        String message = userId + ":" + userKey;

        // Encrypt "userId:userKey" with the RSA public key using the BC provider
        String encodedText = null;
        try {
            RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, exponent);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA", "BC");
            RSAPublicKey pubKey = (RSAPublicKey) keyFactory.generatePublic(keySpec);
            Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding", "BC");
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);
            // getBytes() uses the platform default charset to turn the message into bytes before
            // encryption.
            encodedText = Base64Encoder.encode(cipher.doFinal(message.getBytes()), Base64.DEFAULT);
        } catch (Exception e) {
            PlacedLogger.logException(TAG, "Error encoding user token", e);
        }

        return encodedText;
    }
}
