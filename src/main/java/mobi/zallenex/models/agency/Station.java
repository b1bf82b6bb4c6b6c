/*
 * Subclass of MapLayerItem that adds no fields or methods of its own.
 */
package mobi.zallenex.models.agency;

import mobi.zallenex.models.MapLayerItem;

public class Station extends MapLayerItem {
}
