/*
 * Holds a single composable, invoke, that draws the small rounded bar used as a sheet's drag
 * handle. It takes no modifier, so its position depends only on the caller's layout.
 */
package com.caldano.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object SheetDragHandle {
    @Composable
    fun invoke() {
        // Padding precedes size, so the 36×4 dp bar sits within 24 dp height; a 2 dp radius fully
        // rounds its ends.
        Box(
            Modifier.padding(vertical = 10.dp)
                .size(
                    width = 36.dp,
                    height = 4.dp,
                ).clip(RoundedCornerShape(2.dp))
                .background(Color(0xFF3A3A42)),
        )
    }
}
