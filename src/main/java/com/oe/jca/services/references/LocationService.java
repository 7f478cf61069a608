/*
 * Ties the file-backed reference service to locations: locations.xml, built from a typed name.
 */
package com.oe.jca.services.references;

import com.oe.jca.model.references.Location;

/**
 * The locations known to this client.
 */
public class LocationService extends LocalReferenceService<Location> {

    public LocationService() {
        super("locations.xml", Location::new, Location::getName);
    }
}
