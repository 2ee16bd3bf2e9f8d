// Stand-in for React Native's prop annotation; the real renderer dispatches props by it.
package com.facebook.react.uimanager.annotations

/**
 * React Native's ReactProp also has customType and default-value parameters, which are left out
 * here.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactProp(val name: String)
