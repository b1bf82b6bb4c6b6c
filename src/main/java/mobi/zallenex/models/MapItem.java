/*
 * Common type for items shown on the map; it adds nothing beyond Serializable.
 */
package mobi.zallenex.models;

import java.io.Serializable;

public interface MapItem extends Serializable
{
}
