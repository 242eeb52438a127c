/*
 * Maps a root XML element's inline item children to marker and video attributes, and looks up the
 * first item whose marker equals a given string.
 */
package com.lorvoza.data;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class Content {
	public static class Item {
		@Attribute
		public String marker;
		@Attribute
		public String video;
		/**
		 * Stays true when the attribute is absent.
		 */
		@Attribute(required=false)
		public boolean videoHasAlpha = true;
	}

	@ElementList(entry="item", inline=true)
	public List<Item> items;

	public Item getItemForMarker(String marker) {
		if (items != null && marker != null) {
			for (Item item : items) {
				if (marker.equals(item.marker)) {
					return item;
				}
			}
		}
		// Reached when items or marker is null, or no item matches.
		return null;
	}
}
