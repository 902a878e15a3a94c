/*
 * Final class with no members, so it holds no ids.
 */
package tech.velvivan.meditation_2c_flutter;

public final class R$mipmap {}
