/*
 * An ArrayList of map points that skips a point whose latitude and longitude equal those of the
 * last stored point, both in single adds and for the head of a bulk add. Elements are cast to
 * LatLng, so only LatLng values can be stored.
 */
package ca.ralravio.android;

import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class DistinctLatLngList<T>
    extends ArrayList<T> {
	// Drops the first incoming point when it repeats the last stored one.
	private boolean addAllSkippingDuplicate(Collection<? extends T> collection) {
		if (collection != null && collection.size() > 0) {
			LatLng last = this.size() > 1 ? (LatLng)this.get(this.size() - 1) : null;
			// A collection with more than one element is cast to List to read its head, so such
			// arguments must be Lists.
			LatLng first = collection.size() > 1 ? (LatLng)((List)collection).get(0) : null;
			if (last == null) {
				super.addAll(collection);
			} else if (first != null && last.longitude == first.longitude && last.latitude == first.latitude) {
				// Example: stored [P, Q, A] and incoming [A, B] appends only B.
				super.addAll(((List)collection).subList(1, collection.size()));
			} else {
				super.addAll(collection);
			}
		}
		return false;
	}
	
	public final boolean appendList(DistinctLatLngList<T> distinctLatLngList) {
		this.addAllSkippingDuplicate(distinctLatLngList);
		return true;
	}
	
	@Override
	public final boolean add(T point) {
		// Null is rejected and reported as not added.
		if (point == null) {
			return false;
		}
		LatLng last = this.size() > 1 ? (LatLng)this.get(this.size() - 1) : null;
		if (last == null) {
			return super.add(point);
		}
		LatLng latLng = (LatLng)point;
		if (last.longitude != latLng.longitude || last.latitude != latLng.latitude) {
			return super.add(point);
		}
		return false;
	}
	
	@Override
	public final boolean addAll(Collection<? extends T> collection) {
		this.addAllSkippingDuplicate(collection);
		return true;
	}
}
