/*
 * Holds one song's metadata and play status, filled either through setters or tag by tag from an
 * XML pull parser through parseResponseXml. The string getters turn a field that
 * StringUtil.isNullorEmpty flags into "", while toString prints the raw playUrl. The class is
 * Serializable with a fixed version id, so its field layout is part of its serialized form.
 */
package unnamed;

import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;

import com.syvobex.express.util.StringUtil;

/**
 *  Song
 */
public class Song implements Serializable {

	public static final String ENTRY_OTHER      = "X0000";
	public static final String ENTRY_ACTIVITY   = "X0001";
	public static final String ENTRY_SEARCH     = "X0002";
	public static final String ENTRY_FAVORITE   = "X0003";
	
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -860756404726232734L;

	// 歌曲名
	private String songName;
	// 歌手名
	private String singerName;
	// 播放路径
	private String playUrl;

	// 当前播放状态(开始、暂停)
	private MusicPlayerManager.PlayStatus playStatus = MusicPlayerManager.PlayStatus.PAUSE;

	// 歌曲编号
	private String songNo;
	// 是否被收藏
	private boolean hasCollected = false;
	// 歌曲级别
	private String songLevel;
	// 业务标识
	private String  bizid;
	
	// 已分享数
	private int sendnum;
	// 已收藏数
	private int collectnum;
	// 已赞数
	private int praisenum;
	
	// 声学标签
	private String songTag;
	
	/**
	 * Starts as "" while the other strings start null; the getter returns "" in both cases.
	 */
	private String wholesongpath="";
	
	public MusicPlayerManager.PlayStatus getPlayStatus() {
		return playStatus;
	}

	public int getSendnum() {
		return sendnum;
	}

	public void setSendnum(int sendnum) {
		this.sendnum = sendnum;
	}

	public int getCollectnum() {
		return collectnum;
	}

	public void setCollectnum(int collectnum) {
		this.collectnum = collectnum;
	}

	public int getPraisenum() {
		return praisenum;
	}

	public void setPraisenum(int praisenum) {
		this.praisenum = praisenum;
	}

	/**
	 * @return the serialversionuid
	 */
	public static long getSerialversionuid() {
		// Exposes the serialization version id. Changing the id makes Song objects serialized
		// earlier fail to deserialize.
		return serialVersionUID;
	}
	
	/**
	 * 设置播放状态
	 * 
	 * @param _playStatus
	 */
	public void setPlayStatus(MusicPlayerManager.PlayStatus _playStatus) {
		this.playStatus = _playStatus;
	}

	public String getSongName() {
		// Null and empty both read as "", so a song never given a name returns "" rather than
		// null.
		return StringUtil.isNullorEmpty(songName)?"":songName;
	}

	public void setSongName(String songName) {
		this.songName = songName;
	}

	public String getSingerName() {
		return StringUtil.isNullorEmpty(singerName)?"":singerName;
	}

	public void setSingerName(String singerName) {
		this.singerName = singerName;
	}

	public String getPlayUrl() {
		return StringUtil.isNullorEmpty(playUrl)?"":playUrl;
	}

	public void setPlayUrl(String playUrl) {
		this.playUrl = playUrl;
	}

	public String getSongNo() {
		return StringUtil.isNullorEmpty(songNo)?"":songNo;
	}

	public void setSongNo(String songNo) {
		this.songNo = songNo;
	}

	public String getSongLevel() {
		return StringUtil.isNullorEmpty(songLevel)?"":songLevel;
	}

	public void setSongLevel(String songLevel) {
		this.songLevel = songLevel;
	}

	public String getBizid() {
		return StringUtil.isNullorEmpty(bizid)?"":bizid;
	}

	public void setBizid(String bizid) {
		this.bizid = bizid;
	}

	public boolean hasCollected() {
		return hasCollected;
	}

	public void setHasCollected(boolean hasCollected) {
		this.hasCollected = hasCollected;
	}

	public String getDescription() {
		// The description is stored in songTag, the field filled from the songTag element.
		return StringUtil.isNullorEmpty(songTag)?"":songTag;
	}

	public void setDescription(String description) {
		this.songTag=description;
	}

	public String getWholesongpath() {
		return StringUtil.isNullorEmpty(wholesongpath)?"":wholesongpath;
	}

	public void setWholesongpath(String wholesongpath) {
		this.wholesongpath = wholesongpath;
	}

	/**
	 * Called once per parser event with the current tag name. tempTag selects the field by a
	 * case-insensitive match, and the trimmed text is stored only when mTagIsPart is true. Tags
	 * not listed are ignored, so unknown elements change nothing.
	 */
	public void parseResponseXml(XmlPullParser mXmlPullParser,String tempTag,boolean mTagIsPart){
		if("songname".equalsIgnoreCase(tempTag)){
			if(mTagIsPart){
				setSongName(mXmlPullParser.getText().trim());
			}
		}else if("singername".equalsIgnoreCase(tempTag)){
			if(mTagIsPart){
				setSingerName(mXmlPullParser.getText().trim());
			}
		}else if("playurl".equalsIgnoreCase(tempTag)){
			if(mTagIsPart){
				setPlayUrl(mXmlPullParser.getText().trim());
			}
		}else if("songno".equalsIgnoreCase(tempTag)){
			if(mTagIsPart){
				setSongNo(mXmlPullParser.getText().trim());
			}
		}else if("bizid".equalsIgnoreCase(tempTag)){
			if(mTagIsPart){
				setBizid(mXmlPullParser.getText().trim());
			}
		}else if("sendnum".equalsIgnoreCase(tempTag)){
			if(mTagIsPart){
				// Integer.valueOf throws NumberFormatException on text that is not an integer. For
				// example, "12 " works after trim, but "" or "1.5" does not, and the exception
				// leaves this method.
				setSendnum(Integer.valueOf(mXmlPullParser.getText().trim()));
			}
		}else if("collectnum".equalsIgnoreCase(tempTag)){
			if(mTagIsPart){
				setCollectnum(Integer.valueOf(mXmlPullParser.getText().trim()));
			}
		}else if("praisenum".equalsIgnoreCase(tempTag)){
			if(mTagIsPart){
				setPraisenum(Integer.valueOf(mXmlPullParser.getText().trim()));
			}
		}else if("songTag".equalsIgnoreCase(tempTag)){
			// Reached for "songTag" in any case, for example "songtag", and it fills the
			// description.
			if(mTagIsPart){
				setDescription(mXmlPullParser.getText().trim());
			}
		}else if("wholesongpath".equalsIgnoreCase(tempTag)){
		    if(mTagIsPart){
		        setWholesongpath(mXmlPullParser.getText().trim());
            }
		}
		
	}
	
	@Override
	public String toString() {
		// Uses the raw field, so a missing playUrl prints as "null" here while getPlayUrl gives
		// "".
		return super.toString() + " playUrl=" + playUrl + ";playStatus="
				+ playStatus;
	}
	
	
}
