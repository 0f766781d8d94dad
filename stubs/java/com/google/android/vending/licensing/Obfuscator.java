package com.google.android.vending.licensing;

/**
 * Stand-in for the store licence library's {@code com.google.android.vending.licensing.Obfuscator}
 * (a source library no registry serves): hides the cached licence response of a policy. The
 * stand-in policy caches nothing, so it has no members.
 */
public interface Obfuscator {
}
