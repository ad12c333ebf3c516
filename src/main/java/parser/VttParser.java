package parser;

/**
 * WebVTT: a "WEBVTT" header, then cues like SubRip's with '.' before the milliseconds, an
 * optional hour part and optional cue settings after the end time.
 */
public class VttParser extends SrtParser {
}
