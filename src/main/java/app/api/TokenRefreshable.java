package app.api;

/* Marker interface for the controller that refreshes the access token. */
public interface TokenRefreshable {
}
