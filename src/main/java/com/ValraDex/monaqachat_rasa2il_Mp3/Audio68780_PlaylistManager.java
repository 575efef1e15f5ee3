/*
 * Loads a saved playlist from a file, expands a loaded playlist into a full one using track data
 * from app resources, and saves the current playlist, reporting each outcome through local
 * broadcasts. Requests arrive as intents that onHandleIntent handles one at a time. The loaded or
 * expanded playlist is kept in a static field, so a later EXPAND or SAVE request, and other
 * classes through the static getter, work on it. Each step records a status in a field and in
 * shared preferences, and the static status queries read it back from preferences. A CANCEL intent
 * is caught in onStartCommand, which flags the running loader or builder and stops the service.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio68780_PlaylistManager extends IntentService
{
    //-- Instance Variables
    //-->  PlaylistLoader will load and parse saved Playlists into a basic Playlist without file info.
    private volatile Playlist.PlaylistLoader playlistLoader;
    //-->  PlaylistBuilder will use the basic Playlist info to create a fully functioning Playlist.
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set in onCreate; every broadcast in this class goes through it, so nothing can be sent
     * before onCreate has run.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because the worker thread running onHandleIntent writes it, while onDestroy reads
     * it on the main thread; broadcastError and the not-loaded broadcast copy its name into the
     * STATUS extra.
     */
    private volatile PlaylistManagerStatus status;
    /**
     * Set on the main thread by a CANCEL intent and read by the worker; nothing in this class
     * clears it again for the life of this instance.
     */
    private volatile boolean cancelled;
    //-- Statics
    private static Playlist currentPlaylist;
    
    //-->  IntentService constructor.
    public Audio68780_PlaylistManager()
    {
      super("Audio68780_PlaylistManager");
      // Starts as UNKNOWN in the field only; the preferences copy changes only when setStatus
      // runs.
      status = PlaylistManagerStatus.UNKNOWN;
    }
    
    //-->  Will be used when request by client.
    static Intent createLoadIntent( Context context, String fileName )
    {
      Intent intent = new Intent( "com.ValraDex.monaqachat_rasa2il_Mp3.Audio68780.PlaylistManager.action.LOAD", null, context, Audio68780_PlaylistManager.class );
      intent.putExtra( "com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.FILENAME", fileName );
      // A zero max age makes loadPlaylist skip its staleness test. When an intent has no such
      // extra, onHandleIntent falls back to 86400000 ms, which is 24 hours.
      intent.putExtra( "com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );  // 0 means don't check for staleness.
      return intent;
    }
    
    
    //-->  The switchboard used for requests from the client.
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The service can be restarted with a null intent, so that case does nothing.
        if ( intent != null )
        {
            final String action = intent.getAction();
            
            //-->  Load
            if ( "com.ValraDex.monaqachat_rasa2il_Mp3.Audio68780.PlaylistManager.action.LOAD".equals( action ) )
            //-->  Call method and send an appropriate Broadcast.
            {
                // LOADING is stored first so status queries from other components see the load as
                // in progress while the file is read.
                setStatus( PlaylistManagerStatus.LOADING );
                String fileName = intent.getStringExtra( "com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.FILENAME" );
                long maxAge = intent.getLongExtra( "com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
                // Both a null and an empty name end in ERROR_LOADING with an ERROR broadcast, and
                // no loader is created.
                if ( ( fileName != null ) && ( ! "".equals( fileName ) ) )
                {
                    Playlist playlist = loadPlaylist( fileName, maxAge );
                    // Any of three cancel signals aborts the result: the service flag, the loader
                    // marked cancelled by onStartCommand or onDestroy, or a cancelled builder left
                    // over from an earlier expansion. A null loader or builder counts as not
                    // cancelled.
                    if ( ( cancelled == false ) && ( playlistLoader == null ? true : playlistLoader.isCancelled() == false ) && ( playlistExpander == null ? true : playlistExpander.isCancelled() == false ) )
                    {
                        if ( playlist != null )
                        {
                            if ( playlist != null )
                            {
                                Intent localIntent = new Intent();
                                localIntent.setAction( "com.ValraDex.monaqachat_rasa2il_Mp3.Audio68780.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                                localIntent.addCategory( Intent.CATEGORY_DEFAULT );
                                // Stored before the broadcast, so a receiver that calls
                                // getPlaylist sees the new playlist.
                                currentPlaylist = playlist;
                                localIntent.putExtra( "com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.FILENAME", fileName );
                                localIntent.putExtra( "com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
                                localBroadcastManager.sendBroadcast( localIntent );
                            }
                        }
                        else
                        {
                            Intent localIntent = new Intent();
                            localIntent.setAction( "com.ValraDex.monaqachat_rasa2il_Mp3.Audio68780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                            localIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // Carries the status loadPlaylist left behind: NOT_FOUND,
                            // ERROR_LOADING or STALE. If the loader failed or was cancelled
                            // without throwing, it is still LOADING.
                            localIntent.putExtra( "com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.STATUS", status.name() );
                            localIntent.putExtra( "com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.FILENAME", fileName );
                            localBroadcastManager.sendBroadcast( localIntent );
                        }
                    }
                    else
                    {
                        // Status is set before broadcastError because that method reads the status
                        // field for its STATUS extra.
                        setStatus( PlaylistManagerStatus.CANCELLED_LOADING );
                        broadcastError( fileName, null );
                    }
                }
                else
                // FAILED - No file name given.
                {
                    setStatus( PlaylistManagerStatus.ERROR_LOADING );
                    broadcastError( fileName, null );
                }
            }
            else if ( "com.ValraDex.monaqachat_rasa2il_Mp3.Audio68780.PlaylistManager.action.EXPAND".equals( action ) )
            //-->  Check status, create bundle, call method and send an appropriate Broadcast.
            {
                // EXPAND works only on the playlist already in the static field, from an earlier
                // LOAD or from setPlaylist.
                setStatus( PlaylistManagerStatus.EXPANDING );
                Playlist playlist = null;
                Playlist basicPlaylist = currentPlaylist;
                if ( basicPlaylist != null )    // We need to have a playlist before we expand it.
                {
                    String playlistId = basicPlaylist.id;
                    // Saving happens only when the request asks for it and the file name is not
                    // empty; savePlaylist then rejects a null name with an ERROR_SAVING broadcast.
                    boolean saveAfterExpanding = false;
                    // Expand Playlist
                    int resId_trackFiles = intent.getIntExtra( "com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.FILES_RES_ID", 0 );
                    // Each of these extras names a string array resource; zero is the default when
                    // the extra is absent.
                    int resId_trackTitles = intent.getIntExtra( "com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.TITLES_RES_ID", 0 );
                    int resId_trackDescriptions = intent.getIntExtra( "com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
                    int resId_trackTypes = intent.getIntExtra( "com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
                    String fileName = intent.getStringExtra( "com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.FILENAME" );
                    if ( ( ! "".equals( fileName ) ) && ( intent.getBooleanExtra( "com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false ) == true ) )
                        saveAfterExpanding = true;
                    // A cancel that arrived before expansion began stops here, with the basic
                    // playlist's id in the ERROR broadcast.
                    if ( cancelled )
                    {
                        setStatus( PlaylistManagerStatus.CANCELLED_EXPANDING );
                        broadcastError( null, basicPlaylist.id );
                    }
                    else if ( basicPlaylist != null )
                    {
                        Resources resources = this.getResources();
                        if ( resources != null )
                        {
                            // The builder is kept in a field so onStartCommand and onDestroy can
                            // cancel it while addTracks or build runs.
                            playlistExpander = new Playlist.PlaylistBuilder( basicPlaylist.id, basicPlaylist.title );
                            if ( playlistExpander != null )
                            {
                                String[] fileNames = resources.getStringArray( resId_trackFiles );
                                String[] titles = resources.getStringArray( resId_trackTitles );
                                String[] descriptions = resources.getStringArray( resId_trackDescriptions );
                                String[] trackTypes = resources.getStringArray( resId_trackTypes );
                                // The builder is created with only id and title, so the remaining
                                // header fields are copied from the basic playlist by hand.
                                playlistExpander.description = basicPlaylist.description;
                                playlistExpander.link = basicPlaylist.link;
                                playlistExpander.author = basicPlaylist.author;
                                playlistExpander.imageUrl = basicPlaylist.imageUrl;
                                // The four resource arrays are handed to the builder together, and
                                // build produces the expanded playlist.
                                playlist = playlistExpander.addTracks( fileNames, titles, descriptions, trackTypes ).build();
                            }
                        }
                    }
                    // Checked after building so that a cancel arriving during addTracks or build
                    // is reported as CANCELLED_EXPANDING rather than as a result.
                    if ( ( playlistExpander == null ? false : playlistExpander.isCancelled() == true ) )
                    {
                        setStatus( PlaylistManagerStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                    else if ( playlist != null )
                    {
                        setStatus( PlaylistManagerStatus.EXPANDED );
                        // AudioService is told of the expanded playlist before the
                        // PLAYLIST_EXPANDED broadcast goes out.
                        AudioService.onPlaylistExpanded( playlist );
                        if ( playlist != null )
                        {
                            Intent localIntent = new Intent();
                            localIntent.setAction( "com.ValraDex.monaqachat_rasa2il_Mp3.Audio68780.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
                            localIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // Replaces the basic playlist in the static field with the expanded
                            // one, so a later SAVE writes the full playlist.
                            currentPlaylist = playlist;
                            localIntent.putExtra( "com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
                            localBroadcastManager.sendBroadcast( localIntent );
                        }
                        // Runs after the broadcast, so listeners learn of the expansion before the
                        // save finishes; the save sends its own PLAYLIST_SAVED or ERROR broadcast.
                        if ( saveAfterExpanding == true )
                            savePlaylist( playlist, fileName );
                    }
                    else if ( !cancelled )
                    // FAILED - Playlist could not be expanded.
                    {
                        // Reached when build gave no playlist, or when resources were unavailable,
                        // and the service was not cancelled.
                        setStatus( PlaylistManagerStatus.ERROR_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                }
                else
                // FAILED - No current playlist
                {
                    // Sent with neither file name nor id, because there is no playlist to name.
                    setStatus( PlaylistManagerStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            }
            else if ( "com.ValraDex.monaqachat_rasa2il_Mp3.Audio68780.PlaylistManager.action.SAVE".equals( action ) )
            //-->  Call method and send an appropriate Broadcast.
            {
                // Saves whatever playlist is in the static field under the given name; if either
                // is missing, savePlaylist broadcasts ERROR_SAVING.
                setStatus( PlaylistManagerStatus.SAVING );
                savePlaylist( currentPlaylist, intent.getStringExtra( "com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.FILENAME" ) );
            }
            else if ( "com.ValraDex.monaqachat_rasa2il_Mp3.Audio68780.PlaylistManager.action.CANCEL".equals( action ) )
            {
                
            }
        }
    }
    
    
    //=============
    // LOAD
    //=============
    //--  Loading using the PlaylistLoader.
    private Playlist loadPlaylist( String fileName, long maxAge )
    {
        // Returns null on every failure path and records why in the status, which the caller
        // copies into its broadcast.
        Playlist playlist = null;
        // A fresh loader per call is kept in the field so a CANCEL on the main thread can mark
        // this very load as cancelled.
        playlistLoader = new Playlist.PlaylistLoader();
        if ( playlistLoader != null )
        {
            try
            {
                // The time is taken before the file is read, so the age is measured against when
                // the request began.
                long now = System.currentTimeMillis();
                playlistLoader.load( this, fileName );
                if ( ( playlistLoader.isCancelled() == false ) && ( playlistLoader.hasFailed() == false ) ) // Not cancelled or failed
                {
                    boolean validFile = false;
                    if ( maxAge > 0 )
                    {
                        // Example: now is 10000, the file's timestamp is 4000, so the age is 6000;
                        // with a max age of 5000 the file is STALE and no playlist is returned.
                        long age = now - playlistLoader.timestamp;
                        // A negative age, meaning a timestamp later than now, also counts as
                        // stale.
                        if ( ( age >= 0 ) && ( age <= maxAge ) )   // file not stale
                            validFile = true;
                        else
                            setStatus( PlaylistManagerStatus.STALE );
                    }
                    else   // file staleness not checked
                        validFile = true;
                    
                    if ( validFile )
                    {
                        // STATUS becomes FRESH and AudioService is told before the caller sends
                        // its PLAYLIST_LOADED broadcast.
                        playlist = playlistLoader.getPlaylist( this );
                        setStatus( PlaylistManagerStatus.FRESH );
                        AudioService.onPlaylistLoaded( playlist );
                    }
                }
            }
            catch ( IOException e )
            {
                // A missing file gets its own NOT_FOUND status; every other read error is printed
                // and reported as ERROR_LOADING.
                if ( e instanceof FileNotFoundException )
                    setStatus( PlaylistManagerStatus.NOT_FOUND );
                else
                {
                    e.printStackTrace();
                    setStatus( PlaylistManagerStatus.ERROR_LOADING );
                }

            }
        }
        return playlist;
    }
    
    
    //=============
    // SAVE
    //=============
    //--  Saving
    private void savePlaylist( Playlist playlist, String fileName )
    {
        // A null playlist, a null name or an empty name skips straight to the ERROR_SAVING
        // broadcast at the end.
        if ( ( playlist != null ) && ( fileName != null ) && ( ! "".equals(fileName) ) )
        {
            setStatus( PlaylistManagerStatus.SAVING );
            // The loader field is replaced by one built from the playlist for writing; onDestroy
            // leaves it alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader( playlist );   // serialisation
            if (playlistLoader == null)
                return;
            try
            {
                playlistLoader.save( this, fileName );
                // SAVED is stored only once save has returned without an IOException.
                setStatus( PlaylistManagerStatus.SAVED );
                Intent localIntent = new Intent();
                localIntent.setAction( "com.ValraDex.monaqachat_rasa2il_Mp3.Audio68780.PlaylistManager.broadcast.PLAYLIST_SAVED" );
                localIntent.addCategory( Intent.CATEGORY_DEFAULT );
                localIntent.putExtra( "com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.FILENAME", fileName );
                localBroadcastManager.sendBroadcast( localIntent );
                // The early return is what keeps a successful save from falling through to the
                // error broadcast below.
                return;
            }
            catch ( IOException e )
            {
                e.printStackTrace();
            }
        }
        // Error, I can go no further.
        setStatus( PlaylistManagerStatus.ERROR_SAVING );
        // The file name is echoed back so a listener can tell which save failed.
        broadcastError( fileName, null );
    }

    
    //=============
    // BROADCAST
    //=============
    private void broadcastError( String fileName, String playlistId )
    {
      Intent localIntent = new Intent();
      localIntent.setAction( "com.ValraDex.monaqachat_rasa2il_Mp3.Audio68780.PlaylistManager.broadcast.ERROR" );
      localIntent.addCategory( Intent.CATEGORY_DEFAULT );
      // The STATUS extra always comes from the current field, so callers set the status before
      // calling this method.
      localIntent.putExtra( "com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.STATUS", status.name() );
      if ( fileName != null )
          localIntent.putExtra( "com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.FILENAME", fileName );
      if ( playlistId != null )
          localIntent.putExtra( "com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.PLAYLIST_ID", playlistId );
      localBroadcastManager.sendBroadcast( localIntent );
    }
    
    
    //-->  Must be statically accessible.
    static PlaylistManagerStatus getStatus( ContextWrapper context )
    {
        // Reads the copy kept in preferences, so it works from any component without a running
        // service; UNKNOWN is returned when nothing has been stored yet.
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences( "com.ValraDex.monaqachat_rasa2il_Mp3.Audio68780.PlaylistManager", Context.MODE_PRIVATE );
        if ( sharedPreferences != null )
            if (sharedPreferences.contains( "STATUS" ))
                return PlaylistManagerStatus.valueOf(sharedPreferences.getString( "STATUS", PlaylistManagerStatus.UNKNOWN.name() ));
        return status;
    }
    
    private void setStatus( PlaylistManagerStatus status )
    {
        // The field feeds broadcasts from this instance, and the preferences copy feeds the static
        // queries.
        this.status = status;
        SharedPreferences sharedPreferences = this.getSharedPreferences( "com.ValraDex.monaqachat_rasa2il_Mp3.Audio68780.PlaylistManager", Context.MODE_PRIVATE );
        if ( sharedPreferences != null )
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if ( editor != null )
            {
                editor.putString( "STATUS", status.name() );
                // commit writes at once rather than in the background, so a getStatus call
                // straight after sees the new value.
                editor.commit();
            }
        }
    }
    
    //--  Classwise getters/setters
    static Playlist getPlaylist() { return currentPlaylist; }
    /**
     * Lets other code place a playlist for EXPAND or SAVE to use without a LOAD.
     */
    static void setPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static boolean isExpanding( ContextWrapper context )
    {
        return getStatus( context ) == PlaylistManagerStatus.EXPANDING;
    }
    /**
     * True only while the last stored status is LOADING or EXPANDING; any finished, failed or
     * cancelled status gives false.
     */
    static boolean isLoadingOrExpanding( ContextWrapper context )
    {
        PlaylistManagerStatus status = getStatus( context );
        return ( ( status == PlaylistManagerStatus.LOADING ) || ( status == PlaylistManagerStatus.EXPANDING ) );
    }
    static boolean isSavingOrExpanding( ContextWrapper context )
    {
        PlaylistManagerStatus status = getStatus( context );
        return ( ( status == PlaylistManagerStatus.SAVING ) || ( status == PlaylistManagerStatus.EXPANDING ) );
    }
    /**
     * Returns the prefix shared by this service's action and broadcast names.
     */
    static public String getActionPrefix() { return "com.ValraDex.monaqachat_rasa2il_Mp3.Audio68780.PlaylistManager."; }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this );
    }
    
    @Override
    public void onDestroy()
    {
        // A loader that is still running is marked cancelled unless a save is under way, so a save
        // is not cut short when the service is destroyed.
        if (status != PlaylistManagerStatus.SAVING)
        {
            if ( playlistLoader != null )
                if ( ( playlistLoader.isStarted() || playlistLoader.isRunning() ) )
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // The builder is cancelled whatever the status, if it has started or is still running.
        if ( playlistExpander != null )
            if ( ( playlistExpander.isStarted() || playlistExpander.isRunning() ) )
                playlistExpander.cancel();
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so a cancel can reach work
        // that onHandleIntent is doing on its worker thread.
        if ( ( intent != null ) && ( "com.ValraDex.monaqachat_rasa2il_Mp3.Audio68780.PlaylistManager.action.CANCEL".equals( intent.getAction() ) ) )
        {
            // Setting the loader state directly is the only cancel signal sent to the loader here;
            // the builder has a cancel method of its own.
            cancelled = true;
            if ( playlistLoader != null )
                //-->  Only mark the loader's state as cancelled.
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if ( playlistExpander != null )
                playlistExpander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, but its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
