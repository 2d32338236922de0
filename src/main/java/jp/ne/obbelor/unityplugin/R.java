package jp.ne.obbelor.unityplugin;

/**
 * Automatically generated file. DO NOT MODIFY
 *
 * This should be an empty class.
 */
public final class R {
    private R() { /* This class is never initialized */ }
}
