package ru.brivatec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads the "route" array of an order, [{"lat":"55.75","lng":"37.61"}, ...], into a list of points
 * with keys "lat" and "lng" (as text), in route order.
 */
public class DirectionsJSONParser {

    public List<HashMap<String, String>> parse(JSONArray jroute) throws JSONException {
        List<HashMap<String, String>> points = new ArrayList<HashMap<String, String>>();
        for (int i = 0; i < jroute.length(); i++) {
            JSONObject jpoint = jroute.getJSONObject(i);
            HashMap<String, String> point = new HashMap<String, String>();
            point.put("lat", jpoint.getString("lat"));
            point.put("lng", jpoint.getString("lng"));
            points.add(point);
        }
        return points;
    }
}
