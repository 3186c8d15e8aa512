/*
 * Holds a place record and converts lists of them to and from a JSON array of objects. The record
 * has a provider, an identifier, coordinates, a name, a category, address parts and a stable id.
 * toJsonArray writes one object per place, using the field names as keys. parsePlaces reads the
 * same keys back and turns latitude and longitude into Double. Neither method throws: toJsonArray
 * logs a failing place and goes on, while parsePlaces stops at the first error and returns what it
 * had built.
 */
package com.almeren.client.android;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Place {

    /**
     * A shared Place made by the no-argument constructor, so every field starts null. Because it
     * has setters, a change made through it is seen by every user of INSTANCE.
     */
    static final Place INSTANCE = new Place();

    private String provider;
    private String identifier;
    /**
     * Boxed Double, so an unset coordinate stays null rather than 0.0. toJsonArray then leaves the
     * key out, and parsePlaces leaves it null when the key is absent.
     */
    private Double latitude;
    private Double longitude;
    private String name;
    private String category;
    private String street;
    private String city;
    private String state;
    private String zip;
    private String stableId;

    public Place(){

    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getStableId() {
        return stableId;
    }

    public void setStableId(String stableId) {
        this.stableId = stableId;
    }

    /**
     * Returns null, not an empty array, for a null or empty list. A null field leaves its key out,
     * since org.json's put removes the mapping for null. A NaN or infinite latitude or longitude
     * makes put throw JSONException, so that place is logged and dropped while the others are
     * still written.
     */
    public static JSONArray toJsonArray(List<Place> places) {
        JSONArray array = null;
        if(places != null && places.size() > 0){
            array = new JSONArray();
            for(Place place : places){
                try{
                    JSONObject obj = new JSONObject();
                    obj.put("provider", place.getProvider());
                    obj.put("identifier", place.getIdentifier());
                    obj.put("latitude", place.getLatitude());
                    obj.put("longitude", place.getLongitude());
                    obj.put("name", place.getName());
                    obj.put("category", place.getCategory());
                    obj.put("street", place.getStreet());
                    obj.put("city", place.getCity());
                    obj.put("state", place.getState());
                    obj.put("zip", place.getZip());
                    obj.put("stableId", place.getStableId());
                    array.put(obj);
                }catch(JSONException je){
                    Logger.error("PlacedAgent", "Error creating Places JSON.", je);
                }
            }
        }
        return array;
    }

    /**
     * Always returns a list, empty for null or empty input. An empty entry is skipped. If parsing
     * fails partway, such as on a latitude that is not a number, the places added before the
     * failure are kept and returned.
     */
    public static List<Place> parsePlaces(String jsonStr) {
        List<Place> placeList = new ArrayList<Place>();
        if(!TextUtils.isEmpty(jsonStr)){
            try{
                JSONArray array = new JSONArray(jsonStr);

                for(int i = 0; i < array.length(); i++) {
                    // getJSONObject throws for an entry that is not an object, and that ends the
                    // whole parse through the catch below.
                    JSONObject obj = array.getJSONObject(i);
                    JSONArray names = obj.names();
                    if (null == names) {
                        continue;
                    }

                    // The Place is added only after all its keys are read. An error inside one
                    // object therefore drops that object as well as every later one.
                    Place place = new Place();
                    for(int j = 0; j < names.length(); j++) {
                        String key = names.getString(j);
                        // getString turns numbers into text, so {"latitude":40.5} gives "40.5" and
                        // Double.valueOf yields 40.5. A value such as "north" throws
                        // NumberFormatException. Keys not listed below are ignored, and absent
                        // keys leave their fields null.
                        String value = obj.getString(names.getString(j));
                        if(key.equals("provider")){
                            place.setProvider(value);
                        }
                        if(key.equals("identifier")){
                            place.setIdentifier(value);
                        }
                        if(key.equals("latitude")){
                            place.setLatitude(Double.valueOf(value));
                        }
                        if(key.equals("longitude")){
                            place.setLongitude(Double.valueOf(value));
                        }
                        if(key.equals("name")){
                            place.setName(value);
                        }
                        if(key.equals("category")){
                            place.setCategory(value);
                        }
                        if(key.equals("street")){
                            place.setStreet(value);
                        }
                        if(key.equals("city")){
                            place.setCity(value);
                        }
                        if(key.equals("state")){
                            place.setState(value);
                        }
                        if(key.equals("zip")){
                            place.setZip(value);
                        }
                        if(key.equals("stableId")){
                            place.setStableId(value);
                        }
                    }
                    placeList.add(place);
                }
            } catch (JSONException e) {
                Logger.error("PlacedAgent", "Error Parsing JSON to Places.", e);
            } catch (NumberFormatException e) {
                Logger.error("PlacedAgent", "Error Parsing JSON to Places.", e);
            }
        }
        return placeList;

    }
}
