package c.b.a.a;

class y {

    /**
     * Fails with an AssertionError rather than returning false.
     */
    public static void a(boolean condition, final String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    /**
     * Returns obj unchanged so the check can sit inside an assignment.
     */
    public static <T> T a(final T obj, String name) {
        if (obj == null) {
            throw new IllegalArgumentException(name + " should not be null!");
        }
        return obj;
    }
}
