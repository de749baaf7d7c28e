/*
 * Receives parsed GPX track points and their bounding box. GetGPXFileAsync calls the Boolean
 * overload once per file.
 */
package pt.aldalor.sam_brasil.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;

/**
 * Interface principal of Google Maps
 */
public interface IMap {
    public void putGPXPointsinMap(List<LatLng> points, LatLngBounds bounds );
    public void putGPXPointsinMap(Boolean dataTime, LatLngBounds bounds, List<LatLng> points );
}
