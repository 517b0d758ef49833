/*
 * Holds the shared string and integer constants that components pass between each other: intent
 * action names, intent extra keys, play-mode codes and playback-state codes. Sender and receiver
 * must use the same constant for a broadcast or an extra to reach its target. AlarmReceiver sends
 * ACTION_LIVE and ACTION_MoKao_Match.
 */
package com.solvito.newer.tiku.tools;

public class GlobalConsts {
	/**
	 * Every action string here uses the same dotted package-style prefix, so each stays unique
	 * across apps that broadcast on the same device.
	 */
	public static final String ACTION_PLAY = "com.solvito.KSBkuaijizc.tiku.action.PLAY";
	public static final String ACTION_PAUSE = "com.solvito.KSBkuaijizc.tiku.action.PAUSE";
	public static final String ACTION_STOP = "com.solvito.KSBkuaijizc.tiku.action.STOP";
	public static final String ACTION_SEEKTO = "com.solvito.KSBkuaijizc.tiku.action.SEEKTO";
	public static final String ACTION_PLAY_STATE = "com.solvito.KSBkuaijizc.tiku.action.PLAY_STATE";
		
	public static final String ACTION_UPDATE_PROGRESS = "com.solvito.KSBkuaijizc.tiku.action.PLAY_UPDATE_PROGRESS";
	public static final String ACTION_CURRENT_MUSIC_CHANGED = "com.solvito.KSBkuaijizc.tiku.action.CURRENT_MUSIC_CHANGED";
	public static final String ACTION_STOP_SERVICE = "com.solvito.KSBkuaijizc.tiku.action.PLAY_STOP_SERVICE";
	/**
	 * Extra keys are short bare names; a key only has to match between the code that puts an extra
	 * and the code that reads it.
	 */
	public static final String EXTRA_CURRENT_PROGRESS = "currentProgress";
	public static final String EXTRA_CURRENT_SECONDARYPROGRESS = "secondaryProgress";

	public final static String ACTION_ACTIVITY_STARTED = "com.solvito.KSBkuaijizc.tiku.action.ACTIVITY_STARTED";
	public final static String ACTION_ACTIVITY_STOP = "com.solvito.KSBkuaijizc.tiku.action.ACTIVITY_STOP";
	
	/**
	 * AlarmReceiver broadcasts this action carrying a LivePlayInfo serialized under the extra key
	 * "LivePlayInfo".
	 */
	public static final String ACTION_LIVE = "com.solvito.KSBkuaijizc.tiku.live.live";
	public static final String ACTION_LIVE_BEGIN = "com.solvito.KSBkuaijizc.tiku.live.vod.begin";
	public static final String ACTION_LIVE_ADD = "com.solvito.KSBkuaijizc.tiku.live.vod.add";
	public static final String ACTION_LIVE_STOP = "com.solvito.KSBkuaijizc.tiku.live.vod.stop";
	public static final String ACTION_LIVE_DELETE = "com.solvito.KSBkuaijizc.tiku.live.vod.delete";
	
	public static final String ACTION_LIVE_NOTIFYLIST = "com.solvito.KSBkuaijizc.tiku.live.vod.notifyWTKlist";
	public static final String ACTION_LIVE_NOTIFYLIST_SERVICE = "com.solvito.KSBkuaijizc.tiku.live.vod.notifylist.service";
	public static final String ACTION_CHAPTER_NOTIFYLIST = "com.solvito.KSBkuaijizc.tiku.chapter.folder.notifyKJlist";

	/**
	 * AlarmReceiver broadcasts this action with the mock exam info serialized under the extra key
	 * "MoKaoInfo".
	 */
	public static final String ACTION_MoKao_Match = "com.solvito.KSBkuaijizc.tiku.MoKao_Match";

    public static final String EXTRA_PLAY_STARTMILLS = "playstartmills";
    public static final String EXTRA_PLAY_DURATION = "playduration";
    public static final String EXTRA_PLAY_STATE = "playState";
    public static final String EXTRA_PLAY_MODE = "playMode";
    public static final String EXTRA_FROM_ANALY = "fromanaly";
    public static final String EXTRA_NEW_MEDIA = "newmedia";
    public static final String EXTRA_NEW_MEDIAPATH = "newmediapath";

    /**
     * The three play modes take the distinct values 0 to 2.
     */
    public static final int PLAY_MODE_LOOP = 0;
    public static final int PLAY_MODE_RAND = 1;
    public static final int PLAY_MODE_single= 2;
	/**
	 * The state codes run from 1 to 4, so a zero value matches none of them.
	 */
	public static final int STATE_PLAYING = 1;
	public static final int STATE_PAUSE = 2;
	public static final int STATE_OTHERS = 3;
	public static final int STATE_OVER = 4;
}
