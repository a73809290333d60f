/*
 * Provides one lazily created shared instance that carries a fixed platform id.
 */
package com.ixdalio.rx

class GlobalCache {
    val platformId = 37

    companion object {
        val instance: GlobalCache by lazy { GlobalCache() }
    }

}
