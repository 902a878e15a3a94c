/*
 * Names the headband kinds, with NONE meaning nothing configured.
 */
package com.velvivan.focus1

enum class HeadbandType {
    NONE, FOCUS1, CRIMSON
}
