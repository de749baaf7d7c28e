/*
 * Defines the callback a BackOffice call answers through; an implementer may override any one of
 * its three methods and leave the others to the defaults.
 */
package pt.aldalor.backend.services;

/**
 * Answer of a BackOffice call. Callers override only what they read: onResponse gets null on
 * success (or the result), anything else means an error; onSuccess/onFailure split the two.
 * By default onSuccess and onFailure hand over to onResponse, so an onResponse-only listener
 * hears both outcomes.
 */
public interface Listener<T> {

    default void onResponse(T response) {
    }

    default void onSuccess(T result) {
        // The result is dropped here, so an onResponse-only listener sees every success as null.
        onResponse(null);
    }

    @SuppressWarnings("unchecked")
    default void onFailure(String errorMessage) {
        // A null message becomes "error", so a failure never reaches onResponse as null and null
        // stays the success signal.
        onResponse((T) (errorMessage != null ? errorMessage : "error"));
    }
}
