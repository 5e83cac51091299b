/*
 * Enum with two constants, DEFAULT and DEFAULT2, and no fields or methods.
 */
package com.bradano.ews.common.option;

public enum DefaultOption {
    DEFAULT,
    DEFAULT2
}
