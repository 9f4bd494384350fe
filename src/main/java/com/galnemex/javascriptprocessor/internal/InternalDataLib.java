package com.galnemex.javascriptprocessor.internal;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

/**
 * Creates the internal data directory tree on demand. Each getter makes only its own last
 * directory level and relies on its parent getter to create the level above.
 */
public class InternalDataLib
  {
  private InternalDataLib()
    {
    // Static helper methods only
    }

  /**
   * Holds one entry for each user-ID that has asked for a cache directory. All access synchronizes
   * on the map itself.
   */
  private static final HashMap<Long,Object> userFileCacheDirectoryLockMap = new HashMap<Long,Object>();

  public static File getInternalDataDirectory(Properties javaScriptProcessorProperties)
      throws IOException
    {
    // The InternalDataDirectory property must be set, because new File(null) throws
    // NullPointerException.
    File internalDataDirectory = new File(javaScriptProcessorProperties.getProperty("InternalDataDirectory", null));
    if (!internalDataDirectory.exists())
      {
      // mkdir creates one level only, so the parent of the configured directory must already
      // exist.
      if (!internalDataDirectory.mkdir() && !internalDataDirectory.isDirectory())
        throw new IOException("Failed to create directory " + internalDataDirectory.getPath());
      }
    return internalDataDirectory;
    }

  public static File getUsersFileCacheTopDirectory(Properties javaScriptProcessorProperties)
      throws IOException
    {
    File usersFileCacheTopDirectory = new File(InternalDataLib.getInternalDataDirectory(javaScriptProcessorProperties).getPath() + File.separator + "UsersFileCache");
    if (!usersFileCacheTopDirectory.exists())
      {
      if (!usersFileCacheTopDirectory.mkdir() && !usersFileCacheTopDirectory.isDirectory())
        throw new IOException("Failed to create directory " + usersFileCacheTopDirectory.getPath());
      }
    return usersFileCacheTopDirectory;
    }


  /**
   * Returns user-ID specific directory to store files related to user-ID.
   *
   *
   * @param remoteUserId User-ID related to JavaScript Processor process
   * @return The users-specific directory, technically a sub-directory to the general users-cache
   * @throws IOException In case the sub-directory cannot be created
   */
  public static File getUserFileCacheDirectory(Properties javaScriptProcessorProperties, long remoteUserId)
      throws IOException
    {
    synchronized(userFileCacheDirectoryLockMap)
      {
      // The entry is registered before the directory exists. From this call on,
      // getUserFileCacheDirectorySynchObject returns non-null, even if mkdir below fails.
      if (!userFileCacheDirectoryLockMap.containsKey(remoteUserId))
        userFileCacheDirectoryLockMap.put(remoteUserId, new Object()); // one lock object per user-ID
      }
    // Example: user-ID 42 gives <InternalDataDirectory>/UsersFileCache/UserFileCache_42.
    File userFileCacheDirectory = new File(InternalDataLib.getUsersFileCacheTopDirectory(javaScriptProcessorProperties).getPath() + File.separator + "UserFileCache_" + remoteUserId);
    if (!userFileCacheDirectory.exists())
      {
      if (!userFileCacheDirectory.mkdir() && !userFileCacheDirectory.isDirectory())
        throw new IOException("Failed to create directory " + userFileCacheDirectory.getPath());
      }
    return userFileCacheDirectory;
    }

  /**
   * Returns synchronization Object for a given remote-user id.
   *
   * @param remoteUserId User-ID related to JavaScript Processor process
   * @return sync Object, or null if no cache directory has been requested for this user-ID yet
   */
  public static Object getUserFileCacheDirectorySynchObject(long remoteUserId)
    {
    synchronized(userFileCacheDirectoryLockMap)
      {
      return userFileCacheDirectoryLockMap.get(remoteUserId);
      }
    }


  public static File getUsersTempTopDirectory(Properties javaScriptProcessorProperties)
      throws IOException
    {
    File usersTempTopDirectory = new File(InternalDataLib.getInternalDataDirectory(javaScriptProcessorProperties).getPath() + File.separator + "UsersTemp");
    if (!usersTempTopDirectory.exists())
      {
      if (!usersTempTopDirectory.mkdir() && !usersTempTopDirectory.isDirectory())
        throw new IOException("Failed to create directory " + usersTempTopDirectory.getPath());
      }
    return usersTempTopDirectory;
    }

  public static File getUserTempDirectory(Properties javaScriptProcessorProperties, long remoteUserId)
      throws IOException
    {
    // Unlike the file cache directory, a temp directory gets no sync object.
    File userTempDirectory = new File(InternalDataLib.getUsersTempTopDirectory(javaScriptProcessorProperties).getPath() + File.separator + "UserTemp_" + remoteUserId);
    if (!userTempDirectory.exists())
      {
      if (!userTempDirectory.mkdir() && !userTempDirectory.isDirectory())
        throw new IOException("Failed to create directory " + userTempDirectory.getPath());
      }
    return userTempDirectory;
    }

  }
