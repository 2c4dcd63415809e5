package auth;

/**
 * A step of the update chain that starts from the licence check.
 */
public interface UpdateStep {

    void ensureLicense();
}
