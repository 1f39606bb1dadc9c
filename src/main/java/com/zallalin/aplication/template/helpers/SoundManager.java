/*
 * Plays game audio through one shared instance: short effects through a SoundPool and looping
 * background music through a MediaPlayer. initSoundPool must run before loadSounds, which records
 * each resource ID with its pool sound ID in a list. The play, pause, resume and stop methods look
 * sounds up by resource ID and act on every stream each sound started. Background music is loaded
 * with loadBackgroundMusic and follows the music on/off flag. onPauseActivity pauses the music one
 * second later unless onResumeActivity comes first. releaseSoundManager frees both players, after
 * which initSoundPool must run again before sounds can be loaded.
 */
package com.zallalin.aplication.template.helpers;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.TypedValue;
import android.widget.Toast;

import com.kovacnicaCmsLibrary.helpers.CMSHelperFunctions;

import java.io.IOException;
import java.util.ArrayList;

public class SoundManager {


    /**
     * The single instance; getInstance keeps the first context it receives and ignores later ones.
     */
    private static SoundManager soundManager;
    private SoundPool mSoundPool;
    private AudioManager  mAudioManager;
    private MediaPlayer mMediaPlayer;
    /**
     * Per-channel effect volume: 1 on Lollipop and later, otherwise the music stream's level over
     * its max, read once when the pool is built.
     */
    private float        leftVolume, rightVolume;
    private float        curVolume, maxVolume;
    /**
     * -1 until loadBackgroundMusic stores a volume.
     */
    private float        backgroundMusicVolume = -1;
    private boolean isSoundOn = true;
    private boolean isBackgroundMusicOn = true;
    private boolean isBackgroundMusicLoaded = false;
    private ArrayList<Sound> listOfSounds;
    private Context context;
    /**
     * True from onResumeActivity until the next onPauseActivity; the delayed pause reads it to
     * decide whether to still pause.
     */
    private boolean isResumedCalled = false;

    private final static int MAX_VOLUME = 100;

    private SoundManager(Context context){
        this.context = context;
    }


    public static SoundManager getInstance(Context context){
        if(soundManager == null){
            soundManager = new SoundManager(context);
        }
        return soundManager;
    }

    public void initSoundPool(int streams){
        buildSoundPool(streams);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private SoundPool buildSoundPool(int streams) {
        // Runs only once: later calls return the existing pool with its first stream count. The
        // sound list is created here as well, so loadSounds cannot be used before this.
        if(mSoundPool == null){
            listOfSounds = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // API 21 and later builds the pool with game usage and sonification content
                // attributes.
                AudioAttributes audioAttrib = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
                mSoundPool = new SoundPool.Builder().setMaxStreams(streams).setAudioAttributes(audioAttrib).build();
                rightVolume = leftVolume = 1f;
        }else{
                mAudioManager = ((AudioManager)  context.getSystemService(Context.AUDIO_SERVICE));
                curVolume = mAudioManager.getStreamVolume( AudioManager.STREAM_MUSIC );
                maxVolume = mAudioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
                // Example: a current level of 6 out of a max of 15 gives 0.4 on both channels.
                leftVolume = rightVolume = curVolume/maxVolume;
                mSoundPool = new SoundPool(streams, AudioManager.STREAM_MUSIC, 0);
        }
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {

            }
        });
        }
        return mSoundPool;
    }

    public void setBackgroundMusicVolume(float volume){
        if(mMediaPlayer != null) {
            // Maps a linear 0..1 volume onto a logarithmic curve, 1 - log(100 - round(v*100)) /
            // log(100). Example: v = 0.9 gives log(10)/log(100) = 0.5, so the result is 0.5; v = 0
            // gives 0.
            double log = Math.log(MAX_VOLUME - Math.round(volume * MAX_VOLUME))/Math.log(MAX_VOLUME);
            final float log1 = (float) (1 - log);
            mMediaPlayer.setVolume(log1, log1);
        }
    }

    public void loadBackgroundMusic(final int res, final boolean startImmediatelyAfterLoad, float volume){
        backgroundMusicVolume = volume;
        // Releases any earlier player before replacing it.
        if(mMediaPlayer != null) mMediaPlayer.release();
        // Any earlier player was released above, so only one player is ever held.
        mMediaPlayer = MediaPlayer.create(context, res);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Loops until paused, stopped or released.
        mMediaPlayer.setLooping(true);

        setBackgroundMusicVolume(backgroundMusicVolume);

        // MediaPlayer.create returns an already prepared player, so the music is loaded now.
        isBackgroundMusicLoaded = true;
        // Music loaded while the music flag is off stays silent until
        // setBackgroundMusicState(true) or resumeBackgroundMusic starts it.
        if(startImmediatelyAfterLoad && isBackgroundMusicOn) {
            mMediaPlayer.start();
        }
    }

    public void loadSounds(int... resIDs){
        for(int resID : resIDs){
            // Resource IDs already in the list are skipped, so duplicate arguments or repeated
            // calls load each sound once.
            if(!isSoundLoaded(resID)){
                // SoundPool.load returns the sound ID at once while decoding continues in the
                // background, so a play issued straight after loading can be silent.
                soundManager.listOfSounds.add(new Sound(resID,soundManager.mSoundPool.load(soundManager.context, resID, 1)));
            }
        }
    }

    /**
     * Pairs a resource ID with its pool sound ID and the stream IDs from every play of it.
     */
    class Sound{
        int resID;
        /**
         * isSoundLoaded treats only values above -1 as loaded.
         */
        int soundID = -1;
        /*
            we need to store multiple stream IDs to address the case when our sound
            is played multiple times -> we must play the sound multiple times on different streams
         */
        ArrayList<Integer> streamID;

        public Sound(int resID, int soundID){
            this.resID = resID;
            this.soundID = soundID;
            streamID = new ArrayList<>();
        }
    }

    /**
     * Only starts or pauses an existing player; with none loaded it just stores the flag that
     * loadBackgroundMusic and resumeBackgroundMusic read.
     */
    public void setBackgroundMusicState(boolean on){
        isBackgroundMusicOn = on;
        if(isBackgroundMusicOn) {
            if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
                mMediaPlayer.start();
            }
        }else {
            if(mMediaPlayer != null && mMediaPlayer.isPlaying()){
                mMediaPlayer.pause();
            }
        }

    }

    /**
     * Only play and resume check this flag, so pause and stop still act while sound is off.
     */
    public void setSoundState(boolean on){
        isSoundOn = on;
    }

    public boolean isSoundOn(){
        return isSoundOn;
    }

    public boolean isBackgroundMusicOn(){
        return isBackgroundMusicOn;
    }

    public boolean isBackgroundMusicLoaded(int res){
        // The player check covers releaseSoundManager, which nulls the player but leaves the
        // loaded flag set.
        if(mMediaPlayer == null ) return false;
        return isBackgroundMusicLoaded;
    }

    public boolean isSoundLoaded(int resID){
        Sound sound = getSoundByResID(resID);
        if(sound != null && sound.soundID > -1) return true;

        return false;
    }

    private void showMessage(CharSequence  info){
        if (!CMSHelperFunctions.checkFromGooglePlay(context)) {
            Toast.makeText(context, info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Always returns false, so each play, stop, pause or resume method reports false if any
     * requested sound was missing. The toast shows the resource's path string and appears only
     * when checkFromGooglePlay returns false.
     */
    private boolean soundNotLoaded (int resID){
        if (!CMSHelperFunctions.checkFromGooglePlay(context)) {
            TypedValue tv = new TypedValue();
            context.getResources().getValue(resID, tv, true);
            Toast.makeText(context, Html.fromHtml("<big>Ton<br/>****<big>") + tv.string.toString() + Html.fromHtml("****<br><big><b>nije loadovan</b></big>"), Toast.LENGTH_LONG).show();
        }
        return false;
    }


    public void playBackgroundMusic(){
        try {
            if(mMediaPlayer != null && !mMediaPlayer.isPlaying()){
                mMediaPlayer.start();
            }
        }catch(IllegalStateException ex){
            showMessage( Html.fromHtml("<big>Greska:<br/>****") + ex.getMessage() + Html.fromHtml("****<br></big>"));
        }
    }

    public boolean playSounds(int... resIDs){
        // Stays true unless some ID is missing; a later ID that is loaded does not reset it.
        boolean toReturn = true;
        if(isSoundOn){
            for(int resID : resIDs){
                if(isSoundLoaded(resID)){
                    Sound sound = getSoundByResID(resID);
                    // Priority 1, loop 0 (play once), rate 1. The stream ID is kept so stop and
                    // pause reach every overlapping play; IDs pile up until stopSounds clears
                    // them.
                    sound.streamID.add(mSoundPool.play(sound.soundID, leftVolume, rightVolume, 1, 0, 1f));
                }else{
                    toReturn = soundNotLoaded(resID);
                }
            }
        }
        return toReturn;
    }

    public boolean playSoundsWithLoop(int... resIDs){
        boolean toReturn = true;
        if(isSoundOn){
            for(int resID : resIDs){
                if(isSoundLoaded(resID)){
                    Sound sound = getSoundByResID(resID);
                    // Loop -1 repeats the sound until its stream is stopped.
                    sound.streamID.add( mSoundPool.play(sound.soundID, leftVolume, rightVolume, 1, -1, 1f));
                }else{
                    toReturn = soundNotLoaded(resID);
                }
            }
        }
        return toReturn;
    }

    public void stopBackgroundMusic(){
        try {
            if(mMediaPlayer != null && mMediaPlayer.isPlaying()){
                mMediaPlayer.stop();
                // A stopped player must be prepared again before it can start.
                mMediaPlayer.prepare();
            }
        }catch(IllegalStateException | IOException ex){
            showMessage(Html.fromHtml("<big>Greska:<br/>****") + ex.getMessage() + Html.fromHtml("****<br></big>"));
        }
    }

    public boolean stopSounds(int... resIDs){
        boolean toReturn = true;
        for(int resID : resIDs){
            if(isSoundLoaded(resID)){
                Sound sound = getSoundByResID(resID);
                // Stops every stream recorded for the sound, including plays that already ended.
                for(int i = 0; i< sound.streamID.size(); i++){
                    mSoundPool.stop(sound.streamID.get(i));
                }
                sound.streamID.clear(); //remove all stored stream id's
            }else{
                toReturn = soundNotLoaded(resID);
            }
        }
        return toReturn;
    }

    /**
     * Reads the list through the static instance, which is the same object as this.
     */
    private Sound getSoundByResID(int resID){
        if(soundManager.listOfSounds != null && soundManager.listOfSounds.size() > 0) {
            for (int i = 0; i < soundManager.listOfSounds.size(); i++) {
                 if (soundManager.listOfSounds.get(i).resID == resID) {
                     return soundManager.listOfSounds.get(i);
                }
            }
        }
        return null;
    }

    public void pauseBackgroundMusic(){
        // Skipped when onResumeActivity ran after the pause was scheduled, so the music keeps
        // playing.
        if(!isResumedCalled) {
            try {
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                }
            } catch (IllegalStateException ex) {
                showMessage( Html.fromHtml("<big>Greska:<br/>****") + ex.getMessage() + Html.fromHtml("****<br></big>"));
            }
        }
    }

    public boolean pauseSounds(int... resIDs){
        boolean toReturn = true;
        for(int resID : resIDs){
            if(isSoundLoaded(resID)){
                Sound sound = getSoundByResID(resID);
                for(int i = 0; i< sound.streamID.size(); i++){
                    // Stream IDs are kept so resumeSounds can resume the same streams.
                    mSoundPool.pause(sound.streamID.get(i));
                }
            }else{
                toReturn = soundNotLoaded(resID);
            }
        }
        return toReturn;
    }


    public void resumeBackgroundMusic(){
        isResumedCalled = true;
        try {
            // Also needs isBackgroundMusicLoaded, which loadBackgroundMusic sets.
            if (mMediaPlayer != null && !mMediaPlayer.isPlaying() && isBackgroundMusicOn && isBackgroundMusicLoaded ) {
                mMediaPlayer.start();
            }
        }catch (IllegalStateException ex){
            showMessage(Html.fromHtml("<big>Greska:<br/>****") + ex.getMessage() + Html.fromHtml("****<br></big>"));
        }
    }

    /**
     * Checks isSoundOn, so paused effects stay paused while sound is off.
     */
    public boolean resumeSounds(int... resIDs){
        boolean toReturn = true;
        if(isSoundOn){
            for(int resID : resIDs){
                if(isSoundLoaded(resID)){
                    Sound sound = getSoundByResID(resID);
                    for(int i = 0; i< sound.streamID.size(); i++){
                        mSoundPool.resume(sound.streamID.get(i));
                    }
                }else{
                    toReturn = soundNotLoaded(resID);
                }
            }
        }
        return toReturn;
    }


    /**
     * Stops and releases the music player first, then unloads each sample before releasing the
     * pool. The pool and list are nulled so that initSoundPool builds a new pool.
     */
    public void releaseSoundManager(){
        if(mMediaPlayer != null && mMediaPlayer.isPlaying()){
            mMediaPlayer.stop();
        }
        if(mMediaPlayer != null){
            mMediaPlayer.release();
        }
        mMediaPlayer = null;

        if(listOfSounds != null){
            for(int i = 0; i< listOfSounds.size(); i++){
                // Unloads by the pool's sound ID, not the resource ID.
                mSoundPool.unload(listOfSounds.get(i).soundID);
            }
        }

        if(mSoundPool != null){
            mSoundPool.release();
        }
        mSoundPool = null;
        if(listOfSounds != null){
            listOfSounds.clear();
        }
        listOfSounds = null;

    }

    public void onResumeActivity() {
        resumeBackgroundMusic();
    }

    public void onPauseActivity() {
        isResumedCalled = false;
        // Waits 1000 ms before pausing; a resume within that second keeps the music playing
        // without a break.
        new CountDownTimer(1000, 100) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                pauseBackgroundMusic();
            }
        }.start();

    }
}
