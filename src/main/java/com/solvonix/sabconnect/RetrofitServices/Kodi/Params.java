/*
 * Holds the single Item that is sent under the request's params key.
 */
package com.solvonix.sabconnect.RetrofitServices.Kodi;

public class Params {
	Item item;

	public Item getItem() {
		return item;
	}

	public void setItem(Item item) {
		this.item = item;
	}
}
