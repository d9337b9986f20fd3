/*
 * Runs playlist loading, expansion and saving as background jobs in an IntentService, one queued
 * intent at a time on its worker thread, and reports each outcome by broadcast. LOAD reads a
 * stored playlist through Playlist.PlaylistStorage, checks its age and publishes it in the static
 * currentPlaylist. EXPAND rebuilds currentPlaylist with tracks from string-array resources through
 * Playlist.PlaylistBuilder and can then save it, and SAVE writes currentPlaylist to a file. Every
 * step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so
 * other components can poll progress through the static getters. EXPAND and SAVE work on
 * currentPlaylist, so a LOAD or a setCurrentPlaylist call has to come first.
 */
package com.privinor.kidssong;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio175921_PlaylistManager extends IntentService
{
  final private static String NAME = "Audio175921_PlaylistManager";
  final private static String PREFS_NAME = "com.privinor.kidssong.Audio175921.PlaylistManager";
  /**
   * Preference key under the PREFS_NAME file; setStatus writes it and getStatus reads it back.
   */
  final private static String STATUS = "STATUS";

  /**
   * Request actions; onStartCommand handles CANCEL and onHandleIntent handles the other three.
   */
  final private static String LOAD   = "com.privinor.kidssong.Audio175921.PlaylistManager.action.LOAD";
  final private static String EXPAND = "com.privinor.kidssong.Audio175921.PlaylistManager.action.EXPAND";
  final private static String SAVE   = "com.privinor.kidssong.Audio175921.PlaylistManager.action.SAVE";
  final private static String CANCEL = "com.privinor.kidssong.Audio175921.PlaylistManager.action.CANCEL";

  /**
   * Result actions; every broadcast from this service also carries CATEGORY_DEFAULT.
   */
  final private static String PLAYLIST_LOADED     = "com.privinor.kidssong.Audio175921.PlaylistManager.broadcast.PLAYLIST_LOADED";
  final private static String PLAYLIST_NOT_LOADED = "com.privinor.kidssong.Audio175921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  final private static String PLAYLIST_EXPANDED   = "com.privinor.kidssong.Audio175921.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  final private static String PLAYLIST_SAVED      = "com.privinor.kidssong.Audio175921.PlaylistManager.broadcast.PLAYLIST_SAVED";
  final private static String ERROR               = "com.privinor.kidssong.Audio175921.PlaylistManager.broadcast.ERROR";

  final private static String EXTRA_FILENAME              = "com.privinor.kidssong.PlaylistManager.extra.FILENAME";
  final private static String EXTRA_STATUS                = "com.privinor.kidssong.PlaylistManager.extra.STATUS";
  final private static String EXTRA_PLAYLIST_ID           = "com.privinor.kidssong.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * Maximum playlist age in milliseconds, read as a long; a value of zero or below turns the age
   * check off.
   */
  final private static String EXTRA_MAX_AGE               = "com.privinor.kidssong.PlaylistManager.extra.MAX_AGE_MILLISECS";
  final private static String EXTRA_FILES_RES_ID          = "com.privinor.kidssong.PlaylistManager.extra.FILES_RES_ID";
  final private static String EXTRA_TITLES_RES_ID         = "com.privinor.kidssong.PlaylistManager.extra.TITLES_RES_ID";
  final private static String EXTRA_DESCRIPTIONS_RES_ID   = "com.privinor.kidssong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  final private static String EXTRA_TRACK_TYPES_RES_ID    = "com.privinor.kidssong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  final private static String EXTRA_SAVE_AFTER_EXPANDING  = "com.privinor.kidssong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Volatile because the worker thread assigns these while onStartCommand and onDestroy read them
   * on the main thread to cancel work in progress; loader is replaced by every load and every
   * save.
   */
  private volatile Playlist.PlaylistStorage loader;
  private volatile Playlist.PlaylistBuilder expander;

  /**
   * Last status passed to setStatus; broadcasts copy its name into EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Only ever set, never cleared, for the life of this instance; once set, LOAD reports
   * CANCELLED_LOADING and EXPAND reports CANCELLED_EXPANDING.
   */
  private        volatile boolean cancelled;

  /**
   * Static, so the loaded or expanded playlist is shared with callers through the accessors and
   * outlives this service instance within the process.
   */
  private static Playlist currentPlaylist;

  static       Playlist getCurrentPlaylist()            { return currentPlaylist;                               }
  static       void     setCurrentPlaylist( Playlist playlist ) { currentPlaylist = playlist;                    }
  /**
   * Reads the persisted status rather than the field, so it works without a running service; it
   * yields UNKNOWN when nothing has been stored yet.
   */
  static       PlaylistStatus            getStatus                ( final ContextWrapper context ) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
    // valueOf throws if a stored name is no longer an enum constant.
    if ( prefs != null && prefs.contains( STATUS ) ) {
      status = PlaylistStatus.valueOf( prefs.getString( STATUS, PlaylistStatus.UNKNOWN.name() ) );
    }
    return status;
  }
  static       boolean                      isLoadingOrExpanding( final ContextWrapper context ) { PlaylistStatus status = getStatus( context ); return status == PlaylistStatus.LOADING         || status == PlaylistStatus.EXPANDING; }
  static       boolean                      isSavingOrExpanding( final ContextWrapper context ) { PlaylistStatus status = getStatus( context ); return status == PlaylistStatus.SAVING          || status == PlaylistStatus.EXPANDING; }
  static       boolean                      isExpanding        ( final ContextWrapper context ) { return getStatus( context ) == PlaylistStatus.EXPANDING; }

  /**
   * IntentService uses this name for its worker thread.
   */
  public Audio175921_PlaylistManager()
  {
    super( NAME );
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public int onStartCommand( final Intent intent, final int flags,
      final int startId )
  {
    // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes effect
    // at once instead of waiting behind the job being handled; the intent is still queued
    // afterwards and does nothing in onHandleIntent.
    if ( intent != null &&
        CANCEL.equals( intent.getAction() ) ) {
      cancelled = true;
      if ( loader != null ) {
        loader.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
      }
      if ( expander != null ) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand( intent, flags, startId );
  }

  @Override
  public void onDestroy()
  {
    // While status is SAVING the loader is left alone, so a save in progress is not marked
    // cancelled; otherwise a loader that is still loading or saving is flagged.
    if ( status != PlaylistStatus.SAVING && loader != null && ( loader.isLoading() || loader.isSaving() ) ) {
      loader.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
    }
    if ( expander != null && ( expander.isRunning() || expander.isPending() ) ) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent( final Intent intent )
  {
    Intent broadcast;
    if ( intent != null ) {
      final String action = intent.getAction();
      // <editor-fold defaultstate="collapsed" desc="LOAD">
      if ( LOAD.equals( action ) ) {
        // Persisted first so isLoadingOrExpanding reports true for the whole read.
        setStatus( PlaylistStatus.LOADING );
        // Get the filename we're looking for
        final String playlistFilename = intent.getStringExtra(
            EXTRA_FILENAME );
        // Defaults to 86400000 ms, that is 24 hours.
        final long maxMills = intent.getLongExtra( EXTRA_MAX_AGE, 86400000 );
        // Check for the obvious error(s)
        if ( playlistFilename == null ||
            "".equals( playlistFilename ) ) {
          // A null filename is also left out of the error broadcast, since broadcastError skips
          // null arguments.
          setStatus( PlaylistStatus.ERROR_LOADING );
          broadcastError( playlistFilename, null );
        } else {
          // Try to get the playlist
          final Playlist playlist = loadPlaylist( playlistFilename, maxMills );
          // Cancel if requested
          if ( cancelled ||
              ( loader != null && loader.isCancelled() ) ||
              ( expander != null && expander.isCancelled() ) ) {
            setStatus( PlaylistStatus.CANCELLED_LOADING );
            broadcastError( playlistFilename, null );
          } else if ( playlist != null ) {
            // Notify whoever is listening the playlist was loaded
            if ( playlist != null ) {
              broadcast = new Intent();
              broadcast.setAction( PLAYLIST_LOADED );
              // Add other data as Extras
              broadcast.addCategory( Intent.CATEGORY_DEFAULT );
              // Only a fresh load is published; loadPlaylist has already set the status to FRESH.
              currentPlaylist = playlist;
              broadcast.putExtra( EXTRA_FILENAME, playlistFilename );
              sendBroadcast( broadcast );
            }
          } else {
            // It didn't load, notify the listeners
            broadcast = new Intent();
            broadcast.setAction( PLAYLIST_NOT_LOADED );
            // Add other data as Extras
            broadcast.addCategory( Intent.CATEGORY_DEFAULT );
            // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
            broadcast.putExtra( EXTRA_STATUS, status.name() );
            broadcast.putExtra( EXTRA_FILENAME, playlistFilename );
            sendBroadcast( broadcast );
          }
        }
      }
      // </editor-fold>
      // <editor-fold defaultstate="collapsed" desc="EXPAND">
      else if ( EXPAND.equals( action ) ) {
        setStatus( PlaylistStatus.EXPANDING );
        // Get the running playlist
        final Playlist original = currentPlaylist;
        String playlistId;
        int filesResId, titlesResId, descsResId, typesResId;
        String filename;
        final boolean saveAfterExpand;
        // Check for minimum requirements
        if ( original == null ) {
          setStatus( PlaylistStatus.ERROR_EXPANDING );
          broadcastError( null, null );
        } else {
          Playlist expanded = null;
          playlistId     = original.id;
          // A missing resource id extra is read as 0.
          filesResId     = intent.getIntExtra( EXTRA_FILES_RES_ID,         0 );
          titlesResId    = intent.getIntExtra( EXTRA_TITLES_RES_ID,        0 );
          descsResId     = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID,  0 );
          typesResId     = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID,   0 );
          filename       = intent.getStringExtra( EXTRA_FILENAME );
          // A null filename passes this test, so with the flag set savePlaylist is still called
          // and ends in ERROR_SAVING with an error broadcast.
          saveAfterExpand = ( !"".equals( filename ) &&
              true == intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) );
          // Cancel if requested
          if ( cancelled ) {
            // The PlaylistManager was stopped while initializing
            setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            broadcastError( null, original.id );
          } else {
            final Resources res;
            if ( original == null || ( res = getResources() ) == null ) {
            } else {
              // Stored in the field so a CANCEL or onDestroy can cancel the build while it runs.
              expander = new Playlist.PlaylistBuilder( original.id ,original.name );
              if ( expander == null ) {
              } else {
                final String[] files        = res.getStringArray( filesResId );
                final String[] titles       = res.getStringArray( titlesResId );
                final String[] descriptions = res.getStringArray( descsResId );
                final String[] types        = res.getStringArray( typesResId );
                // Copies the original metadata into the builder; id and name were passed to its
                // constructor.
                expander.description = original.description;
                expander.category = original.category;
                expander.author = original.author;
                expander.artwork = original.artwork;
                expanded = expander.addTracks( files, titles, descriptions, types ).build();
              }
            }
          }
          // Cancel if requested
          if ( expander != null && expander.isCancelled() ) {
            setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            broadcastError( null, playlistId );
          } else if ( expanded == null && !cancelled ) {
            // It didn't expand, notify the listeners; a cancel seen before building was reported
            // above
            setStatus( PlaylistStatus.ERROR_EXPANDING );
            broadcastError( null, playlistId );
          } else if ( expanded != null ) {
            // Notify whoever is listening the playlist was expanded
            setStatus( PlaylistStatus.EXPANDED );
            if ( expanded != null ) {
              broadcast = new Intent();
              broadcast.setAction( PLAYLIST_EXPANDED );
              // Add other data as Extras
              broadcast.addCategory( Intent.CATEGORY_DEFAULT );
              // The expanded playlist replaces the loaded one for later EXPAND and SAVE requests.
              currentPlaylist = expanded;
              broadcast.putExtra( EXTRA_PLAYLIST_ID, expanded.id );
              sendBroadcast( broadcast );
            }
            // Saving follows the PLAYLIST_EXPANDED broadcast, so listeners see EXPANDED before the
            // status moves on to SAVING and then SAVED or ERROR_SAVING.
            if ( saveAfterExpand ) {
              savePlaylist( expanded, filename );
            }
          }
        }
      }
      // </editor-fold>
      // <editor-fold defaultstate="collapsed" desc="SAVE">
      else if ( SAVE.equals( action ) ) {
        // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports ERROR_SAVING.
        setStatus( PlaylistStatus.SAVING );
        final String filename = intent.getStringExtra( EXTRA_FILENAME );
        savePlaylist( currentPlaylist, filename );
      }
      // </editor-fold>
      // <editor-fold defaultstate="collapsed" desc="CANCEL">
      else if ( CANCEL.equals( action ) ) {
        // Cancellation is handled in onStartCommand()
      }
      // </editor-fold>
    }
  }


  /**
   * Returns a playlist only when the stored copy loads and is fresh enough, and records FRESH,
   * STALE, NOT_FOUND or ERROR_LOADING; after a cancel it returns null and leaves the status to the
   * caller.
   */
  private Playlist loadPlaylist( final String playlistFilename,
      final long maxMills )
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistStorage();
    if ( loader != null ) {
      try {
        // Taken before the load so the time spent reading does not add to the measured age.
        final long now = System.currentTimeMillis();
        loader.load( this, playlistFilename );
        if ( loader.isCancelled() || loader.hasFailed() ) {
          // Cancelled or failed: nothing to return; a failure is reported as ERROR_LOADING
          if ( loader.hasFailed() ) setStatus( PlaylistStatus.ERROR_LOADING );
        } else {
          // Example: with maxMills 86400000 and a timestamp saved 25 hours ago, dif is 90000000,
          // which exceeds the limit, so the result is STALE and null; a timestamp in the future
          // makes dif negative and is also STALE.
          final long dif = now - loader.timestamp;
          if ( maxMills > 0&&( dif < 0 || dif > maxMills ) ) {
            setStatus( PlaylistStatus.STALE );
          } else {
            playlist = loader.toPlaylist( this );
            setStatus( PlaylistStatus.FRESH );
          }
        }
      } catch ( final FileNotFoundException e ) {
        setStatus( PlaylistStatus.NOT_FOUND );
      } catch ( final IOException e ) {
        e.printStackTrace();
        setStatus( PlaylistStatus.ERROR_LOADING );
      }
    }
    return playlist;
  }


  /**
   * On success it records SAVED and broadcasts PLAYLIST_SAVED, then returns early; a null
   * playlist, a null or empty filename or an IOException all fall through to the ERROR_SAVING
   * tail.
   */
  private void savePlaylist( final Playlist playlist, final String filename )
  {
    if ( playlist == null || filename == null ||  "".equals( filename ) ) {
      // Nothing to save, report the error below
    } else {
      setStatus( PlaylistStatus.SAVING );
      // Replaces the loader field with a storage object wrapping the playlist, so onDestroy's
      // isSaving check applies to this write.
      loader = new Playlist.PlaylistStorage( playlist );
      if ( loader == null ) {
        return;
      } else try {
        loader.save( this, filename );
        setStatus( PlaylistStatus.SAVED );
        // Notify whoever is listening the playlist was saved
        final Intent broadcast = new Intent();
        broadcast.setAction( PLAYLIST_SAVED );
        // Add other data as Extras
        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
        broadcast.putExtra( EXTRA_FILENAME, filename );
        sendBroadcast( broadcast );
        return;
      } catch ( final IOException e ) {
        e.printStackTrace();
      }
    }
    // Reached for invalid arguments and for a failed write.
    setStatus( PlaylistStatus.ERROR_SAVING );
    broadcastError( filename, null );
  }


  /**
   * Updates the field first, then commits synchronously, so getStatus in another component sees
   * the new value as soon as this returns.
   */
  private void setStatus( PlaylistStatus newStatus )
  {
    status = newStatus;
    SharedPreferences.Editor editor;
    final SharedPreferences prefs;
    prefs = getSharedPreferences( Audio175921_PlaylistManager.PREFS_NAME, MODE_PRIVATE );
    if ( prefs != null && ( editor = prefs.edit() ) != null ) {
      editor.putString( STATUS, newStatus.name() );
      editor.commit();
    }
  }


  /**
   * The status extra comes from the field, so callers set the status before calling; null filename
   * or id extras are left out.
   */
  private void broadcastError( final String filename, final String playlistId )
  {
    final Intent broadcast = new Intent();
    broadcast.setAction( ERROR );
    // Add other data as Extras
    broadcast.addCategory( Intent.CATEGORY_DEFAULT );
    broadcast.putExtra( EXTRA_STATUS, status.name() );
    if ( filename != null )
      broadcast.putExtra( EXTRA_FILENAME, filename );
    if ( playlistId != null )
      broadcast.putExtra( EXTRA_PLAYLIST_ID, playlistId );
    sendBroadcast( broadcast );
  }








}
