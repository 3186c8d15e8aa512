package com.almeren.client.android;

import android.location.Location;
import android.support.annotation.NonNull;

/**
 * A location logged by the app; unset readings stay null and are left out of the Location.
 */
final class LocationRecord implements DTOModel<Location> {

    private String provider;
    private Double latitude;
    private Double longitude;
    private Double altitude;
    private Float accuracy;
    private Float bearing;
    private Float speed;
    private Long time;

    @Override
    public DTOModel<Location> fromModel(@NonNull Location model) {
        provider = model.getProvider();
        latitude = model.getLatitude();
        longitude = model.getLongitude();
        altitude = model.hasAltitude() ? model.getAltitude() : null;
        accuracy = model.hasAccuracy() ? model.getAccuracy() : null;
        bearing = model.hasBearing() ? model.getBearing() : null;
        speed = model.hasSpeed() ? model.getSpeed() : null;
        time = model.getTime();
        return this;
    }

    @Override
    @NonNull
    public Location toModel() {
        Location location = new Location(provider);
        if (null != latitude) {
            location.setLatitude(latitude);
        }
        if (null != longitude) {
            location.setLongitude(longitude);
        }
        if (null != altitude) {
            location.setAltitude(altitude);
        }
        if (null != accuracy) {
            location.setAccuracy(accuracy);
        }
        if (null != bearing) {
            location.setBearing(bearing);
        }
        if (null != speed) {
            location.setSpeed(speed);
        }
        if (null != time) {
            location.setTime(time);
        }
        return location;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setAltitude(Double altitude) {
        this.altitude = altitude;
    }

    public void setAccuracy(Float accuracy) {
        this.accuracy = accuracy;
    }

    public void setBearing(Float bearing) {
        this.bearing = bearing;
    }

    public void setSpeed(Float speed) {
        this.speed = speed;
    }

    public void setTime(Long time) {
        this.time = time;
    }
}
