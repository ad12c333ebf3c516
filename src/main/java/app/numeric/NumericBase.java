package app.numeric;

/** Common base of the numeric parsers; it holds nothing of its own. */
abstract class NumericBase {
}
