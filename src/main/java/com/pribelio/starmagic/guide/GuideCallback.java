/*
 * Callback that hands back a result as a key object plus a description string.
 */
package com.pribelio.starmagic.guide;

public interface GuideCallback {
	
	public void onResult(Object key,String desc);
	
	
}
