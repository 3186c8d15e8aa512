/*
 * Holds a name/value pair of strings and converts lists of them to and from a JSON array of
 * objects keyed "name" and "value". toJsonArray builds the array and toJsonString serializes it.
 * parseAttributes reads such text back and keeps only those two keys. Failures are logged rather
 * than thrown, so callers get a shorter array or list instead of an exception.
 */
package com.almeren.client.android;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Attribute {

    private String name;
    private String value;

    public Attribute(){

    }

    public Attribute(String name){
        this.name = name;
    }

    public Attribute(String name, String value){
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }


    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }


    /**
     * Returns null, not "[]", for a null or empty list, because toJsonArray does. Otherwise it
     * returns compact text such as [{"name":"a","value":"b"}].
     */
    public static String toJsonString(List<Attribute> attributes) {
        JSONArray array = toJsonArray(attributes);
        return array == null ? null : array.toString();
    }
    
    /**
     * Entries are written in list order. A null value leaves the "value" key out, since org.json's
     * put removes the mapping for null. An entry whose put throws is logged and skipped, and the
     * remaining entries are still written.
     */
    public static JSONArray toJsonArray(List<Attribute> attributes) {
        JSONArray array = null;
        if(attributes != null && attributes.size() > 0){
            array = new JSONArray();
            for(Attribute attribute : attributes){
                try{
                    JSONObject obj = new JSONObject();
                    obj.put("name", attribute.getName());
                    obj.put("value", attribute.getValue());
                    array.put(obj);
                }catch(JSONException je){
                    Logger.error("PlacedAgent", "Error creating Attribute JSON.", je);
                }
            }
        }
        return array;
    }

    public static List<Attribute> parseAttributes(String jsonStr) {
        List<Attribute> attributeList = new ArrayList<Attribute>();
        if(!TextUtils.isEmpty(jsonStr)){
            try{
                JSONArray array = new JSONArray(jsonStr);

               for(int i = 0; i < array.length(); i++) {
                  JSONObject obj = array.getJSONObject(i);
                  JSONArray names = obj.names();

                   // An entry lacking either key, or both (names() is then null), still produces an
                   // Attribute, with that part null.
                   String name = null, value = null;
                   for(int j = 0; null != names && j < names.length(); j++) {                       
                       String key = names.getString(j);
                       // getString turns a non-string value into text, so {"name":"n","value":5}
                       // gives the value "5". Any key other than name and value is ignored.
                       String keyValue = obj.getString(names.getString(j));
                       if(key.equals("name")){
                           name = keyValue;
                       }
                       if(key.equals("value")){
                           value = keyValue;
                       }
                   }
                    attributeList.add(new Attribute(name, value));
               }
            } catch (JSONException e) {
               // A malformed string or an entry that is not an object ends parsing here.
               // Attributes added before it are still returned.
               Logger.error("PlacedAgent", "Error Parsing JSON to Attributes.", e);
            }
        }
        return attributeList;

    }
}
