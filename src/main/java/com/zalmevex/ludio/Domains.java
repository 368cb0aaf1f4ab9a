/*
 * An enum of domains whose one and only constant is INVALID.
 */
package com.zalmevex.ludio;

public enum Domains {
    INVALID
}
