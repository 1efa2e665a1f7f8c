package app.meter.model;

/**
 * Marker interface.
 */
public interface DataMarker {

}
