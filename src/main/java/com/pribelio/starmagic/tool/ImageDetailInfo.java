/*
 * Holds the details of one media item and lets it pass between Android components as a Parcelable.
 * The Parcel constructor reads the fields in the same order that writeToParcel writes them, and
 * CREATOR is what the platform uses to rebuild an instance.
 */
package com.pribelio.starmagic.tool;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageDetailInfo implements Parcelable {

   public int mediaType;
   public String path;
   public int width;
   public long modifiedTime;
   public String title;
   public long duration;
   public String displayName;
   public int orientation;
   public int height;
   public long size;
   public int rating;
   public int frameCount;
   
   /**
    * sequence and index are not written to the parcel, so a copy rebuilt from one has them at 0.
    */
   public int sequence;
   public int index;
   public ImageDetailInfo(){
	   sequence = 0;
	   orientation = 0;
   }

   /**
    * The read order must match writeToParcel field for field; a mismatch would shift every later
    * value.
    */
   public ImageDetailInfo(Parcel in){
	   mediaType = in.readInt();
	   path = in.readString();
	   width = in.readInt();
	   modifiedTime = in.readLong();
	   title = in.readString();
	   duration = in.readLong();
	   displayName = in.readString();
       orientation = in.readInt();
       height = in.readInt();
       size = in.readLong();
       rating = in.readInt();
       frameCount = in.readInt();

   }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
 	   dest.writeInt(mediaType);
       dest.writeString(path);
       dest.writeInt(width);
       dest.writeLong(modifiedTime);
       dest.writeString(title);
       dest.writeLong(duration);

       dest.writeString(displayName);
       dest.writeInt(orientation);
       dest.writeInt(height);
       dest.writeLong(size);
       dest.writeInt(rating);
       dest.writeInt(frameCount);

    }
    
    /**
     * Required by Parcelable; createFromParcel hands the parcel to the Parcel constructor.
     */
    public static final Parcelable.Creator<ImageDetailInfo> CREATOR = new Creator() {
        public ImageDetailInfo[] newArray(int size) {
            return new ImageDetailInfo[size];
        }
        public ImageDetailInfo createFromParcel(Parcel in) {
            return new ImageDetailInfo(in);
        }
    }; 	   
}
