/*
 * Enumerates the states a download task can pass through.
 */
package com.caldano.app.utils

enum class DownloadStatus { QUEUED, DOWNLOADING, COMPLETED, FAILED, CANCELED }
