/*
 * String values for ConfigureHeadband.type; migrating a legacy record assigns TYPE_FUSI.
 */
@file:JvmName("ConfigureHeadbandKt")

package tech.velvivan.headband

const val TYPE_UNKNOWN = "unknown"
const val TYPE_FUSI = "fusi"
const val TYPE_CRIMSON = "crimson"
