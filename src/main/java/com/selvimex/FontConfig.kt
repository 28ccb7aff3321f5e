/*
 * Names the font package asset, which defaults to fonts.pkg.
 */
package com.selvimex

class FontConfig(assetName: String) {
    val fontsResource: String = assetName

    constructor() : this("fonts.pkg")
}
