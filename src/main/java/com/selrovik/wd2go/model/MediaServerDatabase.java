/*
 * Carries a snapshot of a media server database: a version string, an update time, counts of music
 * tracks, pictures and videos, and a scanning flag. It is a plain value object that can be passed
 * between Android components as a Parcelable. writeToParcel and the Parcel constructor must handle
 * the fields in the same order, because a Parcel is read back by position.
 */
package com.selrovik.wd2go.model;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * Pojo object
 */
public class MediaServerDatabase implements Parcelable {
    String version;
    long time_db_update;
    long music_tracks, pictures, videos;
    boolean scan_in_progress;
    
    public MediaServerDatabase () {
        
    }
    
    public MediaServerDatabase(String version, long time_db_update, long music_tracks, long pictures, long videos, boolean scan_in_progress) {
        this.version = version;
        this.time_db_update = time_db_update;
        this.music_tracks = music_tracks;
        this.pictures = pictures;
        this.videos = videos;
        this.scan_in_progress = scan_in_progress;
    }
    
    /**
     * Reads the fields in exactly the order writeToParcel writes them. The flag comes back from an
     * int, where any nonzero value means scanning.
     */
    public MediaServerDatabase(Parcel in) {
        version = in.readString();
        time_db_update = in.readLong();
        music_tracks = in.readLong();
        pictures = in.readLong();
        videos = in.readLong();
        scan_in_progress = in.readInt() != 0;
    }

    public void setTime(long time){
        time_db_update = time;
    }
    
    public void setMusic(long music){
        music_tracks = music;
    }
    
    public void setPictures(long pictures){
        this.pictures = pictures;
    }
    
    public void setVideos(long videos){
        this.videos = videos;
    }
    
    public void setScanning(boolean current){
        scan_in_progress = current;
    }
    
    public void setVersion(String current){
        version = current;
    }
    
    public long getTime() {
        return time_db_update;
    }
    
    public long getMusic(){
        return music_tracks;
    }

    public String getVersion(){
        return version;
    }
    
    public long getPictures() {
        return pictures;
    }
    
    public long getVideos(){
        return videos;
    }

    public boolean isScanning(){
        return scan_in_progress;
    }


    
    @Override
    public int describeContents() {
        // Returns 0 because only strings, longs and an int are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    out.writeString(version);
    out.writeLong(time_db_update);
    out.writeLong(music_tracks);
    out.writeLong(pictures);
    out.writeLong(videos);
    // The boolean is written as 1 or 0 to match the int read in the Parcel constructor.
    out.writeInt(scan_in_progress?1:0);
      
    }
    
    /**
     * CREATOR is the static field Android looks up by name to rebuild instances; it delegates to
     * the Parcel constructor.
     */
    public static final Parcelable.Creator<MediaServerDatabase> CREATOR
            = new Parcelable.Creator<MediaServerDatabase>() {
        public MediaServerDatabase createFromParcel(Parcel in) {
            return new MediaServerDatabase(in);
        }

        public MediaServerDatabase[] newArray(int size) {
            return new MediaServerDatabase[size];
        }
    };

}
