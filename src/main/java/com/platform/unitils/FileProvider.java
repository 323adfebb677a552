package com.platform.unitils;

/**
 * The app's file provider (declared in the manifest, paths in res/xml/gamesdk_file_paths.xml): gives
 * other apps, such as the package installer, a content:// URI for a file of this app.
 */
public class FileProvider extends androidx.core.content.FileProvider {
}
