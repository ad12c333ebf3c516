/*
 * Represents a geographic point of type 4 with a match radius and an optional name. Its two
 * children, longitude and latitude, come out as DoubleValue objects in the order given by
 * descriptors, whose option values carry the DoubleValue type code. Two locations merge when the
 * haversine distance from this point to the other is under this object's radius, so the test is
 * not symmetric when the radii differ.
 */
package workflow3;

import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.workflow3.ProcessInstance;
import workflow2.WfData;

public class LocationValue extends WfData {
    public double longitude;
    public double latitude;

    /**
     * Match radius in meters.
     */
    public int radius = 300;

    public String name;

    public static Option[] descriptors = new Option[2];

    static {
        Option longitudeOption = new Option();
        longitudeOption.value = 26;
        longitudeOption.label = ResourceUtil.getString(StringResources.longitude);
        descriptors[0] = longitudeOption;
        Option latitudeOption = new Option();
        latitudeOption.value = 26;
        latitudeOption.label = ResourceUtil.getString(StringResources.latitude);
        descriptors[1] = latitudeOption;
    }

    public LocationValue() {
        super(4);

    }

    @Override
    public String getName() {
        // Without a name, shows latitude then longitude to seven decimals, e.g. "(31.2000000,
        // 121.5000000)".
        return AndroidUtils.isEmpty(name) ? "(" + String.format("%.7f, %.7f", latitude, longitude) + ")" : name;
    }

    @Override
    public WfData getChild(int index) {
        if (index == 0)
            return new DoubleValue(longitude);
        else if (index == 1) {
            return new DoubleValue(latitude);
        }

        return null;
    }

    @Override
    public void loadFrom(BinaryBundle bundle) {
        super.loadFrom(bundle);
        longitude = (double) bundle.get("wf_data_pos_longitude", 0.0);
        latitude = (double) bundle.get("wf_data_pos_latitude", 0.0);
        // A bundle without a radius key loads 0 rather than the field default of 300, and then no
        // distance is below the radius.
        radius = (int) bundle.get("wf_data_pos_radius", 0);
        name = (String) bundle.get("wf_data_pos_name", null);
    }

    @Override
    public boolean canMerge(WfData data) {
        if (!matches(data))
            return false;

        LocationValue d = (LocationValue) data;
        String name = d.name;
        d.name = null; // ignore name when check location match
        double distance = distanceTo(d);
        // The other object's name is restored right after the distance call, so the call leaves it
        // unchanged.
        d.name = name;

        return distance < radius;
    }

    @Override
    public void storeTo(BinaryBundle bundle) {
        super.storeTo(bundle);
        bundle.putDouble("wf_data_pos_longitude", longitude);
        bundle.putDouble("wf_data_pos_latitude", latitude);
        bundle.putInt("wf_data_pos_radius", radius);
        if (!AndroidUtils.isEmpty(name))
            bundle.putString("wf_data_pos_name", name);
    }

    @Override
    public String toQuotedString(ProcessInstance processInstance) {
        return "[" + String.format("%.7f, %.7f", latitude, longitude) + "]";
    }

    // Haversine distance in meters
    public double distanceTo(LocationValue lv) {
        double lat1 = latitude;
        double lat2 = lv.latitude;
        double dLon = (longitude - lv.longitude) * Math.PI / 180.0;
        double halfDLat = (lat1 - lat2) * Math.PI / 180.0 / 2.0;
        double sinLat = Math.sin(halfDLat) * Math.sin(halfDLat);
        double halfDLon = dLon / 2.0;
        // a is the haversine term built from the latitude and longitude differences in radians.
        // The result is the central angle times an Earth radius of 6.367e6 m, so 0.001 degrees of
        // latitude gives about 111 m.
        double a = sinLat + Math.sin(halfDLon) * Math.sin(halfDLon) * Math.cos(lat2 * Math.PI / 180.0)
                * Math.cos(lat1 * Math.PI / 180.0);
        return Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a)) * 2.0 * 6.367E06;
    }
}
