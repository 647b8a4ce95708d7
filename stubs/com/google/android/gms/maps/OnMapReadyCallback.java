// Stand-in for the Google Maps Android API's OnMapReadyCallback: told when the map of a
// SupportMapFragment can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
