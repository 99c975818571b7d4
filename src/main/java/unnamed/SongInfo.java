/*
 * Serializable holder of public song metadata fields; mHasPic defaults to false and mDuration to
 * 0.
 */
package unnamed;

import java.io.Serializable;

public class SongInfo implements Serializable{

	public String mAlbum;

	public String mTitle;

	public String mAuthor;
	
	public String mGenre;
	
	public String mCopyRight;
	
	public String mFileSize;
	
	public String mComment;
	
	public int mTrack;
	
	public String mUrl;
	
	public boolean mHasPic = false;

	public long mDuration = 0;
	
	public String mSongUrl;

}
