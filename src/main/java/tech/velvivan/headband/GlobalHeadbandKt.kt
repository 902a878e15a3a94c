/*
 * When true, hasHeadbandConfigured() returns true even with no stored headband.
 */
@file:JvmName("GlobalHeadbandKt")

package tech.velvivan.headband

var MOCK_ATTENTION = false
