// Stand-in for React Native's map of merged native libraries for SoLoader (see SoLoader.kt).
package com.facebook.react.soloader

import com.facebook.soloader.ExternalSoMapping

/**
 * It maps no library names, since the ExternalSoMapping here declares no methods.
 */
object OpenSourceMergedSoMapping : ExternalSoMapping
