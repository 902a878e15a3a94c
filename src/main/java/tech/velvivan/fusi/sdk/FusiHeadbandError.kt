/*
 * Carries a headband failure as a Throwable whose message describes it.
 */
package tech.velvivan.fusi.sdk

class FusiHeadbandError(message: String) : Throwable(message)
