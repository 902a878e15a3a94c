/*
 * Gives Java callers a top-level check for whether a headband id is recorded.
 */
@file:JvmName("FlutterGlobalHeadbandKt")

package com.velvivan.focus1

fun isHeadbandConfigured() = FlutterGlobalHeadband.id.isNotEmpty()
