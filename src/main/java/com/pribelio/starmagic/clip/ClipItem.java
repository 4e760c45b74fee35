/*
 * Holds one clip's data: an effect material reached through a getter and setter, plus public
 * title, subtitle, timing, ordering, count, type and status fields.
 */
package com.pribelio.starmagic.clip;

import com.pribelio.starmagic.model.MusicMaterial;

public class ClipItem {

	private MusicMaterial effect;

	public MusicMaterial getEffect() {
		return effect;
	}

	public void setEffect(MusicMaterial mMusicMaterial) {
		this.effect = mMusicMaterial;
	}

	public String title;
	public String subtitle;
	public int duration;
	public int order;
	public int count;
	public int type;
	public int start;
	public int end;
	public int status;

	public int getOrder() {
		return order;
	}

}
