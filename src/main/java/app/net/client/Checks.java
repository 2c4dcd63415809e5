/*
 * Two argument guards: asserts throws AssertionError on a false condition, and notNull throws
 * IllegalArgumentException on null and otherwise returns its argument.
 */
package app.net.client;

class Checks {

    public static void asserts(boolean condition, final String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    public static <T> T notNull(final T obj, String name) {
        if (obj == null) {
            throw new IllegalArgumentException(name + " should not be null!");
        }
        return obj;
    }
}
