/*
 * Holds one augmented-reality marker: an id, name and image, a Location built from the given
 * coordinates, and public x and y fields for its screen position.
 */
package pt.aldalor.sam_brasil._libraries.augmented_reality.model;

import android.location.Location;

import pt.aldalor.backend.database.tables.image.Image;

/**
 * Representation of a marker (location) in augmented reality mode
 */
public class ARPoint {
    private final String name;
    private final Location location;
    private final Image image;
    private final int id;

    // Screen position
    public float x;
    public float y;

    public ARPoint(int id,String name, Image image, double latitude, double longitude, double altitude) {
        this.name = name;


        this.location = new Location("ARPoint");
        this.location.setLatitude(latitude);
        this.location.setLongitude(longitude);
        this.location.setAltitude(altitude);

        this.image = image;
        this.id = id;
    }

    public Location getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the distance in metres from this point to the given location. The int cast
     * truncates, so 152.9 m gives 152.
     */
    public int getDistance(Location location){

        return (int)this.location.distanceTo(location);
    }
    public Image getImage() {
        return image;
    }

    public int getId() {
        return id;
    }
}
