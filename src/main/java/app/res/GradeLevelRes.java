/*
 * Holds one fixed integer identifier for grade_levels as a compile-time constant.
 */
package app.res;

public final class GradeLevelRes {
    public static final int grade_levels = 2130903040;
}
