/*
 * Holds the current audio track's index, URL, title and description in one shared instance backed
 * by the "AUDIO_INFO_DB" preferences. getInstance builds the instance once and loads the four
 * stored values. setAudioInfo updates the fields and the storage together, and reset clears both.
 * Getters pass each field through Util.IsEmpty, so fields that reset set to null go through the
 * same path.
 */
package common.lib.media;

import android.content.Context;

import common.lib.db.LocalSharedPreferences;
import common.lib.utility.Util;

/** 
 * @ className : AudioPlayInfo
 * @ description : 재생중인 음악 정보를 keeping하는 singleton
 */
public class AudioPlayInfo {
	private static AudioPlayInfo instance;
	private Context context;
	private String  idx;             // 오디오 인덱스 
	private String  url;
	private String  title;           // 오디오 타이틀
	private String  desc;            // 오디오 설명
	
	/**
	 * Only the first call's Context is kept; later calls return the existing instance and ignore
	 * their argument.
	 */
	public static AudioPlayInfo getInstance(Context context) {
		if(instance == null) {			
			instance = new AudioPlayInfo(context);
			LocalSharedPreferences lsp = new LocalSharedPreferences(context, "AUDIO_INFO_DB");
			instance.setIdx(lsp.getValue("AUDIO_INFO_IDX", ""));
			instance.setUrl(lsp.getValue("AUDIO_INFO_URL", ""));
			instance.setTitle(lsp.getValue("AUDIO_INFO_TITLE", ""));
			instance.setDesc(lsp.getValue("AUDIO_INFO_DESC", ""));
		}
		
		return instance;
	}
	
	public AudioPlayInfo(Context context) {
		this.context = context;
	}
	
	public String getIdx() {
		return Util.IsEmpty(idx);
	}
	public void setIdx(String idx) {
		this.idx = idx;
	}
	public String getUrl() {
		return Util.IsEmpty(url);
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getTitle() {
		return Util.IsEmpty(title);
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDesc() {
		return Util.IsEmpty(desc);
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	
	public void reset() {
		LocalSharedPreferences lsp = new LocalSharedPreferences(context, "AUDIO_INFO_DB");
		// Every key in the preferences file is removed, not only the four written by setAudioInfo.
		Object obj[] = lsp.getAllKey();
		
		for(int i = 0; i < obj.length; i++) {
			lsp.removeValue(obj[i].toString());
		}
		lsp.commit();
		this.idx         = null;
		this.url         = null;
		this.title       = null;
		this.desc        = null;
	}
	
	public void setAudioInfo(String idx, String url, String title, String desc) {
		this.idx         = idx;
		this.url         = url;
		this.title       = title;
		this.desc        = desc;
		
		// A new LocalSharedPreferences is made on each call, and the four values are written under
		// the same keys that getInstance reads.
		LocalSharedPreferences lsp = new LocalSharedPreferences(context, "AUDIO_INFO_DB");	
		lsp.addValueEditor("AUDIO_INFO_IDX", this.idx);
		lsp.addValueEditor("AUDIO_INFO_URL", this.url);
		lsp.addValueEditor("AUDIO_INFO_TITLE", this.title);
		lsp.addValueEditor("AUDIO_INFO_DESC", this.desc);
		lsp.commit();
	} 
}
