/*
 * Gson type token that captures List<DownloadTask>, so deserialization keeps the element type.
 */
package com.caldano.app.utils

import com.google.gson.reflect.TypeToken

private class DownloadTaskListToken : TypeToken<List<DownloadTask>>()
