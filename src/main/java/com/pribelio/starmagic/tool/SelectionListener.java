/*
 * Callback for a position being selected or its selection cancelled.
 */
package com.pribelio.starmagic.tool;

public interface SelectionListener {
	public void onSelected(int position);

	public void onCancelled(int position);
}
