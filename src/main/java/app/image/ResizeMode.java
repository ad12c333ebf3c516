/*
 * Six resize modes declared as plain constants, with no fields or methods.
 */
package app.image;

public enum ResizeMode {
    NONE,
    NONE_SAFE,

    IN_SAMPLE_POWER_OF_2,

    IN_SAMPLE_INT,

    EXACTLY,

    EXACTLY_STRETCHED
}
