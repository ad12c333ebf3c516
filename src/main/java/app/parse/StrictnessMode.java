/*
 * Three strictness levels declared as plain constants, with no fields or methods.
 */
package app.parse;

public enum StrictnessMode {

    LENIENT,

    LEGACY_STRICT,

    STRICT

}
