package com.zf.cloudstorage;

/**
 * Passes the answers of the save storage on to the engine.
 */
public class ZNativeCloudStorageDelegate {
}
