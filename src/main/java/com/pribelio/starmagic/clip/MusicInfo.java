/*
 * Serializable record of one music track: ids, names, file path, duration and time text, artist
 * fields, file state, two flags and a last-time value.
 */
package com.pribelio.starmagic.clip;

import java.io.Serializable;

public class MusicInfo implements Serializable {

	public String musicName;
	public long songId;
	public long albumId;
	public String name;
	public String path;
	public int duration;
	public String time;
	public String express;
	public String artist;
	public String albumArtist;
	public int fileState;
	public boolean type;
	public boolean isplay;
	public long last_time;
	public String musicExpress;
	public String musicUser;
}
