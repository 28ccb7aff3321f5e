// Stands in for the Talsano surveys SDK's control opacities (com.talsano.surveys), which no
// registry serves here: how opaque each control of the survey is drawn, 0 to 1.
package com.talsano.surveys.entities.colors

enum class MicroColorControlOpacity(val opacityValue: Float) {
    Divider(0.2f),
    ButtonDisabled(0.4f)
}
