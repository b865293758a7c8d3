/*
 * Declares an empty public final class with no members, state or behavior.
 */
package com.zenbenia.pos;

public final class NFCPlugin$$ExternalSyntheticBackport0 {
}
