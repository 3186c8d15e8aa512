/*
 * Downloads a per-user list of named settings from the server and stores each one through a Config
 * setter. updateConfig sends the GET and walks the returned "attribute" array. It maps each
 * entry's "name" onto a ConfigParam constant and hands it to applyConfigParam, which reads "value"
 * with the type that setting needs. Entries are applied one at a time in array order, so a failure
 * in one entry is logged and the rest still apply. After a 200 with entries, or a 204,
 * logConfigParams prints the resulting Config state when logging is on.
 */
package com.almeren.client.android;

import android.content.Context;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ClientConfig {

    /**
     * Each constant is matched to a server entry's "name" after upper-casing in Locale.US, so
     * "d_h" selects D_H whatever the device locale. Renaming a constant changes which server name
     * it accepts. A new constant also needs a case in applyConfigParam, or it only produces a
     * warning there.
     */
    enum ConfigParam {
        A,C,F,G,S,T,V,L,NBM,CSI,
        RSP,WIFI,WIFI_INT,FB,MSI,SCCRL,HFW,R,
        D, D_H, S_MAX, HFW_CON, HFW_PRE,HW,MS,
        LM, SIG_PLACE,CA,AT,SS,ESS,WT,SAI,EZ,
        ALA, PH,BH,RBL,USO,DUI, RDI
    }

    /**
     * Fetches the per-user config over basic auth and applies each entry through applyConfigParam.
     * Returns false on a non-200/204 status, an AgentException or a JSONException. Returns true on
     * 200 or 204. Any other exception is logged and returns false.
     */
    public static boolean updateConfig(final Context context) {
        final PlacedProvider provider = PlacedProvider.getInstance(context);
        final PlacedHttpClient client = new PlacedHttpClient(provider);
        // Basic auth uses the provider's last cached subject key and password, so the request is
        // made as whichever subject was cached last.
        client.setBasicAuth(provider.getLastCachedSubjectKey(), provider.getLastCachedSubjectPassword());
        String clientConfigUrl = "/user/client_config";
        try {
            // An AgentException thrown by the request is caught below and makes the method return
            // false.
            Response result = client.doGet(clientConfigUrl);
            switch (result.getStatusCode()) {
                case 200:
                    JSONObject jsonObject = result.getAs(JSONObject.class);
                    // getJSONArray throws JSONException when "attribute" is missing or is not an
                    // array. Such a 200 body reaches the outer catch and returns false, unlike an
                    // empty array.
                    JSONArray jsonArray = jsonObject.getJSONArray("attribute");
                    if (null == jsonArray || jsonArray.length() == 0) {
                        // An empty array returns true straight away, so logConfigParams is not
                        // called on this path.
                        return true;
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject configParamObject;
                        String name = null;
                        // Each entry has its own try, so a missing "name", a bad "value" or an
                        // unknown name is logged and the loop goes on to the next entry. If a name
                        // appears twice, the later entry's setter call runs last.
                        try {
                            configParamObject = jsonArray.getJSONObject(i);
                            name = configParamObject.getString("name");
                            // Upper-casing before valueOf means {"name":"csi","value":3600}
                            // selects CSI and calls Config.setConfigSyncInterval(context, 3600).
                            // An unknown name such as "xyz" makes valueOf throw
                            // IllegalArgumentException, which is caught below.
                            ConfigParam configParam = ConfigParam.valueOf(name.toUpperCase(Locale.US));
                            applyConfigParam(context, configParam, configParamObject);
                        } catch(JSONException je) {
                            // name is still null here when getJSONObject or getString("name")
                            // threw, so null is logged in place of the name.
                            Logger.error("Error setting config variable: ", name, je);
                        } catch(IllegalArgumentException ie){
                            Logger.warn("unrecognized config variable: ", name);
                        }
                    }
                    break;
                case 204:
                    // A 204 applies no settings, yet it still falls through to logConfigParams and
                    // returns true.
                    Logger.info("No configuration found for user");
                    break;
                default:
                    // Any other status returns false without logging anything.
                    return false;
            }
        } catch (AgentException pe){
            Logger.error("Error getting client config", pe);
            return false;
        }catch (JSONException je) {
            Logger.error("Error getting client config", je);
            return false;
        } catch (Exception e) {
        	Logger.error("Error getting client config", e);
        	return false;
        }

        // Reached only after a 200 with at least one entry, or after a 204. It prints all of
        // Config's current fields, including ones this call did not change.
        logConfigParams();

        return true;
    }

    /**
     * Reads "value" with the getter that matches the setter's type: getLong for the long settings,
     * getBoolean for on/off switches, getInt for MSI and SCCRL, and getString for SIG_PLACE. A
     * missing or wrongly typed value throws JSONException back to updateConfig, which logs it
     * under the entry's name and moves on.
     */
    private static void applyConfigParam(Context context, ConfigParam configParam, JSONObject paramObject)
            throws JSONException {

        switch(configParam) {
            case A:
                Config.setActivityInterval(context, paramObject.getLong("value"));
                break;
            case C:
                Config.setCellInterval(context, paramObject.getLong("value"));
                break;
            case F:
                Config.setFixInterval(context, paramObject.getLong("value"));
                break;
            case G:
                Config.setGpsInterval(context, paramObject.getLong("value"));
                break;
            case S:
                Config.setSleepInterval(context, paramObject.getLong("value"));
                break;
            case T:
                Config.setTimeoutInterval(context, paramObject.getLong("value"));
                break;
            case V:
                Config.setVelocityInterval(context, paramObject.getLong("value"));
                break;
            case L:
                Config.setLocationInterval(context, paramObject.getLong("value"));
                break;
            case CSI:
                Config.setConfigSyncInterval(context, paramObject.getLong("value"));
                break;
            case D:
                Config.setDwellInterval(context, paramObject.getLong("value"));
                break;
            case D_H:
                Config.setDwellHalfInterval(context, paramObject.getLong("value"));
                break;
            // Because "value" is never read here, an NBM entry with a missing or malformed value
            // raises no error.
            case NBM:
                // Accepted but ignored.
                break;
            case RSP:
                Config.setRestrictSync(context,paramObject.getBoolean("value"));
                break;
            case WIFI:
                Config.setWifiDataEnabled(context,paramObject.getBoolean("value"));
                break;
            case WIFI_INT:
                Config.setWifiInterval(context, paramObject.getLong("value"));
                break;
            case FB:
                Config.setFacebookEnabled(context,paramObject.getBoolean("value"));
                break;
            case MSI:
                // The third argument, true here and false for RDI, is passed to the setter as it
                // stands.
                Config.setMinScanInterval(context, paramObject.getInt("value"), true);
                break;
            case SCCRL:
                Config.setSccrlLimit(context, paramObject.getInt("value"));
                break;
            case R:
                Config.setSleepRandomPercent(context, paramObject.getLong("value"));
                break;
            case S_MAX:
                Config.setSleepMaxInterval(context, paramObject.getLong("value"));
                break;
            case HFW:
                Config.setHfwDefault(context, paramObject.getLong("value"));
                break;
            case HFW_CON:
                Config.setHfwConservative(context, paramObject.getLong("value"));
                break;
            case HFW_PRE:
                Config.setHfwPrecise(context, paramObject.getLong("value"));
                break;
            case MS:
                Config.setMotionSensorEnabled(context, paramObject.getBoolean("value"));
                break;
            case HW:
                Config.setHardwareEnabled(context,paramObject.getBoolean("value"));
                break;
            case SIG_PLACE:
                // SIG_PLACE is the only string setting. getString also turns a number or boolean
                // into text rather than failing.
                Config.setSignaturePayload(context, paramObject.getString("value"));
                break;
            case LM:
                Config.setLogModel(context, paramObject.getBoolean("value"));
                break;
            case CA:
                Config.setCellAccessEnabled(context, paramObject.getBoolean("value"));
                break;
            case AT:
                Config.setActivityTimeout(context, paramObject.getLong("value"));
                break;
            case SS:
                Config.setSleepStepInterval(context, paramObject.getLong("value"));
                break;
            case ESS:
                Config.setEssEnabled(context, paramObject.getBoolean("value"));
                break;
            case WT:
            	Config.setUseWifiTier(context, paramObject.getBoolean("value"));
            	break;
            case SAI:
            	Config.setUseActivity(context, paramObject.getBoolean("value"));
            	break;
            case EZ:
                Config.setUseZoning(context, paramObject.getBoolean("value"));
                break;
            case ALA:
                Config.setAlarmInterval(context, paramObject.getLong("value"));
                break;
            case PH:
                Config.setPlaceHistoryEnabled(context, paramObject.getBoolean("value"));
                break;
            case BH:
                Config.setBehaviorHistoryEnabled(context, paramObject.getBoolean("value"));
                break;
            case RBL:
                Config.setRoamBlockingEnabled(context, paramObject.getBoolean("value"));
                break;
            case USO:
                Config.setUsageOptOut(context, paramObject.getBoolean("value"));
                break;
            case DUI:
            	Config.setDataUploadInterval(context, paramObject.getLong("value"));
            	break;
            case RDI:
                Config.setRestrictDeviceIds(context, paramObject.getBoolean("value"), false);
                break;
            // Every constant currently has a case above, so this branch is not reached today.
            default:
                Logger.warn("unrecognized config param: ", String.valueOf(configParam));
                break;
        }
    }

    /**
     * Returns at once unless Config.loggingEnabled is set. Otherwise it prints Config's static
     * fields, not the server response, so the output shows values as they stand after any setters
     * ran. Labels do not all match the server names, for example SA for SAI and WIFI_DATA for
     * WIFI. NBM, ALA, RBL and USO are not printed.
     */
    public static void logConfigParams() {
        if (!Config.loggingEnabled) {
            return;
        }
        Logger.verbose("Config Param A: ", Long.toString(Config.activityInterval));
        Logger.verbose("Config Param C: ", Long.toString(Config.cellInterval));
        Logger.verbose("Config Param F: ", Long.toString(Config.fixInterval));
        Logger.verbose("Config Param G: ", Long.toString(Config.gpsInterval));
        Logger.verbose("Config Param S: ", Long.toString(Config.sleepInterval));
        Logger.verbose("Config Param T: ", Long.toString(Config.timeoutInterval));
        Logger.verbose("Config Param V: ", Long.toString(Config.velocityInterval));
        Logger.verbose("Config Param L: ", Long.toString(Config.locationInterval));
        Logger.verbose("Config Param R: ", Long.toString(Config.sleepRandomPercent));
        Logger.verbose("Config Param D: ", Long.toString(Config.dwellInterval));
        Logger.verbose("Config Param D_H: ", Long.toString(Config.dwellHalfInterval));
        Logger.verbose("Config Param S_MAX: ", Long.toString(Config.sleepMaxInterval));
        Logger.verbose("Config RSP: ", Boolean.toString(Config.restrictSync));
        Logger.verbose("Config Param CSI: ", Long.toString(Config.configSyncInterval));
        Logger.verbose("Config Param WIFI_DATA: ", Boolean.toString(Config.wifiDataEnabled));
        Logger.verbose("Config Param WIFI_INTERVAL: ", Long.toString(Config.wifiInterval));
        Logger.verbose("Config Param FACEBOOK: ", Boolean.toString(Config.facebookEnabled));
        Logger.verbose("Config Param MSI: ", Integer.toString(Config.minScanInterval));
        Logger.verbose("Config Param SCCRL: ", Integer.toString(Config.sccrlLimit));
        Logger.verbose("Config Param HFW: ", Long.toString(Config.hfwDefault));
        Logger.verbose("Config Param HFW Conservative: ", Long.toString(Config.hfwConservative));
        Logger.verbose("Config Param HFW Precise: ", Long.toString(Config.hfwPrecise));
        Logger.verbose("Config Param SIG_PLACE: ", Config.signaturePayload);
        Logger.verbose("Config Param HW: ", Boolean.toString(Config.hardwareEnabled));
        Logger.verbose("Config Param MS: ", Boolean.toString(Config.motionSensorEnabled));
        Logger.verbose("Config Param LM: ", Boolean.toString(Config.logModel));
        Logger.verbose("Config Param CA: ", Boolean.toString(Config.cellAccessEnabled));
        Logger.verbose("Config Param AT: ", Long.toString(Config.activityTimeout));
        Logger.verbose("Config Param SS: ", Long.toString(Config.sleepStepInterval));
        Logger.verbose("Config Param ESS: ", Boolean.toString(Config.essEnabled));
        Logger.verbose("Config Param WT: ", Boolean.toString(Config.useWifiTier));
        Logger.verbose("Config Param SA: ", Boolean.toString(Config.useActivity));
        Logger.verbose("Config Param EZ: ", Boolean.toString(Config.useZoning));
        Logger.verbose("Config Param PH: ", Boolean.toString(Config.placeHistoryEnabled));
        Logger.verbose("Config Param BH: ", Boolean.toString(Config.behaviorHistoryEnabled));
        Logger.verbose("Config Param DUI: ", Long.toString(Config.dataUploadInterval));
        Logger.verbose("Config Param RDI: ", Boolean.toString(Config.restrictDeviceIds));
    }



}
