// Stand-in for Fresco's supplier type (see Fresco.kt).
package com.facebook.common.internal

fun interface Supplier<T> {
  fun get(): T
}
