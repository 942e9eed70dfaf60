// Stand-in for Coil 2's coil.compose.AsyncImage (an AAR that Maven Central does not serve):
// hands the request on to Coil 3, which loads and draws the image.
package coil.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.request.ImageRequest

@Composable
fun AsyncImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit
) {
    coil3.compose.AsyncImage(
        model = if (model is ImageRequest) model.data else model,
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = contentScale
    )
}
