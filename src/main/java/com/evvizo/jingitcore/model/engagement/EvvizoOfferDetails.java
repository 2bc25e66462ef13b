/*
 * Reads offer details from an org.json object key by key, handing payouts and each location to
 * Gson and each retailer to EvvizoRetailers. Every key except images.tileUrl is read with a
 * throwing getter, so a missing one raises JSONException, which is logged and rethrown as
 * InterpretException. Image URLs whose text is "null" are left as Java null, which EvvizoOffer
 * relies on when picking a tile image.
 */
package com.evvizo.jingitcore.model.engagement;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.assets.AssetCatalogReference;
import com.evvizo.jingitcore.model.Money;
import com.evvizo.jingitcore.networking.InterpretException;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents an internal model of the EvvizoOfferDetails JSON. It is currently not taking advantage
 * of Gson parsing in the same way that EvvizoEngagement is.
 *
 * Relies on the following models:
 *  - Money
 *  - AssetCatalogReference
 */
public class EvvizoOfferDetails implements Serializable {

    private static final String LOGTAG = EvvizoOfferDetails.class.getSimpleName();

    public int id;
    public String state;
    public String name;
    public String description;

    private String assetCatalogUrl;
    private AssetCatalogReference assetCatalogReference;
    public List<Money> payouts;

    public ArrayList<EvvizoLocation> locations;
    public ArrayList<EvvizoRetailers> retailers;

    public String thumbnailUrl;
    public String detailUrl;
    public String detailRetinaUrl;
    public String tileUrl;

    public String instruction;
    public String details;
    public String legal;

    private String brand;

    public EvvizoOfferDetails(JSONObject jsonObject) throws InterpretException {
        try {
            id = jsonObject.getInt("id");
            state = jsonObject.getString("state");
            name = jsonObject.getString("name");
            description = jsonObject.getString("description");
            assetCatalogUrl = jsonObject.getString("assetCatalogUrl");
            // Created here from the catalog URL with a one-element list holding "EN", and returned
            // as is by getAssetCatalogReference.
            assetCatalogReference = new AssetCatalogReference(assetCatalogUrl, Arrays.asList("EN"));
            // The anonymous TypeToken subclass keeps the List<Money> element type at runtime;
            // without it Gson would produce generic maps instead of Money objects.
            Type collectionType = new TypeToken<List<Money>>() {}.getType();
            Gson gson = new GsonBuilder().create();
            // The array is turned back into text so Gson can parse it; Gson's own parse errors are
            // not JSONException and escape the catch.
            payouts = gson.fromJson(jsonObject.getJSONArray("payouts").toString(), collectionType);
            // Locations and retailers start as fresh lists, so an empty JSON array leaves an empty
            // list, not null.
            locations = new ArrayList<>();
            JSONArray jLocations = jsonObject.getJSONArray("locations");
            for (int i = 0 ; i < jLocations.length() ; i++){
                // Each element is turned back into text so Gson can map it through
                // EvvizoLocation's SerializedName fields.
                EvvizoLocation location = new GsonBuilder().create().fromJson(jLocations.get(i).toString(), EvvizoLocation.class);
                locations.add(location);
            }
            retailers = new ArrayList<>();
            JSONArray jRetailers = jsonObject.getJSONArray("retailers");
            for (int i = 0 ; i < jRetailers.length() ; i++){
                // A non-object element throws ClassCastException, which the catch does not handle.
                // An InterpretException from EvvizoRetailers passes through without being logged
                // here.
                EvvizoRetailers retailer = new EvvizoRetailers((JSONObject)jRetailers.get(i));
                retailers.add(retailer);
            }
            // The images object and its thumbnail and detail keys are required; only tileUrl is
            // checked with has first.
            JSONObject jImages = jsonObject.getJSONObject("images");
            // Android's org.json getString returns the text "null" for a JSON null, so this check
            // leaves the field null instead: {"thumbnailUrl": null} gives a null thumbnailUrl.
            if (!"null".equalsIgnoreCase(jImages.getString("thumbnailUrl"))) {
                thumbnailUrl = jImages.getString("thumbnailUrl");
            }
            if (!"null".equalsIgnoreCase(jImages.getString("detailUrl"))) {
                detailUrl = jImages.getString("detailUrl");
            }
            if (!"null".equalsIgnoreCase(jImages.getString("detailRetinaUrl"))) {
                detailRetinaUrl = jImages.getString("detailRetinaUrl");
            }
            if (jImages.has("tileUrl") && !"null".equalsIgnoreCase(jImages.getString("tileUrl"))) {
                tileUrl = jImages.getString("tileUrl");
            }
            instruction = jsonObject.getString("instruction");
            // The JSON key whereTo is stored in the details field.
            details = jsonObject.getString("whereTo");
            legal = jsonObject.getString("legal");
            brand = jsonObject.getString("brand");

        } catch (JSONException e) {
            CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Exception while creating offer details", e);
            throw new InterpretException(e);
        }
    }

    public final String getBrand(){
        return brand;
    }

    public final AssetCatalogReference getAssetCatalogReference(){ return assetCatalogReference; }
}
